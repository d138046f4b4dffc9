/*
 * Sends one page-click log to a statistics server on a background thread. sendClickLogToServer
 * pulls a ClickLog from the supplied callback, stores it with the context and starts a thread. The
 * thread fetches or reuses a session cookie, then posts the log fields together with that cookie.
 * The cookie is cached in a static field shared by all instances, so only the first successful
 * lookup touches the cookie store or the network. Network and protocol errors are printed and
 * swallowed, so a caller never learns whether a log was sent.
 */
package cn.quavora.android.entity;

import android.content.Context;

import cn.quavora.android.utils.cookie.CookieStoreUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * 点击日志服务器通信器
 * 
 * 
 */
public class ClickLogger implements Runnable {

    /**
     * 点击日志的服务器的地址
     */
    private static final String CLICK_LOG_STAT_SERVER_URL        = "http://stats.example/click/stat.do?ck=XXT_ID";

    /**
     * 点击日志的服务器地址：用于发送点击日志记录的
     */
    private static final String CLICK_LOG_STAT_RECORD_SERVER_URL = "http://stats.example/click/statrecord.do";

    /**
     * 应用所在的域
     */
    private static final String XXT_DOMAIN                       = "stats.example";

    /**
     * Cookie：用于日志记录的seesionId
     */
    private static final String XXT_SESSION_ID_COOKIE_NAME       = "xxtSessionId";

    /**
     * 缓存的用于日志记录的Cookie
     */
    private static Cookie       cacheXxtSessionIDCookie;

    /**
     * 具体的点击日志信息
     */
    private ClickLog            log;

    /**
     * 获得点击日志数据接口实例
     */
    private ClickLogGetterInterface logInterface;

    /**
     * Context，主要作用——管理器
     */
    private Context             context;

    /**
     * The callback is required up front, because sendClickLogToServer calls it without checking
     * for null.
     */
    public ClickLogger(ClickLogGetterInterface logInterface) {
        if (null == logInterface) {
            throw new IllegalArgumentException("the construct argument 'logInterface' is null,please check ");
        }
        this.logInterface = logInterface;
    }

    /**
     * 发送点击日志
     * 
     * @param context
     *            发送点击日志的界面
     */
    public void sendClickLogToServer(Context context) {
        // 1.首先获取日志信息
        log = logInterface.getCurrentPageClickLogInfo();
        // The context must be stored before the thread starts, because getXxtSessionIdCookie uses
        // it to reach the cookie store.
        this.context = context;

        // When the callback returns null, nothing is sent and no thread is started.
        if (log != null) {
            Thread clickLogSendThread = new Thread(this);
            clickLogSendThread.start();
        }
    }

    /**
     * 获取用于点击日志记录的Cookie
     * 
     * @return
     */
    private Cookie getXxtSessionIdCookie() {

        // Once the static cache holds a cookie, it is returned without checking it again, so the
        // store and the network are used only while the cache is empty.
        if (cacheXxtSessionIDCookie == null) {
            CookieStoreUtil cookieStoreUtil = CookieStoreUtil.getInstance(context);
            // A stored cookie is reused only when it exists for this name and domain and
            // CookieStoreUtil does not report it expired. Otherwise a new one is requested.
            Cookie xxtSessionIdCookie = cookieStoreUtil.getCookieByCookieNameAndDomain(XXT_SESSION_ID_COOKIE_NAME,
                    XXT_DOMAIN);

            // 判断获取到的Cookie在进行日志记录时候是否可用
            if (xxtSessionIdCookie == null || cookieStoreUtil.checkCookieIsExpired(xxtSessionIdCookie)) {
                // 请求用于点击日志记录的Cookie
                try {
                    // Creates a new client with 5000 ms connect and read timeouts, then posts an
                    // empty request to the stat URL only to obtain the cookies it sets.
                    DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
                    HttpParams httpParams = defaultHttpClient.getParams();
                    // 设置连接超时和 Socket 超时
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);
                    HttpPost httpPost = new HttpPost(CLICK_LOG_STAT_SERVER_URL);
                    defaultHttpClient.execute(httpPost);

                    // 获取请求到的Cookie，并缓存起来
                    List<Cookie> cookieList = defaultHttpClient.getCookieStore().getCookies();
                    for (Cookie cookie : cookieList) {
                        if (cookie.getName().equals(XXT_SESSION_ID_COOKIE_NAME)) {
                            cacheXxtSessionIDCookie = cookie;
                            cookieStoreUtil.addCookie(cookie);
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The stored cookie passed the check, so it is cached for later calls.
                cacheXxtSessionIDCookie = xxtSessionIdCookie;
            }
        }
        // Can return null when the request failed or set no matching cookie.
        return cacheXxtSessionIDCookie;
    }

    /**
     * 发送HTTP请求
     * 
     * @param xxtSessionIdCookie
     */
    private void sendHttpPostRequest(Cookie xxtSessionIdCookie) {
        // 创建参数队列
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // The form field names carry a "cr." prefix. Numbers are turned into text by string
        // concatenation, for example a webId of 12 becomes "12".
        nameValuePairList.add(new BasicNameValuePair("cr.charset", log.getCharset()));
        nameValuePairList.add(new BasicNameValuePair("cr.referURL", log.getReferURL()));
        nameValuePairList.add(new BasicNameValuePair("cr.url", log.getUrl()));
        nameValuePairList.add(new BasicNameValuePair("cr.webId", log.getWebId() + ""));
        nameValuePairList.add(new BasicNameValuePair("cr.windowHeight", log.getWindowHeight() + ""));
        nameValuePairList.add(new BasicNameValuePair("cr.windowWidth", log.getWindowWidth() + ""));

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        HttpParams httpParams = defaultHttpClient.getParams();
        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpPost httpPost = new HttpPost(CLICK_LOG_STAT_RECORD_SERVER_URL);

        try {
            // The form body is URL-encoded as UTF-8, even though the log's own charset field
            // reports GBK.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, "UTF-8"));
            // A fresh store holding only the session cookie is attached, so the record request
            // carries just that cookie and none from elsewhere.
            CookieStore store = new BasicCookieStore();
            store.addCookie(xxtSessionIdCookie);
            defaultHttpClient.setCookieStore(store);
            defaultHttpClient.execute(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs on the thread started by sendClickLogToServer, so both network calls stay off the
        // caller's thread.
        Cookie xxtSessionIdCookie = getXxtSessionIdCookie();
        // 发送HTTP请求
        sendHttpPostRequest(xxtSessionIdCookie);
    }

    public interface ClickLogGetterInterface {
        /**
         * 获得当前界面的点击日志数据信息
         * 
         * @return
         */
        ClickLog getCurrentPageClickLogInfo();
    }
}
