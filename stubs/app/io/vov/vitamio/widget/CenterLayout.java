/*
 * Stand-in for the Vitamio player library's container (an outside video renderer, not rebuilt
 * here): a plain frame that holds the video surface.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CenterLayout extends FrameLayout {

	public CenterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
