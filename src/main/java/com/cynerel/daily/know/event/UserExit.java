/*
 * Empty marker type with no fields; a new instance carries no state.
 */
package com.cynerel.daily.know.event;

/**
 * 用户退出事件
 *
 */
public class UserExit {

	public UserExit(){
		
	}
}
