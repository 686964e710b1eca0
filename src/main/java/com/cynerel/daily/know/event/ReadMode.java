package com.cynerel.daily.know.event;

/**
 * 阅读模式改变事件
 * 
 * Carries no data; subscribers react to the event type alone.
 */
public class ReadMode {

	/**
	 * Has no fields, so subscribers cannot read the new mode from the event itself.
	 */
	public ReadMode(){
	}
}
