/*
 * Opens the SQLite database of recorded macros and their input events, creating both tables the
 * first time the database is created.
 */
package com.pelriren.geekgamer.SqDb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import c3.Logger;

public class MacroDbHelper extends SQLiteOpenHelper {
	private static final String TAG = "MacroDbHelper";

	public MacroDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.log(TAG,"create Database.");
		// execSQL是执行SQL语句，和JDBC的处理事情差不多
		db.execSQL("create table macro(_id integer primary key autoincrement, name VARCHAR unique, time integer, data0 VARCHAR, data1 VARCHAR, data2 VARCHAR)");
		// Event rows point to their macro by macro_id, but this is not declared as a foreign key,
		// so the schema does not tie the two tables together.
		db.execSQL("create table event(_id integer primary key autoincrement, macro_id integer not null, x integer not null, y integer not null, type integer not null, data0 VARCHAR, data1 VARCHAR, data2 VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs the version change; the tables are kept as they are, and onCreate does not run
		// again.
		Logger.log(TAG,"onUpgrade: oldVersion-> " + oldVersion + ", newVersion-> " + newVersion);
	}
}
