/*
 * Holds one ArticleDomain reference; getArticle returns null until setArticle is called.
 */
package com.cynerel.daily.know.event;

import com.cynerel.daily.know.domain.ArticleDomain;

public class RelativeArticle {
	private ArticleDomain article;

	public ArticleDomain getArticle() {
		return article;
	}

	public void setArticle(ArticleDomain article) {
		this.article = article;
	}
	
	

}
