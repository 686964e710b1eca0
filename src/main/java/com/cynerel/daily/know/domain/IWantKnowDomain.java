/*
 * Plain data holder for one entry with getters and setters and no logic. The strings start as
 * null, the praise count starts at 0, and both flags start as false until set.
 */
package com.cynerel.daily.know.domain;

/**
 * 我想知道类
 * 
 */
public class IWantKnowDomain {
	
	private String iwantId;//ID
	private String iwantUser;//用户
	private String iwantIcon;//用户头像
	private String iwantContent;//我想知道的内容
	private String iwantTime;//时间
	private int iwantPraiseNum;//我想知道的点赞数
	/**
	 * The boolean accessors are named isPraised/setPraised and isToped/setToped, so the bean
	 * property names are praised and toped rather than the field names.
	 */
	private boolean isPraised;//有没有点赞
	private boolean isToped;//是否被置顶
	
	private String iwantUserId;
	
	public String getIwantId() {
		return iwantId;
	}
	public void setIwantId(String iwantId) {
		this.iwantId = iwantId;
	}
	public String getIwantUser() {
		return iwantUser;
	}
	public void setIwantUser(String iwantUser) {
		this.iwantUser = iwantUser;
	}
	public String getIwantIcon() {
		return iwantIcon;
	}
	public void setIwantIcon(String iwantIcon) {
		this.iwantIcon = iwantIcon;
	}
	public String getIwantContent() {
		return iwantContent;
	}
	public void setIwantContent(String iwantContent) {
		this.iwantContent = iwantContent;
	}
	public String getIwantTime() {
		return iwantTime;
	}
	public void setIwantTime(String iwantTime) {
		this.iwantTime = iwantTime;
	}
	public int getIwantPraiseNum() {
		return iwantPraiseNum;
	}
	public void setIwantPraiseNum(int iwantPraiseNum) {
		this.iwantPraiseNum = iwantPraiseNum;
	}
	public boolean isPraised() {
		return isPraised;
	}
	public void setPraised(boolean isPraised) {
		this.isPraised = isPraised;
	}
	public boolean isToped() {
		return isToped;
	}
	public void setToped(boolean isToped) {
		this.isToped = isToped;
	}
	public String getIwantUserId() {
		return iwantUserId;
	}
	public void setIwantUserId(String iwantUserId) {
		this.iwantUserId = iwantUserId;
	}
	
	
	
	
	
	
	
}
