/*
 * Reads an HTTP response into a string. A reply whose status line lacks 200 OK but reports a
 * positive content length is returned as its raw text. Everything else goes to
 * BasicResponseHandler, which throws HttpResponseException for status 300 and above.
 */
package com.talvilin.library.soap;

import android.util.Log;

import com.talvilin.library.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicResponseHandler;

public class SoapResponseHandler
{
	public static String handleResponse(HttpResponse response)
			throws IOException
	{
		if (response==null)
		{
			Log.e("SoapResponse", "Null");
			Logger.getInstance().write("Error - SoapResponse = Null",null);
		}
		
		// getContentLength is negative when the length is unknown, as with chunked bodies, so such
		// replies always reach BasicResponseHandler.
		if (response.getEntity().getContentLength() > 0)
		{
			boolean okMatch = response.getStatusLine().toString().contains("200 OK");
			
			if (!okMatch)
			{
				StringBuilder sb = new StringBuilder();
				HttpEntity ent = response.getEntity();
				BufferedReader buf = new BufferedReader(new InputStreamReader(ent.getContent()),65728);
				String line;
				// readLine drops line breaks, so the joined text contains none.
				while ((line =buf.readLine())!=null)
				{
					sb.append(line);
				}
				log("Decoded Response= " + sb.toString());
				return sb.toString();
			}
		}
		return new BasicResponseHandler().handleResponse(response);
	}
	
	private static void log(String s) {
	}
}
