/*
 * Animates tab changes once setOpenAnimation(true) has been called, since openAnimation starts
 * false. setCurrentTab starts an out-animation on the view being left, switches tabs through
 * TabHost, and then starts an in-animation on the view that became current. The four animations
 * are loaded once in the constructor and reused for every switch.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import cn.quavora.android.R;

/**
 * 切换时带滑动动画的TabHost：向右的Tab从右边滑入，向左的Tab从左边滑入
 */
public class AnimationTabHost extends TabHost {
	private boolean openAnimation = false;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	public AnimationTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
	}

	/**
	 * 打开或关闭切换动画
	 */
	public void setOpenAnimation(boolean openAnimation) {
		this.openAnimation = openAnimation;
	}

	@Override
	public void setCurrentTab(int index) {
		int current = getCurrentTab();
		// No animation runs while no tab is current (a negative index) or when the same tab is
		// chosen again.
		boolean animate = openAnimation && current >= 0 && index != current;
		View oldView = getCurrentView();
		if (animate && oldView != null) {
			// Moving from tab 1 to tab 3 uses the left-slide pair for both views; moving to a
			// lower index uses the right-slide pair.
			oldView.startAnimation(index > current ? slideLeftOut : slideRightOut);
		}
		super.setCurrentTab(index);
		View newView = getCurrentView();
		if (animate && newView != null) {
			newView.startAnimation(index > current ? slideLeftIn : slideRightIn);
		}
	}
}
