/*
 * Sends one JSON request over HttpURLConnection with a Basic Authorization header derived from a
 * seeded SHA-256 hash, and returns the response body parsed as a JSONObject. A status other than
 * 200 becomes a MiddlewareErrorException whose error code depends on whether it was 401, 404 or
 * anything else, carrying the request headers and the error body's "error" field when that parses.
 * An IOException or JSONException ends in a null return instead.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayRestClient {
	private static final SecureRandom SEED_SOURCE = new SecureRandom();

	// sends authenticated JSON requests to the gateway REST API
	private static String sha256Hex(String hashMe) throws MiddlewareErrorException {
		// Each digest byte becomes two lowercase hex digits, with a leading 0 added for values
		// below 16 (0x0a gives "0a"), so the 32-byte SHA-256 result is always 64 characters.
		String sha256hex = "";
		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
			byte messageDigest[] = algorithm.digest(hashMe.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1) {
					hexString.append('0');
				}
				hexString.append(h);
			}
			sha256hex = hexString.toString();
		} catch (Exception e) {
			throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "Error during SHA256 encoding in Updater",
							e);
		}
		return sha256hex;
	}

	private String buildAuthKey(String username, String password) throws MiddlewareErrorException {
		// A fresh random double on every call, so the hash and header differ on each request.
		String seed = "" + SEED_SOURCE.nextDouble();
		logDebug("seed = " + seed);
		String prehash = (username + seed + password);
		logDebug("prehash = " + prehash);
		String hexdigest = sha256Hex(prehash);
		// The header value is "s2/", the seed and the hex digest joined with slashes; "username:"
		// is put in front and the whole string is Base64-encoded.
		String apihash = "s2/" + seed + "/" + hexdigest;
		logDebug("apihash = " + apihash);
		String authKey = Base64.encodeBytes((username + ":" + apihash).getBytes());
		logDebug("authKey = " + authKey);
		return authKey;
	}

	private JSONObject readJsonResponse(HttpURLConnection conn) throws IOException, JSONException {

		InputStream is;

		is = conn.getInputStream();

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String inputLine = "";
		String content = "";
		try {
			while ((inputLine = reader.readLine()) != null) {
				// Lines are joined without their line breaks; JSON allows no raw line breaks
				// inside strings, so the parsed result is unchanged.
				content += inputLine;
			}
			logDebug("Content = " + content);
		} finally {
			reader.close();
			// The connection is dropped once reading ends, whether or not it succeeded.
			conn.disconnect();
		}

		return new JSONObject(content);

	}

	private String parseErrorBody(String responseBody) {
		try {
			JSONObject json = new JSONObject(responseBody);
			// getString throws JSONException both for a non-JSON body and for a missing "error"
			// key, and either case falls back to the raw-body message.
			return json.getString("error");
		} catch (JSONException e) {
			return "Error Body can not be parsed " + responseBody;
		}
	}

	private String dumpRequestProperties(HttpURLConnection conn) {
		// Must run before the connection opens, since HttpURLConnection rejects reading request
		// properties once connected; sendRestRequest calls it before writing the body.
		Map<String, List<String>> props = conn.getRequestProperties();
		StringBuilder sb = new StringBuilder();
		for (String prop : props.keySet()) {
			Iterator<String> values = props.get(prop).iterator();
			while (values.hasNext()) {
				sb.append(prop + " : " + values.next() + "\n");
			}
		}
		return sb.toString();
	}

	private String readErrorStream(HttpURLConnection conn) throws IOException {
		InputStream errorStream = conn.getErrorStream();
		// getErrorStream is null when the server sent no error body; the connection is dropped on
		// both paths.
		if (errorStream != null) {
			String inputLine2 = "";
			String errorContent = "";
			BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
			try {
				while ((inputLine2 = errorReader.readLine()) != null) {

					errorContent += inputLine2;
				}
			} finally {
				errorReader.close();
				conn.disconnect();
			}
			return errorContent;
		}
		logDebug("ErrorStream is null");
		conn.disconnect();
		return null;

	}
	
	private void logDebug(String msg){
	}

	public JSONObject sendRestRequest(String url, String method, String username, String password, JSONObject body)
			throws MiddlewareErrorException {

		try {
			logDebug("sendRESTRequest, URL = " + url);
			logDebug("request method is " + method);
			URL obj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
			// Headers and settings are all applied before getOutputStream or getResponseCode,
			// either of which opens the connection.
			conn.addRequestProperty("Authorization", "Basic " + buildAuthKey(username, password));
			conn.setRequestMethod(method);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			String requestDump = dumpRequestProperties(conn);
			logDebug("RequestBody = " + requestDump);

			// With a null body nothing is written, and the request goes out when the response code
			// is first read.
			if (body != null) {
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
				writer.write(body.toString());
				writer.flush();
				writer.close();
			}

			// Any status but exactly 200 counts as an error here, so 201 or 204 also throw.
			if (conn.getResponseCode() != 200) {

				String errorBody = "";
				if (conn.getResponseCode() == 401) {
					errorBody = readErrorStream(conn);
					if (errorBody != null)
						errorBody = parseErrorBody(errorBody);
					logDebug("Error Code: " + conn.getResponseCode() + "\n Request Body = " + requestDump
							+ "\n Response Body = " + errorBody);
					throw new MiddlewareErrorException(MiddlewareError.GATEWAY_401_UNAUTHORIZED,
									"Error Code: " + conn.getResponseCode() + "\n Request Body = " + requestDump
													+ "\n Response Body = " + errorBody);
				} else if (conn.getResponseCode() == 404) {
					errorBody = readErrorStream(conn);
					if (errorBody != null)
						errorBody = parseErrorBody(errorBody);
					logDebug("404: Not found on Gateway. Error Code: " + conn.getResponseCode() + "\n Request Body = "
									+ requestDump + "\n Response Body = " + errorBody);
					throw new MiddlewareErrorException(MiddlewareError.GATEWAY_404_NOT_FOUND,
									"Not found on Gateway. Error Code: " + conn.getResponseCode() + "\n Request Body = "
													+ requestDump + "\n Response Body = " + errorBody);
				} else {
					errorBody = readErrorStream(conn);
					// Without an error stream the message falls back to "Error" followed by the
					// code, e.g. "Error500".
					String responseBody = "Error" + conn.getResponseCode();
					if (errorBody != null)
						responseBody = parseErrorBody(errorBody);
					logDebug("ResponseCode = " + conn.getResponseCode());
					logDebug("Request Body = " + requestDump + "\n ResponseBody = " + responseBody);
					throw new MiddlewareErrorException(MiddlewareError.HTTP_CONNECTION_ERROR, "Request Body = " + requestDump
									+ "\n ResponseBody = " + responseBody);
				}
			}

			return readJsonResponse(conn);

		} catch (IOException e) {
			
		} catch (JSONException e) {
			
		}
		// Reached only after an IOException or JSONException is caught; a MiddlewareErrorException
		// thrown above still propagates.
		return null;
	}

	

}
