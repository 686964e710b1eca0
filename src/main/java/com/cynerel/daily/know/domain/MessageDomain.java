package com.cynerel.daily.know.domain;

/**
 * 消息类
 * 
 */
public class MessageDomain {
	
	/**
	 * Plain data holder; every field defaults to null or 0 until its setter is called.
	 * statu is the read flag: 0 unread, 1 read. type tells what objectId points at.
	 */
	private String id;//消息ID
	private String content;//消息内容
	private String time;//消息时间
	private String type;//消息类型
	/**
	 * An int, so a message built without setStatu counts as unread (0).
	 */
	private int statu;//是否已读
	private String user;//所属用户
	/**
	 * Read this together with type, because the kind of object depends on it.
	 */
	private String objectId;//消息指向的对象ID
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getStatu() {
		return statu;
	}
	public void setStatu(int statu) {
		this.statu = statu;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
}
