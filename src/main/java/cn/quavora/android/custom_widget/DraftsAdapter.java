/*
 * Adapter for the draft box list that picks a row layout for each draft from its fileType: 0 for
 * text, 1 for voice, 2 for image. Every layout shows the draft's index and time; text and image
 * rows add the intro text, image rows a scaled preview, and voice rows the recorded length. The
 * constructor registers the context as an observer of its own CustomObservable.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.utils.ImageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * 草稿箱ListView Adapter
 *
 */
public class DraftsAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, Object>> draftsList;
	private CustomObservable customObservable;
	
	public DraftsAdapter(Context context, List<HashMap<String, Object>> draftsList) {
		this.context = context;
		this.draftsList = draftsList;
		customObservable = new CustomObservable();
		// The cast requires the context passed in to implement java.util.Observer; any other
		// context throws ClassCastException here.
		customObservable.addObserver((Observer) context);
	}
	
	@Override
	public int getCount() {
		return draftsList.size();
	}

	@Override
	public Object getItem(int position) {
		return draftsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// fileType is read through its string form, so both a stored Integer and a numeric String
		// parse.
		int fileType = Integer.parseInt(draftsList.get(position).get("fileType").toString());
		View v = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 总体策略: 如果fileType=0<文字信息>,显示draft_box_item_layout布局
		// 		   如果fileType=1<语音信息>, 显示"voice"的布局
		// 		   如果fileType=2<图片信息>, 显示"image"的布局
		if ( fileType == 0 ) {
			v = mInflater.inflate(R.layout.draft_box_item_layout, null);
			
		} else if ( fileType == 1 ) {
			v = mInflater.inflate(R.layout.draft_box_voice_item_layout, null);
			
		} else if ( fileType == 2 ) {
			v = mInflater.inflate(R.layout.draft_box_image_item_layout, null);
		}
		
		TextView tv_msgDraftIndex = (TextView) v.findViewById(R.id.tv_draft_box_index);
		TextView tv_msgDraftTime = (TextView) v.findViewById(R.id.tv_draft_box_time);
		
		tv_msgDraftIndex.setText(
				draftsList.get(position).get("index").toString());
		tv_msgDraftTime.setText(
				draftsList.get(position).get("time").toString());
		
		// Text and image rows fill the intro field, while voice rows show the voice length
		// instead.
		if ( fileType == 0 || fileType == 2 ) {
			EditText et_msgDraftContent = (EditText) v.findViewById(R.id.et_draft_box_message_content);
			et_msgDraftContent.setText(
					draftsList.get(position).get("msgIntro").toString());
			if ( fileType == 2 ) {
				// An image draft with an empty intro sets the field to GONE, which removes it from
				// the layout so no empty box shows above the preview.
				if ( draftsList.get(position).get("msgIntro").toString().equals("") ) {
					et_msgDraftContent.setVisibility(View.GONE);
				}
				
				ImageView iv_preview_image = (ImageView) v.findViewById(R.id.iv_preview_image);
				// The image at imageFilePath is loaded through ImageUtil with 320 and 200 passed
				// as the target size.
				Bitmap bm = ImageUtil.getBitmapByResizingImage(
						draftsList.get(position).get("imageFilePath").toString(), 320f, 200f);
				iv_preview_image.setImageBitmap(bm);
			}
		} else if ( fileType == 1 ) {
			TextView tv_voice_length = (TextView) v.findViewById(R.id.tv_voice_length);
			tv_voice_length.setText(
					draftsList.get(position).get("voiceLength").toString());
		}
		return v;
	}

}
