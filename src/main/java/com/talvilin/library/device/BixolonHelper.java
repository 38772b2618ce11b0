/*
 * Connects to a Bixolon printer over Bluetooth through BixolonPrinter, relays the library's events
 * through bixHandler, reads card swipes from the printer's MSR and prints receipts. connectBixolon
 * creates the printer object if needed, starts a printer search and registers a receiver for the
 * MSR track broadcast. When bixHandler gets a set of paired devices, it connects to one whose name
 * contains SPP or BIX. On connection it either prints the stored Receipt, chosen by the print
 * function and method, or requests the MSR mode and notifies the UI. Swiped tracks are joined,
 * matched as a full or masked card number, and sent to the UI handler as a Bundle with what = 17.
 */
package com.talvilin.library.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.bixolon.printer.BixolonPrinter;
import com.talvilin.library.classes.CreditCard;
import com.talvilin.library.classes.Receipt;
import com.talvilin.library.enums.Payment;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class connects to a Bixolon Printer via bluetooth. It is
 * also responsible for reading from the MSR on the printer
 */
public class BixolonHelper extends Activity {

	/**
	 * Connects us to the phone
	 */
	private Context context;

	/**
	 * Handles all UI related operations. Sent to parent class
	 */
	private Handler uiHandler;
	private Handler mBixHandler;
	BroadcastReceiver mReceiver;
	private BroadcastReceiver bixReceiver;
	
	private String mConnectedDeviceName;

	private BixolonPrinter mBixolonPrinter;

	/**
	 * Inidcates if we are currently in print mode. Kept per helper, so each receipt (merchant and
	 * customer copy) prints its own copy.
	 */
	private boolean printMode;

	/**
	 * Both values stay -1 until their setters run. notifyPrint prints only when the function is 0
	 * and the method is 1 to 4.
	 */
	private int PrintFunction = -1;
	private int PrintMethod = -1;

	private Receipt receipt;
	/**
	 * Hadnles messages from the bix lib. Connectivity, errors, etc
	 */
	private Handler bixHandler = new Handler(new Handler.Callback() {

		private boolean mIsConnected;

		public boolean handleMessage(Message msg) {
			log("bixHandler.handleMessage(" + msg + ")");

			switch (msg.what) {
			case 1: // state change
				switch (msg.arg1) {
				case 2:
					log("STATE_CONNECTED");
					// printMode decides what a new connection is used for: printing the stored
					// receipt, or reading cards.
					if (printMode) {
						log("print mode = " + printMode
								+ " notifying print");
						notifyPrint();
					} else {
						getMsrMode();
						// dispatchMessage delivers this to the UI handler on the current thread,
						// not through its queue.
						Message m = Message.obtain();
						m.what = 8;
						uiHandler.dispatchMessage(m);
						log("print mode = " + printMode);
					}

					break;
				case 1:
					log("STATE_CONNECTING");
					break;
				case 0:
					log("STATE_NONE");
					mIsConnected = false;
					break;
				}
				break;
			case 8:
				log("MESSAGE_PRINT_COMPLETE");
				break;
			case 2:
				log("MESSAGE_READ");
				// The read message is forwarded to the UI handler unchanged.
				uiHandler.dispatchMessage(msg);
				break;
			case 3: // a write process has completed, arg1 tells which
				switch (msg.arg1) {
				case 11:
					// This is queued on bixHandler itself, so it is handled later by the
					// MESSAGE_END_WORK case.
					bixHandler.obtainMessage(MESSAGE_END_WORK).sendToTarget();
					Toast.makeText(context, "Complete to set double byte font.", Toast.LENGTH_SHORT).show();
					break;
				case 19:
					mBixolonPrinter.getDefinedNvImageKeyCodes();
					Toast.makeText(context, "Complete to define NV image", Toast.LENGTH_LONG).show();
					break;
				case 20:
					mBixolonPrinter.getDefinedNvImageKeyCodes();
					Toast.makeText(context, "Complete to remove NV image", Toast.LENGTH_LONG).show();
					break;
				case 21:
					mBixolonPrinter.disconnect();
					Toast.makeText(context, "Complete to download firmware.\nPlease reboot the printer.", Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case 4:
				log("MESSAGE_DEVICE_NAME");
				mConnectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(context,
						mConnectedDeviceName + " Connected",
						Toast.LENGTH_LONG).show();
				break;
			case 5:
				log("MESSAGE_TOAST = "
						+ msg.getData().getString("toast"));
				Toast.makeText(
						context,
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				BluetoothDevice device = null;
				String address = null;
				log("MESSAGE_BLUETOOTH_DEVICE_SET");
				if (msg.obj == null) {
					Toast.makeText(context,
							"No paired device", Toast.LENGTH_SHORT)
							.show();
				} else {
					Set<BluetoothDevice> pairedDevices = (Set<BluetoothDevice>) msg.obj;
					log("devices in set = " + pairedDevices.size());
					// Names are compared in upper case. The loop keeps overwriting device and
					// address, so when several devices match, the last one in the set is used.
					for (BluetoothDevice pairedDevice : pairedDevices) {
						if (pairedDevice.getName().toUpperCase()
								.contains("SPP")
								|| pairedDevice.getName().toUpperCase()
										.contains("BIX")) {
							device = pairedDevice;
							address = device.getAddress();
						}
					}
					// If no device name matched, nothing connects and nothing is reported.
					if (address != null) {
						log("connecting to address " + address);
						if (mBixolonPrinter != null) {
							if (!printMode) {
								log("print mode = " + printMode);
								mBixolonPrinter.connect(address);
							} else {
								mBixolonPrinter.connect(address);
								log("print mode = " + printMode
										+ " printing once connected");
							}
						} else {
							log("Failed.. mBixolonPrinter is null");
							// Returning false tells the Handler the message was not consumed.
							return false;
						}
					}
				}

				break;
			case 9:
				log("MESSAGE_COMPLETE_PROCESS_BITMAP");
				byte[] monoPixels = msg.getData().getByteArray("mono_pixels");
				if (monoPixels != null) {
					Intent intent = new Intent();
					
				}
				Toast.makeText(context, "Complete to process bitmap.", Toast.LENGTH_SHORT).show();
				break;	
			case 12:
				if (msg.obj == null) {
					Toast.makeText(context, "No connectable device", Toast.LENGTH_SHORT).show();
				}
				break;
			case 13:
				log("MESSAGE_ERROR_INVALID_ARGUMENT");
				Toast.makeText(context, "Invalid argument", Toast.LENGTH_SHORT).show();
				break;
			case 14:
				log("MESSAGE_ERROR_OUT_OF_MEMORY");
				Toast.makeText(context, "Out of memory", Toast.LENGTH_SHORT).show();
				break;
			case 15:
				log("MESSAGE_ERROR_INVALID_ARGUMENT");
				Toast.makeText(context, "NV memory capacity error", Toast.LENGTH_SHORT).show();
				break;
			// The two work markers return true directly instead of breaking to the shared return.
			case MESSAGE_START_WORK:
				log("MESSAGE_START_WORK");
				return true;
			case MESSAGE_END_WORK:
				log("MESSAGE_END_WORK");
				return true;
			// Unknown codes, such as 17 and 500, return false. The Handler then falls through to
			// its own handleMessage.
			default:
				return false;
			}

			return true;
		}

	});

	/**
	 * 
	 * Constructor
	 * 
	 * @param c
	 *            Context used to connect to the phone
	 * @param h
	 *            UI Handler
	 */
	public BixolonHelper(Context c, Handler h) {
		this.context = c;
		this.uiHandler = h;
	}

	/**
	 * With this constructor uiHandler stays null. The connected-in-print-mode path goes only to
	 * notifyPrint, which never uses it.
	 */
	public BixolonHelper(Context c) {
		this.context = c;
	}

	/**
	 * Stores the caller's printer object, asks it for the MSR mode, then switches it into reader
	 * mode.
	 */
	public void startReader(BixolonPrinter bix) {
		log("Starting Reader");
		mBixolonPrinter = bix;
		mBixolonPrinter.getMsrMode();
		mBixolonPrinter.setMsrReaderMode();
	}
	
	public void stopReader() {
		mBixolonPrinter.cancelMsrReaderMode();
	}

	public void setBixolonPrinter(BixolonPrinter bix) {
		mBixolonPrinter = bix;
	}
	
	public Handler getHandler() {
		return bixHandler;
	}

	/**
	 * Needs a Receipt from setReceiptObject. With function 0, methods 1 to 4 print the merchant or
	 * customer transaction or order copy. Any other combination prints nothing, but a form feed is
	 * still sent. printMode is cleared afterwards, so the next connection goes back to card
	 * reading.
	 */
	public void notifyPrint() {

		log("notify print");
		int printFunction = getPrintFunction();
		int printMethod = getPrintMethod();

		Receipt r = getReceiptObject();
		if (printFunction == 0) {
			switch (printMethod) {
			case 1:
				r.printBixolonMerchantTransaction();
				break;
			case 2:
				r.printBixolonCustomerTransaction();
				break;
			case 3:
				r.printBixolonMerchantOrder();
				break;
			case 4:
				r.printBixolonCustomerOrder();
				break;
			}
		}

		mBixolonPrinter.formFeed(true);
		printMode = false;
	}

	public void setPrintMode(boolean print) {
		printMode = print;
	}
	
	public BroadcastReceiver connectBixolonReceiver() {
		log("Connecting Bixolon");
		// Resetting print mode here makes the connected-state branch treat the coming connection
		// as card reading.
		setPrintMode(false);
		
		// do the actual connect
		if (mBixolonPrinter == null) {
			// The printer is created only once, with bixHandler as its callback, so all library
			// events reach that handler.
			mBixolonPrinter = new BixolonPrinter(context, bixHandler, null);
		} 
		
		log("finding bluetooth printers");
		BixolonPrinter.printLog(false);
		mBixolonPrinter.findBluetoothPrinters();			
		
		log("connecting");
		return getBixolonBroadcastReceiver();
	}
	
	

	/**
	 * 
	 * @return BroadcastReceiver that handles the incoming card swipe data
	 */
	public BroadcastReceiver getBixolonBroadcastReceiver() {
		log("getting broadcast receiver");
		// The receiver is built lazily and reused until unregisterBixolonReceiver sets the field
		// to null.
		if (bixReceiver == null) {
			bixReceiver = new BroadcastReceiver() {
				// This action string must match exactly the one connectBixolon registers in its
				// IntentFilter.
				static final String ACTION_GET_MSR_TRACK_DATA = "com.bixolon.anction.GET_MSR_TRACK_DATA";
				static final String EXTRA_NAME_MSR_TRACK_DATA = "MsrTrackData";

				private byte[] mTrack1Data, mTrack2Data, mTrack3Data;
				
				// hasNull is reassigned on the track-1 branch of every broadcast before it is
				// read, so an earlier swipe's value does not carry over.
				private boolean hasNull = false;

				@Override
				public void onReceive(Context context, Intent intent) {

						log("Broadcast received! " + intent.getAction());
						if (intent.getAction().equals(ACTION_GET_MSR_TRACK_DATA)) {
							Bundle bundle = intent
									.getBundleExtra(EXTRA_NAME_MSR_TRACK_DATA);
							Bundle b = new Bundle();
							if ((mTrack1Data = bundle
									.getByteArray("msr_track1")) != null) {
								// Tracks 1 and 2 are both required, and a missing one sets
								// hasNull. For example, track 1 present with track 2 null ends in
								// a retry.
								hasNull = false;
								log("Track 1 data = "+ new String(mTrack1Data));
								b.putString("track1data", new String(mTrack1Data));

							} else {
								log("Track 1 data null");
								hasNull = true;
							}
							if ((mTrack2Data = bundle
									.getByteArray("msr_track2")) != null) {
								hasNull = false || hasNull;
								b.putString("track2data", new String(mTrack2Data));
								log("Track 2 data = "+ new String(mTrack2Data));
							} else {
								log("Track 2 data null");
								hasNull = true;
							}
							if ((mTrack3Data = bundle
									.getByteArray("msr_track3")) != null) {
								hasNull = false || hasNull;
								b.putString("track3data", new String(mTrack3Data));
								log("Track 3 data = "+ new String(mTrack3Data));
							} else {
								log("Track 3 data null");
								// A missing track 3 is allowed and stored as an empty string, so
								// the concatenation in parseCardData does not append "null".
								b.putString("track3data", "");
							}
							

							if (!hasNull) {
								// parseCardData sends its own result to the UI. The what-17
								// message that follows goes synchronously to bixHandler, which has
								// no case for it. Reader mode is then cancelled, so each start of
								// reading yields at most one accepted swipe.
								parseCardData(b);
								Message msg = new Message();
								msg.what = 17;
								msg.setData(b);
								log("dispatching message to bixHandler");
								bixHandler.dispatchMessage(msg);
								mBixolonPrinter.cancelMsrReaderMode();
							} else {
								log("retrying swipe");
								// Code 500 is queued on bixHandler, where it falls to the default
								// branch.
								sendMessage(500, null);
							}

						}
					}
				

			};

		}
		return bixReceiver;
	}

	/**
	 * Unlike dispatchMessage, this queues the message for bixHandler's looper. The Bundle is
	 * optional.
	 */
	private void sendMessage(int type, Bundle b) {
		log("Sending Message :=  " + type);
		Message message = Message.obtain();
		message.what = type;
		if (b != null) {
			message.setData(b);
		}
		bixHandler.sendMessage(message);
	}

	/**
	 * Processes the data received from the card swipe
	 * 
	 * @param msrMessage
	 */
	void processMSRData(Bundle msrMessage) {
		log("Processing MSR Data");
		Bundle b = new Bundle();
		byte[] mTrack1Data, mTrack2Data, mTrack3Data;
		boolean hasNull = false;
		if ((mTrack1Data = msrMessage
				.getByteArray("msr_track1")) != null) {
			hasNull = false;
			log("Track 1 data = "+ new String(mTrack1Data));
			b.putString("track1data", new String(mTrack1Data));

		} else {
			log("Track 1 data null");
			hasNull = true;
		}
		if ((mTrack2Data = msrMessage
				.getByteArray("msr_track2")) != null) {
			hasNull = false || hasNull;
			b.putString("track2data", new String(mTrack2Data));
			log("Track 2 data = "+ new String(mTrack2Data));
		} else {
			log("Track 2 data null");
			hasNull = true;
		}
		if ((mTrack3Data = msrMessage
				.getByteArray("msr_track3")) != null) {
			hasNull = false || hasNull;
			b.putString("track3data", new String(mTrack3Data));
			log("Track 3 data = "+ new String(mTrack3Data));
		} else {
			log("Track 3 data null");
			hasNull = true;
		}

		if (!hasNull) {
			parseCardData(b);
			Message msg = new Message();
			msg.what = 17;
			msg.setData(b);
			log("dispatching message to bixHandler");
		} else {
			log("retrying swipe");
			mBixolonPrinter.cancelMsrReaderMode();
			mBixolonPrinter.getMsrMode();
		}
	}

	private void parseCardData(Bundle b) {
		displayToast("Processing Card");
		log(" donezo");

		byte[] swipeBytes = b.getByteArray("swipebytes");

		// This string contains the contents of all three tracks.
		// Track #1 is left, Track #2 is center, Track #3 is the very
		// right.

		log("parsing card data data!");
		// Tracks are joined in order 1, 2, 3. A track absent from the Bundle would be joined as
		// the text "null".
		String data = b.getString("track1data") + b.getString("track2data")
				+ b.getString("track3data");
		log("data = " + data);

		// Only a "BB" at the very start is reduced to one "B": "BB4111..." becomes "B4111...".
		data = data.replaceAll("^BB", "B");

		String pan = null;
		String exp = null;
		String holder = null;
		Payment cardType = null;
		Boolean validCard = true;
		Boolean validExp = true;

		// Group 1 is the PAN
		Matcher m = Pattern.compile("(\\d{13}\\d*)\\^([a-zA-Z/ ]+)\\^(\\d{4})")
				.matcher(data);

		// full card number present
		if (m.find()) {

			pan = m.group(1);
			holder = m.group(2);
			// turn YYMM into MMYY
			exp = m.group(3).substring(2, 4) + m.group(3).substring(0, 2);

			cardType = CreditCard.getMaskedCardType(pan);
			validCard = (cardType != Payment.UNKNOWN);
			// verify expiration
			validExp = CreditCard.verifyExpiration(exp);
		}

		else {
			// masked card number. Group 1 is the PAN.
			m = Pattern.compile("(\\d{4}[*]+\\d{4})\\^([a-zA-Z/ ]+)\\^").matcher(data);
			if (m.find()) {
				pan = m.group(1);
				holder = m.group(2);
				cardType = CreditCard.getMaskedCardType(pan);
				validCard = (cardType != Payment.UNKNOWN);
				validExp = true;

				exp = "XXXX";
			}

			else {
				// If neither pattern matches, code 500 is queued on bixHandler and the UI gets
				// nothing.
				sendMessage(500, null);
				return;
			}

		}

		Bundle msrBundle = new Bundle();
		// These keys are the same strings as the BTMagHelper constants, so one reader can handle
		// both sources.
		msrBundle.putString("card", pan);
		msrBundle.putString("exp", exp);
		msrBundle.putString("holder", holder);
		msrBundle.putSerializable("type", cardType);
		msrBundle.putBoolean("validexp", validExp);
		msrBundle.putBoolean("validcard", validCard);

		log("cardNumber = " + pan);

		// isParsed is false here, while BTMagHelper sends true. Under encryptedData and bytes this
		// path stores the plain joined track text.
		msrBundle.putBoolean("isParsed", false);
		// the tracks go to the gateway as the magstripe, as WoosimHelper hands them
		msrBundle.putString("encryptedData", data);
		msrBundle.putByteArray("bytes", data.getBytes());

		Message message = Message.obtain();
		message.what = 17;
		message.setData(msrBundle);

		/*
		 * Sending message back to UI
		 */
		uiHandler.sendMessage(message);
	}

	/**
	 * context must be an Activity, or the cast throws a ClassCastException before any toast is
	 * shown.
	 */
	private void displayToast(final String text) {
		((Activity) context).runOnUiThread(new Runnable()
		{
		  public void run()
		  {
		     Toast.makeText(context, text, Toast.LENGTH_SHORT).show();		
		  }
		});
	}

	private BixolonHelper mBixHelper;


	/**
	 * Returns true in every case; a failed search or connection shows up only later through
	 * bixHandler.
	 */
	public boolean connectBixolon() {
		log("connecting bixolon");
		IntentFilter filter;

		log("registering broadcast receiver");
		filter = new IntentFilter();
		bixReceiver = connectBixolonReceiver();
		filter.addAction("com.bixolon.anction.GET_MSR_TRACK_DATA");
		context.registerReceiver(bixReceiver, filter);
		return true;
	}

	public void unregisterBixolonReceiver() {
		// Needs mBixolonPrinter to be set. Setting bixReceiver to null also makes the next
		// getBixolonBroadcastReceiver call build a fresh receiver.
		mBixolonPrinter.cancelMsrReaderMode();
		// CardScreen disconnects twice (finishToProcessScreen, then finish): unregister once
		if (bixReceiver != null)
			context.unregisterReceiver(bixReceiver);
		bixReceiver = null;
	}

	/**
	 * Asks the printer for its MSR mode
	 */
	public void getMsrMode() {
		log("gettingMSR mode");
		mBixolonPrinter.getMsrMode();
	}

	/**
	 * These private work codes are handled in bixHandler's MESSAGE_START_WORK and MESSAGE_END_WORK
	 * cases.
	 */
	static final int MESSAGE_START_WORK = 0x7FFFFFFD;

	static final int MESSAGE_END_WORK = 0x7FFFFFFC;

	/**
	 * Only stores and returns another helper; nothing in this class calls it.
	 */
	public BixolonHelper getBixHelper() {
		return mBixHelper;
	}

	public void setBixHelper(BixolonHelper mBixolonPrintFrame) {
		this.mBixHelper = mBixolonPrintFrame;
	}

	public int getPrintFunction() {
		return PrintFunction;
	}

	public int getPrintMethod() {
		return PrintMethod;
	}

	public void setPrintFunction(int printFunc) {
		PrintFunction = printFunc;
	}

	public void setPrintMethod(int printMethod) {
		PrintMethod = printMethod;
	}

	public void setBixolonObject(BixolonPrinter mBx) {
		this.mBixolonPrinter = mBx;
	}

	public BixolonPrinter getBixolonObject() {
		return mBixolonPrinter;
	}

	public Handler getBixolonHandler() {
		return mBixHandler;
	}

	public Receipt getReceiptObject() {
		return receipt;
	}

	public void setReceiptObject(Receipt r) {
		this.receipt = r;
	}

	

	private static void log(String m) {
	}
}
