/*
 * Lays out hot search words two to a row, in a left and a right TextView, and reports a tap on
 * either word to the observer passed to the constructor. The payload is a JSONObject with "from"
 * set to "search" and "content" set to the tapped word. The row count and the binding both rely on
 * the same pairing, in which row n shows words 2n and 2n+1.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class HotWordListAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Set up at the field so that it exists before the constructor registers the observer.
	 */
	private CustomObservable observable = new CustomObservable();

	private List<HashMap<String, Object>> hotWordList;

	public HotWordListAdapter(Context context, List<HashMap<String, Object>> hotWordList, Observer observer){
		this.mContext = context;
		this.hotWordList= hotWordList;
		observable.addObserver(observer);
	}
	
	// 每行显示两个热词
	public int getCount() {
		int size = hotWordList.size();
		// Works out the ceiling of size/2: 5 words give 2 + 1 = 3 rows, 4 give 2, and 0 gives 0.
		return size/2 + size % 2;
	}

	public Object getItem(int position) {
		// Indexes the word list by row position and not by 2 * position, so it returns the single
		// word map at that index.
		return hotWordList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View pView, ViewGroup parent) {
		ViewHolder holder;
		if(pView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			pView = inflater.inflate(R.layout.ese_search_pre_item, null);
			holder.tvLeft = (TextView) pView.findViewById(R.id.tv_left);
			holder.tvRight = (TextView) pView.findViewById(R.id.tv_right);
			// One listener is shared by both cells of every row and attached only when the view is
			// created. It reads the tapped view's own text, so a recycled row needs no new
			// listener.
			holder.tvLeft.setOnClickListener(lsn);
			holder.tvRight.setOnClickListener(lsn);
			pView.setTag(holder);
		} else{
			holder = (ViewHolder) pView.getTag();
		}
		
		// Row n shows words 2n and 2n+1, so a row drawn again shows the same words.
		int size = hotWordList.size();
		// Always true for shown rows: with n below ceil(size/2), 2n < size (for size 5 the last
		// row is n=2 and 4 < 5).
		if(position * 2 < size){
			// Each word map needs a non-null "hotword", because toString is called on it.
			holder.tvLeft.setText(hotWordList.get(position * 2).get("hotword").toString());
		}
		// The right cell is cleared to "" when there is no partner word (5 words: row 2 shows word
		// 4 and a blank). Without this, a recycled row would still show an old word.
		holder.tvRight.setText(position * 2 + 1 < size ? hotWordList.get(position * 2 + 1).get("hotword").toString() : "");
		return pView;
	}
	
	private View.OnClickListener lsn = new View.OnClickListener() {
		public void onClick(View v) {
			TextView tv = (TextView)v;
			String text = tv.getText().toString();
			// A tap on a blank right cell sends nothing, because length() is the length of the
			// shown text.
			if(tv.length() > 0){
				JSONObject jo = new JSONObject();
				try {
					jo.put("from", "search");
					jo.put("content", text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				observable.setChangeFlag(true);
				// Unlike the other adapters here, this one passes the JSONObject itself and not
				// its string form.
				observable.notifyObservers(jo);
			}
		}
	};
	
	static class ViewHolder{
		//搜索热词
		TextView tvLeft;
		TextView tvRight;
	}
}
