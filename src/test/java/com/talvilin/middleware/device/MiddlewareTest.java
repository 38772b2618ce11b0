/*
 * Covers the MP200 middleware pieces. CommandFactory frames bytes behind a two-byte length and
 * ends them with an LRC byte. ResponseDecoder turns a frame into a swipe result, a MiddlewareError
 * or null. TlvParser maps hex TLV text to named tags. MP200_Service binds and installs an
 * MP200Device in MiddlewareRegistry, and MiddlewareErrorHandler maps internal errors to UE_ERROR
 * values by name.
 */
package com.talvilin.middleware.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.talvilin.library.AppSettings;
import com.talvilin.library.device.mp200.MP200_Service;
import com.talvilin.library.device.mp200.mp200_Adapter_Callback;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.UE_ERROR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The MP200 middleware: frame codec, TLV parsing, the bound service and error mapping. */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareTest {

	/**
	 * Three TLVs: tag 9F39 with the one byte 02, DFAE02 with the three bytes AABBCC, and DFAE03
	 * with the two bytes 1122.
	 */
	private static final String SWIPE_TLV = "9F390102" + "DFAE0203AABBCC" + "DFAE03021122";

	@Test
	public void frameCarriesLengthHeaderAndLrcAndDecodesAsASwipe() throws Exception {
		byte[] frame = CommandFactory.buildFrame(new byte[] { 0x53 }, new byte[] { 0x01, 0x02 });
		// length 0x0004 counts command, data and LRC; LRC = 0x53 ^ 0x01 ^ 0x02
		assertEquals("000453010250", HexUtils.bytesToHex(frame));

		byte[] swipe = CommandFactory.buildFrame(new byte[] { 0x53 }, HexUtils.hexToBytes(SWIPE_TLV));
		// bytes after the declared length are dropped
		Object[] decoded = (Object[]) new ResponseDecoder().decode(concat(swipe, new byte[] { 0x7F, 0x7F }));
		// A swipe decodes to an array of two elements: the DeviceResponse first, then the card
		// entry mode.
		DeviceResponse response = (DeviceResponse) decoded[0];
		assertSame(UEMConstants.CardEntryMode.MSR_SWIPED, decoded[1]);
		assertTrue(response.isDecoded());
		assertEquals("AABBCC", response.getTrackData());
		assertEquals("1122", response.getKsn());
	}

	@Test
	public void readerErrorStatusesBecomeMiddlewareErrors() throws Exception {
		ResponseDecoder decoder = new ResponseDecoder();
		// A status such as A002 is framed on its own and decodes straight to a MiddlewareError
		// constant rather than to an array.
		assertSame(MiddlewareError.TRANSACTION_CANCEL_BUTTON, decoder.decode(frame("A002")));
		assertSame(MiddlewareError.INVALID_FILE, decoder.decode(frame("B011")));
		assertSame(MiddlewareError.MP200_DEVICE_RESET, decoder.decode(frame("F004")));
		assertSame(MiddlewareError.MP200_SYSTEM_ERROR, decoder.decode(frame("F000")));
		// a status outside the A0, B and F tables is not an error
		assertNull(decoder.decode(frame("C001")));
	}

	@Test
	public void tlvParserNamesTrackDataAndKsnAndDecodesTheCardholderName() {
		// Both flags are false here. DFAE02 and DFAE03 come back under the names trackdata and
		// KSN. The four bytes of 5F20 are given as ASCII text with the trailing space kept, while
		// 9F39 keeps its hex value.
		HashMap<String, String> tags = TlvParser.getInstance().parseTlv(SWIPE_TLV + "5F20044C454520", false, false);
		assertEquals("AABBCC", tags.get("trackdata"));
		assertEquals("1122", tags.get("KSN"));
		assertEquals("LEE ", tags.get("5F20"));
		assertEquals("02", tags.get("9F39"));
	}

	@Test
	public void tlvParserBuildsThePinBlockAndStopsAtUnknownOrTruncatedData() {
		TlvParser parser = TlvParser.getInstance();
		// The DFAE04 and DFAE05 values are joined, in that order, under tag 99.
		HashMap<String, String> pin = parser.parseTlv("DFAE0402AAAA" + "DFAE0502BBBB", false, false);
		assertEquals("AAAABBBB", pin.get("99"));

		// EE is not a known tag, so parsing stops there: the 5A before it is kept, and the 9C
		// behind it is never read.
		HashMap<String, String> unknown = parser.parseTlv("5A021234" + "EE01FF" + "9C0100", false, false);
		assertEquals("1234", unknown.get("5A"));
		assertFalse(unknown.containsKey("9C"));

		// 9F02 declares 06 bytes but only three follow, so it is dropped while the earlier 5A
		// survives.
		HashMap<String, String> truncated = parser.parseTlv("5A021234" + "9F0206000000", false, false);
		assertEquals("1234", truncated.get("5A"));
		assertFalse(truncated.containsKey("9F02"));

		// a length byte above 0x7F takes the length from the next byte
		HashMap<String, String> longForm = parser.parseTlv("5A8102ABCD" + "9C0120", false, false);
		assertEquals("ABCD", longForm.get("5A"));
		assertEquals("20", longForm.get("9C"));
	}

	@Test
	public void boundServiceConnectsThroughTheMiddlewareAndReportsNoPairedReader() {
		AppSettings app = (AppSettings) RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // on, nothing paired
		MP200_Service created = Robolectric.buildService(MP200_Service.class).create().get();
		MP200_Service service = ((MP200_Service.LocalBinder) created.onBind(new Intent())).getService();
		final List<Object> errors = new ArrayList<>();
		// A dynamic proxy implements the callback: it records the argument of each onError call
		// and returns null from every method.
		mp200_Adapter_Callback callback = (mp200_Adapter_Callback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { mp200_Adapter_Callback.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onError")) errors.add(args[0]);
					return null;
				});

		// as TabAct.UEMHelper.onServiceConnected and CardScreen do it
		service.init(app.getApplicationContext());
		service.setCallback(callback);
		// After init with the application context and setCallback, the registry's core is an
		// MP200Device.
		assertTrue(MiddlewareRegistry.getCore() instanceof MP200Device);
		service.connect("BT", "sourcekey", "1234");

		// With Bluetooth on and nothing paired, connect reports exactly one error,
		// NO_DEVICES_FOUND, and the service stays disconnected.
		assertEquals(1, errors.size());
		assertSame(UE_ERROR.NO_DEVICES_FOUND, errors.get(0));
		assertFalse(service.mp200IsConnected());
	}

	@Test
	public void internalErrorsMapByNameToUserErrors() {
		MiddlewareErrorHandler handler = new MiddlewareErrorHandler();
		// Every MiddlewareError must have a UE_ERROR of the same name, and null maps to null.
		for (MiddlewareError error : MiddlewareError.values()) {
			assertEquals(error.name(), handler.toUserError(error).name());
		}
		assertNull(handler.toUserError(null));

		UE_ERROR user = handler.toUserError(MiddlewareError.NO_DEVICES_FOUND);
		// toString gives the constant's name, while the text field carries the message meant for
		// the user.
		assertEquals("NO_DEVICES_FOUND", user.toString());
		assertEquals("No MP200 device was found", user.text);
	}

	/**
	 * Frames a bare status given as hex, using the buildFrame overload that takes no data part.
	 */
	private static byte[] frame(String hex) throws Exception {
		return CommandFactory.buildFrame(HexUtils.hexToBytes(hex));
	}

	/**
	 * Appends b after a; the swipe test uses it to put extra bytes beyond a frame's declared
	 * length.
	 */
	private static byte[] concat(byte[] a, byte[] b) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(a);
		out.write(b);
		return out.toByteArray();
	}
}
