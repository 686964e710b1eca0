/*
 * Holds one IWantKnowDomain reference; getIwant returns null until setIwant is called.
 */
package com.cynerel.daily.know.event;

import com.cynerel.daily.know.domain.IWantKnowDomain;

public class MyIWantKonw {
	
	private IWantKnowDomain iwant;

	public IWantKnowDomain getIwant() {
		return iwant;
	}

	public void setIwant(IWantKnowDomain iwant) {
		this.iwant = iwant;
	}
	
	

}
