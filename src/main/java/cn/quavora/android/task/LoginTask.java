/*
 * Logs a user in through a chain of AsyncTasks that each start the next from onPostExecute on the
 * UI thread. The first task posts the credentials, reads the role or roles from the reply and
 * stores session cookies and a new Account in UserSession. If several roles qualify, a chooser
 * dialog starts a role-selection request whose reply rejoins the same handling. The reply's two
 * single-sign-on URLs are then opened in turn, account details and grade data are fetched, and the
 * matching main activity is launched. The outer task's fields, including mDialog, are shared by
 * every inner task, and any failure dismisses the dialog and shows a toast.
 */
package cn.quavora.android.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.quavora.android.R;
import cn.quavora.android.entity.Account;
import cn.quavora.android.main.ConMainFunctionsListActivity;
import cn.quavora.android.main.TeaMainFunctionsListActivity;
import cn.quavora.android.utils.CharsetUtil;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.UserSession;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 登陆类
 * 
 */
public class LoginTask extends AsyncTask<String, Void, String> {

	private Context mContext;
	private ProgressDialog mDialog;
	private boolean showProgressFlag;

	private String userName;
	private String password;
	private String lxUrl;
	private String jxtUrl;
	/**
	 * These three lists are filled together in doInBackground, so index i in each describes the
	 * same role. They are read later on the UI thread by loginDeal.
	 */
	private List<String> infos = new ArrayList<String>();
	private List<String> webIds = new ArrayList<String>();
	private List<String> jxlxTypes = new ArrayList<String>();
	private final String SHARE_LOGIN_TAG = "MAP_SHARE_JXT_LOGIN_TAG";
	private String SHARE_LOGIN_USERNAME = "MAP_LOGIN_JXT_USERNAME";
	private String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_JXT_PASSWORD";

	/**
	 * When false, the stored password is overwritten with an empty string rather than kept.
	 */
	private boolean savePwdFlag;

	// 多身份的情况
	private final String MULTIPLE_IDENTITIES = "JXT_MULTIPLE_IDENTITIES";
	// 登录用户没有可用身份
	private final String HAVE_NO_IDENTITIE = "JXT_HAVE_NO_IDENTITIE";
	// 登陆失败
	private final String LOGIN_FAIL = "JXT_LOGIN_FAIL";
	// 网站打不开
	private final String DATA_BACK_ERROR = "JXT_DATA_BACK_ERROR";
	// 程序出错
	private final String PROGRAM_ERROR = "JXT_PROGRAM_ERROR";
	// 读取出错
	private final String READ_DATA_ERROR = "JXT_READ_DATA_ERROR";
	// 连接出错
	private final String CONNECTOR_ERROR = "JXT_CONNECTOR_ERROR";

	/**
	 * The saveLoginInfoFlag argument decides whether the password is saved in shared preferences
	 * once login succeeds.
	 */
	public LoginTask(Context context, boolean showProgressFlag,
			boolean saveLoginInfoFlag) {
		super();
		mContext = context;
		this.showProgressFlag = showProgressFlag;
		savePwdFlag = saveLoginInfoFlag;
	}

	@Override
	protected void onPreExecute() {
		if (showProgressFlag) {
			// The dialog is created here and also reassigned by LoginAfterChoosingIndentityTask.
			// Whichever step ends the chain dismisses it.
			mDialog = ProgressDialog.show(mContext, "请等待", "登录中……", true, true);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// Returns either a marker constant or, for a single qualifying role, the whole reply body,
		// which loginDeal then scans for the sign-on URLs.
		String retString = "";
		userName = params[0];
		password = params[1];
		String url = "http://login.alpha.example/login/ajax/login.do";
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("username", userName));
			nvps.add(new BasicNameValuePair("password", password));
			nvps.add(new BasicNameValuePair("entry", "hbjxt"));
			nvps.add(new BasicNameValuePair("clientVersion", "V0.2.1"));
			nvps.add(new BasicNameValuePair("cryptType", "default"));
			nvps.add(new BasicNameValuePair("key", "000001"));
			nvps.add(new BasicNameValuePair("callbackFn", "getResult"));
			nvps.add(new BasicNameValuePair("accountType", "1"));

			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Referer", "http://portal.beta.example/");
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 becomes DATA_BACK_ERROR without reading the body.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				// The plural test must come first, because any reply containing "accounts" also
				// contains "account".
				if (result.contains("accounts")) {//满足多身份的情况
					int webIdPosition;
					String webId, info, type;
					// Each pass cuts result forward past one webId, info and jxlxUserType, so the
					// next indexOf finds the following entry and the loop ends when none is left.
					// If an entry lacks info or jxlxUserType, substring gets -1 and throws, which
					// ends as PROGRAM_ERROR.
					do {
						webIdPosition = result.indexOf("webId");
						if (webIdPosition > -1) {
							result = result.substring(webIdPosition);
							// The value starts 7 characters after "webId" and runs to the next
							// comma. For a remainder such as webId":12345,... this yields 12345.
							webId = result.substring(7, result.indexOf(","));
							result = result.substring(result.indexOf("info"));
							// The info text starts 7 characters in and stops one character before
							// the next comma, then is passed to CharsetUtil.decodeUnicode.
							info = CharsetUtil.decodeUnicode(result.substring(
									7, result.indexOf(",") - 1));
							result = result.substring(result
									.indexOf("jxlxUserType"));
							// The type starts 14 characters after the start of "jxlxUserType" and
							// stops two characters before the first closing brace.
							type = result.substring(14,
									result.indexOf("}") - 2);// 构造type
							// Only roles of type 0 or 2 are added. All three lists grow together,
							// which keeps them the same length.
							if (type.equals("0") || type.equals("2")) {// 老师和家长可用
								webIds.add(webId);
								infos.add(info);
								jxlxTypes.add(type);
							}
						} else {
							break;
						}
					} while (true);

					if (webIds.size() > 0) {// 有可用的身份
						// Only the session cookie is kept here. LoginAfterChoosingIndentityTask
						// later sends it back by hand to select a role.
						List<Cookie> cookies = httpClient.getCookieStore()
								.getCookies();
						if (!cookies.isEmpty()) {
							for (int i = 0; i < cookies.size(); i++) {
								Cookie tempCookie = cookies.get(i);
								if (tempCookie.getName().equals("JSESSIONID")) {
									UserSession.XxtSessionCookie = tempCookie;
								}
							}
						}
						retString = MULTIPLE_IDENTITIES;
					} else
						retString = HAVE_NO_IDENTITIE;

				} else if (result.contains("account")) {// 登陆成功
					// The raw body is the return value unless the role check below replaces it
					// with a marker.
					retString = result;
					int webIdPosition;
					// The empty defaults mean a reply without webId fails the type test and
					// returns HAVE_NO_IDENTITIE, so parseInt is never reached.
					String webId = "", type = "";
					webIdPosition = result.indexOf("webId");
					if (webIdPosition > -1) {
						result = result.substring(webIdPosition);
						webId = result.substring(7, result.indexOf(","));// 构造webId
						result = result.substring(result
								.indexOf("jxlxUserType"));
						// The offsets here, 15 and 4, differ from the 14 and 2 used in the
						// multi-role loop.
						type = result.substring(15, result.indexOf("}") - 4);// 构造type
					}
					if (type.equals("0") || type.equals("2")) {// 老师和家长可用
						List<Cookie> cookies = httpClient.getCookieStore()
								.getCookies();
						if (!cookies.isEmpty()) {
							for (int i = 0, len = cookies.size(); i < len; i++) {
								Cookie tempCookie = cookies.get(i);
								if (tempCookie.getName().equals("JSESSIONID")) {
									UserSession.XxtSessionCookie = tempCookie;
								} else if (tempCookie.getName().equals("XXT_ID")) {
									UserSession.XxtXxtIdCookie = tempCookie;
								} else if (tempCookie.getName().equals(
										"XXT_TICKET")) {
									UserSession.XxtTicketCookie = tempCookie;
								}
							}
						}
						// 保存account
						Account account = new Account();
						// parseInt throws if webId is not a whole number within int range. The
						// catch then replaces the body with PROGRAM_ERROR.
						account.setXxtWebId(Integer.parseInt(webId));
						// The id is the webId minus 80000000; for example, webId 80001234 gives id
						// 1234.
						account.setId(Long.parseLong(webId) - 80000000);
						UserSession.userAccount = account;
						// This runs on the background thread, and commit writes synchronously. The
						// username is always stored.
						saveSharePreferences(true, savePwdFlag, 0);
					} else
						retString = HAVE_NO_IDENTITIE;
				} else {// 登陆失败
					retString = LOGIN_FAIL;
				}
			} else {
				retString = DATA_BACK_ERROR;
			}

		} catch (Exception e) {
			// Any exception is caught here, including parse and index errors from the string
			// slicing above, and is reported as PROGRAM_ERROR.
			retString = PROGRAM_ERROR;
			e.printStackTrace();
		}
		return retString;
	}

	@Override
	protected void onPostExecute(String result) {
		loginDeal(result);
	}

	private void showAccountsChoice(List<String> infos, List<String> webIds,
			List<String> jxlxTypes) {
		// All three arrays take the size of infos, so the lists must stay the same length for
		// which to index them alike.
		int size = infos.size();
		final String[] infosArray = infos.toArray(new String[size]);
		final String[] webIdsArray = webIds.toArray(new String[size]);
		final String[] typesArray = jxlxTypes.toArray(new String[size]);
		new AlertDialog.Builder(mContext)
				.setTitle("请选择身份")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(infosArray,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								String webId = webIdsArray[which];
								String type = typesArray[which];
								// The chosen webId and type go to the role-selection request as
								// params[0] and params[1].
								new LoginAfterChoosingIndentityTask()
										.execute(new String[] { webId, type });
							}
						}).show();

	}

	/**
	 * Handles the results of both the first login and the role-selection task. Every marker result
	 * dismisses the dialog and shows a toast, except MULTIPLE_IDENTITIES, which shows the role
	 * chooser instead.
	 */
	private void loginDeal(String result) {
		int lxStartPosition, jxtStartPosition, lxEndPosition, jxtEndPosition;
		// An empty body is treated the same as a caught exception.
		if (result.equals("") || result.equals(PROGRAM_ERROR)) {
			if (null != mDialog && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			CommonUtil.displayToastShort(mContext,
					mContext.getString(R.string.str_application_exception));
		} else if (result.equals(LOGIN_FAIL)) {
			if (null != mDialog && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			CommonUtil
					.displayToastShort(
							mContext,
							mContext.getString(R.string.str_login_account_password_not_correct));
		} else if (result.equals(HAVE_NO_IDENTITIE)) {
			if (null != mDialog && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			CommonUtil.displayToastShort(mContext,
					mContext.getString(R.string.str_login_have_no_identify));
		} else if (result.equals(DATA_BACK_ERROR)) {
			if (null != mDialog && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			CommonUtil.displayToastShort(
					mContext,
					mContext.getString(R.string.str_application_net_data_not_back));
		} else if (result.equals(MULTIPLE_IDENTITIES)) {
			if (null != mDialog && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			showAccountsChoice(infos, webIds, jxlxTypes);
		} else if (((lxStartPosition = result
				.indexOf("http://login.gamma.example/login/ajax/sso.do")) >= 0)
				&& ((jxtStartPosition = result
						.indexOf("http://login.beta.example/login/ajax/sso.do")) >= 0)) {
			// Each URL ends at the first single quote after its start, or at the first double
			// quote if no single quote follows. For '...sso.do?a=1' the text up to just before the
			// closing quote is kept.
			lxEndPosition = result.indexOf("'", lxStartPosition);
			if (lxEndPosition < 0) {
				lxEndPosition = result.indexOf("\"", lxStartPosition);
			}
			lxUrl = result.substring(lxStartPosition, lxEndPosition);

			jxtEndPosition = result.indexOf("'", jxtStartPosition);
			if (jxtEndPosition < 0) {
				jxtEndPosition = result.indexOf("\"", jxtStartPosition);
			}
			jxtUrl = result.substring(jxtStartPosition, jxtEndPosition);

			// The single-sign-on chain runs only when both URLs are present. lxUrl and jxtUrl are
			// fields so that the inner tasks can read them.
			new LxLoginTask().execute();
		} else {
			CommonUtil.displayToastShort(
					mContext,
					mContext.getString(R.string.str_application_net_data_not_back));
		}
	}

	/**
	 * Uses a private preferences file. The webId parameter is not written.
	 */
	private void saveSharePreferences(boolean saveUserName,
			boolean savePassword, long webId) {
		SharedPreferences share = mContext.getSharedPreferences(
				SHARE_LOGIN_TAG, Context.MODE_PRIVATE);
		if (saveUserName)
			share.edit().putString(SHARE_LOGIN_USERNAME, userName).commit();
		if (savePassword)
			share.edit().putString(SHARE_LOGIN_PASSWORD, password).commit();
		else
			share.edit().putString(SHARE_LOGIN_PASSWORD, "").commit();
	}

	/**
	 * 选择身份后登录
	 * 
	 */
	private class LoginAfterChoosingIndentityTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			if (showProgressFlag) {
				mDialog = ProgressDialog.show(mContext, "请等待", "登录中……", true,
						true);
			}
		}

		/**
		 * Sends the chosen webId together with the session cookie from the first login. The reply
		 * body is returned for loginDeal to search for the sign-on URLs.
		 */
		@Override
		protected String doInBackground(String... params) {

			String result = "";
			String webId = params[0];

			String url = "http://login.alpha.example/login/ajax/userselect.do?wid="
					+ webId + "&callback=getResult";
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				httpGet.setHeader("Referer", "http://portal.beta.example/");
				// If the first login stored no session cookie, this throws NullPointerException,
				// which the catch turns into PROGRAM_ERROR.
				httpGet.setHeader("Cookie", "JSESSIONID="
						+ UserSession.XxtSessionCookie.getValue());

				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());
					List<Cookie> cookies = httpClient.getCookieStore()
							.getCookies();
					if (!cookies.isEmpty()) {
						for (int i = 0, len = cookies.size(); i < len; i++) {
							Cookie tempCookie = cookies.get(i);
							if (tempCookie.getName().equals("XXT_ID")) {
								UserSession.XxtXxtIdCookie = tempCookie;
							} else if (tempCookie.getName().equals("XXT_TICKET")) {
								UserSession.XxtTicketCookie = tempCookie;
							}
						}
					}
					// The account is built the same way as in the single-role path, with the same
					// id offset.
					Account account = new Account();
					account.setXxtWebId(Integer.parseInt(webId));
					account.setId(Long.parseLong(webId) - 80000000);
					UserSession.userAccount = account;
					saveSharePreferences(true, savePwdFlag, 0);
				} else {// 网站打不开
					result = DATA_BACK_ERROR;
				}
			} catch (Exception e) {
				result = PROGRAM_ERROR;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			loginDeal(result);
		}

	}

	/**
	 * 单点登录乐学
	 */
	private class LxLoginTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String retString = "";
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(lxUrl);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					retString = EntityUtils
							.toString(httpResponse.getEntity());
					List<Cookie> cookies = httpClient.getCookieStore()
							.getCookies();
					if (!cookies.isEmpty()) {
						for (int i = 0, len = cookies.size(); i < len; i++) {
							Cookie tempCookie = cookies.get(i);
							if (tempCookie.getName().equals("JSESSIONID")) {
								UserSession.LxSessionCookie = tempCookie;
							} else if (tempCookie.getName().equals("XXT_ID")) {
								UserSession.LxXxtIdCookie = tempCookie;
							} else if (tempCookie.getName().equals("XXT_TICKET")) {
								UserSession.LxTicketCookie = tempCookie;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return retString;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The chain continues only when "success" appears after the first character of the
			// reply.
			if (result.indexOf("success") > 0) {
				new JxtLoginTask().execute();
			} else {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				CommonUtil
						.displayToastShort(
								mContext,
								mContext.getString(R.string.str_application_exception));
			}
		}
	}

	/**
	 * 登陆教信通
	 */
	private class JxtLoginTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String retString = "";
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(jxtUrl);
				httpPost.setHeader("Referer", "http://portal.beta.example/");

				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					retString = EntityUtils
							.toString(httpResponse.getEntity());
					List<Cookie> cookies = httpClient.getCookieStore()
							.getCookies();
					if (!cookies.isEmpty()) {
						for (int i = 0, len = cookies.size(); i < len; i++) {
							Cookie tempCookie = cookies.get(i);
							if (tempCookie.getName().equals("JSESSIONID")) {
								UserSession.JxtSessionCookie = tempCookie;
							} else if (tempCookie.getName().equals("XXT_ID")) {
								UserSession.JxtXxtIdCookie = tempCookie;
							} else if (tempCookie.getName().equals("XXT_TICKET")) {
								UserSession.JxtTicketCookie = tempCookie;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return retString;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.indexOf("success") > 0) {
				new DealInfoTask().execute();
			} else {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				CommonUtil
						.displayToastShort(
								mContext,
								mContext.getString(R.string.str_application_exception));
			}
		}
	}

	/**
	 * 获取登录用户信息
	 */
	private class DealInfoTask extends AsyncTask<String, Integer, String> {
		/**
		 * The client and request are created once per task instance. That is enough, because an
		 * AsyncTask can be executed only once.
		 */
		DefaultHttpClient httpclientDealInfo = new DefaultHttpClient();
		String deal_info_url = "http://portal.beta.example/jxlx/android/login/passforsession.action";
		HttpPost httpPost = new HttpPost(deal_info_url);

		protected String doInBackground(String... params) {

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("username", userName));
			nvps.add(new BasicNameValuePair("password", password));
			// Sends the account id, meaning the webId after the offset is subtracted, not the raw
			// webId.
			nvps.add(new BasicNameValuePair("webid", String
					.valueOf(UserSession.userAccount.getId())));

			httpPost.setHeader("Referer", deal_info_url);

			// The initial value means a connect timeout, whose catch assigns nothing, is reported
			// as CONNECTOR_ERROR.
			String ret = CONNECTOR_ERROR;
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				HttpResponse httpResponse = httpclientDealInfo
						.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					ret = EntityUtils.toString(httpResponse.getEntity());
				} else {
					ret = DATA_BACK_ERROR;
				}
			} catch (ConnectTimeoutException e) {
			} catch (SocketTimeoutException e) {
				ret = READ_DATA_ERROR;
			} catch (Exception e) {
				ret = PROGRAM_ERROR;
				e.printStackTrace();
			}
			return ret;
		}

		protected void onPostExecute(String result) {

			// Marker results and an empty body end the chain with a toast. Anything else is parsed
			// as JSON.
			if (result.equals("") || result.equals(PROGRAM_ERROR)) {
				if (null != mDialog && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				CommonUtil
						.displayToastShort(
								mContext,
								mContext.getString(R.string.str_login_sever_exception));
			} else if (result.equals(CONNECTOR_ERROR)) {
				if (null != mDialog && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				CommonUtil
						.displayToastShort(
								mContext,
								mContext.getString(R.string.str_application_connection_timeout));
			} else if (result.equals(READ_DATA_ERROR)) {
				if (null != mDialog && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				CommonUtil
						.displayToastShort(
								mContext,
								mContext.getString(R.string.str_application_read_timeout));
			} else if (result.equals(DATA_BACK_ERROR)) {
				if (null != mDialog && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				CommonUtil
						.displayToastShort(
								mContext,
								mContext.getString(R.string.str_login_net_work_error_msg));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if (jo.getString("_rc").equals("success")) {
						// optBoolean returns false when the key is absent, so a missing flag is
						// treated as failure.
						boolean successFlag = jo.optBoolean("tsuccessFlag");
						if (successFlag) {// 登录信息获取成功
							JSONObject jo_account = jo.getJSONObject("account");

							// getLong, getInt, getString and getBoolean throw when a key is
							// missing. The outer catch only prints the error, and the grade task
							// is then not started.
							UserSession.userAccount.setUserId(jo_account
									.getLong("userid"));
							UserSession.userAccount.setOrgId(jo_account
									.getLong("orgid"));
							UserSession.userAccount.setUserType(jo_account
									.getInt("type"));
							UserSession.userAccount.setProvince(jo_account
									.getInt("province"));
							UserSession.userAccount.setInfo(jo_account
									.getString("info"));
							UserSession.userAccount.setPersonName(jo_account
									.getString("personname"));
							UserSession.userAccount.setSendToParentsPower(jo_account
									.getBoolean("sendtoparentspower"));

							new DealGradeTask().execute();
						} else {
							if (null != mDialog && mDialog.isShowing()) {
								mDialog.dismiss();
							}
							CommonUtil
									.displayToastShort(
											mContext,
											mContext.getString(R.string.str_login_sever_exception));
						}
					} else {
						if (null != mDialog && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						CommonUtil
								.displayToastShort(
										mContext,
										mContext.getString(R.string.str_application_net_data_not_back));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取等级信息
	 * 
	 */
	private class DealGradeTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// The grade request is the last network step. Its reply decides which main activity
			// opens.
			String result = ServerUtil.getResponseFromServerByGet(mContext
					.getString(R.string.url_myese_user_base_info), 2);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// This is the final step, so the dialog is dismissed before the outcome is checked.
			if (null != mDialog && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			try {
				JSONObject jo = new JSONObject(result);
				if ("success".equals(jo.getString("_rc"))) {
					// 添加年级信息
					int gradeId = jo.optInt("gradeId");
					// Grades 14 to 19 map to 4 to 9 (for example, 16 becomes 6), grade 13 maps to
					// 4, and any other value, including a missing one (optInt gives 0), maps to 9.
					if (gradeId >= 14 && gradeId <= 19) {
						UserSession.userAccount.setGradeId(gradeId - 10);
					} else if (gradeId == 13) {
						UserSession.userAccount.setGradeId(4);
					} else {
						UserSession.userAccount.setGradeId(9);
					}

					int uid = jo.getInt("uid");
					int bookVersion = jo.optInt("bookVersion");
					String nickname = jo.getString("name");
					String imgUrl = jo.getString("img");
					UserSession.userAccount.setUid(uid);
					UserSession.userAccount.setBookVersion(bookVersion);
					UserSession.userAccount.setNickname(nickname);
					UserSession.userAccount.setImgUrl(imgUrl);

					Intent intent = new Intent();
					// The user type was set from the "type" field by DealInfoTask. Types other
					// than 0 and 2 also open the teacher activity.
					if (UserSession.userAccount.getUserType() == 0) {
						intent.setClass(mContext,
								TeaMainFunctionsListActivity.class);
					} else if (UserSession.userAccount.getUserType() == 2) {
						intent.setClass(mContext,
								ConMainFunctionsListActivity.class);
					} else {// 默认为老师的身份
						intent.setClass(mContext,
								TeaMainFunctionsListActivity.class);
					}
					// The activity is started from mContext, so the caller must pass a Context
					// that can start activities.
					mContext.startActivity(intent);
				} else {
					CommonUtil
							.displayToastShort(
									mContext,
									mContext.getString(R.string.str_login_sever_exception));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
