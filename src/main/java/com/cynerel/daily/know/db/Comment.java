/*
 * Defines the comment table: the column names used by queries, plus the CREATE_TABLE_SQL that
 * ZhidaoDBHelper.onCreate runs when the database is first created. link_id is a plain text column
 * with no foreign key, so nothing in the schema ties a comment to an article row.
 */
package com.cynerel.daily.know.db;

/**
 * @description 评论表定义
 * 
 */
public class Comment {

	public final static String TABLE_NAME = "comment";

	public final static String COMMENT_ID = "comment_id";
	public final static String LINK_ID = "link_id";
	public final static String COMMENT_USER = "comment_user";
	public final static String COMMENT_USER_ID = "comment_user_id";
	public final static String COMMENT_ICON = "comment_icon";
	public final static String COMMENT_CONTENT = "comment_content";
	public final static String COMMENT_TIME = "comment_time";
	public final static String COMMENT_TYPE = "comment_type";
	public final static String COMMENTED_USER = "commented_user";
	public final static String COMMENTED_ICON = "commented_icon";
	public final static String COMMENT_PRAISE = "comment_praise";

	/**
	 * comment_id must be present and unique. comment_type and comment_praise default to 0 when
	 * omitted, and comment_time is TEXT, so ordering by it follows string comparison.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME
			+ "(" + COMMENT_ID + " " + "TEXT NOT NULL unique primary key" + ", "
			+ LINK_ID + " " + "TEXT" + ", " + COMMENT_USER + " " + "TEXT"
			+ ", " + COMMENT_USER_ID + " " + "TEXT" + ", " + COMMENT_ICON + " "
			+ "TEXT" + ", " + COMMENT_CONTENT + " " + "TEXT" + ", "
			+ COMMENT_TIME + " " + "TEXT" + ", " + COMMENT_TYPE + " "
			+ "INTEGER DEFAULT 0" + ", " + COMMENTED_USER + " " + "TEXT" + ", "
			+ COMMENTED_ICON + " " + "TEXT" + ", " + COMMENT_PRAISE + " "
			+ "INTEGER DEFAULT 0" + ")";
}
