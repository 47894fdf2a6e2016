/*
 * Mutable record of one message. It is built either empty or through the nine-argument
 * constructor, which sets most fields through their setters and assigns the ownership flag
 * directly. Besides the message fields it holds client-side state: an index, thumbnail, temporary
 * and local URLs, a voice path and count, and three flags. The flags start as from the other
 * party, not waiting and sent successfully, so a message whose flags are never touched looks like
 * a delivered incoming one.
 */
package com.dorteren.cn31360.model;

public class CommuMsg {
	private String iMessageID;
	private String cMessage;
	/**
	 * Boxed Integer, so it can be null when never set; unboxing a null into an int would throw.
	 */
	private Integer iType;
	private String iUserID;
	private String iReceiver;
	private String dCreationDt;
	private String cFileUrl;
	private String sender;

	private String cFileName;

	private String thumbUrl;

	/**
	 * Plain int that defaults to 0, so an index that was never set cannot be told apart from
	 * position 0.
	 */
	private int index;

	private String tempUrl;
	private String localUrl;

	private String voicePath;

	private int voiceTimes;
	// 当前消息是否是对方的，true代表对方的 false代表自己的
	private boolean isComMsg = true;

	// 判断是否是正在发送
	private boolean showWait = false;

	// 发送成功
	private boolean sendSucc = true;

	/**
	 * Leaves every field null or zero except the three flags, which keep their initializers.
	 */
	public CommuMsg() {
		super();
	}

	/**
	 * Sender, thumbnail, temporary and local URLs, voice data and index stay at their defaults;
	 * callers must set those separately.
	 */
	public CommuMsg(String iMessageID, String cMessage, Integer iType,
			String iUserID, String iReceiver, String dCreationDt,
			String cFileUrl, String cFileName, boolean isComMsg) {
		super();
		this.setiMessageID(iMessageID);
		this.setcMessage(cMessage);
		this.setiType(iType);
		this.setiUserID(iUserID);
		this.setiReceiver(iReceiver);
		this.setdCreationDt(dCreationDt);
		this.setcFileUrl(cFileUrl);
		this.setcFileName(cFileName);
		this.isComMsg = isComMsg;
	}

	public boolean isComMsg() {

		return this.isComMsg;
	}

	public void setComMsg(boolean isComMsg) {
		this.isComMsg = isComMsg;
	}

	public boolean isShowWait() {
		return this.showWait;
	}

	public void setShowWait(boolean showWait) {
		this.showWait = showWait;
	}

	public String getVoicePath() {
		return voicePath;
	}

	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}

	public int getVoiceTimes() {
		return voiceTimes;
	}

	public void setVoiceTimes(int voiceTimes) {
		this.voiceTimes = voiceTimes;
	}

	public String getTempUrl() {
		return tempUrl;
	}

	public void setTempUrl(String tempUrl) {
		this.tempUrl = tempUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public boolean isSendSucc() {

		return this.sendSucc;
	}

	public void setSendSucc(boolean sendSucc) {
		this.sendSucc = sendSucc;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getiMessageID() {
		return this.iMessageID;
	}

	public void setiMessageID(String iMessageID) {
		this.iMessageID = iMessageID;
	}

	public String getcMessage() {
		return this.cMessage;
	}

	public void setcMessage(String cMessage) {
		this.cMessage = cMessage;
	}

	public Integer getiType() {
		return this.iType;
	}

	public void setiType(Integer iType) {
		this.iType = iType;
	}

	public String getiUserID() {
		return this.iUserID;
	}

	public void setiUserID(String iUserID) {
		this.iUserID = iUserID;
	}

	public String getiReceiver() {
		return this.iReceiver;
	}

	public void setiReceiver(String iReceiver) {
		this.iReceiver = iReceiver;
	}

	public String getdCreationDt() {
		return this.dCreationDt;
	}

	public void setdCreationDt(String dCreationDt) {
		this.dCreationDt = dCreationDt;
	}

	public String getcFileUrl() {
		return this.cFileUrl;
	}

	public void setcFileUrl(String cFileUrl) {
		this.cFileUrl = cFileUrl;
	}

	public String getSender() {
		return this.sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getcFileName() {
		return this.cFileName;
	}

	public void setcFileName(String cFileName) {
		this.cFileName = cFileName;
	}
}
