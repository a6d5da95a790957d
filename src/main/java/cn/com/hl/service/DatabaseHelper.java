/*
 * Opens or creates the local SQLite file hl.db at version 1 and creates its single cart table the
 * first time the file is opened.
 */
package cn.com.hl.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地购物车数据库（未登录时使用），表 cart 的列即 CartDao 读写的列
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "hl.db";
	private static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table cart(product_id text, title text, thumb text, amount text, "
				+ "is_stock text, price text, type text, integral text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
