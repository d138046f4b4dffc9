/*
 * Reuses HotWordListAdapter for search history by turning each SearchHistory into a one-entry map
 * under the key "hotword", the shape the parent constructor takes.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;

import cn.quavora.android.entity.SearchHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * 搜索历史列表适配器：与热词相同，每行两个关键字，点击时通知观察者
 */
public class SearchHistoryListAdapter extends HotWordListAdapter {

	public SearchHistoryListAdapter(Context context, List<SearchHistory> historyList, Observer observer) {
		super(context, toWordList(historyList), observer);
	}

	/**
	 * Keeps the history order; an empty history gives an empty list and so no rows.
	 */
	private static List<HashMap<String, Object>> toWordList(List<SearchHistory> historyList) {
		List<HashMap<String, Object>> wordList = new ArrayList<HashMap<String, Object>>();
		for (SearchHistory history : historyList) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("hotword", history.getKeyWord());
			wordList.add(map);
		}
		return wordList;
	}
}
