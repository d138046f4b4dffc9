/*
 * Collects facts about the running device and app once: the OS release, the app version code and
 * name, the screen size and the device model. The constructor fills every field immediately, using
 * the Activity for the package manager and the window's display metrics. getSingleInstance caches
 * the first object it builds in a static field and returns that same object every time after. The
 * constructor is also public, so callers can build uncached copies.
 */
package cn.quavora.android.entity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * 设备信息实体类
 * 
 *
 */
public class DeviceInfo {

    /**
     * 应用程序上下文
     */
    private Activity context;

    /**
     * 操作系统版本
     */
    private String       operationSystemVersion;

    /**
     * App数字版本号
     */
    private int          appVersionCode;

    /**
     * App文字版本号
     */
    private String       appVersionName;

    /**
     * 屏幕宽度
     */
    private int          screenWidth;

    /**
     * 屏幕高度
     */
    private int          screenHeight;

    /**
     * 屏幕分辨率
     */
    private String       screenResolution;

    /**
     * 设备型号
     */
    private String       deviceModel;

    /**
     * 单例实现
     */
    private static DeviceInfo deviceInfo;

    /**
     * The Activity passed on later calls is ignored once the cache is filled, so the values always
     * describe the first caller's screen. There is no synchronization, so two threads racing on
     * the first call may each build an object.
     */
    public static DeviceInfo getSingleInstance(Activity context) {

        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        }
        return deviceInfo;
    }

    /**
     * 
     * @param context
     *            上下文
     */
    public DeviceInfo(Activity context) {
        // The context has to be assigned before the two helper calls below, because both read it.
        this.context = context;

        // 获取AppVersionCode和AppVersionName
        getAppVersionInfo();

        // 获取屏幕分辨率
        getScreenResolutionInfo();

        // 获取操作系统版本
        operationSystemVersion = Build.VERSION.RELEASE;

        deviceModel = Build.MODEL;

    }

    public String getOperationSystemVersion() {
        return operationSystemVersion;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * 获取App的版本信息
     */
    private void getAppVersionInfo() {
        try {
            // Looks up this app's own package with flags 0 to read its version name and version
            // code.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // version name
            this.appVersionName = packInfo.versionName;
            // version code
            this.appVersionCode = packInfo.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
            // If the lookup fails, the version falls back to code 1 and name "1.0" instead of
            // staying unset.
            this.appVersionCode = 1;
            this.appVersionName = "1.0";
        }
    }

    /**
     * 获得屏幕分辨率
     */
    private void getScreenResolutionInfo() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the pixel size of the activity's default display.
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Built as width, an asterisk, then height. For example, 1080 by 1920 gives "1080*1920".
        screenResolution = screenWidth + "*" + screenHeight;
    }

    @Override
    public String toString() {
        // Gives a one-line summary of every field except the separate width and height numbers.
        return " 操作系统版本:" + operationSystemVersion + ", 掌上校讯通版本名:" + appVersionName + ", 掌上校讯通版本号:" + appVersionCode
                + ", 屏幕分辨率:" + screenResolution + ", 设备型号:" + deviceModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
