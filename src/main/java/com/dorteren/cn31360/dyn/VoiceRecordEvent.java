package com.dorteren.cn31360.dyn;

import android.view.View;

/**
 * 按住说话的回调，录音文件在 VoiceRecordView 的临时目录中
 */
public interface VoiceRecordEvent {

	void onPressed(View pressedView);

	void onUnPressed(View pressedView);

	void onBeforeStartRecordVoice(String voicePath);

	// 手指移出按钮后松开，录音已删除
	void onCancelRecord(String voicePath);

	// 录音过短，已删除
	void onRecordTimeTooShort(long recordTime);

	void onCompleteRecordVoice(String voicePath, long recordTime);
}
