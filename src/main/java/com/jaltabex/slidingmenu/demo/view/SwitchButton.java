package com.jaltabex.slidingmenu.demo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round thumb: the thumb sits right and the track is
 * green when checked, left and grey when not; a disabled switch is drawn faded. A tap toggles it
 * (CompoundButton).
 */
public class SwitchButton extends CompoundButton {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mTrack = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		int alpha = isEnabled() ? 255 : 100;

		mTrack.set(0, 0, w, h);
		mPaint.setColor(isChecked() ? Color.rgb(76, 175, 80) : Color.rgb(189, 189, 189));
		mPaint.setAlpha(alpha);
		canvas.drawRoundRect(mTrack, r, r, mPaint);

		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(alpha);
		float cx = isChecked() ? w - r : r;
		canvas.drawCircle(cx, r, r - 3, mPaint);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}
}
