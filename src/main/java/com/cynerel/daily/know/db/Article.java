/*
 * Defines the article table for the local SQLite database. Each constant names one column, and
 * CREATE_TABLE_SQL joins them into the statement that ZhidaoDBHelper.onCreate runs, together with
 * the comment, iwant and message tables. Code that queries or writes articles should use these
 * constants so the names stay in step with the schema.
 */
package com.cynerel.daily.know.db;

/**
 * 
 * Article Entity
 * 
 */
public class Article {

	public final static String TABLE_NAME = "article";

	public final static String ARTICLE_ID = "article_id";
	public final static String LINK_ID = "link_id";
	public final static String ARTICLE_NAME = "article_name";
	public final static String ARTICLE_PRAISE_NUM = "article_praise_num";
	public final static String ARTICLE_COMMENT_NUM = "article_comment_num";
	public final static String ARTICLE_TYPE = "article_type";
	public final static String ARTICLE_STATUS = "article_status";
	public final static String ARTICLE_FAVORITES = "article_favorites";
	public final static String ARTICLE_RELETIVE_STATUS = "article_reletive_status";
	public final static String ARTICLE_TITLE = "article_title";
	public final static String ARTICLE_INTRO_IMG = "article_intro_img";
	public final static String ARTICLE_INTRO = "article_intro";
	public final static String ARTICLE_PUBLISH_TIME = "article_publish_time";
	public final static String ARTICLE_CONTENT = "article_content";
	public final static String ARTICLE_AUTHOR = "article_author";

	/**
	 * Builds the schema with article_id as a required, unique text primary key. Every counter,
	 * type and status column is an INTEGER that becomes 0 when an insert omits it, and the other
	 * columns, publish time included, are nullable TEXT.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME
			+ "(" + ARTICLE_ID + " " + "TEXT NOT NULL unique primary key"
			+ ", " + LINK_ID + " " + "TEXT" + ", " + ARTICLE_NAME + " "
			+ "TEXT" + ", " + ARTICLE_PRAISE_NUM + " " + "INTEGER DEFAULT 0"
			+ ", " + ARTICLE_COMMENT_NUM + " " + "INTEGER DEFAULT 0" + ", "
			+ ARTICLE_TYPE + " " + "INTEGER DEFAULT 0" + ", " + ARTICLE_STATUS
			+ " " + "INTEGER DEFAULT 0" + ", " + ARTICLE_FAVORITES + " "
			+ "INTEGER DEFAULT 0" + ", " + ARTICLE_RELETIVE_STATUS + " "
			+ "INTEGER DEFAULT 0" + ", " + ARTICLE_TITLE + " " + "TEXT" + ", "
			+ ARTICLE_INTRO_IMG + " " + "TEXT" + ", " + ARTICLE_INTRO + " "
			+ "TEXT" + ", " + ARTICLE_PUBLISH_TIME + " " + "TEXT" + ", "
			+ ARTICLE_CONTENT + " " + "TEXT" + ", " + ARTICLE_AUTHOR + " "
			+ "TEXT" + ")";
}
