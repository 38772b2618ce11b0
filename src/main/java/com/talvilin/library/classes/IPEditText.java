package com.talvilin.library.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvilin.library.R;

/**
 * Network printer address input: an IP address field and an optional port field. Its children
 * come from R.layout.custom_my_edittext, which the owner inflates into this view.
 */
public class IPEditText extends LinearLayout {

	public IPEditText(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public IPEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Returns "ip" or, when a port was entered, "ip:port". An address that is not four numbers
	 * from 0 to 255 is still returned, after a toast asking for a proper one.
	 */
	public String getText(Context context) {
		String ip = textOf(R.id.ip_address);
		String port = textOf(R.id.ip_port);

		if (!isIPv4(ip)) {
			Toast.makeText(context, R.string.error_ipAddress, Toast.LENGTH_SHORT).show();
		}
		return (port.length() == 0) ? ip : ip + ":" + port;
	}

	/**
	 * Fills the fields from "ip" or "ip:port".
	 */
	public void setText(String address) {
		if (address == null) {
			address = "";
		}
		String ip = address;
		String port = "";
		int colon = address.indexOf(':');
		if (colon >= 0) {
			ip = address.substring(0, colon);
			port = address.substring(colon + 1);
		}
		EditText ipField = (EditText) findViewById(R.id.ip_address);
		EditText portField = (EditText) findViewById(R.id.ip_port);
		if (ipField != null) {
			ipField.setText(ip);
		}
		if (portField != null) {
			portField.setText(port);
		}
	}

	private String textOf(int id) {
		EditText field = (EditText) findViewById(id);
		return (field == null) ? "" : field.getText().toString().trim();
	}

	private static boolean isIPv4(String ip) {
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				if (!Character.isDigit(part.charAt(i))) {
					return false;
				}
			}
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}
}
