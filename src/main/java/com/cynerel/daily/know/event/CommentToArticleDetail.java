package com.cynerel.daily.know.event;

/**
 * 评论成功事件，通知文章详情页
 * 
 * Carries the link id of the article whose comment count changed.
 */
public class CommentToArticleDetail {
	/**
	 * Null until setLinkId is called, because there is no constructor argument.
	 */
	private String linkId;

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

}
