package com.cynerel.daily.know.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * SQLiteHelper ，数据库
 * 
 */
public class ZhidaoDBHelper extends SQLiteOpenHelper {

	public final static String DBNAME = "cynerel_zhidao";
	/**
	 * Raising this version makes SQLiteOpenHelper call onUpgrade, which currently leaves the
	 * schema unchanged.
	 */
	public static final int DBVERIOSN = 1;

	public static volatile ZhidaoDBHelper instance = null;

	public ZhidaoDBHelper(Context context) {
		super(context, DBNAME, null, DBVERIOSN);
	}

	/**
	 * Double-checked lazy singleton built on the application context, so holding it never keeps an
	 * Activity alive. instance is public, so other code can replace it.
	 */
	public static ZhidaoDBHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (ZhidaoDBHelper.class) {
				if (instance == null) {
					instance = new ZhidaoDBHelper(context
							.getApplicationContext());
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. A table added here later will not
		// appear on existing installs unless onUpgrade creates it.
		db.execSQL(Article.CREATE_TABLE_SQL);
		db.execSQL(Comment.CREATE_TABLE_SQL);
		db.execSQL(IWantKnow.CREATE_TABLE_SQL);
		db.execSQL(Message.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
