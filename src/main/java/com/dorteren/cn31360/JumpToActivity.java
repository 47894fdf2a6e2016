/*
 * Routes the app at startup: when Global.userLogin is already 1 it goes straight to IndexActivity,
 * otherwise it sets device and app identifiers in DcnGlobalVar, creates the data folder and asks
 * the server for its time. A successful time sync stores the clock offset, then opens a session
 * with login and signs the user in with userLogin. Each failure branch opens LoginActivity and
 * finishes this screen. A failed time request instead offers offline use or another try. updateApp
 * and update compare the client version, download a new package with a progress dialog and fall
 * back to userLogin; network replies arrive through callbacks and parsed results are kept in
 * fields.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.dorteren.cn31360.model.JSAuthResult;
import com.dorteren.cn31360.model.JSLoginResult;
import com.dorteren.cn31360.model.JSUpdateResult;
import com.dorteren.cn31360.model.SvrTime;
import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.sql.SystemDAO;
import com.dorteren.cn31360.util.SyncTime;
import com.dorteren.commpv1.DcnParams.AuthParams;
import com.dorteren.commpv1.DcnParams.DcnGlobalVar;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;
import dcn.libs.Utils.SystemInfo;
import dcn.libs.Utils.XsAppUtils;

import digicloud.DCNEH.DCNEH;

import java.io.File;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JumpToActivity extends Activity {
	/**
	 * Last parsed session reply, assigned in login's onDone before its result code is checked.
	 */
	JSLoginResult jsLoginResult;
	JSAuthResult jsAuthResult;
	JSUpdateResult jsUpdateResult;
	/**
	 * Created in onStartDownload and dismissed when the download finishes or fails; onError checks
	 * for null because the field stays null until the start callback has run.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jump_to);
		// The helper is kept in Global, so later launches reuse it instead of opening "crm.db"
		// again.
		if (Global.myDBHelper == null) {
			Global.myDBHelper = new MySqliteHelper(this, "crm.db", null, 1);
		}
		// 已登录则直接跳转到主界面
		if (Global.userLogin == 1) {
			openTips();
		} else {
			// These values are set before any request below is built, so every RequestParams or
			// AuthParams created afterwards is made after them.
			DcnGlobalVar.setAndroidId(Global.getAndroid_Id(this));
			DcnGlobalVar.setAppId(Global.appId);
			DcnGlobalVar.setKey(Global.key);
			initPath();
			// Kept in a field so the retry button can hand the same listener back to syncTime;
			// success leads to login, failure to the offline dialog.
			syncTimeObj = new SyncTime.OnSyncTime() {
				@Override
				public void onSyncSuccess(Date dt) {
					updateTime(dt);
					login();
				}

				@Override
				public void onSyncError(int errorCode, Exception ex) {
					new AlertDialog.Builder(JumpToActivity.this)
							.setTitle("网络不给力")
							.setMessage("在离线模式下使用？")
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// If SystemDAO.autoLogin returns true the main screen
											// opens without another server call; otherwise
											// LoginActivity replaces this screen.
											if (SystemDAO
													.autoLogin(JumpToActivity.this)) {
												openTips();
											} else {
												Intent intent = new Intent(
														JumpToActivity.this,
														LoginActivity.class);
												startActivity(intent);
												finish();
											}
										}
									})
							.setNegativeButton("重新登录",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Repeats the whole time request with the same
											// listener, so a network that keeps failing shows this
											// dialog again each time.
											syncTime(syncTimeObj);
										}
									}).show();
				}
			};

			syncTime(syncTimeObj);
		}
	}

	/**
	 * 初始化路径
	 */
	private void initPath() {
		// The same folder later receives "new.apk" from update; mkdirs also creates missing parent
		// folders, and its result is ignored.
		File f = new File(Global.getDataPath());
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jump_to, menu);
		return true;
	}

	SyncTime.OnSyncTime syncTimeObj;

	/**
	 * Parses the reply into SvrTime and converts its time with Global.getDateTime; errors report
	 * the library code on transport failure, -998 when the conversion yields null and -999 when
	 * parsing throws. A null listener is allowed.
	 */
	private void syncTime(final SyncTime.OnSyncTime onSyncTime) {
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddrdf
				+ "action=getSvrTime",
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onError(int errorCode, Exception ex) {
						ex.printStackTrace();
						if (onSyncTime != null) {
							onSyncTime.onSyncError(errorCode, ex);
						}
					}

					@Override
					public void onDone(String body) {
						Log.i("time=", body);
						try {
							Gson gson = new Gson();
							SvrTime svrTime = gson.fromJson(body,
									SvrTime.class);
							java.util.Date dt = Global.getDateTime(svrTime
									.getTime());
							if (dt != null) {
								// The offset is stored before the listener is told, so the
								// listener already sees the new Global.timeDiff.
								updateTime(dt);
								if (onSyncTime != null) {
									onSyncTime.onSyncSuccess(dt);
								}
							} else {
								if (onSyncTime != null) {
									onSyncTime
											.onSyncError(
													-998,
													new Exception(
															"Date Formate Error!"));
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							if (onSyncTime != null) {
								onSyncTime.onSyncError(-999, ex);
							}
						}
					}

				});
	}

	/**
	 * Opens a session with encrypted device info, time and hash in the query string; any result
	 * other than 0 is thrown with the server message so the one catch block treats it like a parse
	 * failure.
	 */
	private void login() {
		// 设置与服务器的时间差
		DcnGlobalVar.setTimeDiff(Global.timeDiff);
		AuthParams ap = new AuthParams();
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr
				+ "action=login&Ver=" + Global.ver + "&ClientVer="
				+ Global.getVerCode(JumpToActivity.this) + "&AppId="
				+ Global.appId + "&Data=" + ap.getEncryptDeviceInfo()
				+ "&Time=" + ap.getTime() + "&Hash=" + ap.getHash(),
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String body) {
						try {
							// 调用GSON解析JSON字符串
							Gson gson = new Gson();
							jsLoginResult = gson.fromJson(body,
									JSLoginResult.class);
							if (jsLoginResult.getResult() != 0) {
								throw new Exception(jsLoginResult.getMsg());
							}
							// 得到sessionID
							DcnGlobalVar.setSession(jsLoginResult.getSession());
							// The session is kept as an int in DcnGlobalVar and as a decimal
							// string in Global.sessionId, which later URLs concatenate.
							Global.sessionId = Integer
									.toString(jsLoginResult.getSession());
							userLogin();
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(),
									"网络不给力", Toast.LENGTH_LONG).show();
							ex.printStackTrace();
							Intent intent = new Intent(JumpToActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						}
					}

					@Override
					public void onError(int errorCode, Exception ex) {
						Toast.makeText(getApplicationContext(), "网络不给力",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(JumpToActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				});
	}

	/**
	 * 用户登录
	 */
	private void userLogin() {
		// Only when autoLogin returns true are the saved name, id and password from
		// Global.userLoginInfo sent with action userlogin.
		if (SystemDAO.autoLogin(JumpToActivity.this)) {
			String sysInfo = SystemInfo.getBriefSystemInfo(JumpToActivity.this);
			String cPassword = Global.userLoginInfo.getPassword();
			String cLogin = Global.userLoginInfo.getUserLoginName();
			Global.userLoginInfo.getAuto();
			// One RequestParams supplies the time used to encrypt the password as well as the Time
			// and Hash in the URL.
			RequestParams rp = new RequestParams();
			Map<String, String> params = new HashMap<String, String>();
			params.put("action", "userlogin");
			params.put("cLogin", cLogin);
			params.put("iStudentID", Global.userLoginInfo.getUserId());
			params.put("cPassword",
					DCNEH.getAESEncryptStr(cPassword, rp.getTime()));
			params.put("sysInfo", sysInfo);
			// Sent as UTF-8 form fields with a timeout of 15 * 1000 = 15000 ms.
			DcnHttpConnection.AsyncHttpPostStr(Global.serverAddrdf
					+ "Session=" + Global.sessionId + "&Time=" + rp.getTime()
					+ "&Hash=" + rp.getHash(), params, "utf-8", 15 * 1000,
					null, new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
						@Override
						public void onError(int errorCode, Exception ex) {
							CheckError.handleExceptionError(JumpToActivity.this,
									errorCode, ex);
							Intent intent = new Intent(JumpToActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						}

						@Override
						public void onDone(String body) {
							try {
								// 调用GSON解析JSON字符串
								Gson gson = new Gson();
								jsAuthResult = gson.fromJson(body,
										JSAuthResult.class);
								// On success userLogin becomes 1, so a later onCreate skips
								// straight to openTips; a non-numeric user id makes parseInt
								// throw, which lands in the catch and shows the password message.
								if (jsAuthResult.getResult() == 0) {
									Global.userLoginInfo.setUserId(jsAuthResult
											.getiUserID());
									Global.iUserID = Integer
											.parseInt(jsAuthResult.getiUserID());
									Global.userLogin = 1;
									Global.companyList = jsAuthResult.getCompanyList();
									// 绑定用户
									SystemDAO.bindingUser(JumpToActivity.this);
									Global.status = Global.ClientStatus.csOnline;
									openTips();
								} else {
									Toast.makeText(getApplicationContext(),
											jsAuthResult.getMsg(),
											Toast.LENGTH_LONG).show();
									Intent intent = new Intent(
											JumpToActivity.this,
											LoginActivity.class);
									startActivity(intent);
									finish();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								Global.showMsgDlg(JumpToActivity.this,
										"用户名密码验证失败，请重新输入！");
								Intent intent = new Intent(JumpToActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}
					});
		} else {
			Intent data = new Intent(JumpToActivity.this, LoginActivity.class);
			startActivity(data);
			finish();
		}
	}

	/**
	 * 系统升级
	 */
	private void updateApp() {
		// Asks for the current client version using the session opened by login.
		RequestParams rp = new RequestParams();
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr
				+ "action=update" + "&Session=" + Global.sessionId + "&Time="
				+ rp.getTime() + "&Hash=" + rp.getHash(),
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {

					@Override
					public void onDone(String body) {
						try {
							// 调用GSON解析JSON字符串
							Gson gson = new Gson();
							jsUpdateResult = gson.fromJson(body,
									JSUpdateResult.class);
							if (jsUpdateResult.getResult() == 0) {
								// 解码更新内容
								String msg = "";
								// Update text is optional Base64 decoded as UTF-8; without it msg
								// stays empty and the dialog shows only the question.
								if (jsUpdateResult.getUpdateContent() != null) {
									msg = new String(Base64.decode(
											jsUpdateResult.getUpdateContent(),
											Base64.DEFAULT), "UTF-8");
								}
								Global.svrClientVer = jsUpdateResult.getClientVer();
								// The download URL arrives URL-encoded; a null value throws here
								// and ends in the catch branch.
								Global.clientUrl = URLDecoder.decode(
										jsUpdateResult.getClientUrl(),
										"UTF-8");
								// 获取当前版本号
								int vc = Global.getVerCode(JumpToActivity.this);
								// Example: installed code 12 and server ClientVer 13 start an
								// update, immediately when ForceUpdate is 1; codes of 13 or more
								// go on to userLogin.
								if (vc < Global.svrClientVer) {
									if (jsUpdateResult.getForceUpdate() == 1) {
										update();
									} else {
										AlertDialog.Builder infbuilder = new AlertDialog.Builder(
												JumpToActivity.this);
										// Not cancelable, so the user must choose between
										// upgrading and continuing to log in.
										infbuilder
												.setCancelable(false)
												.setMessage(
														"有新版本，是否现在升级？\n" + msg)
												.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
																update();
															}
														});
										infbuilder
												.setNegativeButton(
														"取消",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.cancel();
																userLogin();
															}
														});
										infbuilder.create();
										infbuilder.show();
									}
								} else {
									// 无需更新
									userLogin();
								}
							} else {
								// This branch shows the message and passes the code to CheckError,
								// and itself opens no other screen.
								Global.showMsgDlg(JumpToActivity.this, jsUpdateResult.getMsg());
								CheckError.handleSvrErrorCode(JumpToActivity.this, jsUpdateResult.getResult(), jsUpdateResult.getMsg());
							}
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), "网络不给力",
									Toast.LENGTH_LONG).show();
							ex.printStackTrace();
							Intent intent = new Intent(JumpToActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						}
					}

					@Override
					public void onError(int errorCode, Exception ex) {
						Toast.makeText(getApplicationContext(), "网络不给力",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(JumpToActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				});
	}

	/**
	 * Saves the file as "new.apk" in the data folder; progress values are in KiB.
	 */
	private void update() {
		DcnHttpConnection.AsyncHttpDownFileWithProgress(Global.clientUrl,
				Global.getDataPath() + "new.apk", true,
				new DcnHttpConnection.OnDownLoadListener() {
					@Override
					public void onStartDownload(String filename,
							long totalDownloadSize) {
						// 显示下载进度框
						progressDialog = Global.showProgressDlg(
								JumpToActivity.this, "正在下载最新版客户端,共" + ((int) totalDownloadSize) / (1024 * 1024)
										+ "M，请稍等...", (int) totalDownloadSize / 1024, 0);
					}

					@Override
					public void onDownloading(long recviceSize) {
						// Divided by 1024 to match the KiB maximum set in onStartDownload.
						progressDialog.setProgress((int) recviceSize / 1024);
					}

					@Override
					public void onFinishDownload(long totalRecviceSize) {
						progressDialog.setProgress((int) totalRecviceSize / 1024);
						progressDialog.dismiss();
					}
				}, new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseDownFile() {

					@Override
					public void onError(int errorCode, Exception ex) {
						// 获取升级包失败
						ex.printStackTrace();
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Global.showMsgDlg(JumpToActivity.this, "无法获取升级包" + ex.getMessage());
						CheckError.handleExceptionError(JumpToActivity.this,
								errorCode, ex);
						// After a failed download the user is still logged in with the installed
						// version.
						userLogin();
					}

					@Override
					public void onDone(boolean isSuccess) {
						if (isSuccess) {
							// The saved package goes to XsAppUtils.updateApk, and userLogin is not
							// called on this path.
							XsAppUtils.updateApk(JumpToActivity.this, Global.getDataPath()
									+ "new.apk");
						} else {
							Global.showMsgDlg(JumpToActivity.this, "无法获取升级包");
							userLogin();
						}
					}
				});
	}

	private void updateTime(java.util.Date dt) {
		// Offset is server minus local time in milliseconds: server 1,000,600 and local 1,000,000
		// give +600, positive when the server is ahead.
		Global.timeDiff = dt.getTime() - (new java.util.Date()).getTime();
		DcnGlobalVar.setTimeDiff(Global.timeDiff);
	}

	/**
	 * 跳转主框架
	 */
	private void openTips() {
		// The launching Intent is reused with only its target changed, so its extras reach
		// IndexActivity; finish removes this screen from the back stack.
		Intent data = getIntent();
		data.setClass(JumpToActivity.this, IndexActivity.class);
		startActivity(data);
		finish();
	}
}
