package com.talvilin.middleware.device;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UELog;

/**
 * Both log methods have empty bodies, so every message passed in is dropped.
 */
public final class LogHelper {

private OnLog onLog = null;
private UELog uelog = null;
private boolean enabled=false;

public LogHelper(OnLog logger){
	this.onLog=logger;
	// uelog is always null at this point, so each LogHelper builds its own UELog.
	if (uelog==null)
		uelog = new UELog(logger);
}

public void logInfo(String tag,String message){
}
public void logDebug(String tag,String message){
}
// info and debug write to Logcat and pass the line on to the app's OnLog.
public void info(String tag,String message){
	uelog.log(tag, message);
	if (onLog!=null)
		onLog.onLog(tag+": "+message);
}
public void debug(String tag,String message){
	uelog.log(tag, message);
	if (onLog!=null)
		onLog.onLogTrace(tag+": "+message);
}

}
