/*
 * Holds shared messaging constants (the server action URL, message type ids, result codes, file
 * extensions, content types and the date format). It also builds local folders for staged images,
 * user photos and voice files under Global.getDataPath(). initPath creates those folders, and
 * getEx extracts a file extension from a name or URL.
 */
package com.dorteren.cn31360.util;

import com.dorteren.cn31360.Global;

import java.io.File;

public class ComUtil {

	/**
	 * Computed once when the class loads, so it keeps the value Global.serverAddr had at that
	 * moment.
	 */
	public static final String MSG_DATA_URL = Global.serverAddr+"action=exchange";
	
	/**
	 * 消息类型:文字
	 */
	public static final int MSG_TYPE_TEXT = 0;
	
	/**
	 * 消息类型:语音
	 */
	public static final int MSG_TYPE_VOICE = 1;
	
	/**
	 * 消息类型:图片
	 */
	public static final int MSG_TYPE_IMAGE = 2;
	
	/**
	 * 消息类型:视频
	 */
	public static final int MSG_TYPE_VIDEO = 3;
	
	/**
	 * 消息类型: 用户头像  //只用于获取头像消息的url 其它是图片
	 */
	public static final int TYPE_USERPHOTO = 4;		
	
	/**
	 * 系统消息
	 */
	public static final int COMM_SYSINFO = 410;
	
	/**
	 * 退出系统
	 */
	public static final int COMM_SYSOUT = 420;
	
	/**
	 * 完成通讯
	 */
	public static final int COMM_COMPLETED = 310;
	
	/**
	 * 角色变更
	 */
	public static final int COMM_CHILDCHANGE = 430;
	
	/**
	 * 退出系统
	 */
	public static final int COMM_LOGOUT = 440;
	
	/*******消息Code********/
	/**
	 * JPG图片拍照消息返回码
	 */
	public static final int COMM_PHOTO_CODE = 211;
	
	/**
	 * JPG图片消息返回码
	 */
	public static final int COMM_PICTURE_CODE = 210;
	
	/**
	 * 视频消息返回码
	 */
	public static final int COMM_VIDEO_CODE = 212;
	
	/**
	 * 语音消息返回码
	 */
	public static final int COMM_VOICE_CODE = 213;
	
	/**
	 * 选择用户消息
	 */
	public static final int COMM_SELECTUSER_CODE = 214;
	
	/******************/	
	
	/**
	 * 图片扩展名
	 */
	public static final String DEFAULT_IMAGE_EXT = ".jpg";	
	
	/**
	 * 声音扩展名
	 */
	public static final String DEFAULT_VOICE_EXT = ".3gpp";
	
	/**
	 * 默认日期格式
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * SPX文件的Content-Type
	 */
	public static final String AMR_CONTENT_TYPE = "audio/spx";
	
	/**
	 * JPG图片的Content-Type
	 */
	public static final String JPG_CONTENT_TYPE = "image/jpeg";
	
	/**
	 * spx文件扩展名
	 */
	public static final String SPX_VOICE_EXT = ".spx";
	
	/**
	 * The path methods are evaluated on every call, unlike MSG_DATA_URL, so they follow the
	 * current Global.getDataPath(); each result ends in "/" so that a file name can be appended
	 * directly.
	 */
	public static String IMAGE_PATH()  //发送JPG图片的暂存地址
	{
		return Global.getDataPath()+"commu/images/";
	}
	
	public static String USER_PHOTO_PATH() //用户头像暂存地址
	{
		return Global.getDataPath()+"commu/userPhoto/";
	}
	
	public static String USER_PHOTO_CONFIG()
	{
		// The properties file lives inside the user photo folder, so that folder, made by
		// initPath, must exist before the file is written.
		return USER_PHOTO_PATH()+"userphoto.properties";
	}
	
	public static String VOICE_PATH() //语音文件暂存地址
	{
		return Global.getDataPath()+"commu/voice/";
	}
	
	/**
	 * 初始化路径
	 */
	public static void initPath()
	{
		// mkFile uses mkdirs, so missing parents such as commu/ are created too; a failure to
		// create them is not reported.
		mkFile(IMAGE_PATH());   
		mkFile(USER_PHOTO_PATH());			
	    mkFile(VOICE_PATH());
	}
	
	/**
	 * 创建不存在文件夹
	 */
	public static void mkFile(String pPath)
	{
		File file = new File(pPath);		
		if(!file.exists())
		{
			file.mkdirs();			
		}		
	}
	
	/**
	 * 获得扩展字符串
	 */
	public static String getEx(String pStr)
	{
		String cEx = "";
		// Returns "" for null, for the literal text "null", or for a name without a dot; otherwise
		// it returns everything from the last dot on, dot included, so "a/b.photo.jpg" gives
		// ".jpg". A dot only in a folder name, as in "dir.x/file", gives ".x/file".
		if(pStr!=null&&!pStr.equals("null")&&pStr.lastIndexOf(".")>=0)
		{
			cEx = pStr.substring(pStr.lastIndexOf("."), pStr.length());	
		}		
		return cEx;
	}

}
