/*
 * Defines the message table: column name constants plus the CREATE_TABLE_SQL run by
 * ZhidaoDBHelper.onCreate. message_id is the required unique key, message_statu is the only
 * integer column and defaults to 0, and message_type is kept as text.
 */
package com.cynerel.daily.know.db;

/**
 * 消息表定义
 * 
 */
public class Message {

    public final static String TABLE_NAME = "message";

    public final static String MESSAGE_ID = "message_id";
    public final static String MESSAGE_USER = "message_user";
    public final static String MESSAGE_TIME = "message_time";
    public final static String MESSAGE_TYPE = "message_type";
    public final static String MESSAGE_OBJECT_ID = "message_object_id";
    public final static String MESSAGE_STATU = "message_statu";
    public final static String MESSAGE_CONTENT = "message_content";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + MESSAGE_ID + " "
            + "TEXT NOT NULL unique primary key" + ", " + MESSAGE_USER + " " + "TEXT" + ", " + MESSAGE_TIME + " " + "TEXT"
            + ", " + MESSAGE_TYPE + " " + "TEXT" + ", " + MESSAGE_OBJECT_ID + " " + "TEXT" + ", " + MESSAGE_STATU + " "
            + "INTEGER DEFAULT 0" + ", " + MESSAGE_CONTENT + " " + "TEXT" + ")";
}
