/*
 * Confirmation step after accepting notifications: it shows NotificationFragment forced to
 * enabled, and the save button opens DigestsActivity and finishes this activity.
 */
package com.ralmetec.dailycuriosity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class NotificationAcceptActivity extends FragmentActivity implements View.OnClickListener {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setupViews();
	}
	
	private void setupViews() {
		setContentView(R.layout.notifications_accept_activity);
		
		findViewById(R.id.btn_notifications_save).setOnClickListener(this);
		
		// Show notification settings as enabled
		NotificationFragment notificationsFragment = (NotificationFragment)getFragmentManager().findFragmentById(R.id.notifications_fragment);
		// The fragment comes from the layout, so its views already exist after setContentView;
		// setEnabledState also logs the change.
		notificationsFragment.setEnabledState(true);
	}
	
	
	//
	// Button listener
	//
	@Override
	public void onClick(View v) {
	    switch(v.getId()) {
		    case R.id.btn_notifications_save:
		        Intent intent = new Intent(this, DigestsActivity.class);
		        startActivity(intent);
		        // Finishing keeps this screen out of the back stack.
		        finish();
		        break;
		    default:
			  break;
	    }
	}
}
