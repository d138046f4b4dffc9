/*
 * Renders notices as list rows showing a gray-labelled type and send date above the content.
 * Tapping the content area opens ShowNoticeActivity with the notice's nid and webId and a "from"
 * value of 2. Rows are recycled through a ViewHolder tag. Each bind installs a new click listener,
 * so a reused row always opens the notice it currently shows.
 */
package cn.quavora.android.custom_widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Notice;
import cn.quavora.android.ese.notice.ShowNoticeActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.DateUtil;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter {
	private List<Notice> noticeList;
	private Context mContext;

	public NoticeListAdapter(Context mContext, List<Notice> noticeList) {
		this.mContext = mContext;
		this.noticeList = noticeList;
	}

	public int getCount() {
		return noticeList.size();
	}

	public Object getItem(int position) {
		return noticeList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are not tied to a particular notice.
		return position;
	}

	public View getView(final int position, View pView, ViewGroup parent) {
		ViewHolder holder;

		// With no recycled row, one is inflated and its three views cached in a ViewHolder tag for
		// later binds.
		if (pView == null) {
			holder = new ViewHolder();
			pView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.ese_notice_list_item, null);
			holder.tvNoticeDescribe = (TextView) pView
					.findViewById(R.id.tv_notice_describe);
			holder.tvNoticeContent = (TextView) pView
					.findViewById(R.id.tv_notice_content);
			holder.llNoticeContent = (LinearLayout) pView
					.findViewById(R.id.ll_notice_content);

			pView.setTag(holder);
		} else {
			holder = (ViewHolder) pView.getTag();
		}

		// Declared final so the anonymous listener below can capture this row's notice.
		final Notice notice = noticeList.get(position);

		// Html.fromHtml collapses plain spaces, so the &nbsp; entities keep the gap between the
		// type and the date.
		String describe = "<font color='gray'>类型：</font>" + notice.getTitle()
				+ "&nbsp;&nbsp;&nbsp;&nbsp;<font color='gray'>发送时间：</font>"
				+ DateUtil.format(notice.getCreateDate(), "yyyy-MM-dd");

		// Html.fromHtml turns the font tags into colored spans and the entities into spaces; the
		// date is formatted as yyyy-MM-dd.
		holder.tvNoticeDescribe.setText(Html.fromHtml(describe));
		String content = notice.getContent();
		holder.tvNoticeContent.setText(content);

		holder.llNoticeContent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("nid", notice.getNid());
				bundle.putInt("webId", notice.getWebId());
				bundle.putInt("from", 2);
				// The cast requires mContext to be an Activity; any other Context makes this click
				// throw ClassCastException.
				CommonUtil.changeActivityWithoutFinish((Activity) mContext, ShowNoticeActivity.class, bundle);
				
				Activity act = (Activity) mContext;
				act.getComponentName().getShortClassName().replace(".", "");
			}
		});

		return pView;
	}

	static class ViewHolder {
		TextView tvNoticeDescribe;
		TextView tvNoticeContent;
		LinearLayout llNoticeContent;
	}

}
