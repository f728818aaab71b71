/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
 * serves: only the members this app calls. The menu (behind view) and the content (above view)
 * lie in one FrameLayout; toggle() shows or hides the menu at once, without dragging or animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu lies on the left of the content. */
	public static final int LEFT = 0;
	/** The content takes no swipe that opens the menu; it opens only through toggle(). */
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mMenuShowing = false;
	private int mMode = LEFT;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable;
	// Fade and scroll scale only act while the menu is being dragged, and touch modes other than
	// TOUCHMODE_NONE start a drag: this stand-in has no drag, so it only keeps these values.
	private float mFadeDegree;
	private int mTouchModeAbove = TOUCHMODE_NONE;
	private float mBehindScrollScale;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		showState();
	}

	/** Puts the content view above the menu. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the menu view behind the content. */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/** Width of the content strip that stays in sight while the menu is open. */
	public void setBehindOffsetRes(int resID) {
		mBehindOffset = (int) getContext().getResources().getDimension(resID);
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(lp);
		showState();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = (int) getContext().getResources().getDimension(resId);
		invalidate();
	}

	public void setShadowDrawable(Drawable d) {
		mShadowDrawable = d;
		invalidate();
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
	}

	public void setTouchModeAbove(int i) {
		mTouchModeAbove = i;
	}

	public void setBehindScrollScale(float f) {
		mBehindScrollScale = f;
	}

	/** Opens the menu when the content shows, else shows the content. */
	public void toggle() {
		mMenuShowing = !mMenuShowing;
		showState();
	}

	/** Closes the menu. */
	public void showContent() {
		mMenuShowing = false;
		showState();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		showState();
	}

	// The open menu is visible and the content is moved aside, all but the behind offset.
	private void showState() {
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
		mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// the shadow falls on the menu, along the left edge of the moved content
		if (mMenuShowing && mShadowDrawable != null) {
			int edge = (int) mAbove.getTranslationX();
			mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
