/*
 * Enumerates question types, each with a String id and a display name. Both lookups fall back to
 * DEFAULT.
 */
package cn.quavora.android.entity;

/**
 * 题目类型枚举
 */
public enum QuestionTypeEnum {
	
	DEFAULT("-1", "未知"), SINGLE_SELECTION("1", "单选题"), FALSE_QUESTION(
			"3", "判断题"), FILL_VACANCY("4", "填空题"), COMPUTE_SOLUTION("5", "计算题"), EXPLAIN_SOLUTION(
			"6", "解答题"), PROVE_SOLUTION("7", "证明题"), DELVE_SOLUTION("8", "探究题"), CONSTRUCT_SOLUTION(
			"9", "作图题");
	
	
	private String id; 
	private String name;
	
	public static QuestionTypeEnum getQuestionTypeEnumByName(String name){
		for(QuestionTypeEnum s : QuestionTypeEnum.values()){
			// Because equals is called on the constant's field, a null argument returns DEFAULT
			// instead of throwing.
			if (s.name.equals(name)){
				return s;
			}
		}
		return DEFAULT;
	}
	
	public static QuestionTypeEnum getQuestionTypeEnumById(String id){
		for(QuestionTypeEnum s : QuestionTypeEnum.values()){
			// No constant has id "2", so getQuestionTypeEnumById("2") returns DEFAULT.
			if (s.id.equals(id)){
				return s;
			}
		}
		return DEFAULT;
	}
	
	
	QuestionTypeEnum(String id, String name) {
		this.id = id;
		this.name = name;
	}
	

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Yields the constant's identifier, not its display name.
		return super.toString();
	}
}
