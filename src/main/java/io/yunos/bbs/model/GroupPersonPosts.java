/*
 * Groups forum posts under a name plus a number string, backed by one list that add, remove,
 * addGroupChild and setGroupChild change in place. The no-argument constructor creates its own
 * empty list. The two-argument constructor keeps the caller's list, so later edits also reach that
 * list.
 */
package io.yunos.bbs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 论坛用户发帖组模型
 * 
 */
public class GroupPersonPosts {
	/**
	 * 组名
	 */
	private String groupName;
	/**
	 * 组内容
	 */
	private List<ForumPost> groupChild;
	private String number;

	public void clearGroupChild() {
		this.groupChild.clear();
	}

	public GroupPersonPosts() {
		this.groupChild = new ArrayList<ForumPost>();
	}

	public GroupPersonPosts(String groupName, List<ForumPost> groupChild) {
		this.groupName = groupName;
		this.groupChild = groupChild;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<ForumPost> getGroupChild() {
		return groupChild;
	}

	/**
	 * Replaces the contents rather than the reference, so a list obtained earlier from
	 * getGroupChild sees the new items.
	 */
	public synchronized void setGroupChild(List<ForumPost> groupChild) {
		this.groupChild.clear();
		this.groupChild.addAll(groupChild);
	}

	public void addGroupChild(List<ForumPost> groupChild) {
		this.groupChild.addAll(groupChild);
	}

	public String getNumber() {
		return number;
	}

	public synchronized void setNumber(String number) {
		this.number = number;
	}

	public void add(ForumPost child) {
		this.groupChild.add(child);
	}

	public void remove(ForumPost child) {
		this.groupChild.remove(child);
	}

	public int getChildSize() {
		return this.groupChild.size();
	}

	public ForumPost getChild(int location) {
		// An index at or past the size returns null instead of throwing; a negative index still
		// goes to List.get.
		if (location < getChildSize()) {
			return groupChild.get(location);
		} else {
			return null;
		}
	}
}
