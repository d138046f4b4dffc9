/*
 * Builds the More screen: two tables of clickable rows, each inflated with a title and an icon and
 * split by one-pixel dividers, and opens a screen when a row is tapped. Rows carry no id; onClick
 * reads the tapped row's title text and compares it with the labels drawTable used, so a label
 * changed in one place must be changed in the other.
 */
package cn.quavora.android.ese.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.ese.paper.MyTestPapersTabHostActivity;
import cn.quavora.android.ese.question.OfficalQuestChildKpointActivity;
import cn.quavora.android.ese.question.OfficalQuestRootKpointActivity;
import cn.quavora.android.ese.video.MyCourseTabHostActivity;
import cn.quavora.android.ese.video.ShowTeachersActivity;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;

public class MoreFunctionsActivity extends BaseActivity implements View.OnClickListener {

    /** 标题 */
    private TextView tvTitle;
    private TableLayout tlMyEse;
    private TableLayout tlEse;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ese_more_functions);
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText(this.getString(R.string.more));
        tlMyEse = (TableLayout) this.findViewById(R.id.tl_my_ese);
        tlEse = (TableLayout) this.findViewById(R.id.tl_ese);
        drawTable();

    }

    private void drawTable() {

        tlMyEse.addView(getTRView("我的众享", R.drawable.ese_icon_myese));
        // Divider added at full width and a height of 1 pixel; none follows the last row of either
        // table.
        tlMyEse.addView(getDividerView(), ViewGroup.LayoutParams.MATCH_PARENT, 1);

        tlMyEse.addView(getTRView("我的课程", R.drawable.ese_icon_my_course));
        tlMyEse.addView(getDividerView(), ViewGroup.LayoutParams.MATCH_PARENT, 1);

        tlMyEse.addView(getTRView("我的测评", R.drawable.ese_icon_my_paper));
        tlMyEse.addView(getDividerView(), ViewGroup.LayoutParams.MATCH_PARENT, 1);

        tlMyEse.addView(getTRView("我的题库", R.drawable.ese_icon_my_quests));

        tlEse.addView(getTRView("众享题库", R.drawable.ese_icon_ese_quests));
        tlEse.addView(getDividerView(), ViewGroup.LayoutParams.MATCH_PARENT, 1);
        tlEse.addView(getTRView("众享教师", R.drawable.ese_icon_ese_teachers));
    }

    private TableRow getTRView(String title, int id) {

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE; the row is inflated
        // without a parent and gets its place when the table adds it.
        TableRow tr = (TableRow) ((LayoutInflater) getSystemService("layout_inflater")).inflate(
            R.layout.ese_more_functions_item, null);
        // 设置标题
        TextView tvTitle = (TextView) tr.findViewById(R.id.tv_more_func_title);
        tvTitle.setText(title);
        // 设置图标
        ImageView ivFuncImg = (ImageView) tr.findViewById(R.id.iv_more_func_image);
        ivFuncImg.setImageResource(id);
        // 设置监听器
        tr.setOnClickListener(this);
        return tr;
    }

    private View getDividerView() {

        View v = ((LayoutInflater) getSystemService("layout_inflater"))
            .inflate(R.layout.ese_my_ese_item_divider, null);
        return v;

    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onClick(View v) {

        // v is the tapped TableRow, since getTRView makes this activity each row's listener; its
        // title view gives the label to match.
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_more_func_title);
        String title = tvTitle.getText().toString();
        // Labels are tested in drawTable's order; a title that matches none falls through and
        // nothing opens.
        if (title.equals("我的众享")) {
            CommonUtil.changeActivityWithoutFinish(MoreFunctionsActivity.this, MyEseActivity.class);
            return;
        } else if (title.equals("我的课程")) {
            CommonUtil.changeActivityWithoutFinish(MoreFunctionsActivity.this, MyCourseTabHostActivity.class);
            return;
        } else if (title.equals("我的测评")) {
            CommonUtil.changeActivityWithoutFinish(MoreFunctionsActivity.this, MyTestPapersTabHostActivity.class);
            return;
        } else if (title.equals("我的题库")) {
            // This row builds its own intent because it needs extras: kid -1 and kname set to the
            // row's label.
            Intent intent = new Intent(MoreFunctionsActivity.this, OfficalQuestChildKpointActivity.class);
            // 作为自己的题库的标识
            intent.putExtra("kid", -1);
            intent.putExtra("kname", "我的题库");
            startActivity(intent);
            return;
        } else if (title.equals("众享题库")) {
            CommonUtil.changeActivityWithoutFinish(MoreFunctionsActivity.this, OfficalQuestRootKpointActivity.class);
            return;
        } else if (title.equals("众享教师")) {
            CommonUtil.changeActivityWithoutFinish(MoreFunctionsActivity.this, ShowTeachersActivity.class);
            return;
        }
    }

}
