/*
 * Writes log lines to Android logcat and to a text file, each file line with a D/ or I/ prefix and
 * a timestamp, and turns bytes into hex text for those lines. appendLog creates the file when it
 * is absent, switching to the app's files directory if that fails, and deletes and restarts it
 * once it grows past ROLLOVER_SIZE bytes. One shared BufferedWriter is opened on first use, and
 * TIMESTAMP_FORMAT also serves as the lock around file checks, writes and deletion.
 */
package com.ralronor.s49ui;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
	
	/**
	 * Measured in bytes and checked before each write, so the file can pass this size by one line.
	 */
	private static final int ROLLOVER_SIZE = 400000;
	/**
	 * Replaced by a path in the app's files directory when creating this file fails.
	 */
	private static File logFile = new File ("/sdcard/S49log.txt");
	private static BufferedWriter logWriter = null;
	public static boolean DEBUG = BuildConfig.DEBUG;
	/**
	 * Hours, minutes, seconds, a comma, milliseconds and a trailing space, so the message text
	 * follows directly.
	 */
	private static DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("HH:mm:ss','SSS' '");
	private static int logCounter = 0;
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	
	public static void flush()
	{
		if (logWriter != null) {
       	    try {
				logWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void appendLog (boolean debug, String text)
	{
		// Debug lines go nowhere, neither logcat nor file, unless DEBUG is set.
		if (debug && ! DEBUG) return;
		
		if (debug)
			Log.d (S49.LOGTAG, text);
		else
			Log.i (S49.LOGTAG, text);

		synchronized(TIMESTAMP_FORMAT) {
            if (logFile.exists() && logFile.length() > ROLLOVER_SIZE) {
            	// Deleting the file also drops the writer, so the next write opens a fresh file
            	// whose first line notes the rollover.
            	deleteLog();
            	text = "=== Rolled over logfile: " + logFile + " ===\n" + text;
                
            }
		   
            if (!logFile.exists())
            {
            	try
            	{
            	  logFile.createNewFile();
            	}
            	catch (IOException e)
            	{
           		  Log.e(S49.LOGTAG, "Create log file: " + logFile.toString(), e);
           		  
           		  // try a different location in device memory
           		  Context c = S49.applicationContext;
           		  String dir_path = c.getFilesDir().getPath();
           		  logFile = new File(dir_path, "S49log.txt");
              
           		  try {
           			logFile.createNewFile();
           		  } catch (IOException e1) {
           			Log.e(S49.LOGTAG, "Create log file: " + logFile.toString() + " -- " + e1.getMessage());
   
           		  }
           		  
            	}
            }

		  	try {
				// FileWriter opens without append, so creating a new writer replaces what the file
				// held.
				if (logWriter == null) logWriter = new BufferedWriter(new FileWriter(logFile));
				
				Date date = new Date();
		        String TS = TIMESTAMP_FORMAT.format(date);
			   
		        logWriter.append(debug ? "D/" : "I/");
		        logWriter.append(TS);
			    logWriter.append(text);
			    logWriter.newLine();
			    
			    // In debug builds each line is flushed; otherwise every tenth, when logCounter is
			    // 0, 10, 20 and so on before its increment.
			    if (DEBUG) {
				    logWriter.flush();
			    } else if (logCounter ++ % 10 == 0) {
			    	logWriter.flush();
			    }
			   
		    } catch (IOException e) {
			    Log.e(S49.LOGTAG, "Write to log file", e);
		    }
		}
	}
	
	public static void appendLog(String msg, Exception ex)
	{
		PrintWriter tmp = null;
		try {
		  StringWriter sw = new StringWriter();
		  tmp = new PrintWriter(sw);
		  ex.printStackTrace(tmp);
		  String s = sw.toString();
		  // The whole stack trace goes into one info entry.
		  appendLog(false, ">>> Exception: " + msg + " " + s);
		} finally {
		  if (tmp != null) tmp.close();
		}
	}
	
	public static void deleteLog()
	{
		synchronized(TIMESTAMP_FORMAT) {
            if (logWriter != null) {
            	try {
            		logWriter.close();
            	} catch (IOException ex) {
            		Log.e(S49.LOGTAG, "Close log writer", ex);
            	}
            	logWriter = null;
            }
		
            if (logFile.exists()) {
                logFile.delete();
            }
		}
	}

	
	public static String bytesToHex(String inputString)
	{
		char[] bytes = inputString.toCharArray();
	    char[] hexChars = new char[bytes.length * 2];
	       
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    String returnString = new String(hexChars);
	    return returnString;
	}
	
	public static String bytesToHex(byte[] bytes)
	{
	    char[] hexChars = new char[bytes.length * 2];
	       
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	
}
