/*
 * Holds one List of IWantKnowDomain by reference, not a copy; getList returns null until setList
 * is called.
 */
package com.cynerel.daily.know.event;

import com.cynerel.daily.know.domain.IWantKnowDomain;

import java.util.List;

public class IWantKnowList {
	
	private List<IWantKnowDomain> list;

	public List<IWantKnowDomain> getList() {
		return list;
	}

	public void setList(List<IWantKnowDomain> list) {
		this.list = list;
	}

}
