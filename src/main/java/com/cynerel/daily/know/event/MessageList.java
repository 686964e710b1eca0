/*
 * Holds one List of MessageDomain by reference; getList returns null until setList is called.
 */
package com.cynerel.daily.know.event;

import com.cynerel.daily.know.domain.MessageDomain;

import java.util.List;

public class MessageList {
	
	private List<MessageDomain> list;

	public List<MessageDomain> getList() {
		return list;
	}

	public void setList(List<MessageDomain> list) {
		this.list = list;
	}
	
	

}
