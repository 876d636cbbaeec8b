/*
 * Writes diagnostic text to the Android log behind one static switch that starts enabled. The
 * simple wrappers forward a message to the matching Log level, while logRecord turns a crash or
 * handled-exception report plus its Record into a framed error-level block. That block splits a
 * cause off the raw trace and appends device, storage, CPU, memory and user details from CrashUtil
 * and GlobalValue.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import panda0.natalia.crasher.android.db.Record;

public class LogUtil {
	private static final String TAG = "SdkInvoker";
	/**
	 * Shared by every method, so one setDebug(false) call silences all output.
	 */
	private static boolean debug_ = true;
	
	public static void setDebug(boolean debug)
	{
		debug_ = debug;
	}
	
	/**
	 * Info, Debug and Err log under the caller's tag, which shadows the class constant; only Log
	 * uses the fixed tag.
	 */
	public static void Info(String TAG, String msg)
	{
		if (debug_) {
			Log.i(TAG, msg);
		}
	}

	public static void Debug(String TAG, String msg)
	{
		if (debug_) {
			Log.d(TAG, msg);
		}
	}
	
	public static void Err(String TAG, String msg)
	{
		if (debug_) {
			Log.e(TAG, msg);
		}
	}

	public static void Log(String msg)
	{
		if (debug_) {
			Log.i(TAG, msg);
		}
	}
	
	/**
	 * log to logcat
	 * @param context 
	 * @param type crash: 0 java, 1 ndk; handled exception: 0 user, 3 lua, 4 javascript, 5 c#
	 * @param natureType 10: crash, 11: handled exception
	 * @param reason for handled exceptions, this is the exception reason
	 * @param stackTrace crash  stack trace
	 * @param record 
	 */
	public static void logRecord(Context context,int type,int natureType,String reason,String stackTrace,Record record)
	{
		// Checked first so a disabled logger does no string or storage work.
		if (!debug_) {
			return;
		}
		
		try
		{	    
			StringBuilder sb = new StringBuilder();
			String kind = "";
			String cause = "";
			String info = "";
			
			
			// Returns silently until global state is initialized, since the NDK branch and the
			// user info below read from it.
			if(!GlobalValue.get().initialized){
				return;
			}			
			
			
			switch(natureType)
			{
			case 10:
				switch(type)
				{
				case 0:
					kind = "Java crash";
					// Splits at the first newline: for "java.lang.X: m\n\tat a.b()" the cause is
					// "java.lang.X: m" and the trace keeps "\n\tat a.b()", leading newline
					// included.
					int newline = stackTrace.indexOf("\n");
					cause = stackTrace.substring(0, newline);
					stackTrace = stackTrace.substring(newline, stackTrace.length());
					break;
					
				case 1:
					kind = "NDK crash";
					// Drops a fixed 15-character prefix, takes the next line as cause, drops 7
					// more characters, then adds the following line to the cause, so the trace
					// must match this layout.
					stackTrace = stackTrace.substring(15, stackTrace.length());
			           int firstNewline = stackTrace.indexOf("\n");
			           cause = stackTrace.substring(0, firstNewline);
			           stackTrace = stackTrace.substring(firstNewline, stackTrace.length());
			           stackTrace = stackTrace.substring(7, stackTrace.length());
			           int secondNewline = stackTrace.indexOf("\n");
			           cause += "\n" + stackTrace.substring(0, secondNewline);
			           stackTrace = stackTrace.substring(secondNewline, stackTrace.length());
			           
			           // Only the NDK branch reads this stored value; it is printed later only
			           // when non-empty.
			           SharedPreferences preferences = GlobalValue.get().context.getSharedPreferences("ReporterCrash",Context.MODE_PRIVATE);
			           info = preferences.getString("uuidInfo", "");
			           break;
				}
				break;
				
			// The caller's reason becomes the cause; an unlisted type, or an unmatched natureType,
			// leaves kind empty.
			case 11:
				cause = reason;
				switch(type)
				{
				case 0:
					kind = "user-handled exception";
					break;
				case 3:
					kind = "Lua exception";
					break;
				case 4:
					kind = "JavaScript exception";
					break;
				case 5:
					kind = "C# exception";
					break;
				}
				break;
			}

			String pkg = record.getPackageName();
			// device info is collected before anything is logged
			sb.append("" + "deviceinfo: \n");
			sb.append("\tDevice: " + record.getDevice() + "\n");
			sb.append("\tOS: " + Build.VERSION.RELEASE + "\n");
			sb.append("\tAppVersion: " + record.getVersion() + "\n");
			sb.append("\tPackageName: " + record.getPackageName() + "\n");
			sb.append("\tActivity: " + CrashUtil.activityName(context) + "\n");
			// Byte counts arrive as strings; integer division by 1048576 truncates, so 2147483648
			// prints as 2048 MB. A non-numeric string throws, the catch ends the method, and
			// nothing is logged.
			sb.append("\tTotal Disk Space: " + Long.parseLong(CrashUtil.totalDataSize()) / (1024 * 1024)+ " MB ; ");
	        sb.append("Free Disk Space: " + Long.parseLong(CrashUtil.availableDataSize()) / (1024 * 1024)+ " MB \n");
	        sb.append("\tTotal SD Space: " + Long.parseLong(CrashUtil.totalStorage())/ (1024 * 1024) + " MB ; ");
	        sb.append("Free SD Space: " + Long.parseLong(CrashUtil.availableStorage())/ (1024 * 1024) + " MB \n");
	        // Treated as a fraction, so "0.25" prints as 25.0 %.
	        sb.append("\tCPU Usage: " + Float.parseFloat(CrashUtil.cpuUsage()) * 100 + " % \n");
	        sb.append("\tMemory Usage: " + Long.parseLong(CrashUtil.memoryUsage()) / (1024 * 1024) + " MB\n");
	        sb.append("\tUserinfo: " + GlobalValue.get().userinfo + " \n");

			Log.e(TAG, "" + "****************************************\n");
			Log.e(TAG, "" + "A " + kind + " caught by " + "TestinAgent"
					+ ", pkg=" + pkg + " \n");
			Log.e(TAG, "" + "----------------------------------------\n");
			Log.e(TAG, "" + "reason: " + cause + " \n");
			Log.e(TAG, "" + "----------------------------------------\n");
			Log.e(TAG, "" + "stacktrace: \n" + stackTrace);
			Log.e(TAG, "" + "----------------------------------------\n");
			Log.e(TAG, sb.toString());
	        if (!TextUtils.isEmpty(info)) {
	        	Log.e(TAG, "\tUUIDinfo: " + info + "\n");
			}
	        Log.e(TAG, "" + "****************************************\n");
		}catch(Exception e){
			// logging is best-effort
		}
	}
}
