/*
 * Appends log messages and exception stack traces to log.txt in the application's internal files
 * directory through one lazily created shared instance. setContext must be called before the first
 * getInstance, because initFile reads the static context to find the file.
 */
package com.talvilin.library;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class Logger {
	public static Logger instance;
	private static File file;
	private static Context context;
	
	/**
	 * The first call creates the instance and the file; later calls return the same instance.
	 */
	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
			initFile();
		}
		return instance;
	}
	
	/**
	 * Opens the file in append mode for each part, writing the message as raw bytes with no
	 * newline and then the stack trace, and closes it each time. Synchronized on the instance so
	 * that two writers don't interleave.
	 */
	public synchronized void write(String message, Exception e) {		
		if (message != null) {
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file, true);
			    stream.write(message.getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		if (e != null) {
			try {
				PrintStream printStream = new PrintStream(new FileOutputStream(file, true));
				e.printStackTrace(printStream);
				printStream.close();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void setContext(Context context) {
		Logger.context = context;
	}
	
	public File getFile() {
		return file;
	}
	
	/**
	 * Reports only the external storage state; the log file itself is in internal storage.
	 */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Creates the file when it is missing; a failure here is only printed.
	 */
	public static void initFile() {
		file = new File(context.getFilesDir(), "log.txt");
		
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
