/*
 * Central table of the server endpoint URLs the app calls: login endpoints on three separate
 * hosts, a user-select action, and the account, session and messaging actions of one messaging
 * service. All are public static final String literals, so the compiler copies their values into
 * the classes that use them. Changing one therefore means recompiling those classes, not just this
 * one.
 */
package cn.quavora.android.utils;

public class UsingUrls {
	/**
	 * Single sign-on login action on the first host; the next constant uses the same path on a
	 * second host.
	 */
	public static final String HBJXT_LOGIN_URL = "http://login.portal-one.example/login/ajax/sso.do";
	public static final String LEXUE_LOGIN_URL = "http://login.portal-two.example/login/ajax/sso.do";
	/**
	 * Login action on the third host; the next constant is a userselect action on that same host.
	 */
	public static final String XXT_LOGIN_URL = "http://login.portal-three.example/login/ajax/login.do";
	public static final String XXT_LOGIN_SELECT_URL = "http://login.portal-three.example/login/ajax/userselect.do";	
	
	
	/**
	 * 检查账号
	 */
	public static final String LOGIN_CHECK_ACCOUNT = "http://msg.portal-one.example/jxlx/android/login/loginforpass.action";

	/**
	 * 登陆后获取个人信息
	 */
	public static final String LOGIN_DEAL_INFO = "http://msg.portal-one.example/jxlx/android/login/passforsession.action";

	/**
	 * 获取发送消息页面的消息模板
	 */
	public static final String JXLX_MSG_TEMPLATE_URL = "http://msg.portal-one.example/jxlx/android/message/msgTemplate.action";
	
	/**
	 * 获取发送消息页面的教育局公共机构
	 */
	public static final String JXLX_MSG_GGBOARD_URL = "http://msg.portal-one.example/jxlx/android/message/ggBoard.action";
	
	/**
	 * 获取发送消息页面的抄送公共机构
	 */
	public static final String JXLX_MSG_CCBOARD_URL = "http://msg.portal-one.example/jxlx/android/message/ccBoard.action";
	
	/**
	 * 获取发送消息页面的发送人员
	 */
	public static final String JXLX_MSG_CHOOSE_PERSON_URL = "http://msg.portal-one.example/jxlx/android/message/choseperson.action";
	
	/**
	 * 发送消息
	 */
	public static final String JXLX_MSG_SEND_URL = "http://msg.portal-one.example/jxlx/android/message/msgSend.action";
	
	/**
	 * jxlx 保存消息
	 */
	public static final String JXLX_MSG_SAVE_URL = "http://msg.portal-one.example/jxlx/android/message/msgSave.action";
	
    /**
     * jxlx 保存消息 中的文件
     */
	public static final String JXLX_MSG_SAVE_URL_OTHER = "http://msg.portal-one.example/jxlx/android/message/uploadmsgfile.action";
	
	/**
	 * jxlx 已发消息消息
	 */
	public static final String JXLX_MSG_HAVE_SENDED_URL = "http://msg.portal-one.example/jxlx/android/message/msgHaveSended.action";
	
	/**
	 * 回复消息
	 */
	public static final String JXLX_MSG_BACK_SUB_URL = "http://msg.portal-one.example/jxlx/android/message/msgBackSub.action";
	/**
	 * Paired with the reply action above the way JXLX_MSG_SAVE_URL_OTHER is paired with the save
	 * action: it targets an upload action rather than the reply itself.
	 */
	public static final String JXLX_MSG_BACK_SUB_OTHER_URL = "http://msg.portal-one.example/jxlx/android/message/uploadmsgbackfile.action";
	
	/**
	 * 获取已收消息
	 */
	public static final String JXLX_MSG_HAVE_RECEIVED_URL = "http://msg.portal-one.example/jxlx/android/message/msgReceive.action";
	/**
	 * Targets the msgBack action, not msgReceive, even though it shares the received-messages
	 * prefix.
	 */
	public static final String JXLX_MSG_HAVE_RECEIVED_PARA_URL = "http://msg.portal-one.example/jxlx/android/message/msgBack.action";
	
    /**
     * 获取倒计时接口
     */
	public static final String JXLX_MSG_TIME_URL = "http://msg.portal-one.example/jxlx/android/message/gettimes.action";
	/**
	 * 获取最新消息
	 */
	public static final String JXLX_MSG_LATEST_URL = "http://msg.portal-one.example/jxlx/android/message/getmsgbywebid.action";
}
