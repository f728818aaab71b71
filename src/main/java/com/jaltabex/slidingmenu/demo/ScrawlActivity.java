package com.jaltabex.slidingmenu.demo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;

import com.jaltabex.slidingmenu.demo.crash.ExitAppUtils;
import com.jaltabex.slidingmenu.demo.view.ScrawlView;

/**
 * Shows a ScrawlView over the chart bitmap that FileActivitySecond hands over in sTargetBitmap.
 * The view's own tool bar adds shapes and text, picks the colour, undoes and saves scrawl.jpg.
 */
public class ScrawlActivity extends Activity {

	public static Bitmap sTargetBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ExitAppUtils.getInstance().addActivity(this);
		ScrawlView scrawlView = new ScrawlView(this);
		scrawlView.setScrawlBackground(sTargetBitmap);
		setContentView(scrawlView);
	}
}
