/*
 * Connects an audio-jack card swiper to the app and reports everything to a caller-supplied
 * Handler as numbered Message codes. Headset plug broadcasts reach mAudioJackReceiver, which calls
 * startSwiperConnection; that runs connectPaysaber, which starts an IPJackHelper read on a worker
 * thread whose replies arrive in thisHandler, and code 22 there falls back to connectUniMag and
 * InitializeReaderTask. Card data becomes a Bundle with keys such as card, exp, holder, type and
 * encryptedData; parseSwipeUniMag returns it, while thisHandler and readSwipeForInfinite send it
 * as code 13. mUniMagReader, readFailed and mHandler are static and shared by all instances;
 * mIsConnected, mIsAudioJackPlugged and mPaysaber carry state between calls until
 * disconnectPaysaber resets it.
 */
package com.talvilin.library.device;

import IDTech.MSR.uniMag.uniMagReader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;
import com.talvilin.library.AppSettings;
import com.talvilin.library.R;
import com.talvilin.library.classes.Base64;
import com.talvilin.library.classes.CreditCard;
import com.talvilin.library.enums.Payment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioSwiperHelper {
	/**
	 * Reassigned by every constructor to the simple class name and used by the Log.w call.
	 */
	private static String TAG;

	private Thread infiniteThread;
	
	/**
	 * Private and never reassigned in this class, so connectPaysaber always attempts the IP
	 * reader.
	 */
	private boolean FLAG_ENABLE_IP_SWIPER = true;

	/**
	 * Static so the static parseSwipeUniMag can release it after a good parse; every instance sees
	 * the same reader.
	 */
	private static uniMagReader mUniMagReader;
	private static boolean readFailed;
	private UniMagListener mUniMagListener;
	/**
	 * Static, and each constructor overwrites it, so messages from every instance and from the
	 * static parser go to the handler given most recently.
	 */
	private static Handler mHandler = new Handler();
	private AppSettings mApp;
	private boolean mIsAudioJackPlugged;
	private boolean mIsConnected;
	private PaysaberModel mPaysaber;
	private Messenger mMessenger;
	private Context context;
	private Activity activity;
	private AudioReader mIPReader;
	protected boolean headsetAvailable;
	/**
	 * Set together with timeStarted just before waitForCard, so the getters report the current
	 * wait window.
	 */
	private long timeToWait;
	private long timeStarted;

	/**
	 * The Activity serves both as the Context for receivers and audio and as the source of
	 * resources and private files.
	 */
	public AudioSwiperHelper(Activity a, Handler h, AppSettings sett) {
		this.activity = a;
		this.context = a;
		this.mApp = sett;
		mHandler = h;

		String classname = AudioSwiperHelper.class.getName();
		String[] classes = classname.split("\\.");
		TAG = classes[classes.length - 1];
	}

	public void startSwiperConnection(Intent intent) {
		log("startSwiperConnection - starting swiper connection");
		// The headset broadcast sets "state" to 1 when plugged; a missing extra counts as
		// unplugged.
		boolean isHeadsetPluggedIn = intent.getIntExtra("state", 0) == 1 ? true : false;
		log("headset Available ? = " + isHeadsetPluggedIn);
		if (mApp.getSwiperAddress().equals("PaysaberJack")) {
			if (isHeadsetPluggedIn) {
				log("plugged in");
				// Repeated plug broadcasts while connected are ignored, so only one connection
				// attempt runs at a time.
				if (!mIsConnected) {
					log("mIsConnected");
					mIsAudioJackPlugged = true;
					connectPaysaber();
					mIsConnected = true;
				} else {
					log("mIsConnected = " + mIsConnected);
				}
			} else {
				log("unplugged sc");
				mIsAudioJackPlugged = false;
				mIsConnected = false;
				stopPaysaberSwipe();
				disconnectPaysaber();
				// disconnectPaysaber unregisters the jack receiver, so it is registered again here
				// or later plug events would never arrive.
				registerReceiver();
			}
		}
	}

	/**
	 * Releases the UniMag reader fully but only cancels and powers off the IP reader; mIPReader
	 * stays set until disconnectPaysaber or unregisterListeners closes it.
	 */
	void stopPaysaberSwipe() {
		log("stopPaysaberSwipe");
		if (mPaysaber == PaysaberModel.UNIMAG) {
			if (mUniMagReader != null) {
				mUniMagReader.stopSwipeCard();
				log("unimag swipe canceled");
				mUniMagReader.unregisterListen();
				mUniMagReader.release();
				mUniMagReader = null;
			}
		} else if (mPaysaber == PaysaberModel.INFINITE) {
			if (mIPReader != null) {
				try {
					mIPReader.cancel();
					mIPReader.powerOff();
					log("ip swipe canceled and powered off");
				} catch (AudioReaderException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					Log.w(TAG, "Paysaber Unplugged");
					e.printStackTrace();
				}
			}
		}else{
			log("do nothing");
		}
	}

	public void connectPaysaber() {
		log("connectPaysaber");
		// Runs on a new thread and returns at once, so callers must not expect mPaysaber to be set
		// when this returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				log("audiojack is plugged");
				if (FLAG_ENABLE_IP_SWIPER) {
					// ATTACHING IP READER
					mPaysaber = PaysaberModel.INFINITE;
					mIPReader = null;
					connectInfinite();
				}
			}
		}).start();
	}
	
	public PaysaberModel getPaysaberModel(){
		return mPaysaber;
	}
	
	/**
	 * Posts code 6, then hands thisHandler to IPJackHelper; mIsConnected becomes true immediately,
	 * and failure to find an IP reader comes back later as code 22.
	 */
	public void connectInfinite() {

		log("connectInfinite");
		Message msg = Message.obtain();
		msg.what = 6;
		mHandler.sendMessage(msg);
		new IPJackHelper(activity, thisHandler).readCard();
		mIsConnected = true;
		log("startPaysaberSwipe");
		mPaysaber = PaysaberModel.INFINITE;
		log("is infinite...");

	}

	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * this helper; the IP helper's replies arrive here.
	 */
	private Handler thisHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 22:
				// IP Jack not available, fall back to UniMag
				mPaysaber = PaysaberModel.UNIMAG;
				connectUniMag();
				break;
			case 11:
				sendDoSwipeMsg();
				break;
			case 31:
				AudioReader.FinancialCard card = (AudioReader.FinancialCard) msg.obj;

				Bundle args = new Bundle();
				args.putString("card", card.number);
				// The month is zero-padded before the year is appended, so month 7 with year 25
				// gives "0725".
				args.putString("exp", ((card.month < 10) ? "0" : "") + card.month + card.year);
				args.putString("holder", card.holder);
				args.putSerializable("type", CreditCard.getMaskedCardType(card.number));
				args.putBoolean("validexp", true);
				args.putBoolean("validcard", true);
				byte[] data = new byte[card.data.length - 1];
				// Plain Base64 of the whole card data, whereas parseSwipeUniMag also URL-encodes
				// it.
				args.putString("encryptedData", Base64.encodeBytes(card.data));
				sendMessageNow(13, args);
				break;
			default:
				log("DEFAULT MESAGE HANDLING " + msg.what);
				if(msg.obj instanceof String){
					String s = (String) msg.obj;
					// String messages containing "swipe" are dropped; every other message is
					// forwarded.
					if(s.contains("swipe")){
						
					}else{
						Message m = Message.obtain();
						// The incoming Message is recycled once handleMessage returns, so its
						// contents are copied into a fresh one before it is queued again.
						m.copyFrom(msg);
						mHandler.sendMessage(m);  
					}
				}else{
					Message m = Message.obtain();
					m.copyFrom(msg);
					mHandler.sendMessage(m);  
				}
				break;
			}
		}
	};
	
	/**
	 * dispatchMessage calls the target handler synchronously on the current thread instead of
	 * queueing, unlike sendMessageNow.
	 */
	private void sendDoSwipeMsg(){
		Message doSwipeMsg = Message.obtain();
		doSwipeMsg.what = 11;
		doSwipeMsg.obj = mPaysaber;
		mHandler.dispatchMessage(doSwipeMsg);
	}
	
	/**
	 * The level is boxed into obj as an Integer and delivered synchronously as code 32.
	 */
	private void displayLowBattDialog(int batt){
		Message msg = Message.obtain();
		msg.what = 32;
		msg.obj = batt;
		mHandler.dispatchMessage(msg);
	}
	
	public void connectUniMag(){
		// The IP reader is closed first so only one reader model is attached at a time.
		if (mIPReader != null) {
			mIPReader.close();
			mIPReader = null;
			log("ip reader closed");
		}
		log("connecting unimag");
		mPaysaber = PaysaberModel.UNIMAG;
		// The listener gets mHandler directly, so UniMag reader events bypass thisHandler.
		mUniMagListener = new UniMagListener(mHandler, context);
		mUniMagReader = mUniMagListener.getUniMagReader();
		uniMagReader.ReaderType attachedReadertype = mUniMagReader.getAttachedReaderType();
		mUniMagReader.sendCommandGetVersion();
		log("READER TYPE = " + attachedReadertype);
		log("READER INFO MODEL = " + mUniMagReader.getInfoModel());
		log("READER TYPE = " + mUniMagReader.getSupportStatus(attachedReadertype));
		log("READER TYPE = " + attachedReadertype);
		log("READER TYPE = " + attachedReadertype);
		log("READER TYPE = " + attachedReadertype);
		log("READER TYPE = " + attachedReadertype);
		
		// Setup and connect finish on a background thread, so the reader is not yet connected when
		// this method returns.
		new InitializeReaderTask().execute();
	}
	
	public void disconnectPaysaber(){
		log("disconnectPaysaber");
		// unregisterListeners already releases and nulls both readers; the blocks below act only
		// if it stopped early on an exception it swallowed.
		unregisterListeners();
		unregisterReceiver();
		if (mUniMagReader != null) {
			try {
				mUniMagReader.unregisterListen();
				mUniMagReader.release();
				mUniMagReader = null;
				log("unimag reader closed");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (mIPReader != null) {
			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Music volume is saved, set to zero while the IP reader closes, then restored to the
			// saved level.
			int volIp = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			mIPReader.close();
			mIPReader = null;
			log("ip reader closed");
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volIp, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		
		mIsConnected = false;
		
	}
	

	/**
	 * Blocks for up to ten seconds in waitForCard, so it belongs off the main thread; it returns
	 * the CardInfo, or null on timeout or when no IP reader exists.
	 */
	public AudioReader.CardInfo readSwipeForInfinite() {
		AudioReader.CardInfo cardInfo = null;

		try {
			log("readSwipeForInfinite");

			if (mIPReader == null) {
				log("mIPReader == null, initializing");
				connectInfinite();

				if (mIPReader != null) {
					sendMessageNow(8, null);
				} else {
					log("mipreader still null - not IP Jack");
					return cardInfo;
				}
			}
			
			log("powered on!!");

			mIPReader.setMagneticCardMode(3, 1, 1, 1);
			mIPReader.setMagneticCardMaskMode(true, 4, 4);

			try {
				log("waiting for card");
				// 10 * 1000 gives 10000 ms, passed to waitForCard as an int.
				timeToWait = 10 * 1000;
				timeStarted = System.currentTimeMillis();
				
				cardInfo = mIPReader.waitForCard((int)timeToWait);
				
			} catch (AudioReaderException e) {
				// A timeout sends code 15 with obj 2, cancels and closes the reader, and returns
				// null without running the disconnect below.
				Log.d("AudioSwiperHelper", "timeout card read error");
				e.printStackTrace();
				Message msgc = Message.obtain();
				msgc.what = 15;
				msgc.obj = 2;
				mHandler.sendMessage(msgc);
				e.printStackTrace();
				mIPReader.cancel();
				mIPReader.close();
				return null;
			} catch (IOException e) {
				// Rethrown to the outer catch, which sends code 15 with no obj and disconnects.
				throw e;
			}
			
			log("waited for card");

			 try {
				AudioReader.FinancialCard card = mIPReader.getFinancialCardData();

				Bundle args = new Bundle();
				args.putString("card", card.number);
				args.putString("exp", ((card.month < 10) ? "0" : "") + card.month + card.year);
				args.putString("holder", card.holder);
				args.putSerializable("type", CreditCard.getMaskedCardType(card.number));
				args.putBoolean("validexp", true);
				args.putBoolean("validcard", true);
				args.putString("encryptedData", Base64.encodeBytes(card.data));
				sendMessageNow(13, args);
			} catch (IOException e) {
				Log.d("AudioSwiperHelper", "timeout card read error");
				e.printStackTrace();
				Message msgc = Message.obtain();
				msgc.what = 15;
				msgc.obj = 2;
				mHandler.sendMessage(msgc);
			}
			
			mIPReader.powerOff();
			log("powered off");
			disconnectPaysaber();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("tag", "timeout");
			sendMessageNow(15, null);
			disconnectPaysaber();
		}

		return cardInfo;
	}

	/**
	 * Queues the message, so it is handled later on mHandler's looper thread; the Bundle is
	 * attached only when non-null.
	 */
	private void sendMessageNow(int message, Bundle data) {
		log("Sending Message :=  " + message);
		Message msg = Message.obtain();
		msg.what = message;
		if (data != null)
			msg.setData(data);

		mHandler.sendMessage(msg);
	}

	private void sendMessage(int message) {
		log("Sending Message :=  " + message);
		Message msg = Message.obtain();
		msg.what = message;
		mHandler.sendMessage(msg);

	}

	/**
	 * Copies the raw umcfg resource into a private file named umcfg.xml, replacing any earlier
	 * copy, and returns its absolute path, or null if any step throws.
	 */
	private String getXMLFileFromRaw() {
		log("getXMLFileFromRaw");
		String umcfgFile = null;
		try {
			Resources res = activity.getResources();
			InputStream is = res.openRawResource(R.raw.umcfg);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			FileOutputStream fos;
			activity.deleteFile("umcfg.xml");
			fos = activity.openFileOutput("umcfg.xml", Context.MODE_PRIVATE);
			fos.write(buffer);
			fos.close();

			File fileDir = activity.getFilesDir();
			// Parent plus name rebuilds the files directory path itself, to which the file name is
			// appended.
			String absDirPath = fileDir.getParent() + File.separator + fileDir.getName();

			umcfgFile = absDirPath + File.separator + "umcfg.xml";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return umcfgFile;
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two hex digits and a space, so {0x0A, (byte) 0xFF} gives "0A FF " with a
	 * trailing space; the 0xFF mask turns negative bytes into 0 to 255.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 3];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = hexArray[v >>> 4];
			hexChars[j * 3 + 1] = hexArray[v & 0x0F];
			hexChars[j * 3 + 2] = ' ';
		}
		return new String(hexChars);
	}
	
	/**
	 * Tries a clear track first, then a gift card, then a masked track; if none matches it
	 * dispatches code 15 with obj 500 synchronously and returns null.
	 */
	public static Bundle parseSwipeUniMag(String msg,byte[] data) {
		log("Parse Bytes: " + bytesToHex(data));

		String cardHolder = "XX/XX/XXXX";
		String expiration = "XXXX";
		String cardNumber = "XXXX";
		Payment cardType = Payment.UNKNOWN;
		Boolean expValid = true;
		Boolean cardValid = true;
		Boolean isParsed = false;

		// Needs at least 13 digits, a name of letters, slashes or spaces, and four digits between
		// carets; for "%B1234567890123^DOE/JANE^2512" the card is 1234567890123, the holder
		// DOE/JANE and the YYMM value 2512 is swapped to "1225".
		Matcher m = Pattern.compile("(\\d{13}\\d*)\\^([a-zA-Z/ ]+)\\^(\\d{4})").matcher(msg);
		if (m.find()) {
			cardNumber = m.group(1);
			cardHolder = m.group(2);
			expiration = m.group(3).substring(2, 4) + m.group(3).substring(0, 2);
			cardType = CreditCard.getMaskedCardType(cardNumber);
			cardValid = (cardType == Payment.UNKNOWN) ? false : true;
			expValid = CreditCard.verifyExpiration(expiration);
			// the read goes on Base64-encoded below, so the gateway takes it as enc:// data
			isParsed = true;
			readFailed = false;
									
		} else {
			log("ITS ENCRYPTED");
			Matcher M = Pattern.compile("(\\d{4}[*]+\\d{4})\\^([a-zA-Z/ ]+)\\^").matcher(msg);
			if(isGiftCard(msg)){
				Bundle args = new Bundle();
				// Takes the text before the first "=" and then the part after its first ";", so
				// ";1976001=99" gives "1976001".
				String cardnumber = msg.split("=")[0].split(";")[1];
				log("cardnumber = "+cardnumber);
				log("Magswipe = "+msg);
				log("M = "+M);
					args.putString("card", cardnumber);
					args.putBoolean("isParsed", true);
					args.putBoolean(AppSettings.KEY_IS_GIFTCARD, true);
					args.putString("encryptedData", Base64.encodeBytes(data));
					readFailed = false;
					return args;
			}else if (M.find()) {
					cardNumber = M.group(1);
					cardHolder = M.group(2);
					expiration = "XXXX";
					cardType = CreditCard.getMaskedCardType(cardNumber);
					cardValid = (cardType == Payment.UNKNOWN) ? false : true;
					expValid = true;
					isParsed = true;
					readFailed = false;
			}else{
				// card read failed
				Message msgc = Message.obtain();
				log("SENDING CARD READ FAILED");
				msgc.what = 15;
				msgc.obj = 500;
				mHandler.dispatchMessage(msgc);
				readFailed = true;
				return null;
			}
		}

		if (readFailed == false) {
			log("parse::: " + msg);

			// Only the clear and masked paths reach this point; the gift card path has already
			// returned its own shorter Bundle.
			Bundle args = new Bundle();
			args.putString("card", cardNumber);
			args.putString("exp", expiration);
			args.putString("holder", cardHolder);
			args.putSerializable("type", cardType);
			args.putBoolean("validexp", expValid);
			args.putBoolean("validcard", cardValid);

			// Save Encrypted Data to Object
			// to preserve raw data and to support binary formats, encode with Base64		
			try {
				// Base64 is URL-encoded as UTF-8, so "+", "/" and "=" become %2B, %2F and %3D; if
				// encoding throws, the key is left out.
				args.putString("encryptedData", URLEncoder.encode(Base64.encodeBytes(data),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			args.putBoolean("isParsed", isParsed);
			
			// The shared reader is released after each good parse, so another swipe needs
			// connectUniMag again.
			if (mUniMagReader != null) {
				mUniMagReader.unregisterListen();
				mUniMagReader.release();
				mUniMagReader = null;
			}
			
			return args;
		}else{
			return null;
		}
		
	}
	
	/**
	 * True only when the text has a ";" and the part after the first ";" starts with the
	 * four-character prefix; ";1976..." gives true, "1976..." gives false.
	 */
	private static boolean isGiftCard(String input_str){
		 // return true if giftcard, false if not
		 String giftcard_prefix = "1976";
		 if(input_str.contains(";")){

			 String[] arr_str = input_str.split(";");

			 if (arr_str.length>1){
				 if (arr_str[1].length()>=4){
					 if (arr_str[1].substring(0, 4).equals(giftcard_prefix)) {
						 return true;
					 } else return false;
				 } else return false;
			 }
		 }
		 return false;
	}

	
	public void initializeReaderTask(){
		new InitializeReaderTask().execute();
	}
	
	private void refreshListeners(){
		log("refreshing receivers");
		
		unregisterListeners();
		registerReceiver();
	}
	
	/**
	 * ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current jack state to
	 * onReceive at once; any failure is swallowed.
	 */
	public void registerReceiver(){
		log("registerReceiver - Registering Receiver");
		try{
			context.registerReceiver(mAudioJackReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Readers are released before unregistering; unregistering a receiver that is not registered
	 * throws, which is swallowed, so repeated calls are harmless.
	 */
	public void unregisterReceiver(){
		try{
			unregisterListeners();
			context.unregisterReceiver(mAudioJackReceiver);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Stops, unregisters, releases and nulls each reader that is set, ignoring any exception
	 * part-way.
	 */
	public void unregisterListeners(){
		log("unregistering listeners");
		try{
			if (mUniMagReader != null) {
				mUniMagReader.stopSwipeCard();
				mUniMagReader.unregisterListen();
				mUniMagReader.release();
				mUniMagReader = null;
				log("unimag reader released");
			}
			if (mIPReader != null) {
				mIPReader.close();
				mIPReader = null;
				log("ip reader closed");
			}
		}catch(Exception e){
			
		}
		sendMessageSearching();
	}
	private void sendMessageSearching(){
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putInt("message", 7);
	}
	private class InitializeReaderTask extends AsyncTask<Void, Void, uniMagReader> {
		
		@Override
		protected void onPreExecute() {
			log("InitializeReaderTask onPreExecute");
			
			Message msg = Message.obtain();
			msg.what = 12;
			mHandler.sendMessage(msg);
		}

		@Override
		protected uniMagReader doInBackground(Void... params) {
			Looper l = Looper.myLooper();
			// AsyncTask worker threads are reused and Looper.prepare throws on a thread that
			// already has a Looper, hence the check.
			if(l==null){
				Looper.prepare();
			}
			log("InitializeReader starting");
			// Setup runs only while the jack is marked plugged; otherwise everything is
			// disconnected.
			if (mIsAudioJackPlugged) {
				log("audio jack plugged");
			
				if (mUniMagReader == null) {
					log("mUniMagReader null");
					return null;
				}
				
				try{	
					mUniMagReader.setVerboseLoggingEnable(false);
					// The order matters: listener registration, then the config XML path and load,
					// then the 90 * 1000 = 90000 ms swipe timeout, then connect.
					mUniMagReader.registerListen();
					
					String umcfgFile = getXMLFileFromRaw();
					log("Path = " + umcfgFile);
					mUniMagReader.setXMLFileNameWithPath(umcfgFile);
					mUniMagReader.loadingConfigurationXMLFile(true);
					
					int seconds = 90;
					int milliseconds = (seconds * 1000);
					mUniMagReader.setTimeoutOfSwipeCard(milliseconds);

					mUniMagReader.connect();
				
				}catch(NullPointerException e){
					// A NullPointerException releases the reader and runs code 30 synchronously on
					// this background thread; other exceptions only unregister the listener and
					// keep the reader.
					if (mUniMagReader != null) {
						mUniMagReader.unregisterListen();
						mUniMagReader.release();
						mUniMagReader = null;
					}
					Message msg = Message.obtain();
					msg.what = 30;
					mHandler.dispatchMessage(msg);
					e.printStackTrace();
				}catch(Exception e){
					if (mUniMagReader != null) {
						mUniMagReader.unregisterListen();
					}
					e.printStackTrace();
				}
			} else {
				log("disconnecting paysaber");
				disconnectPaysaber();
			}
				
			// Null when the reader was missing or released above; onPostExecute ignores the
			// result.
			return mUniMagReader;
		}

		@Override
		protected void onPostExecute(uniMagReader result) {
		}
	}

	public BroadcastReceiver getAudioJackReceiver() {
		return mAudioJackReceiver;
	}

	public uniMagReader getUnimagReader() {
		return mUniMagReader;
	}

	/**
	 * Runs on the main thread for each headset broadcast; state 0 mutes music, sends codes 34 and
	 * 33, and disconnects, while state 1 sets music volume index 100, sends code 34, and connects
	 * when not already connected.
	 */
	private final BroadcastReceiver mAudioJackReceiver = new BroadcastReceiver() {
		@Override

		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			log("intent received: " + action);

			headsetAvailable = intent.getIntExtra("state", 0) == 1;
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
				// Reads the same "state" value as headsetAvailable, but throws if the intent
				// carries no extras.
				int headState = intent.getExtras().getInt("state");

				log(headState + " = state");

				switch (headState) {
				case 0:
					mIsAudioJackPlugged = false;

					Message m3 = new Message();
					m3.what = 34;
					m3.obj = mIsAudioJackPlugged;
					mHandler.dispatchMessage(m3);
					log("unplugged");
					int streamMaxVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

					Message msg = new Message();
					msg.arg1 = 1;
					msg.what = 33;
					mHandler.dispatchMessage(msg);
					
					disconnectPaysaber();
					break;

				case 1:
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

					// headset plugged in
					log("plugged in - starting connection");
					mIsAudioJackPlugged = true;

					Message m4 = new Message();
					m4.what = 34;
					m4.obj = mIsAudioJackPlugged;
					mHandler.dispatchMessage(m4);

					if (!mIsConnected) {
						startSwiperConnection(intent);
					}
					break;

				case 2:
					log("state 2 encountered, what??");
					break;
				default:
					break;
				}

			}
		}

	};

	/**
	 * The body is empty, so log calls have no effect; only the direct Log.w and Log.d calls reach
	 * logcat.
	 */
	public static void log(String string) {
	}

	public long getTimeStarted(){
		return timeStarted;
	}
	
	public long getTimeToWait(){
		return timeToWait;
	}
}
