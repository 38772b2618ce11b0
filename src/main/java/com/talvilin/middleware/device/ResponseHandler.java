/*
 * Callback receiving either a result map with a message or an error message.
 */
package com.talvilin.middleware.device;

import java.util.HashMap;

interface ResponseHandler {
   void onResult(HashMap<String, String> result, String message);

   void onError(String message);
}
