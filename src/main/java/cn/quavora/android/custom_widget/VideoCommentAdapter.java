/*
 * Binds comments to rows showing the commenter's avatar, nickname, text and date, plus a reply
 * panel filled from the first reply only. Rows are recycled through a ViewHolder stored in the
 * view's tag, so every bind must set each field again, including the reply panel's visibility.
 * Avatars are looked up in the bitmaps map by image address. A cache miss starts a GetImageTask
 * that receives the image view, the address and that same map.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Comment;
import cn.quavora.android.entity.SeriesCommentReply;
import cn.quavora.android.task.GetImageTask;
import cn.quavora.android.utils.DateUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 视频评论列表适配器
 */
public class VideoCommentAdapter extends BaseAdapter
{
	/** 列表项布局 */
	protected int itemLayout = R.layout.ese_video_comment_item;
	private Context mContext;
	private List<Comment> commentList;
	/**
	 * Avatar bitmaps keyed by image address, shared between getView and the image tasks it starts,
	 * and kept for the adapter's whole life.
	 */
	private HashMap<String, Bitmap> bitmaps;

	/**
	 * bitmaps starts empty and serves as the avatar cache for getView, by image address.
	 */
	public VideoCommentAdapter(Context context, List<Comment> list)
	{
		this.mContext = context;
		this.commentList = list;
		bitmaps = new HashMap<String, Bitmap>();
	}

	@Override
	public int getCount()
	{
		return commentList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View pView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null pView means no recycled row is available, so a new one is inflated and its child
		// views are looked up once and kept in the holder.
		if (pView == null)
		{
			holder = new ViewHolder();

			pView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(itemLayout, null);

			holder.ivSeriesCommentorImage = (ImageView) pView
					.findViewById(R.id.iv_commentor_image);
			holder.tvCommentorNickname = (TextView) pView
					.findViewById(R.id.tv_commentor_nickname);
			holder.tvComment = (TextView) pView.findViewById(R.id.tv_comment);
			holder.tvCommentDate = (TextView) pView
					.findViewById(R.id.tv_comment_date);

			holder.rlReply = (RelativeLayout) pView.findViewById(R.id.rl_reply);
			holder.ivReplierImage = (ImageView) pView
					.findViewById(R.id.iv_replier_image);
			holder.tvReplierNickname = (TextView) pView
					.findViewById(R.id.tv_replier_nickname);
			holder.tvReply = (TextView) pView.findViewById(R.id.tv_reply);
			holder.tvReplyDate = (TextView) pView
					.findViewById(R.id.tv_reply_date);

			pView.setTag(holder);
		}
		else
		{
			// A recycled view carries the holder set when it was inflated, so this cast holds as
			// long as only this adapter's rows come back here.
			holder = (ViewHolder) pView.getTag();
		}

		Comment sc = commentList.get(position);
		// 评论者头像；标记地址，下载完时只显示在仍属于这一行的视图上
		holder.ivSeriesCommentorImage.setTag(sc.getHeadImage());
		// On a hit the cached bitmap is shown at once and no task is started.
		if (bitmaps.containsKey(sc.getHeadImage()))
		{
			holder.ivSeriesCommentorImage.setImageBitmap(bitmaps
					.get(sc.getHeadImage()));
		}
		else
		{
			new GetImageTask().execute(holder.ivSeriesCommentorImage,
					sc.getHeadImage(), bitmaps);
		}

		// 评论者昵称
		holder.tvCommentorNickname.setText(sc.getNickName());
		// 评论内容
		holder.tvComment.setText(sc.getContent());
		// 评论日期
		holder.tvCommentDate.setText(DateUtil.format(sc.getCreateDate(), null));

		// 处理系列评论回复数据（只显示第一条回复）
		List<SeriesCommentReply> replyList = sc.getReplyList();
		// A null or empty reply list hides the panel; otherwise only index 0 is used, so a comment
		// with three replies shows just the first.
		if (replyList != null && replyList.size() > 0)
		{
			SeriesCommentReply scr = replyList.get(0);
			// The replier image is always set to the default drawable, and no download is started
			// for it.
			holder.ivReplierImage.setImageResource(R.drawable.ese_image_default);
			holder.tvReplierNickname.setText(scr.getNickName());
			holder.tvReply.setText(scr.getContent());
			holder.tvReplyDate.setText(DateUtil.format(scr.getCreateDate(),
					null));

			holder.rlReply.setVisibility(View.VISIBLE);
		}
		else
		{
			// The panel must be hidden explicitly because a recycled row may have shown a reply
			// for an earlier comment.
			holder.rlReply.setVisibility(View.GONE);
		}

		return pView;
	}

	/**
	 * 列表项控件缓存
	 */
	static class ViewHolder
	{
		/**
		 * Holds the nine child views, looked up once per inflated row.
		 */
		ImageView ivSeriesCommentorImage;
		TextView tvCommentorNickname;
		TextView tvComment;
		TextView tvCommentDate;
		RelativeLayout rlReply;
		ImageView ivReplierImage;
		TextView tvReplierNickname;
		TextView tvReply;
		TextView tvReplyDate;
	}
}
