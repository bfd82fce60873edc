/*
 * Shows the same image four times, each view turned a different way: top unrotated, left by -90
 * degrees, right by 90 and bottom by 180.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

public class HologramActivity extends Activity {
	
	private ImageView mImageTop;
	private ImageView mImageLeft;
	private ImageView mImageRight;
	private ImageView mImageBottom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hologram_activity);
		
		mImageTop = (ImageView)findViewById(R.id.hologram_image_top);
		mImageLeft = (ImageView)findViewById(R.id.hologram_image_left);
		mImageRight = (ImageView)findViewById(R.id.hologram_image_right);
		mImageBottom = (ImageView)findViewById(R.id.hologram_image_bottom);
		
		mImageLeft.setRotation(-90);
		mImageRight.setRotation(90);
		mImageBottom.setRotation(180);
	}
}
