package com.cynerel.daily.know.domain;

/**
 * 广告(banner)类
 * 
 */
public class AdDomain {
	
	/**
	 * Plain data holder; every field defaults to null or false until its setter is called.
	 */
	private String id;//文章ID
	/**
	 * The date stays as the given text; nothing here parses or checks it.
	 */
	private String date;//日期
	private String title;//标题
	private String topicFrom;//话题来源
	private String topic;//话题
	private String imgUrl;//图片地址
	private boolean ad;//是否是广告
	
	/**
	 * Accessors only store and return values, with no copying, trimming or null checks.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTopicFrom() {
		return topicFrom;
	}
	public void setTopicFrom(String topicFrom) {
		this.topicFrom = topicFrom;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public boolean isAd() {
		return ad;
	}
	public void setAd(boolean ad) {
		this.ad = ad;
	}
	
}
