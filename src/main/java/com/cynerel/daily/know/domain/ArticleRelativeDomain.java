package com.cynerel.daily.know.domain;

/**
 * 相关文章类
 * 
 */
public class ArticleRelativeDomain {
	
	/**
	 * Plain data holder; every field is null until set.
	 * publish_time keeps the text it was set with; nothing here parses it as a date.
	 */
	private String id;//文章ID
	private String title;//标题
	private String introduce;//简介
	private String publish_time;//发布时间
	private String img;//图片地址
	
	/**
	 * Sent as the articleId extra when a related article opens, so it must use the same ids as the
	 * local article store.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIntroduce() {
		return introduce;
	}
	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
	public String getPublish_time() {
		return publish_time;
	}
	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	
}
