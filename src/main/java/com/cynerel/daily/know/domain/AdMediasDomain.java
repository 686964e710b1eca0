package com.cynerel.daily.know.domain;

/**
 * 文章media类
 * 
 */
public class AdMediasDomain {
	
	/**
	 * Plain data holder; both fields are null until set.
	 */
	private String imgUrl;//图片地址
	private String description;//描述
	
	/**
	 * Values are returned exactly as set, with no checks or trimming.
	 */
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
}
