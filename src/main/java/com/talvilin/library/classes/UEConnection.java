package com.talvilin.library.classes;

import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Checks whether a server answers its ping endpoint and does not report itself down.
 */
public class UEConnection {
	public static final int PINGCONNECTION = 1;
	public static final String PING_URL = "url";
	public static final String PING_RESPONSE = "ping";
	
    public String getURL(String url) {
		// A base URL "x" becomes "x/ping".
		return url + "/" + PING_RESPONSE;
    }
    
    /**
     * Pings the given server
     * @return false if the server reports that it is down, otherwise true
     * @throws Exception 
     */
    public boolean pingConnection(String urlToPing) throws Exception {
    	
		HttpPost request = new HttpPost(getURL(urlToPing)); 
		            		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient client = new DefaultHttpClient(httpParameters);
		
		try {
			BasicResponseHandler handler = new BasicResponseHandler();
			// BasicResponseHandler throws for any status of 300 or above, so a non-success reply
			// becomes an exception instead of a true result.
			String response = handler.handleResponse(client.execute(request));
			response = response.toLowerCase(Locale.US);
			
			// Any case of "down" anywhere in the body counts as down.
			if (response.contains("down")) {	
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Rethrown so callers can tell an unreachable server apart from one that reports down.
			throw e;
		}	
		finally {
			client.getConnectionManager().shutdown();
		}
		
                	
    	return true;
}
}
