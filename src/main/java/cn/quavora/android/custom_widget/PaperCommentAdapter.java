/*
 * Shows comments the same way VideoCommentAdapter does, but swaps the inherited itemLayout for the
 * paper comment row once the parent constructor has run.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;

import cn.quavora.android.R;
import cn.quavora.android.entity.Comment;

import java.util.List;

/**
 * 试卷评论列表适配器：与视频评论相同，用试卷评论的列表项
 */
public class PaperCommentAdapter extends VideoCommentAdapter {

	public PaperCommentAdapter(Context context, List<Comment> list) {
		super(context, list);
		itemLayout = R.layout.ese_paper_comment_item;
	}
}
