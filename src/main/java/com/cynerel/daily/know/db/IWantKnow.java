/*
 * Defines the iwant_know table: its column names and the CREATE_TABLE_SQL that
 * ZhidaoDBHelper.onCreate runs on a fresh database. Each row is keyed by a required, unique
 * iwant_id.
 */
package com.cynerel.daily.know.db;

/**
 * iwant 信息
 * 
 * 
 */
public class IWantKnow {

    public final static String TABLE_NAME = "iwant_know";

    public final static String IWANT_ID = "iwant_id";
    public final static String IWANT_USER = "iwant_user";
    public final static String IWANT_USER_ID = "iwant_user_id";
    public final static String IWANT_ICON = "iwant_icon";
    public final static String IWANT_CONTENT = "iwant_content";
    public final static String IWANT_TIME = "iwant_time";
    public final static String IWANT_TOPED = "iwant_toped";
    public final static String IWANT_PRAISED = "iwant_praised";
    public final static String IWANT_PRAISE_NUM = "iwant_praise_num";

    /**
     * iwant_toped is stored as TEXT, while iwant_praised and iwant_praise_num are INTEGER columns
     * defaulting to 0, so inserts that skip them read back as 0.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + IWANT_ID + " "
            + "TEXT NOT NULL unique primary key" + ", " + IWANT_USER + " " + "TEXT" + ", " + IWANT_USER_ID + " "
            + "TEXT" + ", " + IWANT_ICON + " " + "TEXT" + ", " + IWANT_CONTENT + " " + "TEXT" + ", " + IWANT_TIME + " " + "TEXT"
            + ", " + IWANT_TOPED + " " + "TEXT" + ", " + IWANT_PRAISED + " " + "INTEGER DEFAULT 0" + ", " + IWANT_PRAISE_NUM
            + " " + "INTEGER DEFAULT 0" + ")"; 
}
