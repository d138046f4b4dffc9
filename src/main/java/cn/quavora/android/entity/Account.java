/*
 * Holds one signed-in user's profile and permissions as plain fields with a getter and setter for
 * each. One setter also derives state: setting the managed-unit list as JSON text parses it and
 * turns on the master flag when the array has at least one entry. The master flag has no setter of
 * its own, so setMasterUnits is the only way it changes. toString prints only the identity and
 * naming fields, for logging.
 */
package cn.quavora.android.entity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户实体类
 *
 */
public class Account {
    /**
     * 用户编号（唯一）
     */
    private long id;
    /**
     * 用户所在省份
     */
    private int province;
    /**
     * 扩展用户表的id
     */
    private Long userId;
    /**
     * 组织机构id，用针对老师等证书编号没有id的情况
     * 家长：孩子学籍号（即childCode）
     * 教师、教育主管、校长：当前所属组织机构代码，多于一个组织机构时，
     * 取配置的主要组织机构所属的代码
     */
    private Long orgId;
    /**
     * 账号类型
     */
    private int userType;
    /**
     * 昵称
     */
    private String nickname;
    /**
     * 用户信息
     * 家长：孩子姓名和所在班级信息（例如，***（孩子姓名）二年级二班*
     * 家长）
     * 学生：学生所属班级（例如，高三六班）
     * 教师、教育主管、校长：单位名称
     */
    private String info;
    
    /**
     * 用户姓名
     */
    private String personName;
    
    /**
     * 是否可发送消息给家长权限
     */
    private boolean sendToParentsPower;
    
    /**
     * 是否可发送消息给老师权限
     */
    private boolean sendToColleaguesPower;
    
    /**
     * 送审的uid
     */
    private int uid;
    
    /**
     * 头像地址
     */
    private String imgUrl;
    
    /**
     * 年级id
     */
    private int gradeId;
    
    /**
     * 学校网站id
     */
    private int xxtWebId;
	
    /**
     * 使用的教育资源版本
     */
    private int bookVersion;
    
    /**
     * 是否某些单位的负责人
     */
    private boolean isMaster = false;
    
    /**
     * 主管的单位的id列表:json格式字符串
     */
    private String masterUnits;
	
    /**
     * 是否对本单位数据管理的权限
     */
    private boolean unitDataManagePower;
    
    /**
     * Starts false and is switched on only inside setMasterUnits. Once it is true, it stays true
     * for the life of the object.
     */
    public boolean isMaster() {
		return isMaster;
	}

	public String getMasterUnits() {
		return masterUnits;
	}

	/**
	 * The raw text is stored first, so getMasterUnits returns exactly what was passed even when it
	 * fails to parse. For example, "[3,7]" parses to length 2 and sets the flag to true. "[]"
	 * parses to length 0 and leaves the flag as it was.
	 */
	public void setMasterUnits(String masterUnits) {
		this.masterUnits = masterUnits;
		// Text that is not a JSON array throws JSONException, which is caught and only printed. In
		// that case the flag keeps its previous value and the caller gets no error.
		try {
			JSONArray jsonArray = new JSONArray(masterUnits);
			if (jsonArray.length() > 0) {
				isMaster = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isUnitDataManagePower() {
		return unitDataManagePower;
	}

	public void setUnitDataManagePower(boolean unitDataManagePower) {
		this.unitDataManagePower = unitDataManagePower;
	}

	public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public int getProvince() {
        return province;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public boolean isSendToParentsPower() {
        return sendToParentsPower;
    }

    public void setSendToParentsPower(boolean sendToParentsPower) {
        this.sendToParentsPower = sendToParentsPower;
    }

    public boolean isSendToColleaguesPower() {
        return sendToColleaguesPower;
    }

    public void setSendToColleaguesPower(boolean sendToColleaguesPower) {
        this.sendToColleaguesPower = sendToColleaguesPower;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public int getBookVersion() {
        return bookVersion;
    }

    public void setBookVersion(int bookVersion) {
        this.bookVersion = bookVersion;
    }
    
    public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getXxtWebId() {
		return xxtWebId;
	}

	public void setXxtWebId(int xxtWebId) {
		this.xxtWebId = xxtWebId;
	}

    @Override
    public String toString() {
        // Covers the first eight fields only; the permission flags, image, grade, version and unit
        // fields are left out. A null userId or orgId appears as the text "null".
        StringBuffer sb = new StringBuffer();
        sb.append("id:");
        sb.append(id);
        sb.append(",province:");
        sb.append(province);
        sb.append(",userId:");
        sb.append(userId);
        sb.append(",orgId:");
        sb.append(orgId);
        sb.append(",userType:");
        sb.append(userType);
        sb.append(",nickname:");
        sb.append(nickname);
        sb.append(",info:");
        sb.append(info);
        sb.append(",personName:");
        sb.append(personName);
        return sb.toString();
    }
}
