/*
 * Makes a single-line TextView scroll its text as an endless marquee without needing focus, by
 * always reporting itself focused.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 始终跑马灯显示的单行文本：不需要获得焦点也滚动
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
