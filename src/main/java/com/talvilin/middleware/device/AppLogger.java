/*
 * Builds one LogHelper from the shared client state's log settings and forwards info and debug
 * messages to it; logWithThreadPriority prefixes each message with the calling thread's priority
 * from android.os.Process.
 */
package com.talvilin.middleware.device;

import android.os.Process;

class AppLogger {
   final LogHelper logger;

   AppLogger() {
      this.logger = new LogHelper(ClientState.getInstance().getLogSettings());
   }

   void logInfo(String logTag, String string) {
      logger.info(logTag, string);
   }

   void logDebug(String logTag, String string) {
      logger.debug(logTag, string);
   }

   void logWithThreadPriority(String logTag, String string) {
      int priority = Process.getThreadPriority(Process.myTid());
      logDebug(logTag, "(" + priority + ") |" + string);
   }
}
