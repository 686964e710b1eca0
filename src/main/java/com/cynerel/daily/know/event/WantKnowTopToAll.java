package com.cynerel.daily.know.event;

/**
 * 顶部列表点赞改变，通知全部列表
 * 
 * Carries the id of the praised entry and the change of its praise count.
 */
public class WantKnowTopToAll {
	private String id;
	/**
	 * Holds the change, not the new total: 1 turns a count of 5 into 6.
	 */
	private int inc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getInc() {
		return inc;
	}

	public void setInc(int inc) {
		this.inc = inc;
	}

}
