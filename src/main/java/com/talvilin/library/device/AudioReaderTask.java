package com.talvilin.library.device;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.mirivo.audioreader.AudioReaderManager;

import java.io.IOException;

/**
 * Base class for all AudioReader tasks.
 * <p>
 * This class encapsulates Thread class and provide support for AudioReader
 * management.
 */
public abstract class AudioReaderTask extends Thread {

	/** The AudioReader instance */
	private AudioReader mAudioReader;

	/** The activity context */
	private Activity mActivity;
	private Handler uiHandler;

	/** Thread canceled flag */
	private boolean mCanceled;

	String TAG = AudioReaderTask.class.getSimpleName();

	/**
	 * Create new task
	 * 
	 * @param activity
	 *            the activity context
	 */
	public AudioReaderTask(Activity activity, boolean isDebug, Handler handler) {
		mActivity = activity;
		uiHandler = handler;
	}

	public void setUIHandler(Handler handler) {
		this.uiHandler = handler;
	}

	@Override
	public void run() {
		/*
		 * Lock threads with the same application context. This object is shared
		 * between all threads of the application, so only one thread at a time
		 * communicates with the reader.
		 */
		Context context = mActivity.getApplicationContext();
		// Every task locks the same application context, so tasks wait here one at a time.
		synchronized (context) {
			try {
				Log.d(TAG, "running..");
				mAudioReader = AudioReaderManager.getReader(context);

				/* Measure execution time */
				final long startTime = System.currentTimeMillis();

				/* Execute */
				onExecute();

				/* Measure execution time and call onFinish */
				onFinish(System.currentTimeMillis() - startTime);
			} catch (AudioReaderException e) {
				// Only reader errors power the device off before onError. Other exceptions go
				// straight to onError.
				try {
					if (mAudioReader != null) {
						mAudioReader.powerOff();
					}
				} catch (IOException ignore) {
				}
				onError(e);
			} catch (Exception e) {
				onError(e);
			} finally {
				/*
				 * Always close the reader before exit
				 */
				if (mAudioReader != null) {
					// After run ends, getReader returns null.
					mAudioReader.close();
					mAudioReader = null;
				}
			}
		}
	}

	/**
	 * Thread execute method.
	 * <p>
	 * Actual implementation of what thread must do.
	 * 
	 * @throws Exception
	 *             when internal error occurs
	 */
	public abstract void onExecute() throws Exception;

	/**
	 * Called when task finished successfully.
	 * 
	 * @param time
	 *            the execution time in milliseconds
	 */
	public abstract void onFinish(long time);

	/**
	 * Called when task throws exception.
	 * 
	 * @param ex
	 *            the exception thrown during execution
	 */
	public abstract void onError(Exception ex);

	/**
	 * Check and return the cancel flag of the current thread.
	 * 
	 * @return true if thread was canceled, otherwise return false
	 */
	public boolean isCanceled() {
		return mCanceled;
	}

	/**
	 * Return AudioReader instance.
	 * 
	 * @return the AudioReader instance
	 */
	public AudioReader getReader() {
		return mAudioReader;
	}

	/**
	 * Send a progress message to the UI handler on the UI thread.
	 * 
	 * @param message
	 *            string. can be null
	 */
	public void updateProgress(final String message) {
		// The handler runs synchronously on the UI thread. Code 333 is the same progress code that
		// readCard sends.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Message msg = Message.obtain();
				msg.what = 333;
				msg.obj = message;
				uiHandler.dispatchMessage(msg);
			}
		});
	}
}
