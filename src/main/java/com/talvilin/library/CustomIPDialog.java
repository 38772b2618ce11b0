/*
 * Points the app at a network printer, either from a typed address or by searching the local
 * network. Connect checks the typed address against the device's own subnet and passes it to
 * SNBCHelper, whose results come back through the UI handler and the
 * NetworkPrinterConnectionInterface callbacks. Search starts SearchIP with this dialog as
 * listener. finishedSearchingIPs then tries the first address, and onConnectFailed drops each
 * failed address and tries the next. The fields ip, port, ipAddresses, progressText and
 * editTextText carry state from these callbacks to the Runnables posted to the UI thread.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvilin.library.classes.IPEditText;
import com.talvilin.library.device.DeviceListDialog;
import com.talvilin.library.device.NetworkPrinterConnectionInterface;
import com.talvilin.library.device.SNBCHelper;
import com.talvilin.library.device.SearchIP;

import java.net.SocketException;
import java.util.ArrayList;

public class CustomIPDialog extends Dialog implements
		NetworkPrinterConnectionInterface {

	/**
	 * Last address typed. Handler case 8 saves it, without port or prefix, as the printer name.
	 */
	private String ip;
	private Activity parent;
	private IPEditText ipInputField;
	private TextView tv_progressText;
	private Button closeButton;
	private ProgressBar progressBar;
	/**
	 * Receives the saved "SNBC@" name with the code 3 when onConnectSucceed runs.
	 */
	private DeviceListDialog.ReadyListener onListListener;
	private SNBCHelper helper;
	private AppSettings mApp;
	/**
	 * Candidate addresses from the search. Index 0 is always the current attempt, and a failed
	 * address is removed before the next one is tried.
	 */
	private ArrayList<String> ipAddresses;
	private String progressText;
	private String editTextText;
	private String finalPrinterAddress;
	private String port;
	private int ipCount = 0;

	private SNBCHelper snbcHelper;

	private Context context;

	/**
	 * parent serves as the dialog's context, the target for toasts, and the thread used by
	 * runOnUiThread.
	 */
	protected CustomIPDialog(Activity parent, AppSettings application,
			DeviceListDialog.ReadyListener mReadyListener) {
		super(parent);
		this.parent = parent;
		this.context = parent;
		this.mApp = application;
		this.onListListener = mReadyListener;
		this.ipAddresses = new ArrayList<String>();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.get_ip_dialog);

		// Connection results are reported through the UI handler
		helper = new SNBCHelper(getUIHandler(), mApp, this.parent, this);

		TextView title = (TextView) findViewById(R.id.ipText);
		tv_progressText = (TextView) findViewById(R.id.progressText);
		tv_progressText.setVisibility(View.INVISIBLE);
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeClickListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		ipInputField = (IPEditText) findViewById(R.id.ipInputField);
		LayoutInflater li = LayoutInflater.from(parent);
		// Inflates custom_my_edittext and attaches it as children of the IPEditText.
		li.inflate(R.layout.custom_my_edittext, ipInputField, true);
		Button mChkConnect = (Button) findViewById(R.id.connectButton);
		Button mSearchButton = (Button) findViewById(R.id.searchButton);

		mChkConnect.setOnClickListener(listener);
		mSearchButton.setOnClickListener(searchListener);

	}

	// Click Listener
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		};
	};

	// Click Listener
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String stringIP = ipInputField
					.getText(CustomIPDialog.this.context);
			// Input of the form "host:port" is split at the colon. Without a colon, port keeps its
			// earlier value, which starts as null and is cleared by a search.
			if (stringIP.contains(":")) {
				String[] s = ipInputField.getText(CustomIPDialog.this.context).split(":");
				ip = s[0];
				port = s.length > 1 ? s[1] : null;

			} else {
				ip = stringIP;
			}

			// Input with no dot, such as "printer", is rejected here. The subnet code below takes
			// substrings up to the last dot and needs one.
			if (ip.lastIndexOf(".") < 0) {
				Toast.makeText(parent, "Invalid IP address", Toast.LENGTH_LONG).show();
				return;
			}

			SearchIP sIP = new SearchIP(CustomIPDialog.this.context, null);

			try {
				// Test our subnet
				String mySubnet = sIP.getLocalIP();
				mySubnet = mySubnet.substring(0, mySubnet.lastIndexOf("."));

				log("IP subnet = "
						+ ip.substring(0, ip.lastIndexOf(".")));
				log("My Subnet = " + mySubnet);

				// Test if IP address is bad
				if (!ip.substring(0, ip.lastIndexOf(".")).equals(mySubnet)) {
					log("bad subnet");
					Toast.makeText(parent, "Bad Subnet, try " + mySubnet + "...",
							Toast.LENGTH_LONG).show();
				} else {
					if (ip.length() > 0) {
						checkConnection(ip, port);
					}
				}
			} catch (SocketException e) {
				// When the local address can't be read, the trace is printed, no toast is shown
				// and no connection is tried.
				e.printStackTrace();
			}

		}
	};

	// Click Listener
	private View.OnClickListener searchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Clears any typed port so that search results are connected and named without one.
			port = null;
			(new SearchIP(CustomIPDialog.this.context, CustomIPDialog.this)).findIPs();
			tv_progressText.setVisibility(View.VISIBLE);

		}
	};

	protected void checkConnection(String ip, String port) {

		helper.connect(ip, port);

	}

	/**
	 * The Handler is created in onCreate, so messages are handled on that thread. Case 8 differs
	 * from onConnectSucceed: it stores the bare typed ip and does not call the listener.
	 */
	private Handler getUIHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 8:
					mApp.setPrinterName(ip);
					log("Connected");

					helper.disconnectSNBC();

					dismiss();

					break;
				case 6:
					Toast.makeText(parent, "Connection Failed!", Toast.LENGTH_LONG).show();
					log("Failed");
					break;

				case 28:
					log("Finish");
					break;

				case 27:
					log("Disconnected");
					break;

				default:
					break;
				}
			}
		};
	}

	Runnable makeToast = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(parent, toastText, Toast.LENGTH_LONG).show();
		}

	};

	String toastText = "";

	/**
	 * Sets the bar's maximum to the number of addresses still queued. Progress is always set to 1.
	 */
	Runnable updateProgress = new Runnable() {

		@Override
		public void run() {

			int max = ipAddresses.size();
			progressBar.setVisibility(View.VISIBLE);
			tv_progressText.setVisibility(View.VISIBLE);
			progressBar.setMax(max);
			progressBar.setProgress(1);

			tv_progressText.setText(progressText);
		}

	};

	Runnable updateEditText = new Runnable() {

		@Override
		public void run() {

			ipInputField.setText(editTextText);
		}
	};
	
	

	// log method using private tag
	private void log(String m) {
		Log.d("CustomIPDialog", m);
	}

	
	
	//NetworkPrinterConnectionInterface implementations
	@Override
	public void onConnectSucceed(String address) {

		finalPrinterAddress = address;
		progressText = "Printer IP Found! - " + address;
		parent.runOnUiThread(updateProgress);

		// Only addresses longer than one character are copied into the input field.
		if (address.length() > 1) {
			editTextText = address;
			parent.runOnUiThread(updateEditText);

		}

		// A port typed with the address is kept: "SNBC@ip:port".
		final String name = "SNBC@" + address + (port == null ? "" : ":" + port);
		mApp.setPrinterName(name);

		helper.disconnectSNBC();

		// The listener gets the same "SNBC@" name that was saved in the app settings, on the UI
		// thread, since it updates the settings screen.
		parent.runOnUiThread(new Runnable() { public void run() { onListListener.ready(name, 3); dismiss(); } });
	}

	

	@Override
	public void onConnectFinished(String address) {

	}

	@Override
	public void onConnectFailed(String ipAddress) {
		// Shows the failure, then removes that address. The next queued address is tried with no
		// port. When the queue is empty, no further attempt is made.
		progressText = "Connection Failed";
		toastText = progressText;
		parent.runOnUiThread(updateProgress);

		// Remove IP
		ipAddresses.remove(ipAddress);

		// Try the next address, if any
		if (ipAddresses.size() > 0) {
			progressText = "Connecting to: " + ipAddresses.get(0);
			parent.runOnUiThread(updateProgress);

			helper.connect(ipAddresses.get(0), null);

		}
	}

	@Override
	public void onDisconnect() {

	}

	

	@Override
	public void finishedSearchingIPs(ArrayList<String> ipAddresses) {
		log("Found IPs..");

		// Replaces the queue with the search result. Only the first address is tried here, and
		// later ones follow through onConnectFailed.
		this.ipAddresses = ipAddresses;

		// Check if we have any IPs to connect to
		String ipAddress = null;
		if (this.ipAddresses.size() > 0) {
			ipAddress = this.ipAddresses.get(0);
			log("Connecting to: " + ipAddress);
			ipCount++;
			progressText = "Connecting to: " + ipAddress + "of "
					+ ipAddresses.size();
		} else {
			log("There are no IP Addresses to connect to");
		}
		parent.runOnUiThread(updateProgress);
		// Pass the IP to connect to
		helper.connect(ipAddress, null);
	}

	@Override
	public String ipFound(String ip) {
		// Always returns null.
		return null;
	}

}
