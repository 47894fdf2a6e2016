/*
 * Keeps a per-user key/value store in the userdata table, scoped by the login user id in
 * Global.userLoginInfo. setParams updates the value when the key already exists for that user and
 * inserts a new row otherwise, and getParams reads the value back.
 */
package com.dorteren.cn31360.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorteren.cn31360.Global;

public class UserDataDAO {

	public static void setParams(String cParams,String cValue) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = Global.myDBHelper.getWritableDatabase();
			cursor = db.rawQuery("select value from userdata where params = ? and userid = ?",
					new String[]{cParams, String.valueOf(Global.userLoginInfo.getUserId())});
			// A count above zero picks update, so each key keeps one row per user as long as every
			// write goes through this method.
			if(cursor.getCount()>0) {
				db.execSQL("update userdata set value = ? where params = ? and userid = ?",
						new Object[]{cValue, cParams, String.valueOf(Global.userLoginInfo.getUserId())});
			}
			else {
				db.execSQL("insert into userdata(params,value,userid) values(?, ?,?)",
						new Object[]{cParams,cValue,Global.userLoginInfo.getUserId()});
			}
		} 
		finally {			
			if (cursor != null) {
				cursor.close();
			}	
			
			if (db != null && db.isOpen()) {
				db.close();
			}
		}	
	};
	
	public static String getParams(String cParams) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Returns an empty string when the key is absent; if several rows match, the loop leaves
		// the last one read.
		String mStr = "";
		try {
			db = Global.myDBHelper.getWritableDatabase();
			cursor = db.rawQuery("select value from userdata where params = ? and userid = ?",
					new String[]{cParams, String.valueOf(Global.userLoginInfo.getUserId())});
			while(cursor.moveToNext()) {
				mStr = cursor.getString(0);
			}						
		} 
		finally {		
			if (cursor != null) {
				cursor.close();
			}	
			
			if (db != null && db.isOpen()) {
				db.close();
			}
		}	
		return mStr;
	};	
}
