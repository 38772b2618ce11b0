package com.talvilin.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.DeviceListDialog;
import com.talvilin.library.location.Locator;


/**
 * General settings: the card reader and the printer, auto-lock, the app and manager PINs, and
 * the option switches (location, barcode scanner, auto sync, MP200 features).
 *
 * Devices are stored as the rest of the app reads them: "swiper"/"printer" hold the device
 * address (a Bluetooth address, "PaysaberJack" for the audio jack reader, "SNBC@ip[:port]" for a
 * network printer, or AppSettings.NO_SWIPER / NO_PRINTER), and "swipername"/"printername" the
 * device name, from which DeviceWrapper and Printer tell the model.
 *
 * Started with the boolean extra "Printer" = true, it opens the printer choice at once.
 */
public class Settings_General extends Activity {

	/** DeviceListDialog list types. */
	private static final int LIST_READERS = 1;
	private static final int LIST_PRINTERS = 2;

	/** Request codes of the PIN screens. */
	private static final int SET_APP_PIN = 0;
	private static final int SET_MANAGER_PIN = 1;
	/** Request code of the location permission. */
	private static final int LOCATION_PERMISSION = 2;

	/** Stored "autoLock" values, in the order of the spinner's labels. */
	private static final String[] AUTO_LOCK = { "Never", "1 Minute", "5 Minute", "15 Minute", "1 Hour", "8 Hours" };

	private static final String PAYSABER = "PaysaberJack";

	private AppSettings mApp;
	private Tracker mTracker;

	private TextView mReader;
	private TextView mPrinter;
	private TextView mPin;
	private TextView mManagerPin;
	private ToggleButton mToggleManagerPin;
	private View mMp200Section;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_general);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);

		mApp = (AppSettings) getApplication();

		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		try {
			mTracker = EasyTracker.getInstance(this);
		} catch (IllegalStateException e) {
			EasyTracker.getInstance(this).activityStart(this);
			mTracker = EasyTracker.getInstance(this);
		}

		initializeUi();

		if (getIntent().getBooleanExtra("Printer", false)) {
			choosePrinter();
		}
	}

	private void initializeUi() {
		((TextView) findViewById(R.id.mytitle)).setText(R.string.menu_settingsGeneral);
		DBWrapper db = mApp.getDBWrapper();

		mReader = (TextView) findViewById(R.id.general_reader_value);
		mPrinter = (TextView) findViewById(R.id.general_printer_value);
		mPin = (TextView) findViewById(R.id.general_pin_value);
		mManagerPin = (TextView) findViewById(R.id.general_manager_pin_value);
		mMp200Section = findViewById(R.id.general_mp200_section);

		findViewById(R.id.general_reader_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("general settings", "button press", "card reader", null).build());
				chooseReader();
			}
		});
		findViewById(R.id.general_printer_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.send(MapBuilder.createEvent("general settings", "button press", "printer", null).build());
				choosePrinter();
			}
		});
		findViewById(R.id.general_pin_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePin(Pin_Activity.APP_PIN);
			}
		});
		findViewById(R.id.general_manager_pin_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePin(Pin_Activity.MANAGER_PIN);
			}
		});

		// Auto-lock: the listener is attached after the saved value is selected, and writes only
		// real changes.
		Spinner autoLock = (Spinner) findViewById(R.id.general_autolock);
		autoLock.setSelection(Math.max(0, indexOf(AUTO_LOCK, db.getSetting("autoLock"))));
		autoLock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (AUTO_LOCK[position].equals(mApp.getDBWrapper().getSetting("autoLock"))) {
					return;
				}
				mApp.getDBWrapper().updateSetting("autoLock", AUTO_LOCK[position]);
				// Locking needs a 4-digit app PIN; ask for one if there is none.
				if (position != 0 && mApp.getDBWrapper().getSetting("pin").length() != 4) {
					changePin(Pin_Activity.APP_PIN);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mToggleManagerPin = (ToggleButton) findViewById(R.id.general_toggle_manager_pin);
		mToggleManagerPin.setChecked(Boolean.parseBoolean(db.getSetting("enableManagerPin")));
		mToggleManagerPin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mApp.getDBWrapper().updateSetting("enableManagerPin", Boolean.toString(isChecked));
				// The restrictions need a manager PIN; ask for one if there is none.
				if (isChecked && mApp.getDBWrapper().getSetting("managerPin").length() == 0) {
					changePin(Pin_Activity.MANAGER_PIN);
				}
			}
		});

		// One switch for location: Locator and the payment screens read "enablegps", and
		// "geoTag" is the same choice.
		ToggleButton location = (ToggleButton) findViewById(R.id.general_toggle_location);
		location.setChecked(Boolean.parseBoolean(db.getSetting("enablegps")));
		location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mApp.getDBWrapper().updateSetting("enablegps", Boolean.toString(isChecked));
				mApp.getDBWrapper().updateSetting("geoTag", Boolean.toString(isChecked));
				if (isChecked && !hasLocationPermission()) {
					// Locator starts once the permission is granted (onRequestPermissionsResult).
					requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION);
					return;
				}
				Locator locator = Locator.getInstance(mApp, Settings_General.this);
				if (!isChecked) {
					locator.stopLocator();
				}
			}
		});

		bindToggle(R.id.general_toggle_barcode, "enableBarcode");
		bindToggle(R.id.general_toggle_autosync, "enableAutoSync");
		bindToggle(R.id.general_toggle_emv, "emv");
		bindToggle(R.id.general_toggle_debitmsr, "debitmsr");
		bindToggle(R.id.general_toggle_contactless, "contactless");

		updateDevices();
		updatePins();
	}

	/** A switch that writes "true"/"false" to one setting. */
	private void bindToggle(int id, final String setting) {
		ToggleButton toggle = (ToggleButton) findViewById(id);
		toggle.setChecked(Boolean.parseBoolean(mApp.getDBWrapper().getSetting(setting)));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mTracker.send(MapBuilder.createEvent("general settings", "toggle", setting, null).build());
				mApp.getDBWrapper().updateSetting(setting, Boolean.toString(isChecked));
			}
		});
	}

	// ---------------------------------------------------------------- card reader and printer

	private void chooseReader() {
		String[] choices = { getString(R.string.general_readerBluetooth),
				getString(R.string.general_readerAudioJack), getString(R.string.general_readerNone) };
		new AlertDialog.Builder(this).setTitle(R.string.general_cardReader)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							new DeviceListDialog(Settings_General.this, mReaderListener, LIST_READERS).show();
							break;
						case 1:
							saveReader(PAYSABER, PAYSABER);
							break;
						default:
							saveReader(AppSettings.NO_SWIPER, AppSettings.NO_SWIPER);
							break;
						}
					}
				}).show();
	}

	private void choosePrinter() {
		String[] choices = { getString(R.string.general_printerBluetooth),
				getString(R.string.general_printerNetwork), getString(R.string.general_printerNone) };
		new AlertDialog.Builder(this).setTitle(R.string.general_printer)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							new DeviceListDialog(Settings_General.this, mPrinterListener, LIST_PRINTERS).show();
							break;
						case 1:
							chooseNetworkPrinter();
							break;
						default:
							savePrinter(AppSettings.NO_PRINTER, AppSettings.NO_PRINTER);
							break;
						}
					}
				}).show();
	}

	/**
	 * A found printer comes back through the listener as "SNBC@ip". A printer connected by typing
	 * its address is only saved by the dialog as the bare name; it is completed here when the
	 * dialog closes.
	 */
	private void chooseNetworkPrinter() {
		final String before = mApp.getPrinterName();
		CustomIPDialog dialog = new CustomIPDialog(this, mApp, mPrinterListener);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				String name = mApp.getPrinterName();
				if (name.length() != 0 && !name.equals(before) && !name.contains("@")) {
					savePrinter("SNBC@" + name, "SNBC@" + name);
				}
				updateDevices();
			}
		});
		dialog.show();
	}

	private final DeviceListDialog.ReadyListener mReaderListener = new DeviceListDialog.ReadyListener() {
		@Override
		public void ready(String text, int index) {
			String[] device = splitDevice(text);
			saveReader(device[0], device[1]);
		}
	};

	private final DeviceListDialog.ReadyListener mPrinterListener = new DeviceListDialog.ReadyListener() {
		@Override
		public void ready(String text, int index) {
			if (text.toUpperCase().startsWith("SNBC@")) {
				// network printer: the whole "SNBC@ip[:port]" is both name and address
				savePrinter(text, text);
			} else {
				String[] device = splitDevice(text);
				savePrinter(device[0], device[1]);
			}
		}
	};

	/** "name@address" gives {name, address}; a fixed choice without '@' is both. */
	private static String[] splitDevice(String text) {
		int at = text.lastIndexOf('@');
		if (at < 0) {
			return new String[] { text, text };
		}
		return new String[] { text.substring(0, at), text.substring(at + 1) };
	}

	private void saveReader(String name, String address) {
		mApp.getDBWrapper().updateSetting("swiper", address);
		mApp.setSwiperName(name);
		updateDevices();
	}

	private void savePrinter(String name, String address) {
		mApp.getDBWrapper().updateSetting("printer", address);
		mApp.setPrinterName(name);
		updateDevices();
	}

	private void updateDevices() {
		String reader = mApp.getSwiperName();
		if (reader.length() == 0 || reader.equals(AppSettings.NO_SWIPER)) {
			mReader.setText(R.string.general_none);
		} else if (reader.equals(PAYSABER)) {
			mReader.setText(R.string.general_readerAudioJack);
		} else {
			mReader.setText(reader);
		}
		String printer = mApp.getPrinterName();
		mPrinter.setText((printer.length() == 0 || printer.equals(AppSettings.NO_PRINTER))
				? getString(R.string.general_none) : printer);

		// The MP200 switches matter only with an MP200 terminal as the reader.
		mMp200Section.setVisibility(reader.toUpperCase().contains("MP200") ? View.VISIBLE : View.GONE);
	}

	// ---------------------------------------------------------------- PINs

	/** Opens the PIN screen to set a PIN, or to change it (current PIN first) when one is set. */
	private void changePin(int type) {
		String current = mApp.getDBWrapper().getSetting(type == Pin_Activity.APP_PIN ? "pin" : "managerPin");
		Intent intent = new Intent(this, Pin_Activity.class);
		intent.putExtra("type", type);
		intent.putExtra("status", current.length() == 0 ? Pin_Activity.NEW : Pin_Activity.CURRENT);
		startActivityForResult(intent, type == Pin_Activity.APP_PIN ? SET_APP_PIN : SET_MANAGER_PIN);
	}

	private void updatePins() {
		mPin.setText(mApp.getDBWrapper().getSetting("pin").length() == 0
				? R.string.general_pinNotSet : R.string.general_pinSet);
		mManagerPin.setText(mApp.getDBWrapper().getSetting("managerPin").length() == 0
				? R.string.general_pinNotSet : R.string.general_pinSet);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		updatePins();
	}

	private boolean hasLocationPermission() {
		return Build.VERSION.SDK_INT < 23
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION && hasLocationPermission()) {
			Locator.getInstance(mApp, this);
		}
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- life cycle

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.checkPin(this);
	}
}
