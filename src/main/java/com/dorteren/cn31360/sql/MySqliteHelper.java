/*
 * Defines the local SQLite schema through the platform's open-helper: onCreate creates six tables
 * (user, contacts, pushInfo, userdata, sharestudy, loginfo), and onUpgrade logs the new version
 * and runs onCreate again. Every statement uses "if not exists", so running it again leaves
 * existing tables and their rows untouched.
 */
package com.dorteren.cn31360.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteHelper extends SQLiteOpenHelper   
{  

    /**
     * The name, cursor factory and version go straight to SQLiteOpenHelper, which opens the file
     * lazily and calls onCreate or onUpgrade on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public MySqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version)  
    {   
        super(context, name, factory, version);  
    }  
  
    @Override  
    public void onCreate(SQLiteDatabase db)  
    {    
		// The user table has no key column; the DAO code treats the auto=1 flag and the did column
		// as the way to find the stored login.
		db.execSQL("create table if not exists user(did TEXT, userid TEXT, username TEXT, kindname TEXT, classname TEXT,password TEXT,auto INTEGER,userloginname TEXT,logourl TEXT,menu TEXT,code TEXT,mobile TEXT)");
		db.execSQL("create table if not exists contacts(id INTEGER PRIMARY KEY AUTOINCREMENT, contactsid TEXT, name TEXT, photo TEXT, content TEXT,time DATETIME,userid TEXT)");
		db.execSQL("create table if not exists pushInfo(id INTEGER PRIMARY KEY AUTOINCREMENT,iMsgId INTEGER, cTitle TEXT, cContent TEXT, iType INTEGER, dDate TEXT,userid TEXT,cEx1 TEXT,cEx2 TEXT,cEx3 TEXT)");
    	db.execSQL("create table if not exists userdata(id INTEGER PRIMARY KEY AUTOINCREMENT,params TEXT,value TEXT,userid TEXT)");
		db.execSQL("create table if not exists sharestudy(id INTEGER PRIMARY KEY AUTOINCREMENT,iSharedID INTEGER,iType INTEGER, cContent TEXT,cFileUrl TEXT,cFileName TEXT, fLongitude INTEGER, fLatitude INTEGER,cAddress TEXT,dCreationDt TEXT,bCollection TEXT,iTeacherID INTEGER,cTeacherChiName TEXT,cPhotoUrl TEXT,userid TEXT)");
		db.execSQL("create table if not exists loginfo(id INTEGER PRIMARY KEY AUTOINCREMENT, iType INTEGER,cDate TEXT,cContent TEXT,cLog TEXT)");
    }  
  
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  
    {     
        System.out.println("Mysqlite onUpgrade:"+newVersion); 
    
    	// Because onCreate only adds tables that are missing, an upgrade can add new tables but
    	// leaves the columns of existing tables as they were.
    	onCreate(db);  
    }  
  
}
