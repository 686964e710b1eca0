package com.cynerel.daily.know.event;

/**
 * 今日文章ID事件
 * 
 * Carries the id of the article shown as today's, so the past list can drop it.
 */
public class TodayToPrevious {
	/**
	 * Null until setArticleId is called, because there is no constructor argument.
	 */
	private String articleId;

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

}
