/*
 * Hosts the app's bottom tab bar of five tabs, each starting its own activity (recommend, course,
 * test, search, more), and swaps tab icons so only the selected tab shows its selected image.
 * loadTabs fixes the tab order and tags, which onTabChanged and updateImg depend on through
 * matching tag strings and indexes 0 to 4. childStep, set once in onCreate, maps those indexes
 * onto the tab widget's children. A released back key leaves this screen for the main function
 * list that matches the session user's type.
 */
package cn.quavora.android.ese;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AnimationTabHost;
import cn.quavora.android.ese.main.EtestActivity;
import cn.quavora.android.ese.main.GradeCourseTabHostActivity;
import cn.quavora.android.ese.main.MoreFunctionsActivity;
import cn.quavora.android.ese.main.RecommendTabHostActivity;
import cn.quavora.android.ese.search.ShowSearchResultActivity;
import cn.quavora.android.extended.activity.EseBaseTabActivity;
import cn.quavora.android.main.ConMainFunctionsListActivity;
import cn.quavora.android.main.TeaMainFunctionsListActivity;
import cn.quavora.android.utils.UserSession;

public class EseMainActivity extends EseBaseTabActivity implements TabHost.OnTabChangeListener {

    /**
     * Cast from getTabHost(), so the layout must supply an AnimationTabHost or onCreate throws
     * ClassCastException.
     */
    private AnimationTabHost mTabHost;

    /**
     * Gap between the widget children that belong to tabs: 1 by default, 2 when onCreate counts
     * more than five children, so updateImg reads children 0, 2, 4, 6, 8 instead of 0 to 4.
     */
    private int childStep = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ese_tabhost_bottom_layout);
        mTabHost = (AnimationTabHost) getTabHost();
        mTabHost.setOpenAnimation(true);
        loadTabs();

        // Checked after loadTabs so the count includes every added indicator; with five tabs, a
        // count above five means other children sit between the tab indicators.
        if (mTabHost.getTabWidget().getChildCount() > 5) {
            childStep = 2;
        }

    }

    /**
     * 加载各Tab
     */
    private void loadTabs() {
        // 推荐Tab
        Intent recommendintent = new Intent();
        // The recommend indicator is built with its selected icon because tab 0 is made current
        // below before the listener is attached.
        recommendintent.setClass(this, RecommendTabHostActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("recommend")
            .setIndicator(getTabItemView("推荐", R.drawable.ese_icon_recommend_sel))
            .setContent(recommendintent));

        // 课程Tab
        Intent videoIntent = new Intent();
        videoIntent.setClass(this, GradeCourseTabHostActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("video").setIndicator(getTabItemView("课程", R.drawable.ese_icon_video))
            .setContent(videoIntent));

        // 测评Tab
        Intent etestIntent = new Intent();
        etestIntent.setClass(this, EtestActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("etest").setIndicator(getTabItemView("测评", R.drawable.ese_icon_etest))
            .setContent(etestIntent));

        // 搜索Tab
        Intent searchIntent = new Intent();
        searchIntent.setClass(this, ShowSearchResultActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("search").setIndicator(getTabItemView("搜索", R.drawable.ese_icon_search))
            .setContent(searchIntent));

        // 更多Tab
        Intent moreIntent = new Intent();
        moreIntent.setClass(this, MoreFunctionsActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("more").setIndicator(getTabItemView("更多", R.drawable.ese_icon_more))
            .setContent(moreIntent));

        // Set before the listener is registered, so onTabChanged does not run for this first
        // selection and the icons stay as built.
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * 自定义 Tab 按钮显示
     * 
     * @param name
     *            Tab 按钮显示文本
     * @param resid
     *            Tab 按钮图片
     * @return
     */
    private View getTabItemView(String name, int resid) {

        // Inflated without a parent; the tab widget attaches the view when the spec carrying it as
        // indicator is added.
        View view = LayoutInflater.from(this).inflate(R.layout.ese_tabhost_item_image_text_layout, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.functionItemImage);
        imageView.setImageResource(resid);

        TextView textView = (TextView) view.findViewById(R.id.functionItemText);
        textView.setText(name);

        return view;
    }

    /**
     * The ids compared here must match the spec tags in loadTabs, and indexes 0 to 4 follow the
     * addTab order; an unknown id changes no icon.
     */
    public void onTabChanged(String tabid) {

        // 更新 Tab 上的图片
        if (tabid.equals("recommend")) {
            updateImg(0, R.drawable.ese_icon_recommend_sel);
            updateImg(1, R.drawable.ese_icon_video);
            updateImg(2, R.drawable.ese_icon_etest);
            updateImg(3, R.drawable.ese_icon_search);
            updateImg(4, R.drawable.ese_icon_more);
        } else if (tabid.equals("video")) {
            updateImg(0, R.drawable.ese_icon_recommend);
            updateImg(1, R.drawable.ese_icon_video_select);
            updateImg(2, R.drawable.ese_icon_etest);
            updateImg(3, R.drawable.ese_icon_search);
            updateImg(4, R.drawable.ese_icon_more);
        } else if (tabid.equals("etest")) {
            updateImg(0, R.drawable.ese_icon_recommend);
            updateImg(1, R.drawable.ese_icon_video);
            updateImg(2, R.drawable.ese_icon_etest_select);
            updateImg(3, R.drawable.ese_icon_search);
            updateImg(4, R.drawable.ese_icon_more);
        } else if (tabid.equals("search")) {
            updateImg(0, R.drawable.ese_icon_recommend);
            updateImg(1, R.drawable.ese_icon_video);
            updateImg(2, R.drawable.ese_icon_etest);
            updateImg(3, R.drawable.ese_icon_search_select);
            updateImg(4, R.drawable.ese_icon_more);
        } else if (tabid.equals("more")) {
            updateImg(0, R.drawable.ese_icon_recommend);
            updateImg(1, R.drawable.ese_icon_video);
            updateImg(2, R.drawable.ese_icon_etest);
            updateImg(3, R.drawable.ese_icon_search);
            updateImg(4, R.drawable.ese_icon_more_sel);
        }
    }

    /**
     * Method:更新 Tab 上的图片
     * 
     * @param index
     * @param rsId
     */
    private void updateImg(int index, int rsId) {

        // index is the tab position, 0 to 4, scaled by childStep to reach the widget child.
        ImageView iv = (ImageView) mTabHost.getTabWidget().getChildAt(childStep * index)
            .findViewById(R.id.functionItemImage);
        iv.setImageResource(rsId);
    }

    /**
     * 返回键抬起时跳转到对应用户类型的主功能界面
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the back key's release is handled here, and it returns true so the event goes no
        // further; every other event, including the back key press, takes the default dispatch.
        boolean ret = true;
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            // Reads the static UserSession account, so a logged-in account must be set before this
            // key arrives; type 0 and type 2 each pick a different main list.
            if (UserSession.userAccount.getUserType() == 0) {
                intent.setClass(this, TeaMainFunctionsListActivity.class);
            } else if (UserSession.userAccount.getUserType() == 2) {
                intent.setClass(this, ConMainFunctionsListActivity.class);
            }

            startActivity(intent);
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
}
