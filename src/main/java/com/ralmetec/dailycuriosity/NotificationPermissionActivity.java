/*
 * First-run prompt for daily digest notifications with three choices. "Yes" records that the
 * prompt was shown, enables notifications and opens NotificationAcceptActivity. "No" records it
 * and disables them. "Ask later" disables them without recording the prompt as shown. Both of
 * those go to DigestsActivity, and every choice finishes this activity.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralmetec.dailycuriosity.notify.DailyDigestNotificationManager;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;

public class NotificationPermissionActivity extends Activity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notfications_permission_activity);
		
        findViewById(R.id.btn_notifications_ask_later).setOnClickListener(this);
        findViewById(R.id.btn_notifications_yes).setOnClickListener(this);
        findViewById(R.id.txt_notifications_permission_no).setOnClickListener(this);
	}

	//
	// Button listener
	//
	@Override
	public void onClick(View v) {
	    Context context = getApplicationContext();
	    
	    Intent intent = null;
	    switch(v.getId()) {
		    // Ask later
			case R.id.btn_notifications_ask_later:
		        // Unlike the other two choices, this one does not call
		        // setNotificationsPermissionShown.
		        DailyDigestNotificationManager.getInstance(context).setEnabled(false);
		        
		        intent = new Intent(this, DigestsActivity.class);
		        startActivity(intent);
		        
		        finish();
		    break;
		    // Yes
		    case R.id.btn_notifications_yes:
		        // User has been shown permissions screen
		        PreferenceUtils.setNotificationsPermissionShown(context, true);
		        
		        DailyDigestNotificationManager.getInstance(context).setEnabled(true);
		        
		        // Goes on to the confirmation screen, which shows the hour picker enabled.
		        intent = new Intent(this, NotificationAcceptActivity.class);
		        startActivity(intent);
		        
		        finish();
		    break;
			// No
			case R.id.txt_notifications_permission_no:
		        // User has been shown permissions screen
		        PreferenceUtils.setNotificationsPermissionShown(context, true);
		        
		        DailyDigestNotificationManager.getInstance(context).setEnabled(false);
			    
		        intent = new Intent(this, DigestsActivity.class);
		        startActivity(intent);
		        
		        // Finishing removes the prompt from the back stack, so Back from DigestsActivity
		        // does not return to it.
		        finish();
			break;
			default:
			break;
	    }
	}
}
