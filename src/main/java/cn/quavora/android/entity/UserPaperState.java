/*
 * Enumerates a user's state on a paper, each with a numeric id and a display name, with lookups by
 * either.
 */
package cn.quavora.android.entity;

/**
 * 用户试卷状态
 */
public enum UserPaperState {
	UNDONE(1, "未完成"), UNSTART(2, "未测试"), DONE(3, "已完成"), DONE_OBJECTIVE(4, "已完成客观题测试");

	private int id;
	private String name;
	
	/**
	 * 通过状态名称获取状态对象
	 * @param name 试题状态的名称
	 * @return 试题状态对象
	 */
	public static UserPaperState getUserPaperStateByname(String name){
		// Returns null for an unknown name. A null name throws NullPointerException because equals
		// is called on it.
		for (UserPaperState gd : UserPaperState.values()) {
			if (name.equals(gd.getName())) {
				return gd;
			}
		}
		return null;
	}

	/**
	 * 通过id获取状态对象
	 * @param id 试题状态的id
	 * @return 试题状态对象
	 */
	public static UserPaperState getUserPaperStateById(int id){
		// Returns null for any id outside 1 to 4, such as 0.
		for (UserPaperState gd : UserPaperState.values()) {
			if (id== gd.getId()) {
				return gd;
			}
		}
		return null;
	}
	
	UserPaperState(int id, String name) {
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
		// Yields the constant's identifier, such as DONE, not its display name.
		return super.toString();
	}
}
