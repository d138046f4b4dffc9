/*
 * Enumerates paper types, each with a numeric id and a display name, and looks them up by either.
 */
package cn.quavora.android.entity;

/**
 * 试卷类型
 */
public enum PaperTypeEnum {
	DEFAULT(-1, "未知"), XUE_LI(10, "学力测试"), BA_GAO(11, "拔高练习"), JI_CHU(12, "基础练习"), BEI_KAO(
			13, "备考练习"), ZHUAN_TI(14, "专题练习"), YI_CUO_DIAN(19, "易错点测试"), NEI_BU(
			20, "内部测试");

	private int id;
	private String name;
	
	
	public static PaperTypeEnum getPaper(int id) {
		return getPaper(id, DEFAULT);
	}
	
	/**
	 * Scans values() in order. An unknown id returns the given fallback, which getPaper(int) sets
	 * to DEFAULT; for example, getPaper(15) gives DEFAULT.
	 */
	public static PaperTypeEnum getPaper(int id, PaperTypeEnum defaultPaper) {
		for (PaperTypeEnum s : PaperTypeEnum.values()) {
			if (s.id == id) {
				return s;
			}
		}
		return defaultPaper;
	}
	
	/**
	 * 通过试题类型名获取试题类型对象
	 * @param name 试题类型的名称
	 * @return 试题类型对象
	 */
	public static PaperTypeEnum getPaperTypeByName(String name){
		// Unlike the id lookup, this returns null on no match. A null name throws
		// NullPointerException because equals is called on it.
		for (PaperTypeEnum gd : PaperTypeEnum.values()) {
			if (name.equals(gd.getName())) {
				return gd;
			}
		}
		return null;
	}

	

	PaperTypeEnum(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Yields the constant's identifier, such as XUE_LI, not its display name.
		return super.toString();
	}
}
