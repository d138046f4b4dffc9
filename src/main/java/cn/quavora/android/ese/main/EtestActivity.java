/*
 * Shows the test section: a grade spinner above four tabs, each a ShowGradePapersActivity started
 * with the same grade and a different sortType. The chosen grade is kept in shared preferences
 * under a file and key that GradeCourseTabHostActivity also uses, read back in onCreate and
 * onResume and cleared to empty in onDestroy. After the first selection event, each new grade is
 * pushed to the activity of the tab now shown through refreshCurrentView.
 */
package cn.quavora.android.ese.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.entity.GradeSpinner;
import cn.quavora.android.ese.paper.ShowGradePapersActivity;
import cn.quavora.android.extended.activity.BaseTabActivity;

import java.util.List;

/**
 * 
 * Description: 测评主界面
 * 
 */
public class EtestActivity extends BaseTabActivity implements AdapterView.OnItemSelectedListener {

    /**
     * gradeId存储SharedPreferences标识
     */
    private final static String SHARE_SPINNER_TAG = "MAP_SHARE_SPINNER_TAG";
    /**
     * Same file name and key as in GradeCourseTabHostActivity, so a grade picked on one screen is
     * restored by the other when it resumes.
     */
    private final static String SHARE_SPINNER_GRADEID = "MAP_SHARE_SPINNER_GRADEID";
    /**
     * 年级id
     */
    private String gradeId = "9";
    /**
     * 年级spinner控件
     */
    private Spinner gradeSpinner;
    private List<String> gradeIdList;
    private String[] gradeNameArray;
    /**
     * True until the first onItemSelected call, which the spinner makes for its initial selection;
     * that call only saves the grade and does not refresh the tab.
     */
    private boolean firstFlag = true;
    /**
     * 界面标题
     */
    private TextView tvTitle;
    private AnimationTabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ese_video_tabhost_spinner_layout);

        tvTitle = (TextView) this.findViewById(R.id.tvTitle);

        gradeSpinner = (Spinner) this.findViewById(R.id.spinner_select_grade);
        tabHost = (AnimationTabHost) this.getTabHost();
        tvTitle.setText(this.getString(R.string.str_etest));
        gradeIdList = GradeSpinner.getGradeIdList();
        gradeNameArray = GradeSpinner.getGradeNameArray();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ese_spinner_text, gradeNameArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(adapter);
        gradeSpinner.setPromptId(R.string.str_select_grade);

        SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
        if (share != null && !"".equals(share.getString(SHARE_SPINNER_GRADEID, ""))) {
            // Keeps grade 9 when no grade has been stored.
            gradeId = share.getString(SHARE_SPINNER_GRADEID, "");
        }
        gradeSpinner.setOnItemSelectedListener(this);
        tabHost.setAnimationCacheEnabled(true);
        // Runs after the stored grade is read, so every tab's extras carry that grade.
        loadTabs();
    }

    /*
     * 更新GradeId
     */
    @Override
    protected void onResume() {

        super.onResume();

        SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
        // 没有保存的年级（如另一个界面关闭时清空了）时保留当前年级
        if (share != null && !"".equals(share.getString(SHARE_SPINNER_GRADEID, ""))) {
            gradeId = share.getString(SHARE_SPINNER_GRADEID, "");
        }
        // Spinner position is 9 minus the grade id: grade 9 selects position 0, grade 7 position
        // 2. gradeId must be a decimal integer string, or parseInt throws NumberFormatException.
        gradeSpinner.setSelection(9 - Integer.parseInt(gradeId));
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

        // arg2 is the spinner position; gradeIdList and gradeNameArray come from GradeSpinner with
        // ids and labels at the same positions.
        gradeId = gradeIdList.get(arg2);
        SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
        share.edit().putString(SHARE_SPINNER_GRADEID, gradeId).commit();
        if (firstFlag) {
            firstFlag = false;
        } else {
            // The current tab view's context is the hosted ShowGradePapersActivity; the cast holds
            // because all four tabs launch that class.
            ShowGradePapersActivity papersActivity = (ShowGradePapersActivity) tabHost.getCurrentView().getContext();
            papersActivity.refreshCurrentView(gradeId);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
        // Empty stands for no stored grade, so the next grade screen to read it keeps its own
        // current gradeId.
        share.edit().putString(SHARE_SPINNER_GRADEID, "").commit();
    }

    private void loadTabs() {
        // 默认排序
        Bundle bundle = new Bundle();
        bundle.putString("gradeId", this.gradeId);
        Intent defaultIntent = new Intent(this, ShowGradePapersActivity.class);
        // One bundle is reused: putExtras copies its entries into each intent at call time, so the
        // four intents get sortType 1, 0, 4 and 5 and share the same gradeId.
        bundle.putInt("sortType", 1);
        defaultIntent.putExtras(bundle);
        tabHost.addTab(tabHost.newTabSpec("default").setIndicator(getTabItemView("默      认"))
            .setContent(defaultIntent));

        // 最近更新排序
        Intent updateLatelyIntent = new Intent(this, ShowGradePapersActivity.class);
        bundle.putInt("sortType", 0);
        updateLatelyIntent.putExtras(bundle);
        tabHost.addTab(tabHost.newTabSpec("updateLately").setIndicator(getTabItemView("最近更新"))
            .setContent(updateLatelyIntent));

        // 测试最多
        Intent testMostIntent = new Intent(this, ShowGradePapersActivity.class);
        bundle.putInt("sortType", 4);
        testMostIntent.putExtras(bundle);
        tabHost.addTab(tabHost.newTabSpec("testMost").setIndicator(getTabItemView("测试最多")).setContent(testMostIntent));

        // 评论最多
        Intent commentMostIntent = new Intent(this, ShowGradePapersActivity.class);
        bundle.putInt("sortType", 5);
        commentMostIntent.putExtras(bundle);
        tabHost.addTab(tabHost.newTabSpec("commentMost").setIndicator(getTabItemView("评论最多"))
            .setContent(commentMostIntent));

        tabHost.setCurrentTab(0);
    }

    private View getTabItemView(String text) {
        View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.functionItemText);
        textView.setText(text);

        return view;
    }
}
