/*
 * Shows the course section: a grade spinner above five tabs, each a ShowCourseListActivity started
 * with gradeId, type 6 and a sortType string. Like EtestActivity it saves the selected grade in
 * the same shared preferences file and key, reads it in onCreate and onResume, and clears it to
 * empty in onDestroy. The spinner listener writes each selection back and, after the first event,
 * asks the shown tab's activity to reload for the new grade.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.entity.GradeSpinner;
import cn.quavora.android.ese.video.ShowCourseListActivity;
import cn.quavora.android.extended.activity.BaseTabActivity;

import java.util.List;

/**
 * 
 * Description: 课程 tab
 * 
 */
public class GradeCourseTabHostActivity extends BaseTabActivity {

    /**
     * gradeId存储SharedPreferences标识
     */
    private final String SHARE_SPINNER_TAG = "MAP_SHARE_SPINNER_TAG";
    /**
     * Key inside the MAP_SHARE_SPINNER_TAG file; EtestActivity uses the same key, so both screens
     * share one stored grade.
     */
    private String SHARE_SPINNER_GRADEID = "MAP_SHARE_SPINNER_GRADEID";
    /**
     * 年级id
     */
    private String gradeId = "9";
    /**
     * 载入第一个tab标识位
     */
    private boolean loadFirseFlag = true;
    private TextView tvTitle;
    private LinearLayout linearFunctions;
    /**
     * 年级spinner控件
     */
    private Spinner spinnerSelectGrade;
    private List<String> gradeIdList;
    private String[] gradeNameArray;

    /**
     * Cast from getTabHost(), so the layout must supply an AnimationTabHost.
     */
    private AnimationTabHost rTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ese_video_tabhost_spinner_layout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        // 设置标题
        tvTitle.setText("课程");
        linearFunctions = (LinearLayout) findViewById(R.id.linear_functions);

        linearFunctions.setLongClickable(true);
        rTabHost = (AnimationTabHost) getTabHost();
        rTabHost.setOpenAnimation(true);
        // loadTabs runs before the stored grade is read below, so the tab intents carry gradeId as
        // it is at this point, "9" on a new instance.
        loadTabs();

        spinnerSelectGrade = (Spinner) findViewById(R.id.spinner_select_grade);

        gradeIdList = GradeSpinner.getGradeIdList();
        gradeNameArray = GradeSpinner.getGradeNameArray();
        // gradeNameArray gives the spinner labels and gradeIdList the ids at the same positions,
        // both from GradeSpinner.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.ese_spinner_text, gradeNameArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectGrade.setAdapter(adapter);
        spinnerSelectGrade.setPrompt("请选择年级");
        SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
        // 没有保存的年级（如另一个界面关闭时清空了）时保留当前年级
        if (share != null && !"".equals(share.getString(SHARE_SPINNER_GRADEID, ""))) {
            gradeId = share.getString(SHARE_SPINNER_GRADEID, "");
        }

        // 为年级 spinner 添加选择事件
        spinnerSelectGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Position arg2 indexes gradeIdList; the id is saved at once so onResume of this
                // or the test screen restores it.
                gradeId = gradeIdList.get(arg2);
                SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
                share.edit().putString(SHARE_SPINNER_GRADEID, gradeId).commit();
                // 首次触发选择事件时不刷新当前列表
                if (loadFirseFlag) {
                    loadFirseFlag = false;
                } else if (!loadFirseFlag) {
                    // The current tab view's context is the hosted ShowCourseListActivity, since
                    // all five tabs launch that class, and it reloads its list for the new grade.
                    ShowCourseListActivity papersActivity = (ShowCourseListActivity) rTabHost.getCurrentView()
                        .getContext();
                    papersActivity.refreshCurrentView(gradeId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    /*
     * 更新 gradeId
     */
    @Override
    protected void onResume() {

        super.onResume();
        SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
        // 没有保存的年级（如另一个界面关闭时清空了）时保留当前年级
        if (share != null && !"".equals(share.getString(SHARE_SPINNER_GRADEID, ""))) {
            gradeId = share.getString(SHARE_SPINNER_GRADEID, "");
        }
        // Position is 9 minus the grade id, e.g. grade 9 gives 0 and grade 6 gives 3; a changed
        // position fires onItemSelected, which saves the grade and, after the first event,
        // refreshes the tab. gradeId must parse as an integer.
        spinnerSelectGrade.setSelection(9 - Integer.parseInt(gradeId));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        SharedPreferences share = getSharedPreferences(SHARE_SPINNER_TAG, Context.MODE_PRIVATE);
        // Empty means no stored grade, so whichever grade screen reads it next keeps its current
        // gradeId.
        share.edit().putString(SHARE_SPINNER_GRADEID, "").commit();
    }

    /**
     * 装载 tab
     */
    private void loadTabs() {

        Intent defaultIntent = new Intent();
        defaultIntent.setClass(this, ShowCourseListActivity.class);
        defaultIntent.putExtra("gradeId", gradeId);
        defaultIntent.putExtra("type", 6);
        // sortType is put as a String here, so the receiver must read it with getStringExtra; in
        // addTab order the tabs use "1", "4", "5", "3" and "2", all with type 6.
        defaultIntent.putExtra("sortType", "1");
        rTabHost.addTab(rTabHost.newTabSpec("default").setIndicator(getTabItemView("默认")).setContent(defaultIntent));

        // Tab2-学习最多
        Intent learnMostIntent = new Intent();
        learnMostIntent.setClass(this, ShowCourseListActivity.class);
        learnMostIntent.putExtra("gradeId", gradeId);
        learnMostIntent.putExtra("type", 6);
        learnMostIntent.putExtra("sortType", "4");
        rTabHost
            .addTab(rTabHost.newTabSpec("learnMost").setIndicator(getTabItemView("学习最多")).setContent(learnMostIntent));

        // Tab3-评论最多
        Intent commentMostIntent = new Intent();
        commentMostIntent.setClass(this, ShowCourseListActivity.class);
        commentMostIntent.putExtra("gradeId", gradeId);
        commentMostIntent.putExtra("type", 6);
        commentMostIntent.putExtra("sortType", "5");
        rTabHost.addTab(rTabHost.newTabSpec("commentMost").setIndicator(getTabItemView("评论最多"))
            .setContent(commentMostIntent));

        // Tab4-价格最低
        Intent priceLowerIntent = new Intent();
        priceLowerIntent.setClass(this, ShowCourseListActivity.class);
        priceLowerIntent.putExtra("gradeId", gradeId);
        priceLowerIntent.putExtra("type", 6);
        priceLowerIntent.putExtra("sortType", "3");

        rTabHost.addTab(rTabHost.newTabSpec("priceLower").setIndicator(getTabItemView("价格最低"))
            .setContent(priceLowerIntent));

        // Tab5-最近更新
        Intent updateLatelyIntent = new Intent();
        updateLatelyIntent.setClass(this, ShowCourseListActivity.class);
        updateLatelyIntent.putExtra("gradeId", gradeId);
        updateLatelyIntent.putExtra("type", 6);
        updateLatelyIntent.putExtra("sortType", "2");

        rTabHost.addTab(rTabHost.newTabSpec("updateLately").setIndicator(getTabItemView("最近更新"))
            .setContent(updateLatelyIntent));

        rTabHost.setCurrentTab(0);
    }

    /**
     * 自定义tab按钮显示
     * 
     * @param name
     *            控件显示文本
     * @return
     */
    private View getTabItemView(String name) {

        View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_text_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.functionItemText);
        // setTextSize(float) takes scaled pixels, so 14 follows the user's font scale.
        textView.setTextSize(14);
        textView.setText(name);
        return view;
    }
}
