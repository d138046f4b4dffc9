/*
 * Holds one node of a knowledge-point tree: an id, a name, a type, its depth, and links to its
 * parent and children, plus leaf and expanded flags for display. addChildKpointTreeNode keeps the
 * parent link, child list, leaf flag and level in step with each other. The plain setters each
 * change one field alone and keep nothing else in step.
 */
package cn.quavora.android.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识点树形结构节点
 */
public class KpointTreeNode {
	
	// 知识点唯一ID
	private int kid;
	
	// 父知识点节点
	private KpointTreeNode parentKpointNode;
	
	// 子知识点节点
	private List<KpointTreeNode> childKpointNodes=new ArrayList<KpointTreeNode>();
	
	// 知识点级别
	private int level=0;
	// 知识点名称
	private String name;
	// 知识点类型
	private int pointType=1;
	
	// 是否为叶子结点
	private boolean isLeaf=true;
	// 是否展开子节点
	private  boolean isExpanded=false;

	public KpointTreeNode(int kid,String name){
		this.kid = kid;
		this.name=name;
	}
	
	public KpointTreeNode(int kid,String name,int pointType){
		this.kid = kid;
		this.name=name;
		this.pointType = pointType;
	}
	
	/**
	 * The child's level is set from this node's level at the time of the call, so nodes must be
	 * attached top-down. For example, root 0 gives child 1, then grandchild 2. A child added twice
	 * is listed twice.
	 */
	public void addChildKpointTreeNode(KpointTreeNode childNode){
		this.childKpointNodes.add(childNode);
		this.isLeaf=false;
		
		childNode.parentKpointNode=this;
		childNode.level=this.level+1;
	}

	public int getKid() {
		return kid;
	}

	public void setKid(int kid) {
		this.kid = kid;
	}

	public KpointTreeNode getParentKpointNode() {
		return parentKpointNode;
	}

	public void setParentKpointNode(KpointTreeNode parentKpointNode) {
		this.parentKpointNode = parentKpointNode;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLeaf() {
		return isLeaf;
	}

	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public List<KpointTreeNode> getChildKpointNodes() {
		return childKpointNodes;
	}

	public void setChildKpointNodes(List<KpointTreeNode> childKpointNodes) {
		this.childKpointNodes = childKpointNodes;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public int getPointType() {
		return pointType;
	}

	public void setPointType(int pointType) {
		this.pointType = pointType;
	}
}
