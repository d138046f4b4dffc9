/*
 * Shows a fixed-size dialog with two spinners for a grade and a textbook version, preselected from
 * the ids passed in. Selecting an item writes newGradeId or newVersionId. Confirm starts
 * SaveGradeAndBookVersionTask and dismisses the dialog at once. In the background the task posts
 * the grade change and the version change to two server URLs, one after the other. Only when both
 * replies report success does it copy the new values into UserSession.userAccount. It reports the
 * outcome through mContext, which must be an Activity.
 */
package cn.quavora.android.custom_widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import cn.quavora.android.R;
import cn.quavora.android.entity.BookVersionEnum;
import cn.quavora.android.entity.GradeSpinner;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyEseSettingDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private ProgressDialog dialog;
	private String[] gradeArray;
	private String[] versionArray;
	/**
	 * gradeId and versionId hold the starting values from the constructor; newGradeId and
	 * newVersionId are written only by onItemSelected and stay 0 until a selection is reported.
	 */
	private int gradeId;
	private int newGradeId;
	private int versionId;
	private int newVersionId;

	private Context mContext;
	private Spinner spGrade;
	private Spinner spVersion;
	private Button btnConfirm;
	private Button btnCancel;

	public MyEseSettingDialog(Context context, int gid, int vid) {
		super(context);
		this.mContext = context;
		this.gradeId = gid;
		this.versionId = vid;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ese_my_ese_setting_dialog);

		// 设置窗体大小
		Window window = getWindow();
		WindowManager.LayoutParams wmLayoutParams = window.getAttributes();
		float density = getDensity(mContext);
		// Sizes are in density-independent units: at density 2.0 the window is 600 by 480 pixels.
		wmLayoutParams.width = (int) (300 * density);
		wmLayoutParams.height = (int) (240 * density);
		wmLayoutParams.gravity = Gravity.CENTER;
		window.setAttributes(wmLayoutParams);

		spGrade = (Spinner) findViewById(R.id.sp_grade);
		spVersion = (Spinner) findViewById(R.id.sp_version);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		gradeArray = GradeSpinner.getGradeNameArray();
		versionArray = BookVersionEnum.getVersionNamesArray();
		spGrade.setAdapter(getAdapter(mContext, gradeArray));
		// Grade indices count down from 9, so gradeId 3 selects index 6.
		spGrade.setSelection(9 - gradeId);
		spVersion.setAdapter(getAdapter(mContext, versionArray));
		// The version spinner position comes from the enum's sequence for the stored code, so it
		// matches the order of getVersionNamesArray.
		spVersion.setSelection(BookVersionEnum.getSeqByCode(versionId));

		// add listener
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		spGrade.setOnItemSelectedListener(this);
		spVersion.setOnItemSelectedListener(this);
	}

	public void onClick(View v) {
		Activity act = (Activity) mContext;
		act.getComponentName().getShortClassName().replace(".", "");

		if (v == btnConfirm) {
			// The task uses mContext and outer fields, not the dialog's views, so it keeps running
			// after dismiss closes the dialog.
			new SaveGradeAndBookVersionTask().execute();
			this.dismiss();
		} else if (v == btnCancel) {
			this.dismiss();
		}
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (arg0 == spGrade) {
			// Uses a scale offset by 10 from the incoming gradeId: index 6 gives 13, the server
			// receives newGrade 13, and onPostExecute stores 13 - 10 = 3 in the session.
			newGradeId = 19 - arg2;
		} else if (arg0 == spVersion) {
			// Maps the position to its display name and then the name back to its code, which
			// relies on the spinner showing getVersionNamesArray in the same order.
			newVersionId = BookVersionEnum.getCodeByName(BookVersionEnum.getVersionNamesArray()[arg2]);
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	private float getDensity(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();

		return dm.density;
	}

	private ArrayAdapter<String> getAdapter(Context context, String[] array) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.ese_spinner_text, array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}

	private class SaveGradeAndBookVersionTask extends AsyncTask<Void, Void, String[]> {

		protected void onPreExecute() {
			// The progress dialog is kept in the outer field so onPostExecute can dismiss it; the
			// last argument lets the user cancel it.
			dialog = ProgressDialog.show(mContext, "请等待", "保存中……", true, true);
		}

		/**
		 * The two posts run one after the other, and the version post is sent whatever the grade
		 * reply was; both raw replies go to onPostExecute.
		 */
		protected String[] doInBackground(Void... params) {
			String urlGrade = mContext.getString(R.string.url_myese_save_grade);
			List<NameValuePair> gradePara = new ArrayList<NameValuePair>();
			gradePara.add(new BasicNameValuePair("oldGrade", gradeId + ""));
			gradePara.add(new BasicNameValuePair("newGrade", newGradeId + ""));

			String resultGrade = ServerUtil.getResponseFromServerByPost(urlGrade, gradePara);

			String urlVersion = mContext.getString(R.string.url_myese_save_book_version);
			List<NameValuePair> versionPara = new ArrayList<NameValuePair>();
			versionPara.add(new BasicNameValuePair("bookVersion", newVersionId + ""));
			String resultVersion = ServerUtil.getResponseFromServerByPost(urlVersion, versionPara);

			return new String[] { resultGrade, resultVersion };
		}

		protected void onPostExecute(String[] result) {
			dialog.dismiss();

			try {
				// A reply that does not parse as JSON, or lacks "_rc", throws and ends in the
				// catch below with the failure toast.
				JSONObject gradeJo = new JSONObject(result[0]);
				JSONObject versionJo = new JSONObject(result[1]);

				// Both "_rc" values must equal "success"; if either differs, the local session is
				// left unchanged even though the other request may have been saved.
				if ("success".equals(gradeJo.getString("_rc")) && "success".equals(versionJo.getString("_rc"))) {
					// 保存本地session
					UserSession.userAccount.setGradeId(newGradeId - 10);
					UserSession.userAccount.setBookVersion(newVersionId);
					CommonUtil.displayToastShort(mContext, mContext.getString(R.string.str_my_ese_save_success));
				} else {
					CommonUtil.displayToastShort(mContext, mContext.getString(R.string.str_my_ese_save_fail));
				}
			} catch (Exception e) {
				e.printStackTrace();
				CommonUtil.displayToastShort(mContext, mContext.getString(R.string.str_my_ese_save_fail));
			}
		}
	}

}
