/*
 * Shows introduction rows the same way VideoIntroduceAdapter does, but swaps the inherited
 * itemLayout for the paper introduction row once the parent constructor has run.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;

import cn.quavora.android.R;

import java.util.HashMap;
import java.util.List;

/**
 * 试卷介绍列表适配器：与课程介绍相同，用试卷介绍的列表项
 */
public class PaperIntroduceAdapter extends VideoIntroduceAdapter {

	public PaperIntroduceAdapter(Context context, List<HashMap<String, Object>> list) {
		super(context, list);
		itemLayout = R.layout.ese_paper_introduce_item;
	}
}
