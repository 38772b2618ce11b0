package com.talvilin.library.device;

import java.util.ArrayList;
import java.util.Set;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.talvilin.library.R;

/**
 * Pick-list dialog. Type 1 (card readers) and type 2 (printers) list the paired Bluetooth
 * devices as "name@address"; type 3 lists the tip modes. The chosen text and its position go
 * to the listener's ready().
 */
public class DeviceListDialog {

	public interface ReadyListener {
		void ready(String text, int index);
	}

	private static final int TYPE_CARD_READER = 1;
	private static final int TYPE_PRINTER = 2;
	private static final int TYPE_TIP = 3;

	/** Tip modes, in the exact texts the settings screens switch on and store. */
	private static final String[] TIP_MODES = { "No Tip", "Prompt for Tip", "Tip Adjust" };

	private final Activity activity;
	private final ReadyListener listener;
	private final int type;

	public DeviceListDialog(Activity activity, ReadyListener listener, int type) {
		this.activity = activity;
		this.listener = listener;
		this.type = type;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final String[] items;
		switch (type) {
		case TYPE_TIP:
			builder.setTitle(R.string.title_deviceList_tip);
			items = TIP_MODES;
			break;
		case TYPE_PRINTER:
			builder.setTitle(R.string.title_deviceList_printer);
			items = bondedDevices();
			break;
		case TYPE_CARD_READER:
		default:
			builder.setTitle(R.string.title_deviceList_cardReader);
			items = bondedDevices();
			break;
		}

		if (items.length == 0) {
			builder.setMessage(R.string.text_deviceList_noPairedDevices);
			builder.setPositiveButton(R.string.button_okay, null);
		} else {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.ready(items[which], which);
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
		}
		builder.show();
	}

	/**
	 * "name@address" for every paired device; empty when Bluetooth is missing, off or not
	 * permitted.
	 */
	private static String[] bondedDevices() {
		ArrayList<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			try {
				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				if (devices != null) {
					for (BluetoothDevice device : devices) {
						String name = device.getName();
						names.add(((name == null) ? "" : name) + "@" + device.getAddress());
					}
				}
			} catch (SecurityException e) {
				// Bluetooth permission not granted: nothing to list
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
