/*
 * Lets the user pick the hour of the daily digest notification with a SeekBar. Progress is mapped
 * to an hour from 0 to 23, shown in 12-hour form with AM/PM and on the circle layout. Only
 * user-made changes reschedule through DailyDigestNotificationManager. setEnabledState greys out
 * and disables the controls, and must be called after onCreateView.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.notify.DailyDigestNotificationManager;
import com.ralmetec.dailycuriosity.widget.NotificationCircleLayout;

import java.lang.ref.WeakReference;

public class NotificationFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	
    public final static String TAG = NotificationSettingsActivity.class.getSimpleName();
    
    //
    // Members
    //    
	private WeakReference<Activity> mActivityRef;
	
	private DailyDigestNotificationManager mDailyDigestNotificationManager;
	private NotificationCircleLayout mCircleLayout;
	
	private TextView mNotificationHours;
	private TextView mNotificationMeridian;
	private SeekBar mNotificationsTime;
	private TextView mNotificationTitle;
	private TextView mNotificationMessage;
	
	//
	// Overridden Methods
	//
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(mActivityRef != null) {
			mActivityRef.clear();
			mActivityRef = null;
		}
		mActivityRef = new WeakReference<Activity>(getActivity());
		// Needs the fragment to be attached here, since getActivity() is read straight away.
		Context context = mActivityRef.get().getApplicationContext();
					    
	    mDailyDigestNotificationManager = DailyDigestNotificationManager.getInstance(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View rootView = inflater.inflate(R.layout.notifications_fragment, container, false);        
        mCircleLayout = (NotificationCircleLayout) rootView.findViewById(R.id.notifications_circle_layout);
		
		// Setup hour and meridian display labels
		mNotificationHours = (TextView)rootView.findViewById(R.id.lbl_notifications_hours);
		mNotificationMeridian = (TextView)rootView.findViewById(R.id.lbl_notifications_meridian);
		
        // Setup time selection
        mNotificationsTime = (SeekBar)rootView.findViewById(R.id.btn_notifications_time);
        mNotificationsTime.setOnSeekBarChangeListener(this);
        
		// Setup titles and message
		mNotificationTitle = (TextView)rootView.findViewById(R.id.set_notifications_title);
		mNotificationMessage = (TextView)rootView.findViewById(R.id.set_notifications_message);
		
		// Set saved value
        int hour = mDailyDigestNotificationManager.getHourOfDay();
        mCircleLayout.setNotificationHour(hour);
        // Inverse of the mapping in onProgressChanged: hour 9 gives (int)(9 / 0.24) = 37, and
        // Math.round(37 × 0.24 = 8.88) maps back to 9.
        int progress = (int)(hour / 0.24f);
        // A programmatic change reaches onProgressChanged with fromUser false, so it updates the
        // labels without rescheduling.
        mNotificationsTime.setProgress(progress);
        
        return rootView;
    }
    
    
    //
    // Custom Methods
    //
    
    public void setEnabledState(boolean enabled) {
        // Requires onCreateView to have run; all views are used without null checks.
        mCircleLayout.setEnabledState(enabled);
        
        mNotificationsTime.setEnabled(enabled);
        if (enabled) {
			mNotificationTitle.setText(R.string.set_notifications_title);
			mNotificationTitle.setAlpha(1.0f);
			mNotificationMessage.setText(R.string.set_notifications_message);
			mNotificationMessage.setAlpha(1.0f);
        } 
		else {
			mNotificationTitle.setText(R.string.set_notifications_title_off);
			mNotificationTitle.setAlpha(0.5f);
			mNotificationMessage.setText(R.string.set_notifications_message_off);
			mNotificationMessage.setAlpha(0.5f);
        }
        
        // Log
        EventLogger.getInstance(mActivityRef.get().getApplicationContext()).onNotificationRegistrationChanged(enabled);
    }
    
    
    //
    // Seekebar listener
    //
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Scales progress by 0.24. A progress of 100 gives 24, which is clamped to 23, so the hour
        // stays between 0 and 23.
        int hours = Math.round(progress * 0.24f);
        hours = hours >= 24 ? 23 : hours;
        
		// Format time as hours with meridian, and set labels
		String hoursStr;
		String meridian;
		// Converts to a 12-hour clock: 0 becomes 12 AM, 12 becomes 12 PM, and 13 becomes 1 PM.
		if (hours == 0) {
			//Hour == 0 should be 12:AM
			hoursStr = "12";
			meridian = "AM";
		}
		else if (hours > 12) {
			hoursStr = hours-12 + "";
			meridian = "PM";
		}
		else {
			hoursStr = hours + "";
			meridian = (hours==12) ? "PM" : "AM";
		}
		
        // Set hour label   
        mCircleLayout.setNotificationHour(hours);
		mNotificationHours.setText(hoursStr);
		
		// Set meridian label
		mNotificationMeridian.setText(meridian);
        
    	// Save preference if changed by user change
    	if ( fromUser ) {
    	    // Only user drags reschedule and log, so restoring the saved hour does not schedule
    	    // again.
    	    mDailyDigestNotificationManager.schedule(hours);
            // Log
        	EventLogger.getInstance(mActivityRef.get().getApplicationContext()).onDailyDigestHourOfDayPreferenceChanged(hours);
    	}
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
