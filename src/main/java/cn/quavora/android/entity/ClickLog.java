/*
 * Holds the data for one page-click log record: the web id, the page URL and the window size. The
 * referring URL and the charset are fixed values with getters and no setters. ClickLogger reads
 * these getters to build the form fields it posts.
 */
package cn.quavora.android.entity;

/**
 * 点击日志数据实体类
 * 
 *
 */
public class ClickLog {

    /**
     * 每一个具体的应用页面，其虚拟的URL地址前缀
     */
    public static final String VIRTUAL_URL_PREFIX = "http://portal.example/app/";

    /**
     * 应用的webId
     */
    private long webId;

    /**
     * 当前具体的页面URL地址，一般是一个activity的virtualURL
     */
    private String url;

    /**
     * 上一页面（用户从那个地方点击进来）
     */
    private final String referURL = "http://portal.example/";

    /**
     * 当前界面窗口的高度
     */
    private int    windowHeight;

    /**
     * 当前界面窗口的宽度
     */
    private int    windowWidth;

    /**
     * 页面编码
     */
    private final String charset = "GBK";

    public ClickLog() {
    }

    public long getWebId() {
        return webId;
    }

    public void setWebId(long webId) {
        this.webId = webId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public String getCharset() {
        return charset;
    }

    public String getReferURL() {
        return referURL;
    }

    @Override
    public String toString() {
        // Lists all six values, the two fixed ones included.
        return "ClickLog [webId=" + webId + ", url=" + url + ", referURL=" + referURL + ", windowHeight=" + windowHeight
                + ", windowWidth=" + windowWidth + ", charset=" + charset + "]";
    }
}
