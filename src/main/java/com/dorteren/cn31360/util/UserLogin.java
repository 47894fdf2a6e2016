/*
 * Logs the device and then the saved user into the server through a chain of asynchronous HTTP
 * calls started by the constructor. syncTime first fetches the server clock and stores its offset
 * from the device clock; its success callback runs login, which sends signed device data and keeps
 * the returned session. A zero result from login runs userLogin, which posts the saved credentials
 * under that session and, on success, fills the Global user fields and marks the client online.
 * Each step starts only from the previous step's response callback, and data passes between steps
 * through static fields of Global and DcnGlobalVar rather than return values.
 */
package com.dorteren.cn31360.util;

import android.content.Context;
import android.util.Log;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.model.JSAuthResult;
import com.dorteren.cn31360.model.JSLoginResult;
import com.dorteren.cn31360.model.SvrTime;
import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.sql.SystemDAO;
import com.dorteren.commpv1.DcnParams.AuthParams;
import com.dorteren.commpv1.DcnParams.DcnGlobalVar;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;
import dcn.libs.Utils.SystemInfo;

import digicloud.DCNEH.DCNEH;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserLogin {
	/**
	 * Last parsed login response; static, so it is shared by every instance and replaced by each
	 * new login.
	 */
	private static JSLoginResult jsLoginResult; 
	/**
	 * Static callback that links the time sync to login; it is reassigned on each sysLogin call.
	 */
	private static SyncTime.OnSyncTime syncTimeObj;
	/**
	 * Last parsed response of the user login request.
	 */
	private JSAuthResult jsAuthResult;
	 
	private Context context;
	
	/**
	 * Returns before any request completes, so a constructed instance does not mean the user is
	 * logged in yet.
	 */
	public UserLogin(Context mContext){
		context = mContext;
		
		// The helper is created only if no other code has set it, using database "crm.db" at
		// version 1.
		if(null == Global.myDBHelper ){
			Global.myDBHelper = new MySqliteHelper(context, "crm.db", null, 1);
		}		
		// The device and app identity values are stored before sysLogin starts any request.
		DcnGlobalVar.setAndroidId(Global.getAndroid_Id(context));
		DcnGlobalVar.setAppId(Global.appId);
		DcnGlobalVar.setKey(Global.key);
		
		sysLogin();
	}
	
	private void sysLogin(){
		// syncTime has already called updateTime with the same date before this callback runs, so
		// the offset is measured again against a slightly later device clock.
		syncTimeObj = new SyncTime.OnSyncTime(){
			public void onSyncSuccess(Date dt) {
				updateTime(dt);
				login();				
			}

			@Override
			public void onSyncError(int errorCode, Exception ex) {
			}			
		};

		syncTime(syncTimeObj);
	}

	private void login(){		
		// Pushes the offset from updateTime into DcnGlobalVar before AuthParams is created.
		DcnGlobalVar.setTimeDiff(Global.timeDiff);
		final AuthParams ap = new AuthParams();
		// "action=login" is appended straight after the address, so serverAddr must already end
		// where query parameters begin; a null address becomes the text "null".
		StringBuilder url = new StringBuilder(String.valueOf(Global.serverAddr));
		url.append("action=login");
		url.append("&Ver=").append(String.valueOf(Global.ver));
		url.append("&ClientVer=").append(String.valueOf(Global.getVerCode(context)));
		url.append("&AppId=").append(String.valueOf(Global.appId));
		// Data, Time and Hash all come from the same AuthParams instance.
		url.append("&Data=").append(ap.getEncryptDeviceInfo());
		url.append("&Time=").append(ap.getTime());
		url.append("&Hash=").append(ap.getHash());

		DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr response;
		response = new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){
            @Override
            public void onError(int errorCode, Exception ex) {
            }

            @Override
			public void onDone(String str) {
            	try{
            		Gson gson = new Gson();
            		// Gson returns null for an empty body. The NullPointerException that follows
            		// is caught below, so userLogin is skipped, as it is for a refused login.
            		jsLoginResult = gson.fromJson(str, JSLoginResult.class);
            		// Any nonzero result is treated as a refusal; the thrown message reaches the
            		// catch below, where it is only printed and the chain stops.
            		if (jsLoginResult.getResult() != 0) {
            			throw new Exception(jsLoginResult.getMsg());
            		}
					// The session is kept both as an int in DcnGlobalVar and as text in
					// Global.sessionId, which userLogin puts into its URL.
					DcnGlobalVar.setSession(jsLoginResult.getSession());
					Global.sessionId = Integer.toString(jsLoginResult.getSession());
            		userLogin();
            	}catch(Exception ex){
            		ex.printStackTrace();
            	}
			}};

		DcnHttpConnection.AsyncHttpGetStr(url.toString(), response);
	}
	
    /**
     * Static so it depends on no instance state; success and failure are reported only through the
     * given callback, which may be null.
     */
    private static void syncTime(SyncTime.OnSyncTime onSyncTime ){
		final SyncTime.OnSyncTime onSyncTimeObj = onSyncTime;
   	
    	DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr response;
    	response = new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){
			@Override
			public void onError(int errorCode, Exception ex) {
            	ex.printStackTrace();
            	Log.e("getSvrTime=", ex.getMessage());
				if(onSyncTimeObj != null){
					onSyncTimeObj.onSyncError(errorCode, ex);
				}
			}

			@Override
			public void onDone(String str) {
        	 	Log.i("time=", str);
        		try{
	        		Gson g = new Gson(); 
	        		SvrTime st = g.fromJson(str, SvrTime.class);
				// An exception thrown from onSyncSuccess, including one raised while login builds
				// its request, is also caught below and reported as error -999.
				Date dt = Global.getDateTime(st.getTime());
	        		if(dt!=null){				
	        			updateTime(dt);
	        			if(onSyncTimeObj != null){
	        				onSyncTimeObj.onSyncSuccess(dt);
	        			}
	        		}else{
	        			if(onSyncTimeObj !=null){
	        				// -998 means the reply parsed but its time could not be turned into a
	        				// date; -999 covers bad JSON, a null body or any other exception.
	        				onSyncTimeObj.onSyncError(-998, new Exception("Date Formate Error!"));	
	        			}
	        		}
        		}catch(Exception ex){
        			ex.printStackTrace();
  					if(onSyncTimeObj != null){
						onSyncTimeObj.onSyncError(-999, ex);
					}	                		
        		}
			}};
		
        // Uses serverAddrdf, not the serverAddr used by the other two requests.
        StringBuilder url = new StringBuilder(String.valueOf(Global.serverAddrdf));
        url.append("action=getSvrTime");
        DcnHttpConnection.AsyncHttpGetStr(url.toString(), response);
    }

	/**
	 * Does nothing unless SystemDAO.isExist returns true, in which case the client status is left
	 * unchanged.
	 */
	private void userLogin(){
		if(SystemDAO.isExist(context)){
	        String sysInfo = SystemInfo.getBriefSystemInfo(context);
		    final String userpwd = Global.userLoginInfo.getPassword();
	        String loginname = Global.userLoginInfo.getUserLoginName();
	        final int autoLogin = Global.userLoginInfo.getAuto();
	        Map<String,String> params=new HashMap<String,String>();

	        final RequestParams rp = new RequestParams();
	        params.put("action","userlogin");			
	        params.put("cLogin",loginname);
	        params.put("iStudentID",Global.userLoginInfo.getUserId());
	        // The password is encrypted with rp's time, and the URL carries the Time and Hash from
	        // that same rp.
	        params.put("cPassword",DCNEH.getAESEncryptStr(userpwd, rp.getTime()));
	        params.put("sysInfo", sysInfo); 
	        // The action and credentials travel in the POST body, while Session, Time and Hash go
	        // in the URL query.
	        StringBuilder url = new StringBuilder(String.valueOf(Global.serverAddr));
	        url		        
			.append("Session=").append(Global.sessionId)
			.append("&Time=").append(rp.getTime())
			.append("&Hash=").append(rp.getHash());	 
	        
	    	DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr response;
			response = new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){
	    		public void onError(int errorCode, Exception ex) {
	    			Log.e("LoginAuth", ex.getMessage());
				}

				@Override
				public void onDone(String str) {    					
	        		try{
		        		Gson g = new Gson(); 
		        		jsAuthResult = g.fromJson(str, JSAuthResult.class);
		        		// Only a zero result changes Global state; any other result is ignored
		        		// without a message.
		        		if(jsAuthResult.getResult() == 0) {
		               		Global.userLoginInfo.setUserId(jsAuthResult.getiUserID());
			        		// A non-numeric ID throws here and the catch skips the remaining
			        		// updates, although setUserId has already run.
			        		Global.iUserID = Integer.parseInt(jsAuthResult.getiUserID());
							Global.companyList = jsAuthResult.getCompanyList();
		        			Global.userLogin = 1;  
		        			Global.userLoginInfo.setAuto(autoLogin);
		        			SystemDAO.bindingUser(context);
		             	    Global.status = Global.ClientStatus.csOnline;
		        		}	        		
	        		}catch(Exception ex){
	        			ex.printStackTrace();
	        		}
				}};
			
			// Posts the form as utf-8 with a timeout value of 15000.
			DcnHttpConnection.AsyncHttpPostStr(url.toString(), params, "utf-8", 15000, null, response);
		}
	 }
	
	private static void updateTime(Date dt){		
		Date now = new Date();		
		// Offset equals server time minus device time in milliseconds; for example, server
		// 10:00:05 and device 10:00:00 give 5000, which is positive when the server is ahead.
		Global.timeDiff = dt.getTime() - now.getTime();
		DcnGlobalVar.setTimeDiff(Global.timeDiff);
	}

}
