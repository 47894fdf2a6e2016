/*
 * Manages the stored login in the user table and copies it into global login state. hasBinding,
 * autoLogin and isExist each run a query; when it finds a row, they copy the first row into
 * Global.userLoginInfo, Global.iUserID and Global.iOrgID and return true, otherwise they return
 * false and leave the globals unchanged. bindingUser replaces the table's contents with the
 * current global login, userLogout empties the table, and updateLogin writes Global.iOrgID back
 * into the kindname column, the column that lookups parse into Global.iOrgID.
 */
package com.dorteren.cn31360.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorteren.cn31360.Global;

public class SystemDAO {

	/**
	 * 是否有用户绑定到该设备
	 * @param pContext
	 * @return
	 */
	public static boolean hasBinding(Context pContext) {
		SQLiteDatabase db = null;
		// Starts true and is cleared only when the query finds no row.
		boolean bRet = true;
		Cursor cursor = null;
		try {
			db = Global.myDBHelper.getWritableDatabase();
			// Matches only rows stored for this device's Android id and flagged auto=1; menu, code
			// and mobile are selected but never read.
			cursor = db.rawQuery("select did, userid, username, kindname, classname ,password,auto,userloginname,logourl,menu,code,mobile from user where did = ? and auto=1",
					new String[]{String.valueOf(Global.getAndroid_Id(pContext))});
			if(cursor.getCount()<=0)
			{
				bRet =  false;
			}
			else
			{
				// When several rows match, only the first is used.
				cursor.moveToNext();
				Global.userLoginInfo.setUserId(cursor.getString(1));
				Global.userLoginInfo.setUserName(cursor.getString(2));
				Global.userLoginInfo.setKindName(cursor.getString(3));
				Global.userLoginInfo.setClassName(cursor.getString(4));
				Global.userLoginInfo.setPassword(cursor.getString(5));
				Global.userLoginInfo.setAuto(cursor.getInt(6));
				Global.userLoginInfo.setUserLoginName(cursor.getString(7));
				Global.userLoginInfo.setLogoUrl(cursor.getString(8));
				// userid must hold decimal digits; for example "1024" gives iUserID 1024. A
				// non-numeric or null value makes parseInt throw, and the exception leaves the
				// method after finally closes the cursor and database.
				Global.iUserID = Integer.parseInt(cursor.getString(1));
				// kindname holds the organisation number written by bindingUser and updateLogin; a
				// null value leaves the previous Global.iOrgID in place.
				if(cursor.getString(3)!=null)
					Global.iOrgID = Integer.parseInt(cursor.getString(3));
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
		return bRet;
	}


	/**
	 * 是否自动登陆
	 * @param pContext
	 * @return
	 */
	public static boolean autoLogin(Context pContext) {
		SQLiteDatabase db = null;
		boolean bRet = true;
		Cursor cursor = null;
		try {
			db = Global.myDBHelper.getWritableDatabase();
			// Unlike hasBinding there is no device filter: any row with auto=1 counts, whichever
			// Android id stored it.
			cursor = db.rawQuery("select did, userid, username, kindname, classname,password,auto,userloginname,logourl,menu,code,mobile from user where auto=1", null);
			if(cursor.getCount()<=0)
			{
				bRet =  false;
			}
			else
			{
				
				cursor.moveToNext();
				Global.userLoginInfo.setUserId(cursor.getString(1));
				Global.userLoginInfo.setUserName(cursor.getString(2));
				Global.userLoginInfo.setKindName(cursor.getString(3));
				Global.userLoginInfo.setClassName(cursor.getString(4));
				Global.userLoginInfo.setPassword(cursor.getString(5));
				Global.userLoginInfo.setAuto(cursor.getInt(6));
				Global.userLoginInfo.setUserLoginName(cursor.getString(7));
				Global.userLoginInfo.setLogoUrl(cursor.getString(8));
				Global.iUserID = Integer.parseInt(cursor.getString(1));
				if(cursor.getString(3)!=null)
					Global.iOrgID = Integer.parseInt(cursor.getString(3));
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
		
		return bRet;
	}
	
	public static boolean isExist(Context pContext)
	{
		SQLiteDatabase db = null;
		boolean bRet = true;
		Cursor cursor = null;
		try {
			db = Global.myDBHelper.getWritableDatabase();
			// Has no where clause, so any stored row, flagged auto or not, counts as existing and
			// is loaded.
			cursor = db.rawQuery("select did, userid, username, kindname, classname,password,auto,userloginname,logourl from user", null);
			if(cursor.getCount()<=0)
			{
				bRet =  false;
			}
			else
			{
				cursor.moveToNext();
				Global.userLoginInfo.setUserId(cursor.getString(1));
				Global.userLoginInfo.setUserName(cursor.getString(2));
				Global.userLoginInfo.setKindName(cursor.getString(3));
				Global.userLoginInfo.setClassName(cursor.getString(4));
				Global.userLoginInfo.setPassword(cursor.getString(5));
				Global.userLoginInfo.setAuto(cursor.getInt(6));
				Global.userLoginInfo.setUserLoginName(cursor.getString(7));
				Global.userLoginInfo.setLogoUrl(cursor.getString(8));
				Global.iUserID = Integer.parseInt(cursor.getString(1));
				if(cursor.getString(3)!=null)
					Global.iOrgID = Integer.parseInt(cursor.getString(3));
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
		
		return bRet;		
	}
	
	
	public static void userLogout(Context pContext) {
		SQLiteDatabase db = null;

		try {
			db = Global.myDBHelper.getWritableDatabase();
			// Removes every stored row and sets Global.userLogin to 0; the in-memory userLoginInfo
			// is not cleared here.
			db.execSQL("delete from user");
			Global.userLogin = 0;
		} 
		finally {		
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * 绑定当前用户
	 * @param pContext
	 */
	public static void bindingUser(Context pContext) {
		SQLiteDatabase db = null;
		try
		{
			db = Global.myDBHelper.getWritableDatabase();
			// Deleting first leaves the table with exactly the one row inserted below.
			db.execSQL("delete from user");
			// kindname gets String.valueOf(getiOrgID()), so an organisation number of 35 is stored
			// as "35" and later parsed back by the lookup methods. menu is stored as an empty
			// string, and code and mobile stay null.
			db.execSQL("insert into user(did, userid, username, kindname, classname,password,auto,userloginname,logourl,menu) values(?, ?, ?, ?, ?, ?, ?, ?,?,?)",
					new Object[]{Global.getAndroid_Id(pContext), Global.userLoginInfo.getUserId(),Global.userLoginInfo.getUserName(), String.valueOf(Global.userLoginInfo.getiOrgID()), Global.userLoginInfo.getClassName(), Global.userLoginInfo.getPassword(), Global.userLoginInfo.getAuto() , Global.userLoginInfo.getUserLoginName(),Global.userLoginInfo.getLogoUrl(),""});
		} 
		finally {			
			if (db != null && db.isOpen()) {
				db.close();
			}
		}	
	}

	/**
	 * 更新自动登录用户的机构编号
	 * @param pContext
	 */
	public static void updateLogin(Context pContext) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = Global.myDBHelper.getWritableDatabase();
			// The query only checks that an auto=1 row exists; the update then rewrites kindname
			// on every such row.
			cursor = db.rawQuery("select did, userid, username, kindname, classname,password,auto,userloginname,logourl from user where auto=1", null);
			if(cursor.getCount()>0)
			{
				// With Global.iOrgID at 35 the statement becomes: update user set kindname = '35'
				// where auto=1.
				db.execSQL("update user set kindname = '"+String.valueOf(Global.iOrgID)+"' where auto=1");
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
	}
	


}
