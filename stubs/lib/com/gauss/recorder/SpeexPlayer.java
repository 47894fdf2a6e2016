/*
 * Stand-in for the Speex player (com.gauss.recorder.SpeexPlayer, a jar with native Speex, not
 * served by Maven): own code written from VoiceUtil's calls. Sound output is a device, so
 * startPlay reads the clip through on a thread without decoding it and then calls the static
 * completeListener; a stopped play does not call it.
 */
package com.gauss.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpeexPlayer {

    public interface OnPlayCompleteListener {
        void complete();
    }

    public static OnPlayCompleteListener completeListener;

    private final String fileName;
    private volatile boolean stopped;
    private Thread playThread;

    public SpeexPlayer(String fileName) {
        this.fileName = fileName;
    }

    public void startPlay() {
        stopped = false;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(fileName);
                if (file.exists()) {
                    InputStream in = null;
                    try {
                        in = new FileInputStream(file);
                        byte[] buf = new byte[4096];
                        while (!stopped && in.read(buf) != -1) {
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (in != null) in.close();
                        } catch (IOException e) {
                        }
                    }
                } else {
                    System.err.println("SpeexPlayer: no such file " + fileName);
                }
                OnPlayCompleteListener listener = completeListener;
                if (!stopped && listener != null) {
                    listener.complete();
                }
            }
        });
        playThread.start();
    }

    public void stopPlay() {
        stopped = true;
        if (playThread != null) {
            playThread.interrupt();
        }
    }
}
