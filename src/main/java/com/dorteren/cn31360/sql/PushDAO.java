/*
 * Stores and reads push messages in the pushInfo table through the shared Global helper.
 * addPushInfo writes a batch of NormalPushList records in one transaction, and getPushData returns
 * the current login user's rows, newest date first. Each method opens the database itself and
 * closes it in its finally block.
 */
package com.dorteren.cn31360.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.model.NormalPushList;

import java.util.ArrayList;
import java.util.List;

public class PushDAO {

	// --------synchronization push reply message -----------
	
	public static void addPushInfo(Context mContext,List<NormalPushList> infos)
	{
		// db stays null if getWritableDatabase throws, so the finally block then skips
		// endTransaction and close.
		SQLiteDatabase db = null;
		try{
			db = Global.myDBHelper.getWritableDatabase();
			// All inserts share one transaction: an exception from any insert skips
			// setTransactionSuccessful, so endTransaction rolls back the whole batch.
			db.beginTransaction();  //手动设置开始事务
	        //批量插入 
			NormalPushList info;
            for(int i=0;i<infos.size();i++){
            	info = infos.get(i);
                // Only six columns are filled: id comes from AUTOINCREMENT and cEx1 to cEx3 stay
                // null. userid is taken from each record's getiUserID, not from the logged-in
                // user.
                db.execSQL("insert into pushInfo(iMsgId, cTitle, cContent, iType, dDate,userid) values(?, ?, ?, ?, ?, ?)",
                		new Object[]{info.getiPushMsgId(), info.getcTitle(), info.getcContent(), info.getiType(),info.getdDate(),info.getiUserID()});   
            }  
            db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
		} finally{
			if (db != null) {
				// endTransaction has to run before close; it commits when the transaction was
				// marked successful and rolls back otherwise.
				db.endTransaction();
				if (db.isOpen())
					db.close();
			}
		}
	}

	/**
	 * Filters on Global.userLoginInfo.getUserId(), so a login must already be loaded, for example
	 * by SystemDAO. It returns an empty list when no rows match.
	 */
	public static List<NormalPushList> getPushData() {
		SQLiteDatabase db = null;
		List<NormalPushList> infos = null;
		ArrayList<NormalPushList> mList;
		Cursor cursor = null;
		try{
		    mList = new ArrayList<NormalPushList>();   
			db = Global.myDBHelper.getWritableDatabase();	
			// dDate is TEXT, so the order is a string sort; it is newest first only when dates
			// share a fixed-width form such as yyyy-MM-dd HH:mm:ss.
			cursor = db.rawQuery("select id,iMsgId, cTitle, cContent, iType, dDate from pushInfo where userid = ? order by dDate desc",
					new String[]{String.valueOf(Global.userLoginInfo.getUserId())});
			while (cursor.moveToNext()) {
				NormalPushList info = new NormalPushList();
				// Cursor indexes follow the select list: 0 id, 1 iMsgId, 2 cTitle, 3 cContent, 4
				// iType, 5 dDate.
				info.setiID(cursor.getInt(0));
				info.setiPushMsgId(cursor.getInt(1));
				info.setcTitle(cursor.getString(2));
				info.setcContent(cursor.getString(3));
				info.setiType(cursor.getInt(4));
				info.setdDate(cursor.getString(5));
				mList.add(info);
			}
			infos = mList;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}	
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return infos;
	}

}
