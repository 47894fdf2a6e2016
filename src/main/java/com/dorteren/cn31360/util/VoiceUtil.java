/*
 * Plays recorded voice files and animates the tapped speaker icon while they play. All playback
 * state is static and shared across calls: one Speex player, one MediaPlayer, one running
 * animation and the last animated view. playVoice works as a toggle, stopping a Speex player that
 * exists and otherwise starting a new one. When Speex finishes, complete posts playStop to the
 * handler created by playVoice, which resets the icon and clears the player.
 */
package com.dorteren.cn31360.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.gauss.recorder.SpeexPlayer;

import java.io.File;
import java.io.FileInputStream;

public class VoiceUtil implements SpeexPlayer.OnPlayCompleteListener {
	/**
	 * Used only for the error dialog in play; this class never assigns it, so callers must set it
	 * first.
	 */
	public static Context context;

	static SpeexPlayer spxPlayer = null;
	static MediaPlayer mMediaPlayer;

	/**
	 * Replaced on every playVoice call, so it posts to the thread that made the most recent call,
	 * which must have a Looper.
	 */
	static Handler handler = null;
	private static AnimationDrawable animationDrawable = null;
	/**
	 * True while the MediaPlayer is idle; it turns false when playback starts after preparation
	 * and true again on completion.
	 */
	static boolean isfinish = true;
	boolean lock = false;
	/**
	 * Remembered so that stopAnima can restore the still image on the view that was animating.
	 */
	static ImageView lastIv;
	static boolean lastIsLeft;

	/**
	 * Clearing spxPlayer makes the next playVoice start a new playback instead of stopping one.
	 */
	Runnable playStop = new Runnable() {
		public void run() {
			stopAnima();
			spxPlayer = null;
		}
	};

	/**
	 * 根据文件路径播放音频
	 * 
	 * @param imageView
	 * @param isLeft
	 * @param voicePath
	 */
	public static void playVoice(ImageView imageView, boolean isLeft,
			String voicePath) {

		// A null or empty path returns before anything else, so any current playback continues.
		if (voicePath == null || "".equals(voicePath))
			return;

		handler = new Handler();

		stopAnima();

		startAnima(imageView, isLeft);

		// 正在播放的MediaPlayer先停止
		if (mMediaPlayer != null && !isfinish) {
			stopPlay();
		}
		// Speex正在播放时停止，否则开始播放
		if(spxPlayer!=null){
			spxPlayer.stopPlay();
			// The icon started above is reset again here, so a stop call leaves both views still.
			stopAnima();
			spxPlayer = null;
		}else {
		spxPlayer = new SpeexPlayer(voicePath);
		// A new listener instance replaces the static one; its complete method relies only on
		// static fields.
		SpeexPlayer.completeListener = new VoiceUtil();
		spxPlayer.startPlay();
		}
	}

	/**
	 * 播放音频
	 * 
	 * @param imageView
	 * @param isLeft
	 * @param voicePath
	 */
	private static void play(ImageView imageView, boolean isLeft,
			String voicePath) {
		stopAnima();

		startAnima(imageView, isLeft);

		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}

		// reset returns the player to idle so that the next setDataSource is accepted.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopAnima();
				mMediaPlayer.reset();
				isfinish = true;
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mMediaPlayer.reset();
				// Returning false makes MediaPlayer also call the completion listener, which stops
				// the animation.
				return false;
			}
		});
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mMediaPlayer.start();

				isfinish = false;
			}
		});

		try {
			FileInputStream fis = new FileInputStream(new File(voicePath));
			mMediaPlayer.setDataSource(fis.getFD());
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			// Any failure to open or prepare the file shows this dialog and stops the icon.
			Global.showMsgDlg(context, "播放录音出错，录音文件已损坏");
			stopAnima();
		}
	}

	/**
	 * isfinish is left unchanged here; it is set back to true only in the completion listener.
	 */
	private static void stopPlay() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
	}

	/**
	 * 开始音频动画
	 * 
	 * @param imageView
	 * @param isLeft
	 */
	private static void startAnima(ImageView imageView, boolean isLeft) {
		lastIv = imageView;
		lastIsLeft = isLeft;
		if (isLeft) {
			// The resource must be an AnimationDrawable, or the cast below fails.
			imageView.setBackgroundResource(R.anim.soundl);
		} else {
			imageView.setBackgroundResource(R.anim.soundr);
		}
		animationDrawable = (AnimationDrawable) imageView.getBackground();
		// Looping keeps the icon moving until stopAnima is called, since playback length is not
		// known here.
		animationDrawable.setOneShot(false);
		animationDrawable.start();
	}

	/**
	 * 停止音频动画
	 */
	private static void stopAnima() {
		// Does nothing if no animation is running, so it is harmless to call repeatedly.
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
			if (lastIsLeft) {
				lastIv.setBackgroundResource(R.drawable.z20_3);
			} else {
				lastIv.setBackgroundResource(R.drawable.z20_6);
			}
		}
	}

	@Override
	public void complete() {
		// May be called off the UI thread, so the stop is posted to the handler instead of run
		// directly.
		handler.post(playStop);
	}
}
