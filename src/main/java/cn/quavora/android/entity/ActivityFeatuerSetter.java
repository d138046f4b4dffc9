/*
 * Wraps one Activity and changes how its window is shown: it can remove the title bar and switch
 * full-screen on or off. The global variants also record the choice through GlobalSet, and
 * setFullScreenBySetting reads that stored choice back to apply it. Full-screen flags go to the
 * parent's window when the activity is nested, so the visible outer window is the one that
 * changes.
 */
package cn.quavora.android.entity;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import cn.quavora.android.utils.application.GlobalSet;

/**
 * Activity特性设置器：影响Activity的显示关联方法
 * 
 *
 */
public class ActivityFeatuerSetter {

    /**
     * 与activity是沟通的，持有activity的引用
     */
    private Activity currentActivity;

    /**
     * 是否程序是全屏播放模式
     */
    private boolean isFullScreen = false;

    public ActivityFeatuerSetter(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * 活动去掉标题
     */
	public ActivityFeatuerSetter removeTitle() {
		// Android only accepts window features before the activity sets its content view, so call
		// this early in onCreate. It returns this so calls can be chained.
		this.currentActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return this;
    }

    /**
     * 根据应用全局设置来控制Activity的全屏显示模式
     */
    public boolean setFullScreenBySetting() {
        // The stored setting picks the branch. Both branches write the same value back to
        // GlobalSet and return the resulting isFullScreen.
        if (GlobalSet.getFullscreenSet(this.currentActivity.getApplicationContext())) {
            setGlobalFullScreen();
        } else {
            removeGlobalFullScreen();
        }
        return isFullScreen;
    }

    /**
     * 在当前界面全屏显示
     */
    @SuppressWarnings("deprecation")
    public void setFullScreen() {
        Window window = this.currentActivity.getWindow();
        // A nested activity has a parent, and the parent owns the window that is actually on
        // screen.
        if (this.currentActivity.getParent() != null) {
            // 对于嵌套Activity窗口全屏的处理
            window = this.currentActivity.getParent().getWindow();
        }
        // 第一个参数：标志；第二个参数：掩码
        // WindowManager.LayoutParams.FLAG_FULLSCREEN：程序全屏执行
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 设置全局全屏播放
     */
    public boolean setGlobalFullScreen() {
        isFullScreen = true;

        // 在该界面全屏
        setFullScreen();

        // 设置为全局全屏模式
        GlobalSet.setFullscreenSet(this.currentActivity.getApplicationContext(), true);
        return isFullScreen;
    }

    /**
     * 去掉全屏显示，去掉全屏职能
     * 
     */
    public void removeFullScreen() {
        // 从全屏退出
        Window window = this.currentActivity.getWindow();
        if (this.currentActivity.getParent() != null) {
            // 对于嵌套Activity窗口全屏的处理
            window = this.currentActivity.getParent().getWindow();
        }
        // The FLAG_FULLSCREEN bit is cleared by masking the layout attributes and writing them
        // back. FLAG_LAYOUT_NO_LIMITS is cleared as well.
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.flags &= ((~WindowManager.LayoutParams.FLAG_FULLSCREEN));
        window.setAttributes(attrs);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 从全局全屏性模式退出
     */
    public boolean removeGlobalFullScreen() {
        isFullScreen = false;

        // 从全屏退出
        removeFullScreen();

        // Persists non-full-screen mode for the whole app, so later setFullScreenBySetting calls
        // on any screen will exit full-screen.
        GlobalSet.setFullscreenSet(this.currentActivity.getApplicationContext(), false);// 为非全屏模式
        return isFullScreen;
    }
}
