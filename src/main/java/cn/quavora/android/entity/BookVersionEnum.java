/*
 * Lists the textbook editions, each with a numeric code, a display name and a sort number. Static
 * helpers turn the constants into code lists, name lists and name arrays in declaration order, and
 * map between codes, names and positions. Code lists and name lists built by these helpers line up
 * by index.
 */
package cn.quavora.android.entity;

import java.util.ArrayList;
import java.util.List;

public enum BookVersionEnum {

	/**
	 * Code and sequence are separate values: OTHER has code 13 but sequence 4.
	 */
	REN_JIAO(1,"人教版",1),BEI_SHI(2,"北师版",2),HUA_SHI(3,"华师版",3),OTHER(13,"其他",4);

	BookVersionEnum(int code,String name,int sequence){
		this.code = code;
		this.name = name;
		this.sequence = sequence;
	}
	
	/**
	 * 所有教材版本的代码集合
	 * @return
	 */
	public static List<String> getBookVersionCodes(){
		List<String> list = new ArrayList<String>();
		// The loop walks values() in declaration order, so the list is "1","2","3","13".
		for(int i=0,lenTemp = BookVersionEnum.values().length;i<lenTemp;i++){
			list.add(String.valueOf(BookVersionEnum.values()[i].getCode()));
		}
		return list;
	}
	
	/**
	 * 所有教材版本的名称集合
	 * @return
	 */
	public static List<String> getBookVersionNames(){
		List<String> list = new ArrayList<String>();
		for(int i=0,lenTemp = BookVersionEnum.values().length;i<lenTemp;i++){
			list.add(BookVersionEnum.values()[i].getName());
		}
		return list;
	}
	
	/**
	 * 所有教材版本的名称组成的字符串数组
	 * @return
	 */
	public static String[] getVersionNamesArray(){
		int len = BookVersionEnum.values().length;
		String[] array = new String[len];
		for(int i=0;i<len;i++){
			array[i] = BookVersionEnum.values()[i].getName();
		}
		return array;
	}
	
	/**
	 * 根据教材版本代码返回其所在的序列——从0开始
	 * @param code
	 * @return
	 */
	public static int getSeqByCode(int code){
		// The result is a position in values(), not the sequence field. For example, code 13 gives
		// 3 and code 2 gives 1. A positive code that matches no constant, such as 5, gives 0, the
		// same as a code of 0 or less.
		if(code > 0){
			int len = BookVersionEnum.values().length;
			int seq = 0;
			for(int i=0;i<len;i++){
				
				if(code == BookVersionEnum.values()[i].getCode()){
					seq = i;
				}
			}
			return seq;
		}else{
			return 0;//默认为第一个版本
		}
	}
	
	/**
	 * Returns the code of the constant whose name matches exactly, for example "华师版" gives 3. A
	 * null, empty or unmatched name gives 9, which no constant here carries.
	 */
	public static int getCodeByName(String name){
		if(name !=null && name.length() > 0){
			int len = BookVersionEnum.values().length;
			int code = 9;
			for(int i=0;i<len;i++){
				if(name.equals(BookVersionEnum.values()[i].getName())){
					code = BookVersionEnum.values()[i].getCode();
				}
			}
			return code;
		}else{
			return 9;//默认为未知的类型
		}
	}
	
	private int code;
	
	private String name;
	
	//本地默认排序使用的序号
	private int sequence;
	
	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public int getSequence() {
		return sequence;
	}
}
