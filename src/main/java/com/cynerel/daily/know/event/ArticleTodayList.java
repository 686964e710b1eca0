/*
 * Wraps a single List of ArticleDomain by reference; getList returns null before setList.
 */
package com.cynerel.daily.know.event;

import com.cynerel.daily.know.domain.ArticleDomain;

import java.util.List;

public class ArticleTodayList {
	private List<ArticleDomain> list;

	public void setList(List<ArticleDomain> list) {
		this.list = list;
	}

	public List<ArticleDomain> getList() {
		return list;
	}

}
