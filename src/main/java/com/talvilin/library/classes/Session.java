package com.talvilin.library.classes;

import com.talvilin.library.AppSettings;
import com.talvilin.library.soap.SoapObject;
import com.talvilin.library.soap.SoapService;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Merchant sign-in at the gateway, used by the login screen: open a session, authenticate the
 * merchant's user name and password in it, and (on the first login to a merchant database)
 * register this software to get the merchant's source key, its PIN and a software key.
 *
 * All three are SOAP calls to {gateway}/soap/gate/C47BFDFE in the usual envelope (see
 * SoapService), without a Token element since no key is known yet:
 *
 *   openSession:          SessionToken (xsd:string, may be empty), Software (the app version)
 *                         reply: SessionId
 *   authenticateSession:  SessionId, Username, Password
 *                         reply: anything without a fault (a wrong password is a fault)
 *   registerSoftware:     SessionId, SoftwareName, Software
 *                         reply: SourceKey, Pin, SoftwareKey
 *
 * A failure is a SOAP-ENV:Fault; its faultstring becomes the message of the Exception thrown,
 * which the login screen shows to the user.
 */
public class Session {

	private static final String PATH = "/soap/gate/C47BFDFE";

	private final AppSettings mApp;
	private final SoapService mService;

	private String mSessionId = "";
	private String mSourceKey = "";
	private String mSourcePin = "";
	private String mSwKey = "";

	public Session(AppSettings app) {
		mApp = app;
		mService = new SoapService(app);
	}

	/**
	 * Opens a gateway session. token is a session token from an earlier login, or "".
	 */
	public void openSession(String token) throws Exception {
		Document reply = call("openSession",
				element("SessionToken", token) + element("Software", mApp.getSoftware()));
		mSessionId = tag(reply, "SessionId");
		if (mSessionId.length() == 0) {
			throw new Exception("The gateway did not open a session.");
		}
	}

	/**
	 * Checks the merchant's user name and password in the open session.
	 */
	public void authenticateSession(String user, String pass) throws Exception {
		call("authenticateSession", element("SessionId", mSessionId)
				+ element("Username", user) + element("Password", pass));
	}

	/**
	 * Registers this software for the authenticated merchant and keeps the source key, PIN and
	 * software key the gateway returns (read them with the getters).
	 */
	public void registerSoftware(String softwareName) throws Exception {
		Document reply = call("registerSoftware", element("SessionId", mSessionId)
				+ element("SoftwareName", softwareName) + element("Software", mApp.getSoftware()));
		String key = tag(reply, "SourceKey");
		String swKey = tag(reply, "SoftwareKey");
		if (key.length() == 0 || swKey.length() == 0) {
			throw new Exception("The gateway did not return a source key for this software.");
		}
		mSourceKey = key;
		mSourcePin = tag(reply, "Pin");
		mSwKey = swKey;
	}

	public String getSourcekey() {
		return mSourceKey;
	}

	public String getSourcepin() {
		return mSourcePin;
	}

	public String getSwkey() {
		return mSwKey;
	}

	/** Posts one method call and returns the parsed reply; a fault is thrown as an Exception. */
	private Document call(String method, String params) throws Exception {
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:ns1=\"urn:talvilin\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
				+ "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<SOAP-ENV:Body><ns1:" + method + ">" + params + "</ns1:" + method + ">"
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

		String response;
		try {
			response = mService.postSoapToURL(mService.getURL(PATH), body);
		} catch (IOException e) {
			throw new Exception("Unable to reach the gateway. " + (e.getMessage() == null ? "" : e.getMessage()), e);
		} catch (RuntimeException e) {
			throw new Exception("Unable to reach the gateway.", e);
		}
		if (response == null) {
			throw new Exception("No answer from the gateway.");
		}
		mService.parseForException(response);
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver(SoapObject.NO_EXTERNAL_ENTITIES);
		return builder.parse(new InputSource(new StringReader(response)));
	}

	private static String element(String name, String value) {
		return "<" + name + " xsi:type=\"xsd:string\">" + escape(value) + "</" + name + ">";
	}

	/** Text of the first element with this (unprefixed) name, or "". */
	private static String tag(Document doc, String name) {
		NodeList nl = doc.getElementsByTagName(name);
		if (nl.getLength() == 0) {
			return "";
		}
		return nl.item(0).getTextContent().trim();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
