/*
 * Holds one List of CommentDomain by reference; getList returns null until setList is called.
 */
package com.cynerel.daily.know.event;

import com.cynerel.daily.know.domain.CommentDomain;

import java.util.List;

public class CommentList {
	

	private List<CommentDomain> list;

	public void setList(List<CommentDomain> list) {
		this.list = list;
	}

	public List<CommentDomain> getList() {
		return list;
	}
	

}
