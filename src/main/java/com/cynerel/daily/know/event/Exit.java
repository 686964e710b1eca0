/*
 * Empty marker; MainTab1Fragment has an EventBus handler for this type.
 */
package com.cynerel.daily.know.event;

/**
 * app退出事件
 * 
 *
 */
public class Exit {

	public Exit(){
		
	}

}
