/*
 * Shows the image questions stored for one collect folder, one picture at a time, and lets the
 * user step through them or delete the current one. The folder name and id come from the intent
 * extras "kname" and "kid", and the questions are queried once from ImageQuestDb in onCreate. The
 * spinner drives navigation: the previous and next buttons only change its selection, and
 * onItemSelected then updates imgQuestNum, redraws the image and resets the arrows. Deleting a
 * question removes its row and restarts this activity with the same extras so the list is queried
 * again.
 */
package cn.quavora.android.ese.question;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AlwaysMarqueeTextView;
import cn.quavora.android.db.ImageQuestDb;
import cn.quavora.android.entity.ImageQuest;
import cn.quavora.android.extended.activity.EseBaseActivity;
import cn.quavora.android.utils.CommonUtil;

import java.io.FileInputStream;
import java.util.List;

public class ImageQuestActivity extends EseBaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	private AlwaysMarqueeTextView tv_kpoint_name;
	private TextView tv_total_quest_num;
	private Button btn_pre_quest;
	private Button btn_next_quest;
	private ImageView iv_image_quest_content;
	private Spinner sp_offical_quest_sel;
	private String kname;
	private int collectFolderId;
	private ImageQuestDb questDb = new ImageQuestDb(this);
	private List<ImageQuest> imgQuests;
	/**
	 * Zero-based index into imgQuests of the question on screen.
	 */
	private int imgQuestNum = 0; //表明当前是第几张图片试题

	private Button btnback;
	private Button btnDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setter.removeTitle();
		setContentView(R.layout.ese_image_quest_layout);
		
		//获得从上个页面传过来的文件夹名和其对应的collectFolderId
		Intent intent = getIntent();
		kname = intent.getStringExtra("kname");
		// Falls back to 0 when no "kid" extra is present.
		collectFolderId = intent.getIntExtra("kid", 0);
		
		// 获得控件ID
		tv_kpoint_name = (AlwaysMarqueeTextView) findViewById(R.id.tv_kpoint_name);
		tv_total_quest_num = (TextView) findViewById(R.id.tv_total_quest_num);
		btn_next_quest = (Button) findViewById(R.id.btn_next_quest);
		btn_pre_quest = (Button) findViewById(R.id.btn_pre_quest);
		iv_image_quest_content = (ImageView) findViewById(R.id.iv_image_quest_content);
		sp_offical_quest_sel = (Spinner) findViewById(R.id.sp_offical_quest_sel);
		
		// 展示文件夹名字
		tv_kpoint_name.setText(kname);
		// 根据collectFolderId查找数据库，获得图片试题
		imgQuests = questDb.queryImageQuestByCollectFolderId(String
				.valueOf(collectFolderId));
		
		// 注册返回和删除事件
		btnback = (Button) findViewById(R.id.btn_back);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnback.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		
		// With no questions, navigation is hidden and no listeners are set for the arrows, image
		// or spinner.
		if (imgQuests.size() == 0) {
			// 如果没有图片试题
			btn_pre_quest.setVisibility(View.INVISIBLE);
			btn_next_quest.setVisibility(View.INVISIBLE);
			sp_offical_quest_sel.setVisibility(View.INVISIBLE);
			Toast.makeText(this, "暂无图片试题", Toast.LENGTH_SHORT).show();
		} else {
			btnDelete.setVisibility(View.VISIBLE);
			// 显示界面
			if (imgQuests.size() == 1) {
				tv_total_quest_num.setText("共" + imgQuests.size() + "题,"
						+ "第" + 1 + "题");
			} else
				tv_total_quest_num.setText("共" + imgQuests.size() + "题");

				btn_pre_quest.setOnClickListener(this);
				btn_next_quest.setOnClickListener(this);
				iv_image_quest_content.setOnClickListener(this);
				
				// 展示图片
				showImage();
				
				/*
				 * 设置下拉列表的数据
				 */
				setofficalQuestSelSpinnerData();
				
				/*
				 * 根据图片试题的数量和当前试题的序号，设置左右箭头的状态
				 */
				setWidgetStatus();
		}
	}

	/*
	 * 数据初始化和更新
	 */
	public void setofficalQuestSelSpinnerData() {
		// Builds one label per question, so spinner positions match imgQuests indices; three
		// questions give "第1题", "第2题" and "第3题".
		String[] questNumArray = new String[imgQuests.size()];
		for (int i = 0; i < imgQuests.size(); i++)
			questNumArray[i] = "第" + (i + 1) + "题";

		// 第一个参数为一个事件的上下文对象 第二个参数为每个显示项的布局文件view的第二个参数TextView的ID
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.ese_spinner_text, questNumArray);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_offical_quest_sel.setAdapter(adapter); // 将adapter添加到spinner中
		sp_offical_quest_sel.setOnItemSelectedListener(this);// 添加事件Spinner事件监听
	}

	/*
	 * 在试题显示完图片之后，设置“下一题”、“上一题”和下拉列表的状态
	 */
	public void setWidgetStatus() {
		// A single question hides all navigation with GONE. Otherwise the first question hides
		// only the previous arrow and the last only the next arrow, using INVISIBLE so the layout
		// keeps its space.
		if (imgQuests.size() == 1) {
			btn_pre_quest.setVisibility(View.GONE);
			btn_next_quest.setVisibility(View.GONE);
			sp_offical_quest_sel.setVisibility(View.GONE);
		} else if (imgQuestNum == 0) {
			btn_pre_quest.setVisibility(View.INVISIBLE);
			btn_next_quest.setVisibility(View.VISIBLE);
		} else if (imgQuestNum == imgQuests.size() - 1) {
			btn_pre_quest.setVisibility(View.VISIBLE);
			btn_next_quest.setVisibility(View.INVISIBLE);
		} else {
			btn_pre_quest.setVisibility(View.VISIBLE);
			btn_next_quest.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btn_pre_quest) {
			// The previous arrow is visible only when imgQuestNum is above 0, and the next arrow
			// only below the last index, so these selections stay in range. The redraw itself
			// happens in onItemSelected.
			sp_offical_quest_sel.setSelection(imgQuestNum - 1);
		} else if (v == btn_next_quest) {
			sp_offical_quest_sel.setSelection(imgQuestNum + 1);
		} else if (v == iv_image_quest_content) {

		} else if (v == btnback) {
			finish();
		}else if (v == btnDelete) {
			// Deletes the question on screen by its database id.
			int deleteQuestId = imgQuests.get(imgQuestNum).getId();//获得当前试题的主键值
			questDb.deleteImageQuestById(deleteQuestId);
			CommonUtil.displayToastShort(this, "删除成功");
			Intent intent=new Intent();
			intent.putExtra("kname", kname);
			intent.putExtra("kid", collectFolderId);
			// Relaunching this class with the same "kname" and "kid" and finishing the current
			// instance reloads the questions without the deleted one.
			intent.setClass(this, getClass());
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Skips work when the spinner reports the position already shown, such as position 0 after
		// onCreate has already displayed the first image.
		if (imgQuestNum != position) {
			imgQuestNum = position;
			showImage();
			setWidgetStatus();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/*
	 * 展示图片
	 */
	private void showImage() {
		try {
			String path = imgQuests.get(imgQuestNum).getPicPath();
			Display display = getWindowManager().getDefaultDisplay();
			// The target box is 80% of the screen in each direction.
			int displayWidth = (int) Math.ceil((display.getWidth() * 0.8));
			int displayHeight = (int) Math.ceil((display.getHeight() * 0.8));
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first pass reads only the image size. Its stream is closed and a second one
			// opened, because the bounds pass consumes the first.
			opt.inJustDecodeBounds = true;
			FileInputStream bounds = new FileInputStream(path);
			BitmapFactory.decodeStream(bounds, null, opt);
			bounds.close();
			// Example: a 2000x3000 image on a 720x1280 screen gives a 576x1024 target, wr =
			// ceil(3.47) = 4 and hr = ceil(2.93) = 3. Both exceed 1, so the larger value, 4,
			// becomes inSampleSize. If only one ratio exceeds 1, the image is decoded at full
			// size.
			int wr = (int) Math.ceil((double) opt.outWidth / displayWidth);
			int hr = (int) Math.ceil((double) opt.outHeight / displayHeight);
			if (wr > 1 && hr > 1) {
				if (hr > wr) {
					opt.inSampleSize = hr;
				} else {
					opt.inSampleSize = wr;
				}
			}
			opt.inJustDecodeBounds = false;
			FileInputStream image = new FileInputStream(path);
			Bitmap bmp = BitmapFactory.decodeStream(image, null, opt);
			image.close();
			iv_image_quest_content.setImageBitmap(bmp);
		} catch (Exception e) {
			// Any failure reading or decoding the file shows a toast and leaves the previous image
			// in place.
			CommonUtil.displayToastShort(ImageQuestActivity.this,
					getString(R.string.image_quest_view_error));
			e.printStackTrace();
		}
	}





}
