package com.cynerel.daily.know.event;

/**
 * 收藏改变事件
 * 
 * Carries no data; subscribers reload the favourites from the database.
 */
public class FavObject {

	/**
	 * Has no fields, so any instance will do and one post per change is enough.
	 */
	public FavObject(){
	}
}
