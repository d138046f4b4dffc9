/*
 * Shows message templates as rows with an index, the template text and a use button, and reports
 * button clicks to the hosting context. The constructor registers the context as the observer of a
 * CustomObservable. Each click is turned into a small JSON string carrying the operation type and
 * row position, and that string is passed to the observer.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息模板列表适配器
 */
public class TemplateAdapter extends BaseAdapter
{
	private Context context;
	private List<HashMap<String, Object>> templateList;
	private CustomObservable customObservable;

	public TemplateAdapter(Context cxt, List<HashMap<String, Object>> list)
	{
		this.context = cxt;
		this.templateList = list;

		customObservable = new CustomObservable();
		// The context must implement java.util.Observer, or this cast throws ClassCastException
		// when the adapter is created.
		customObservable.addObserver((Observer) context);
	}

	@Override
	public int getCount()
	{
		return templateList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return templateList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.message_template_item_layout, null);

		TextView tv_msgTemplateIndex = (TextView) v
				.findViewById(R.id.tv_message_template_index);
		EditText et_msgTemplateContent = (EditText) v
				.findViewById(R.id.et_message_template_content);
		Button btn_msgTemplateUse = (Button) v
				.findViewById(R.id.btn_use_template);
		
		// Each map needs non-null "index" and "msgContent" values, since toString is called on
		// them directly.
		String templateIndex = templateList.get(position).get("index").toString();
		tv_msgTemplateIndex.setText(templateIndex);
		
		String templateContent= templateList.get(position).get("msgContent").toString();
		et_msgTemplateContent.setText(templateContent);
		
		// position is captured as final, so the listener reports the row it was bound to.
		btn_msgTemplateUse.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dealClickMethod(position, 2);
			}
		});

		return v;
	}

	/**
	 * 用于处理Button的点击事件
	 * 
	 * @param clickType
	 *            2：使用模板
	 */
	private void dealClickMethod(int position, int clickType)
	{
		// The change flag is set before notifyObservers, and both run on each click.
		customObservable.setChangeFlag(true);
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("operateType", clickType);
			jo.put("position", position);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// For the use button on row 0, the observer receives a string such as
		// {"operateType":2,"position":0}.
		customObservable.notifyObservers(String.valueOf(jo));
	}
}
