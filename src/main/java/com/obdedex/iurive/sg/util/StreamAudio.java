/*
 * Plays streamed u-law audio. A worker thread pulls bytes from native code, decodes them to 16-bit
 * PCM and feeds a mono 8 kHz AudioTrack. play() stops any earlier worker and sets up the native
 * queue before starting a new worker. stop() ends the worker before releasing that queue. The
 * track field is shared with trackPause(), which another thread may call.
 */
package com.obdedex.iurive.sg.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Arrays;

public class StreamAudio  implements Runnable {
	private static final int SAMPLING_RATE = 8000;
	static final boolean TEST_MODE = false;
	private Thread mThread = null;
	private volatile boolean mStop = true;
	AudioTrack track = null;
	  
	 public void play() {
	      if(mThread != null) {
	    	  stop();
	      }
	      initAudioQueue();
	      mThread = new Thread(this);
	      mStop = false;
	      mThread.start();
	 }

	  /**
	   * mStop is what makes run() leave its loop. join() waits for the worker to exit, so
	   * uninitAudioQueue runs only after GetAudio calls have finished.
	   */
	  public void stop() {
		 if(mThread != null) {
			 mThread.interrupt();
			 mStop = true;
			 try {
				mThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			 mThread = null;
			 uninitAudioQueue();
		  }
	  }
	  
	  private AudioTrack initAudioTrack(int bufSize) {
		  return new AudioTrack(
					AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT , bufSize, AudioTrack.MODE_STREAM);
	  }

	  public void run() {  
	    int interval = 10;
	    int written = 0;
	    track = null;
	    int buffersize = AudioTrack.getMinBufferSize(SAMPLING_RATE, 
	    		AudioFormat.CHANNEL_OUT_MONO, 
	    		AudioFormat.ENCODING_PCM_16BIT);
	    Log.i("audioDebug", "audio buffer size : " + buffersize);
	    // Both buffers are four times the minimum size. Each decoded byte fills one short, so buf
	    // can hold any len that raw_buf can.
	    byte[] raw_buf = new byte[buffersize*4];
	    short[] buf = new short[buffersize*4];
	    Log.e("iUMS", "bufferSize : "+buffersize);
	    
	    Arrays.fill(raw_buf, (byte)0x7f);
	    Arrays.fill(buf, (short)0x7f);
	    track = initAudioTrack(buffersize*4);
	    while(!mStop) {
	    	int len = GetAudio(raw_buf);
	    	if(len > 0) {
	    		// decode the u-law samples to 16 bit PCM
	    		for(int i=0;i<len;i++) {
	    			buf[i] = ULAW.ulaw2linear(raw_buf[i]);
	    		}
	    		written += track.write(buf, 0, len);
	    		// written only grows, so play starts once the running total passes one minimum
	    		// buffer. The pause branch can only fire while that total is still at most
	    		// buffersize.
	    		if((track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) && (written > buffersize)) {
	    			track.play();
	    			Log.i("audioDebug", "track play!");
	    		} else if ((track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) && (written <= buffersize)) {
	    			track.pause();
	    			Log.i("audioDebug", "track Pause");
	    		}
	    	} else if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
	    		track.stop();	
	    		track.flush();
	    		Log.i("audioDebug", "track stop!");
	    	}
	    	// The interrupt from stop() is swallowed here; the loop ends only through mStop.
	    	try { Thread.sleep(interval); } catch(InterruptedException e) {}
	    }
	    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
	    	track.stop();
	    	Log.i("audioDebug", "track stop!");
	    	track.flush();
	    	Log.i("audioDebug", "track flush!");
	    }
	    track.release();
	    Log.i("audioDebug", "track release!");
	  }
	  
	  public void trackPause() {
		  if((track != null) && (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
			  track.pause();
			  Log.i("audioDebug", "track pause ");
		  }
	  }
	  
	private native int initAudioQueue();
	private native int uninitAudioQueue();
	private native int GetAudio(byte[] buf);
	private native int msleep(int in_msec);
}
