/*
 * Callback for a status with a flag, a failure, or a timeout.
 */
package com.talvilin.middleware.device;

interface StatusCallback {
   void onStatus(MiddlewareError error, boolean flag);

   void onFailure(MiddlewareError error);

   void onTimeout();
}
