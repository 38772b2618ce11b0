/*
 * Drives a card-reader screen: it connects a swiper or a middleware payment terminal, animates a
 * swipe prompt, and hands the card data or gateway result back to its caller through setResult.
 * connectSwiper picks one of three paths from DeviceWrapper.determineSwiper. Swipers.PAYSABER
 * talks to SwiperService through shandler. Swipers.iCMP and Swipers.CASTLES run a transaction
 * through the bound MP200_Service and the UEMHelper callbacks. Any other reader reports through
 * mHandler. The handlers and the posted Runnables share status fields such as mErrorType,
 * mChangeText and mSwipeText, so each field must be set before its Runnable is posted. Exits
 * funnel into the overridden finish, which disconnects the swiper and unbinds the service.
 */
package com.talvilin.library.device;

import IDTech.MSR.uniMag.uniMagReader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bixolon.printer.BixolonPrinter;
import com.mirivo.audioreader.AudioReader;
import com.talvilin.library.AppSettings;
import com.talvilin.library.R;
import com.talvilin.library.classes.CreditCard;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.device.mp200.MP200_Service;
import com.talvilin.library.device.mp200.mp200_Adapter_Callback;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.enums.Swipers;
import com.talvilin.library.location.Locator;
import com.talvilin.library.soap.SoapTransactionResponse;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddleware;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardScreen extends Activity {

	/**
	 * Result-bundle key that processCardSwipe sets to true. Its text differs from the constant's
	 * name, so code reading the result must use the constant, not a guessed literal.
	 */
	public static final String IS_ENCRYPTED = "isParsed";

	/**
	 * Holds CreditCard.verifyExpiration applied to the swiped expiry text.
	 */
	public static final String IS_VALID_EXP = "validexp";

	/**
	 * True unless the swiped card type resolved to Payment.UNKNOWN.
	 */
	public static final String IS_VALID_CARD = "validcard";

	/**
	 * TYPE, EXP, HOLDER and BYTES carry the Payment type, the expiry text, the holder name and the
	 * raw swipe bytes in the result that processCardSwipe builds.
	 */
	public static final String TYPE = "type";

	public static final String EXP = "exp";

	public static final String HOLDER = "holder";

	public static final String BYTES = "bytes";

	private final String TAG = CardScreen.class.getSimpleName();

	static BixolonPrinter mBixolonPrinter;

	// =========================================
	// Variables
	// =========================================

	protected final int timeToWait = 10000;
	private long timeStarted = 0;
	private String mMessage = "";
	/**
	 * Counts failed reads. doSwipeCard pre-increments it for the retry text, and showFailedDialog
	 * titles its dialog with attempt + 1, so the first failure shows "#1".
	 */
	private int mAttempts = 0;
	private boolean swiperConnected = false;
	/**
	 * Set when the manual button is pressed on a Swipers.CASTLES reader. It hides the card image
	 * in the swipe prompt and steers the restart logic in onStatusChanged and onDisconnected.
	 */
	private boolean isManualKey = false;
	/**
	 * Lets the manual-key restart happen once. Whichever arrives first, onDisconnected or the
	 * "Transaction Cancelled Successfully" status, clears it, and the other then does nothing.
	 */
	private boolean isFirstTime = true;
	private Handler handler = new Handler();
	boolean hasNull = false;

	private int mChangeText;
	private String mChangeTextStr;

	// =========================================
	// Device Control
	// =========================================

	private AppSettings mApp;
	private DeviceWrapper dWrapper;
	private DeviceObject deviceObject;
	private Locator locator;
	private BroadcastReceiver mBixolonReceiver;
	Thread infiniteThread;

	// =========================================
	// Used for Device Communication
	// =========================================

	private HashMap<String, String> transInfo;
	private byte[] mCardData;
	private String mSwipeData;
	/**
	 * Holds one of the codes below. doShowErrorMsg and showErrorDialog switch on it, and most
	 * handled branches reset it to NO_ERROR.
	 */
	private int mErrorType;
	private Activity parent;
	private PaysaberModel mPaysaber;
	private AudioSwiperHelper mAudioSwiperHelper;
	private Swipers swiperToManualKey;
	private boolean emvEnabled = true;

	/**
	 * These codes serve as error types in mErrorType, as mChangeText values for doSetText, and as
	 * message codes. mHandler's switch mixes several of them with literal labels such as 2 and 13
	 * to 36, so a constant added as a label must avoid those values or the switch will not
	 * compile.
	 */
	private static final int NO_ERROR = 0;
	private static final int ERROR_TIMEOUT_CARD_READ = 1;
	private static final int ERROR_TIMEOUT_CONNECTION = 2;
	private static final int ERROR_UNSUPPORTED_PHONE = 3;
	private static final int ERROR_PROFILE_FAIL = 4;
	private static final int ERROR_CARD_READ_FAIL = 5;
	private static final int INITIALIZING = 6;
	private static final int SEARCHING = 7;
	private static final int CONNECTED = 8;
	private static final int MANUAL_KEY = 9;
	private static final int CLOSING = 10;
	private static final int ERROR_TAMPER = 11;
	private static final int ERROR = 12;

	/**
	 * True only on the middleware path. It makes doSwipeCard call mService.startTransaction
	 * instead of only redrawing the prompt.
	 */
	private boolean waitingForMiddleware = false;

	/**
	 * Text that doUpdateSwipeText copies into mStatus. Assign it before posting that Runnable.
	 */
	private String mSwipeText = "";

	private byte[] mSwipeBytes;

	// =========================================
	// UI
	// =========================================

	private AlertDialog gDialog;

	private ImageView cross;

	private ImageView mImage;

	private ImageView phone;

	private FrameLayout frame;

	private Animations animator;

	private TranslateAnimation animation;

	private AnimationDrawable mAnimation;

	private TextView mStatus;
	private Button mManual, mConnect;

	private Context mContext;
	private AlertDialog mErrorDialog;

	/**
	 * Guards each Animations case against running while another layout rebuild is under way. Every
	 * case clears it at its end, even when the rebuild was skipped.
	 */
	private boolean changing = false;

	/**
	 * Updated by mHandler codes 24, 23 and 34 and by shandler codes 11 and 13. It decides whether
	 * a connection timeout or case 27 shows the refresh button or the searching prompt.
	 */
	private boolean mIsAudioJackPlugged;
	private boolean mIsTippable;

	/**
	 * True only when determineSwiper returns Swipers.PAYSABER. connectSwiper and onResume both
	 * recompute it.
	 */
	private boolean isShuttle = false;
	private uniMagReader mUniMagReader;
	private String pin;
	private int[] readerTypes;
	/**
	 * Null until onTransactionComplete fills it from the intent extras. onReceiptReceived adds the
	 * receipt to it and finishes with it.
	 */
	private Bundle resultsBundle;
	private AudioReader mIPReader;
	/**
	 * Set once the authorization-request status arrives. From then on onBackPressed and onKeyUp
	 * ignore the back key.
	 */
	boolean disableBackKey;
	private SwiperHelper swiperHelper;
	private SwiperService sService;

	private boolean isEBiz;

	boolean manualKey = false;
	boolean promptTip = false;
	private boolean dontHaveMerchantCapabilitiesYet = false;
	private com.talvilin.middleware.publicclasses.TerminalConfig maxMerchCapabilities;
	private boolean fromMerchantCapabilitiesreceived = false;
	private boolean isConnected = false;
	private boolean processingTransaction = false;

	private UEMiddleware uem;
	/**
	 * True between doSwipeCard starting a middleware transaction and its completion. While it is
	 * set, onPause, onBackPressed, onKeyUp and finish cancel the transaction on the service.
	 */
	private boolean transactionStarted = false;
	private boolean isMiddleware = false;
	/**
	 * Set by the back key on the non-shuttle path so that a later onDisconnected finishes the
	 * screen.
	 */
	private boolean backPressed = false;
	private String sourceKey;
	/**
	 * Set by the stop tasks once their countdown step ends. It switches finishToManualInput and
	 * onKeyUp to their finishing branches.
	 */
	private boolean done = false;

	/**
	 * Assigned in onServiceConnected. Each unbind site sets it to null, so the shared
	 * mService-not-null check stops a second unbindService on the same connection.
	 */
	MP200_Service mService;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// A custom title feature must be requested before setContentView, so these three calls
		// keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.cardscreen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_terminal);
		mApp = ((AppSettings) this.getApplication());

		// Phones are held in portrait. Tablets are fixed to whatever orientation lockOrientation
		// reads at start, so the orientation stays fixed for the life of the screen.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			int orienttaion = lockOrientation();
			this.setRequestedOrientation(orienttaion);
		}

		parent = this;

		locator = Locator.getInstance(mApp, this);

		dWrapper = DeviceWrapper.getInstance(parent, mHandler);
		dWrapper.setApp(mApp);

		// Computed once for the manual-key button. connectSwiper determines its own swiper again
		// on each call.
		swiperToManualKey = dWrapper.determineSwiper();
		initializeUi();
		// Any exception from connecting is only printed, leaving the screen showing whatever
		// initializeUi set up.
		try {
			connectSwiper();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resets the error state, takes the DeviceWrapper singleton bound to this activity and
	 * mHandler, and starts one of the three connection paths. It is called from onCreate and, on
	 * the middleware path, again from UEMHelper.onDisconnected to restart after a manual-key
	 * cancel or a capabilities fetch.
	 */
	public void connectSwiper() {

		log("Connect Swiper Called");

		mErrorType = NO_ERROR;

		dWrapper = DeviceWrapper.getInstance(parent, mHandler);
		dWrapper.setApp(mApp);

		Swipers swiper = dWrapper.determineSwiper();

		if (swiper == Swipers.PAYSABER) {
			isShuttle = true;
		} else {
			isShuttle = false;
		}
		if (isShuttle) {
			log("Is Shuttle");
			// The shuttle path enables manual entry right away and gives the SwiperService
			// singleton shandler, so its messages reach this screen.
			runOnUiThread(enableManualKeyButton);
			swiperHelper = new SwiperHelper(this, shandler);
			sService = SwiperService.getInstance();
			log("is MHandler null? " + (mHandler == null));
			sService.setHandler(shandler);
		} else if (swiper == Swipers.iCMP || swiper == Swipers.CASTLES) {
			// Boolean.parseBoolean yields false for null or for any text other than "true" in any
			// letter case, so a missing setting disables tipping.
			mIsTippable = Boolean.parseBoolean(mApp.getDBWrapper().getSetting(
					"enableOrderTip"));
			isMiddleware = true;
			mSwipeText = "Connecting to "
					+ (swiper == Swipers.iCMP ? "iCMP" : "MP200");
			runOnUiThread(doUpdateSwipeText);
			log("iCMP or Castles Detected");
			DBWrapper mDb = mApp.getDBWrapper();
			String sourceKey = mDb.getSetting("sourceKey");

			String pin = mDb.getSetting("sourcePin");
			// A new UEMHelper serves both as the ServiceConnection passed to bindService and as
			// the middleware callback set in onServiceConnected.
			uemHelper = new UEMHelper();

			// Only Swipers.CASTLES binds here. onResume binds again for the same swiper.
			if (swiper == Swipers.CASTLES) {
				final Intent serviceIntent = new Intent(this,
						MP200_Service.class);
				log("Binding Service");
				bindService(serviceIntent, uemHelper, BIND_AUTO_CREATE);
			}

			// Requires intent extras that hold a HashMap under "middlewaredata". Without them,
			// size() or the put below throws.
			Bundle localBundle2 = getIntent().getExtras();

			localBundle2.size();

			log("Connect worked.. ");
			this.sourceKey = sourceKey;
			this.pin = pin;

			this.transInfo = this.transInfo;
			this.transInfo = (HashMap<String, String>) localBundle2
					.get("middlewaredata");
			this.transInfo.put("target", "0");

			String sURL = mApp.getGatewayUrl();

			// Make sure the gateway URL points at /gate
			if (sURL.contains("/gate") == false)
				sURL = sURL + "/gate";

			// Replaces the "0" placed a few lines up, so the map ends with the gateway URL as its
			// target.
			this.transInfo.put("target", sURL);

			log("TransInfo CardScreen = " + this.transInfo.toString());

			// Makes the doSwipeCard that UEMHelper.onConnected posts start the transaction.
			waitingForMiddleware = true;
		} else {
			log("not shuttle");
			// Other readers connect only when the wrapper reports no connection. The result is
			// kept so onResume can try again.
			swiperConnected = dWrapper.isSwiperConnected();
			if (!swiperConnected) {
				dWrapper.setParentActivity(this);
				dWrapper.setUIHandler(mHandler);
				log("Connecting swiper");
				swiperConnected = dWrapper.connectSwiper();
			}
		}

	}

	/**
	 * Success exit. It releases the swiper, merges the caller's transaction fields with
	 * localBundle, returns RESULT_OK and closes without an animation.
	 */
	private void finishToProcessScreen(Bundle localBundle) {
		if (dWrapper != null) {

			if (dWrapper.audioHelper != null) {
				dWrapper.audioHelper.unregisterReceiver();
			}
			dWrapper.disconnectSwiper();
		}

		Intent intent = new Intent();

		// Only present when a handler message or processCardSwipe supplied a DeviceObject earlier.
		if (deviceObject != null) {
			localBundle.putSerializable("deviceobject", deviceObject);
		}

		// The original extras must exist. Because putExtras runs after these puts, any key that
		// localBundle also holds overrides the copied value.
		Bundle localBundle2 = getIntent().getExtras();
		intent.putExtra("amount", localBundle2.getString("amount"));
		intent.putExtra("tax", localBundle2.getString("tax"));
		intent.putExtra("tip", localBundle2.getString("tip"));
		intent.putExtra("desc", localBundle2.getString("desc"));
		intent.putExtra("invoice", localBundle2.getString("invoice"));
		intent.putExtra("ponum", localBundle2.getString("ponum"));
		intent.putExtra("command", localBundle2.getString("command"));

		intent.putExtras(localBundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// -1 equals Activity.RESULT_OK.
		setResult(-1, intent);
		// Stops UEMHelper status callbacks from updating the UI while the screen closes.
		paused = true;
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Error exit. It returns RESULT_OK with hasError set to true and an errorMessage extra, so the
	 * caller must check that flag rather than the result code.
	 */
	private void finishOnError(Bundle localBundle, String errorMessage) {
		if (dWrapper != null) {

			if (dWrapper.audioHelper != null) {
				dWrapper.audioHelper.unregisterReceiver();
			}
			dWrapper.disconnectSwiper();
		}

		// A null bundle is accepted, for example when onTransactionComplete fails before
		// resultsBundle has been set.
		if (localBundle == null) {
			localBundle = new Bundle();
		}
		Intent intent = new Intent();

		if (deviceObject != null) {
			localBundle.putSerializable("deviceobject", deviceObject);
		}

		log("mService = " + mService);
		log("mBound = " + mBound);
		log("uemHelper = " + uemHelper);
		log("message = " + errorMessage);
		// Unbinds only when all three are set. Nulling mService makes the overridden finish skip
		// its own unbind, which would otherwise run on a connection that is no longer registered.
		if (mService != null && mBound == true && uemHelper != null) {

			log("Unbinding MP200 Service");

			unbindService(uemHelper);
			mService = null;

		}

		localBundle.putBoolean("hasError", true);
		intent.putExtras(localBundle);
		intent.putExtra("errorMessage", errorMessage);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		setResult(-1, intent);
		paused = true;
		finish();
		overridePendingTransition(0, 0);
	}

	// ====================================================
	// Handlers
	// ====================================================

	/**
	 * Handles a card swipe reported by the swiper service and sends the card
	 * data back to the calling activity.
	 */
	private void processCardSwipe(Message msg) {

		CardSwipe cs;
		handler.post(doUpdateSwipeTextProcessing);

		if (msg.obj != null) {
			cs = (CardSwipe) msg.obj;

			// Masked digits become zeros, so "1234****5678" becomes "123400005678". A missing
			// number shows the card-read-fail flow instead of returning.
			String cardNumber = cs.getCardNumber() == null ? null : cs
					.getCardNumber().replace("*", "0");

			if (cardNumber == null) {
				mErrorType = ERROR_CARD_READ_FAIL;
				handler.post(doShowErrorMsg);
				return;
			}

			String holder = cs.getCardHolder();
			Payment cardtype = cs.getCardType();
			String exp = cs.getExpiration();
			byte[] bytes = cs.getRawData();
			String encryptedData = cs.getSwipeData();

			// The result is built on the caller's extras, so it carries the transaction fields as
			// well as the card fields.
			Bundle b = getIntent().getExtras();
			b.putString(EXP, exp);
			b.putString(HOLDER, holder);
			b.putSerializable(TYPE, cardtype);
			b.putBoolean(IS_VALID_EXP,
					CreditCard.verifyExpiration(exp));
			b.putBoolean(IS_VALID_CARD, (cardtype == Payment.UNKNOWN) ? false
					: true);

			// The shuttle path URL-encodes the encrypted swipe with URLEncoder's one-argument
			// form. Other paths pass it unchanged.
			if (isShuttle) {
				b.putString("encryptedData",
						URLEncoder.encode(encryptedData));
			} else {
				b.putString("encryptedData", encryptedData);
			}

			b.putString("card", cardNumber);
			b.putBoolean(IS_ENCRYPTED, true);
			b.putByteArray(BYTES, bytes);

			log("UniMag");
			// A new, empty DeviceObject replaces any earlier one, and it is this one that goes
			// into the result.
			deviceObject = new DeviceObject();
			// getRawData must not be null, because bytes.length is read here. The bytes are kept
			// both as a String and as a copied array.
			mSwipeData = new String(bytes);
			mSwipeBytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, mSwipeBytes, 0,
					bytes.length);

			log("Parsing Swipe Unimag");

			if (deviceObject != null) {
				b.putSerializable("deviceobject", deviceObject);
			}

			finishToProcessScreen(b);

		} else {
			log("Card Object null");
		}
	}

	/**
	 * Receives reader events from DeviceWrapper and the stop tasks. It is created while the
	 * activity is constructed, so it runs on the main thread, except when a worker calls
	 * dispatchMessage on it directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Rebroadcasts the message's bundle under the given action so that a registered
			// receiver can read the track data.
			case 2: {
				Intent intent = new Intent();
				intent.setAction("com.bixolon.anction.GET_MSR_TRACK_DATA");
				intent.putExtra("MsrTrackData", msg.getData());
				sendBroadcast(intent);
				break;
			}
			case 34:
				// obj must be a Boolean. On unplug the wrapper is reset by disconnecting, dropping
				// its listeners and connecting again.
				mIsAudioJackPlugged = (Boolean) msg.obj;
				if (mIsAudioJackPlugged) {
					mStatus.setText(getString(R.string.text_cardReader_initializing));
					animator.changeImages(100, false);
				} else {
					mStatus.setText(getString(R.string.text_cardReader_notConnected));
					animator.changeImages(100, false);
					dWrapper.disconnectSwiper();
					dWrapper.unregisterListeners();
					dWrapper.connectSwiper();
				}
				break;
			case 36:
				deviceObject = (DeviceObject) msg.obj;
				break;
			// obj must be a String. A status containing "Processing" stops the frame animation,
			// which requires mAnimation to have been set by an earlier prompt.
			case 333: {
				String status = (String) msg.obj;
				mStatus.setText(status);
				if (status.contains("Processing")) {
					mAnimation.stop();
				}
				break;
			}
			// The bundle from the message is returned as it stands.
			case 17:
				log("BIXOLON_SWIPE_COMPLETE");
				finishToProcessScreen(msg.getData());
				break;
			case 16: {
				handler.post(doUpdateSwipeTextProcessing);
				// When arg1 is 23, the bundle is already parsed and is returned directly.
				// Otherwise obj must be an Object[] holding the raw byte[] and a DeviceObject. If
				// parseSwipeUniMag returns null, the read-fail dialog appears.
				if (msg.arg1 == 23) {
					log("Magtek");
					finishToProcessScreen(msg.getData());
					break;
				}
				if (msg.obj != null) {
					log("UniMag");
					Object[] objArr = (Object[]) msg.obj;
					mCardData = (byte[]) objArr[0];
					deviceObject = (DeviceObject) objArr[1];
					mSwipeData = new String(mCardData);
					mSwipeBytes = new byte[mCardData.length];
					System.arraycopy(mCardData, 0, mSwipeBytes, 0,
							mCardData.length);
					Bundle b = msg.getData();
					log("Parsing Swipe Unimag");
					Bundle parsed = AudioSwiperHelper.parseSwipeUniMag(
							new String(mSwipeData), mCardData);
					if (parsed == null) {
						mErrorType = ERROR_CARD_READ_FAIL;
						handler.post(doShowErrorMsg);
					} else {
						b.putAll(parsed);
						if (deviceObject != null) {
							b.putSerializable("deviceobject", deviceObject);
						}
						finishToProcessScreen(b);
					}
				}
				break;
			}
			case 24:
				mIsAudioJackPlugged = true;
				break;
			case 23:
				mIsAudioJackPlugged = false;
				break;
			// The int stored under "message" picks the status that doSetText shows. CLOSING also
			// clears any pending error.
			case 26: {
				Bundle b = msg.getData();
				if (b != null) {
					mChangeText = b.getInt("message");
					if (mChangeText == CLOSING) {
						mErrorType = NO_ERROR;
					}
				}
				handler.post(doSetText);
				break;
			}
			// An unplugged jack shows the refresh button, image type 2. A plugged one shows the
			// phone-and-reader prompt, image type 100.
			case 27:
				if (!mIsAudioJackPlugged) {
					animator.changeImages(2, false);
				} else {
					if (msg.arg1 <= 0) {
						animator.changeImages(100, false);
					} else {
						animator.changeImages(100, false);
					}
				}
				if (mAnimation != null) {
					mAnimation.stop();
				}
				break;
			// Only a Swipers.WOOSIM reader updates the status on connect.
			case CONNECTED:
				log("conected " + msg.what);
				if (dWrapper.getDevice() == Swipers.WOOSIM) {
					mChangeText = msg.what;
					handler.post(doSetText);
				}
				break;
			case SEARCHING:
				mChangeText = msg.what;
				handler.post(doSetText);
				break;
			case INITIALIZING:
				mChangeText = msg.what;
				handler.post(doSetText);
				break;
			case CLOSING:
				log("Closing time");
				break;
			// Keeps the reported PaysaberModel, drops any buffered swipe and shows the swipe
			// prompt again.
			case ERROR_TAMPER:
				if (msg.obj != null) {
					mPaysaber = (PaysaberModel) msg.obj;
				}
				mSwipeBytes = null;
				mHandler.post(doSwipeCard);
				break;
			case ERROR:
				handler.post(doUiInitialize);
				break;
			// Returns the message bundle with the device marked "IPJack". Both deviceObject and
			// audioHelper must be non-null here.
			case 13: {
				dWrapper.audioHelper.unregisterReceiver();
				dWrapper.disconnectSwiper();
				Intent i = new Intent();
				Bundle b = msg.getData();
				deviceObject.setSwiper("IPJack");
				b.putBoolean("middleware", isMiddleware);
				b.putSerializable("deviceobject", deviceObject);
				i.putExtras(b);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				setResult(RESULT_OK, i);
				paused = true;
				finish();
				overridePendingTransition(0, 0);
				break;
			}
			case 14:
				hideDialogs();
				break;
			case 31:
				done(msg.getData());
				break;
			case 32:
				break;
			case 30:
				mHandler.post(doShowSwiperErrorDialog);
				break;
			// An error arrives in one of three forms. A bundle gives "errortype", or, when that is
			// absent, a message equal to error_swiperReadTimeout, which means a card-read timeout;
			// any other message means a connection timeout. A String obj "Tamper" is kept in
			// mMessage so doShowErrorMsg's default branch shows the tamper dialog. A String
			// containing "not present" returns before the final post. Any other obj is parsed as
			// an integer error code.
			case 15: {
				mSwipeBytes = null;
				Bundle data = msg.getData();
				if (!data.isEmpty()) {
					mMessage = data.getString("message");
					mErrorType = data.getInt("errortype", -1);
					if (mErrorType == -1 && mMessage != null) {
						mErrorType = mMessage.equalsIgnoreCase(getString(R.string.error_swiperReadTimeout)) ? ERROR_TIMEOUT_CARD_READ
								: ERROR_TIMEOUT_CONNECTION;
					}
				} else if (msg.obj != null) {

					if (msg.obj instanceof String) {
						log("instanceofstring = " + (String) msg.obj);
						if (((String) msg.obj).equalsIgnoreCase("Tamper")) {
							mMessage = (String) msg.obj;
							mHandler.post(doShowErrorMsg);

						} else if (((String) msg.obj).toLowerCase().contains(
								"not present")) {
							mErrorType = ERROR_TIMEOUT_CONNECTION;
							handler.post(doShowErrorMsg);
							return;
						} else if ((((String) msg.obj).equals("2"))) {
							mErrorType = ERROR_TIMEOUT_CONNECTION;
							mHandler.post(doShowErrorMsg);
						}
					} else {
						mErrorType = Integer.parseInt(msg.obj.toString());
						mHandler.post(doShowErrorMsg);
					}

				} else {
					// With neither data nor obj, the error is treated as a connection timeout.
					mErrorType = ERROR_TIMEOUT_CONNECTION;
				}
				handler.post(doShowErrorMsg);
				break;
			}
			// A countdown tick from the stop tasks. Those call dispatchMessage on a worker thread,
			// so the text change goes through runOnUiThread. It shows arg2 + 1, so arg2 6 displays
			// 7.
			case 29: {
				final int remaining = msg.arg2 + 1;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mStatus.setText(getString(R.string.text_closing) + " "
								+ remaining);

					}
				});

				break;
			}
			default:
				log("Uncaught Message!!");
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Handler for messages from the swiper service
	 */
	Handler shandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log("Message Received! " + msg);
			switch (msg.what) {
			case 11:
				// A disconnected swiper marks the jack unplugged, so the refresh button replaces
				// the prompt, and the status reads "Swiper Disconnected".
				mIsAudioJackPlugged = false;
				if (!mIsAudioJackPlugged) {
					/*
					 * If swiper is disconnected
					 */
					animator.changeImages(2, false);
				} else {
					if (msg.arg1 <= 0) {
						animator.changeImages(100, false);
					} else {
						animator.changeImages(100, false);
					}
				}
				if (mAnimation != null) {
					mAnimation.stop();
				}
				mChangeTextStr = "Swiper Disconnected";
				handler.post(doSetTextStr);
				break;
			case 13:
				mIsAudioJackPlugged = true;
				log("Message Connecting");
				mChangeText = msg.what;
				handler.post(doSetText);
				break;
			// On connect the status changes to connected and a message with what = 4 goes back to
			// the service.
			case 10:
				log("conected " + msg.what);
				mChangeText = CONNECTED;
				handler.post(doSetText);
				swiperHelper.sendMessageToService(Message.obtain(null, 4));
				break;
			// Code 9 shows the swipe prompt, and code 6 delivers the CardSwipe that
			// processCardSwipe turns into a result.
			case 9:
				handler.post(doSwipeCard);
				break;
			case 7:
				mErrorType = ERROR_CARD_READ_FAIL;
				handler.post(doShowErrorMsg);
				break;
			case 12:
				mErrorType = ERROR;
				handler.post(doShowErrorMsg);
				break;
			case 6:
				processCardSwipe(msg);
				break;

			}
		}
	};

	/**
	 * Fixed command byte sequences, parsed from hex by hexStringToByteArray when the class loads.
	 */
	private final static byte[] STOP = hexStringToByteArray("04");
	private final static byte[] STOP_R240 = hexStringToByteArray("1B4D58");
	private final static byte[] SEND = hexStringToByteArray("1B4D45");

	/**
	 * Returns the fixed orientation matching the current rotation and display size. For example,
	 * rotation 90 with a width of 1280 and a height of 800 is sideways and wider than tall, which
	 * gives SCREEN_ORIENTATION_LANDSCAPE.
	 */
	private int lockOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			// not rotated sideways: a taller screen is in portrait
			if (size.x <= size.y) {
				return rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			return rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		// rotated sideways
		if (size.x <= size.y) {
			return rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	}

	/**
	 * Multiplies px by the display density and rounds half up: 100 at a density of 1.5 gives
	 * 150.5, which becomes 150.
	 */
	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int dp = (int) (px * (getResources().getDisplayMetrics().density) + 0.5f);
		return dp;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the views and the Animations helper. It must run before any handler message touches
	 * mStatus or animator.
	 */
	private void initializeUi() {

		mImage = new ImageView(this);
		cross = new ImageView(this);
		phone = new ImageView(this);
		frame = ((FrameLayout) findViewById(R.id.frame_layout));
		animator = new Animations(cross, frame, phone);
		mContext = this;

		TextView myTitle = (TextView) findViewById(R.id.mytitle);
		myTitle.setText(getString(R.string.title_cardReader));

		mStatus = ((TextView) findViewById(R.id.lbl_swipe));
		mManual = ((Button) findViewById(R.id.but_manual));
		mConnect = (Button) findViewById(R.id.but_connect);

		mManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("ManualKey pressed");
				// Manual key on Swipers.CASTLES cancels the running transaction. UEMHelper
				// restarts it with manualKey set to true once the cancel status or a disconnect is
				// reported.
				if (swiperToManualKey == Swipers.CASTLES) {
					runOnUiThread(disableManualKeyButton);
					isManualKey = true;
					manualKey = true;
					mService.cancelTransaction();
					transactionStarted = false;
					log("waiting for transaction to die before restarting....");

				} else {
					// Other readers set the static swiperMode to 1 and leave through
					// finishToManualInput.
					AppSettings.swiperMode = 1;
					mConnect.setText(R.string.text_closing);
					mChangeText = CLOSING;
					handler.post(doSetText);
					finishToManualInput();
				}
			}
		});

		mConnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Except for the "PaysaberJack" address, this only changes the button's own label.
				// The button is hidden just below in any case.
				if (!mApp.getSwiperAddress().equals("PaysaberJack")) {
					mConnect.setText(R.string.text_connecting);
					mConnect.setEnabled(false);
				}
			}

		});

		mConnect.setVisibility(View.GONE);

	}

	// ==========================================
	// onPause
	// ==========================================
	private boolean paused;

	@Override
	protected void onPause() {
		log("onPause");
		paused = true;
		// Detaches shandler and unbinds so SwiperService messages do not reach a paused screen.
		// onResume reattaches them.
		if (isShuttle) {
			sService.setHandler(null);
			swiperHelper.doUnbindService();
		}
		// Cancels a running middleware transaction. mService is nulled before the unbind so a
		// later finish does not unbind again.
		if (transactionStarted) {
			if (mService != null) {
				log("Cancelling transaction onPause");
				mService.cancelTransaction();
				transactionStarted = false;
			}
		}
		log("mService = " + mService);
		log("mBound = " + mBound);
		log("uemHelper = " + uemHelper);
		if (mService != null && mBound == true && uemHelper != null) {
			mService = null;

			log("Unbinding MP200 Service");

			unbindService(uemHelper);

		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored once the authorization request has been sent. Otherwise the transaction
		// is cancelled and the service unbound, and super then calls the overridden finish, whose
		// unbind is skipped because mService is now null.
		if (disableBackKey) {
			return;
		}
		if (mService != null && mBound == true && uemHelper != null) {
			if (transactionStarted) {
				log("Back pressed, transaction started, canceling transaction");
				mService.cancelTransaction();
				transactionStarted = false;

			}
			log("Unbinding service");
			unbindService(uemHelper);
			mService = null;
		}

		super.onBackPressed();
	}

	// ==========================================
	// onResume
	// ==========================================

	@Override
	protected void onResume() {
		log("onResume called");
		paused = false;

		// Retries a connection that failed earlier on non-middleware readers.
		if (!swiperConnected && dWrapper != null) {
			dWrapper.setParentActivity(this);
			swiperConnected = dWrapper.connectSwiper();
		}
		mApp = ((AppSettings) this.getApplication());

		// The no-argument getInstance relies on the instance that onCreate created with this
		// activity and mHandler.
		dWrapper = DeviceWrapper.getInstance();
		dWrapper.setApp(mApp);

		Swipers swiper = dWrapper.determineSwiper();

		if (swiper == Swipers.PAYSABER) {
			isShuttle = true;
		} else {
			isShuttle = false;
		}
		// The shuttle path needs the sService and swiperHelper that connectSwiper created.
		if (isShuttle) {
			sService.setHandler(shandler);
			swiperHelper.doBindService();
		} else if (swiper == Swipers.CASTLES) {
			final Intent serviceIntent = new Intent(this, MP200_Service.class);
			uemHelper = uemHelper != null ? uemHelper : new UEMHelper();
			log("Binding Service onResume");
			bindService(serviceIntent, uemHelper, BIND_AUTO_CREATE);
		}

		super.onResume();
	}

	/**
	 * Returns a swipe delivered by mHandler code 31, adding location, device and gift-card details
	 * before finishing with RESULT_OK.
	 */
	public void done(Bundle b) {
		if (dWrapper.audioHelper != null) {
			dWrapper.audioHelper.unregisterReceiver();
		}

		Intent intent = new Intent();

		// Coordinates are added as strings only when a location exists after the optional
		// initialize call. Otherwise the result carries none.
		if (Boolean.parseBoolean(mApp.getDBWrapper().getSetting("enablegps"))) {
			locator = Locator.getInstance(mApp, this);

			if (locator.globalLocation == null) {

				locator.initialize(this);

			}

			if (locator.globalLocation != null) {
				b.putString("latitude", locator.globalLocation.getLatitude()
						+ "");
				b.putString("longitude", locator.globalLocation.getLongitude()
						+ "");
				b.putString("accuracy", locator.globalLocation.getAccuracy()
						+ "");
			}
		}
		// A "Woosim" key in the bundle causes a DeviceObject to be built from the phone's Build
		// fields.
		if (b.getString("Woosim") != null) {
			DeviceObject deviceObject = new DeviceObject();
			deviceObject.setPhoneMake(Build.MANUFACTURER);
			deviceObject.setPhoneModel(Build.MODEL);
			deviceObject.setAndroidVersion(Build.VERSION.SDK_INT);
			deviceObject.setSwiper("Woosim");
			b.putSerializable("deviceobject", deviceObject);
		}

		b.putString("encryptedData", b.getString("encryptedData"));
		// The "card" value must be present, because isGiftCard calls startsWith on it. Numbers
		// starting "1976" are flagged with giftcard set to true.
		if (isGiftCard(b.getString("card"))) {

			b.putBoolean("giftcard", true);
		}
		intent.putExtras(b);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		setResult(RESULT_OK, intent);
		dWrapper.disconnectSwiper();
		paused = true;
		finish();
		overridePendingTransition(0, 0);
	}

	private static boolean isGiftCard(String card) {
		return card.startsWith("1976");
	}

	/**
	 * An odd length gets a leading zero, so "ABC" becomes "0ABC" and yields the bytes 0x0A and
	 * 0xBC. A non-hex character gives -1 from Character.digit, which is folded into the byte as it
	 * stands.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		if (len % 2 == 1) {
			s = "0" + s;
			len = s.length();
		}
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Builds a TerminalConfig from the capabilities JSON. For example,
	 * {"creditcards":{"pin_debit":true}} gives TerminalConfig("MP200", false, true, false, false).
	 * It returns null when a present "emv" object lacks "contactless" or "tip_adjust", since
	 * getBoolean then throws.
	 */
	private TerminalConfig merchCapabilitiesJSONToTerminalConfig(JSONObject capabilities) {
		boolean mEMV = false;
		boolean mPinDebit = false;
		boolean mTipOnDevice = false;
		boolean mPartialAuth = false;

		try {
			mEMV = capabilities.has("emv");
			if (mEMV) {
				mPartialAuth = capabilities.getJSONObject("emv").getBoolean(
						"contactless");
				mTipOnDevice = capabilities.getJSONObject("emv")
						.getBoolean("tip_adjust");
			}

			if (capabilities.has("creditcards")) {
				mPinDebit = capabilities.getJSONObject("creditcards").getBoolean(
						"pin_debit");
			}
			return new TerminalConfig("MP200", mEMV, mPinDebit, mTipOnDevice,
					mPartialAuth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!done && dWrapper.audioHelper != null) {
				// With an INFINITE model, the stop runnable runs with KEYCODE_BACK, whose value is
				// 4. After the countdown, postExecute takes its cancel branch. This path returns
				// false.
				if (dWrapper.audioHelper.getPaysaberModel() == PaysaberModel.INFINITE) {
					runOnUiThread(getStopRunnable(KeyEvent.KEYCODE_BACK));
				} else {
					return super.onKeyUp(keyCode, event);
				}
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (disableBackKey) {
					return true;
				}
				if (dWrapper.audioHelper != null) {
					dWrapper.audioHelper.unregisterReceiver();
					dWrapper.disconnectSwiper();
				}
				if (isShuttle) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putBoolean("back_pressed", true);
					intent.putExtras(b);
					setResult(Activity.RESULT_CANCELED, intent);
					paused = true;
					finish();
					return super.onKeyUp(keyCode, event);
				} else {
					// Lets onDisconnected finish the screen if the service disconnects after this
					// back press.
					backPressed = true;
					if (transactionStarted) {
						log("Back pressed but transaction started already, sending cancel to service");
						mService.cancelTransaction();
						transactionStarted = false;
					}

					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putBoolean("back_pressed", true);
					intent.putExtras(b);
					setResult(Activity.RESULT_CANCELED, intent);
					paused = true;
					finish();
					return super.onKeyUp(keyCode, event);
				}
			}
		}
		return false;
	}

	/**
	 * Central cleanup for every exit: it releases the swiper and its memory, cancels a running
	 * transaction, then unbinds. Nulling mService makes repeated calls skip the unbind.
	 */
	@Override
	public void finish() {
		Log.d(TAG, "finish()");
		if (dWrapper != null) {
			if (dWrapper.audioHelper != null) {
				dWrapper.audioHelper.unregisterReceiver();
			}
			dWrapper.disconnectSwiper();
			dWrapper.freeMem();
		}
		log("mService = " + mService);
		log("mBound = " + mBound);
		log("uemHelper = " + uemHelper);
		if (mService != null && mBound == true && uemHelper != null) {
			if (transactionStarted && mService != null) {
				log("Finish called, transaction started and mService != null, canceling transaction");
				mService.cancelTransaction();
				transactionStarted = false;
			}
			mService = null;

			log("Unbinding MP200 Service");

			unbindService(uemHelper);
		} else {
			log("mService = " + mService);
			log("mBound = " + mBound);
			log("uemHelper = " + uemHelper);
		}

		super.finish();
	}

	// ============================================
	// Stop Methods
	// ============================================

	public Runnable getStopRunnable(final Integer stopType) {
		return new Runnable() {
			Thread t;
			int ftm = 0;

			@Override
			public void run() {
				preExecute();
				doIt(stopType);
			}

			private void preExecute() {
				mStatus.setText(R.string.text_closing);
				t = new Thread() {
					@Override
					public void run() {
						if (dWrapper.audioHelper != null) {
							long time2 = dWrapper.audioHelper.getTimeStarted()
									+ dWrapper.audioHelper.getTimeToWait();
							// Whole seconds left before the helper's start time plus its wait
							// time, so 6500 ms left gives 6. The loop stops once less than a
							// second remains.
							long time = (time2 - System.currentTimeMillis()) / 1000;

							while (time > 0) {
								time = (time2 - System.currentTimeMillis()) / 1000;
								Message msg = new Message();
								msg.what = 29;
								msg.arg2 = (int) time;
								// dispatchMessage runs the handler at once on this worker thread
								// instead of queueing the message.
								mHandler.dispatchMessage(msg);
								waitT(t);
							}
							postExecute(stopType);
						}
					}
				};
				t.start();
			}

			// Waits up to one second on t's monitor, pacing the countdown loop unless t is
			// notified sooner.
			private void waitT(Thread t) {
				synchronized (t) {
					try {
						if (t.isAlive()) {
							t.wait(1000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			private void postExecute(Integer ftm) {
				done = true;
				switch (this.ftm) {
				case 1:
					finishToManualInput();
					break;
				case 2:
					dWrapper.audioHelper.unregisterReceiver();
					dWrapper.disconnectSwiper();
					paused = true;
					CardScreen.this.finish();
					break;
				case 3:
					Message msg = new Message();
					msg.what = 27;
					mHandler.dispatchMessage(msg);
					break;
				case 4:
					dWrapper.audioHelper.unregisterReceiver();
					dWrapper.disconnectSwiper();
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putBoolean("back_pressed", true);
					intent.putExtras(b);
					setResult(Activity.RESULT_CANCELED, intent);
					paused = true;
					finish();
					break;
				}
			}

			protected Long doIt(Integer ftm) {
				if (ftm != null) {
					this.ftm = ftm;
					if (mIPReader != null) {

						mIPReader.close();

					}
				}
				return (long) 1;
			}
		};
	}

	// ===========================================
	// Utility
	// ===========================================

	private void hideDialogs() {
		if (mErrorDialog != null) {
			mErrorDialog.dismiss();
		}
	}

	/**
	 * Builds a non-cancelable dialog from mErrorType. Both timeouts offer retry, which shows the
	 * swipe prompt, or cancel, which goes to manual input. Tamper and unsupported phone offer only
	 * manual input. Any exception, such as a null mAnimation, goes straight to manual input.
	 */
	private void showErrorDialog(String message) {
		try {
			hideDialogs();
			mAnimation.stop();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			switch (mErrorType) {
			case ERROR_TIMEOUT_CARD_READ:
			case ERROR_TIMEOUT_CONNECTION:
				builder.setPositiveButton(getString(R.string.button_retry),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								handler.post(doSwipeCard);
							}
						})
						.setNegativeButton(getString(R.string.button_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										finishToManualInput();
									}
								}).setMessage(message);
				break;
			case ERROR_TAMPER:
				builder.setPositiveButton(getString(R.string.button_manual),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finishToManualInput();
							}
						}).setMessage(R.string.text_tamper);
				break;
			case ERROR_UNSUPPORTED_PHONE:
				builder.setPositiveButton(getString(R.string.button_manual),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finishToManualInput();
							}
						}).setMessage(R.string.error_unsupportedPhone);
				break;
			}
			mErrorDialog = builder.create();
			mErrorDialog.setCancelable(false);
			mErrorDialog.show();
			mErrorType = NO_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			finishToManualInput();
		}

	}

	/**
	 * Works in two steps. While done is false, StopThisTask(1) runs, and its onPostExecute sets
	 * done and calls this again. The second call releases the swiper and finishes with result code
	 * 404, manualkey set to true and back_pressed set to false.
	 */
	private void finishToManualInput() {

		if (!done) {
			new StopThisTask().execute(1);
		} else {
			if (dWrapper != null) {
				if (dWrapper.audioHelper != null) {
					dWrapper.audioHelper.unregisterReceiver();
				}
				dWrapper.disconnectSwiper();
			}
			AppSettings.swiperMode = 1;
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Bundle b = new Bundle();
			b.putBoolean("manualkey", true);
			b.putBoolean("back_pressed", false);
			intent.putExtras(b);
			setResult(404, intent);
			paused = true;
			finish();
		}
	}

	// ============================================
	// On...
	// ============================================

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only gDialog is dismissed here, and the paused flag is set.
		paused = true;
		if (gDialog != null) {
			gDialog.dismiss();
		}
	}

	private void log(String text) {
		Log.d(getClass().getSimpleName(), text);
	}

	private int getTarget(String url) {
		return 0;
	}

	/**
	 * Rebuilds the contents of the frame for each reader state. changeImages sends middleware
	 * readers to changeImagesMP200 and other readers to changeImagesAudioJack, which both take the
	 * same type codes: 2 for the refresh button, 4 for a cleared frame, 100 for the searching
	 * prompt and 111 for the swipe prompt.
	 */
	class Animations {

		TranslateAnimation animation = null;
		ImageView cross = null;
		FrameLayout frame = null;
		ImageView phone = null;

		Animations(ImageView cross, FrameLayout frame, ImageView phone) {
			this.cross = cross;
			this.frame = frame;
			this.phone = phone;
		}

		private void changeImages(int type, boolean isStatic) {
			if (CardScreen.this.isMiddleware == true) {
				changeImagesMP200(type, isStatic);
			} else {
				changeImagesAudioJack(type, isStatic);
			}
		}

		private void changeImagesMP200(int type, boolean isStatic) {
			switch (type) {
			// Replaces everything with a refresh icon. A tap rebuilds the swipe prompt and
			// reconnects, and the icon turns unclickable first so a second tap cannot reconnect
			// twice.
			case 2:
				if (!changing) {
					changing = true;
					if (mAnimation != null) {
						mAnimation.stop();
					}
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					cross.setLayoutParams(params);
					if (animation != null) {
						animation.cancel();
						animation.setRepeatCount(0);
						animation.cancel();
					}

					cross.clearAnimation();
					cross.bringToFront();
					cross.setVisibility(View.INVISIBLE);

					cross.clearAnimation();
					frame.removeView(cross);
					cross.setImageResource(R.drawable.invisible);
					if (animation != null) {
						animation.cancel();
						frame.clearAnimation();
					}
					frame.removeAllViews();
					frame.invalidate();

					final ImageView refresh = new ImageView(parent);
					refresh.setImageResource(R.drawable.refresh);
					refresh.setClickable(true);
					refresh.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refresh.setClickable(false);
							frame.removeAllViewsInLayout();
							changeImagesMP200(111, false);
							dWrapper.connectSwiper();
						}
					});
					refresh.setVisibility(View.VISIBLE);
					frame.removeAllViewsInLayout();
					frame.invalidate();
					frame.addView(refresh);
					frame.invalidate();
				}
				changing = false;
				break;
			// Clears the frame and leaves an invisible refresh image in place. This variant calls
			// mAnimation without a check, so mAnimation must already be set.
			case 4:
				if (!changing) {
					changing = true;
					if (animation != null) {
						animation.setRepeatCount(0);
						animation.cancel();
						cross.clearAnimation();
						cross.setVisibility(View.INVISIBLE);
					}
					frame.clearAnimation();
					mAnimation.setVisible(false, false);
					frame.removeAllViews();
					frame.invalidate();
					cross.setVisibility(View.GONE);
					mImage.setImageResource(R.drawable.refresh);
					mImage.setVisibility(View.INVISIBLE);
					frame.addView(mImage);
					frame.invalidate();
				}
				changing = false;
				break;
			// Shows the phone image with a card that slides up by pxToDp(-50) and back every 2000
			// ms, reversing without end. With isStatic set, the card stands still instead.
			case 100:
				if (!changing) {
					changing = true;
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					if (animation != null) {
						animation.cancel();
						cross.clearAnimation();
						frame.clearAnimation();

					}
					frame.removeAllViews();
					frame.invalidate();
					phone.setImageResource(R.drawable.phonebody);

					phone.setPadding(0, pxToDp(100), 0, 0);

					// Sets raw pixel sizes on phone's existing layout params, so phone must
					// already have been added to a layout.
					phone.getLayoutParams().height = 200;
					phone.getLayoutParams().width = 100;
					cross.setImageResource(R.drawable.creditcard);
					params.setMargins(0, 0, 0, 0);
					cross.setLayoutParams(params);
					if (isStatic == false) {
						animation = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF,
								0.0f,
								Animation.ABSOLUTE,
								0.0f,
								Animation.RELATIVE_TO_SELF,
								0.0f,
								Animation.ABSOLUTE,
								pxToDp(-50));
						animation.setInterpolator(new LinearInterpolator());
						animation.setDuration(2000);
						animation
								.setRepeatCount(Animation.INFINITE);
						animation.setRepeatMode(Animation.REVERSE);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								cross.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								cross.setVisibility(View.INVISIBLE);
								cross.clearAnimation();
								cross.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});

						cross.startAnimation(animation);

					} else {
						params.setMargins(0, 0, 0, 0);
						cross.setLayoutParams(params);
						cross.setImageResource(R.drawable.creditcard);
						cross.setVisibility(View.VISIBLE);
					}

					frame.addView(phone);
					frame.addView(cross);
					frame.invalidate();

				} else {
					log("IS CHANGING!!");
				}

				changing = false;
				break;
			// Draws the card image over the device picture, animating translationY from 150 to 0
			// every 2000 ms. On a 1080 by 1920 screen both views are 1070 by 535 and the card's
			// top margin is 1920 × 0.24 = 460.8, which becomes 460.
			case 111:
				if (!changing) {
					changing = true;
					if (animation != null) {
						animation.cancel();
						animation.setRepeatCount(0);
						animation.cancel();
					}
					cross.clearAnimation();
					cross.setVisibility(View.INVISIBLE);
					frame.clearAnimation();
					frame.removeAllViews();
					frame.invalidate();

					Bitmap image = BitmapFactory.decodeResource(getResources(),
							R.drawable.creditcard);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					int height = dm.heightPixels;
					int width = dm.widthPixels;
					int val = Double.valueOf(height * 0.24).intValue();

					cross.setImageBitmap(image);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							width - 10, (width - 10) / 2);
					params.setMargins(0, val, 0, 0);

					cross.setLayoutParams(params);
					cross.setClickable(false);
					// During manual entry the card image stays hidden, since the number is keyed
					// on the device.
					if (isManualKey == false) {

						cross.setVisibility(View.VISIBLE);
					}
					cross.setPadding(0, 0, 0, pxToDp(140));

					ObjectAnimator animation = ObjectAnimator.ofFloat(cross,
							"translationY", 150, 0);
					animation.setRepeatCount(ValueAnimator.INFINITE);
					animation.setRepeatMode(ValueAnimator.RESTART);
					animation.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationRepeat(Animator animation) {
							animation.setInterpolator(new LinearInterpolator());
							animation.setDuration(2000);
						}

						@Override
						public void onAnimationEnd(Animator animation) {
						}
					});
					animation.setDuration(2000);
					animation.start();

					FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
							width - 10, (width - 10) / 2);
					params2.setMargins(0, 0, 0, 0);
					phone.setLayoutParams(params2);
					phone.setImageResource(R.drawable.castledevice);
					phone.setPadding(0, pxToDp(100), 0, 0);
					frame.addView(cross);
					frame.addView(phone);
					frame.invalidate();
				}
				changing = false;
				mStatus.setText(R.string.text_cardReader_swipeCard);
				break;
			}
		}

		/**
		 * The same type codes as changeImagesMP200, but the searching prompt shows the device1
		 * image, and the swipe prompt plays the swipe0 frame animation instead of a translation.
		 */
		private void changeImagesAudioJack(int type, boolean isStatic) {
			switch (type) {
			case 2:
				if (!changing) {

					changing = true;
					if (mAnimation != null) {
						mAnimation.stop();
					}
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					cross.setLayoutParams(params);
					if (animation != null) {
						animation.cancel();
						animation.setRepeatCount(0);
						animation.cancel();
					}

					cross.clearAnimation();
					cross.bringToFront();
					cross.setVisibility(View.INVISIBLE);

					cross.clearAnimation();
					frame.removeView(cross);
					cross.setImageResource(R.drawable.invisible);
					if (animation != null) {
						animation.cancel();
						frame.clearAnimation();
					}
					frame.removeAllViews();
					frame.invalidate();

					final ImageView refresh = new ImageView(parent);
					refresh.setImageResource(R.drawable.refresh);
					refresh.setClickable(true);
					refresh.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refresh.setClickable(false);
							frame.removeAllViewsInLayout();
							changeImagesAudioJack(111, false);
							dWrapper.connectSwiper();
						}
					});
					refresh.setVisibility(View.VISIBLE);
					frame.removeAllViewsInLayout();
					frame.invalidate();
					frame.addView(refresh);
					frame.invalidate();
				}

				changing = false;
				break;
			case 4:

				if (!changing) {
					changing = true;
					if (animation != null) {
						animation.setRepeatCount(0);
						animation.cancel();
						cross.clearAnimation();
						cross.setVisibility(View.INVISIBLE);
					}
					frame.clearAnimation();
					// a reader that reads at once (MagTek) gets here before any swipe prompt
					if (mAnimation != null)
						mAnimation.setVisible(false, false);
					frame.removeAllViews();
					frame.invalidate();
					cross.setVisibility(View.GONE);
					mImage.setImageResource(R.drawable.refresh);
					mImage.setVisibility(View.INVISIBLE);
					frame.addView(mImage);
					frame.invalidate();
				}

				changing = false;
				break;
			case 100:
				if (!changing) {
					changing = true;
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					if (animation != null) {
						animation.cancel();
						cross.clearAnimation();
						frame.clearAnimation();

					}
					frame.removeAllViews();
					frame.invalidate();
					phone.setImageResource(R.drawable.phonebody);

					phone.setPadding(0, pxToDp(100), 0, 0);
					cross.setImageResource(R.drawable.device1);
					params.setMargins(0, 0, 0, 0);
					cross.setLayoutParams(params);
					if (isStatic == false) {
						animation = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF,
								0.0f,
								Animation.ABSOLUTE,
								0.0f,
								Animation.RELATIVE_TO_SELF,
								0.0f,
								Animation.ABSOLUTE,
								pxToDp(-50));
						animation.setInterpolator(new LinearInterpolator());
						animation.setDuration(2000);
						animation
								.setRepeatCount(Animation.INFINITE);
						animation.setRepeatMode(Animation.REVERSE);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								cross.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								cross.setVisibility(View.INVISIBLE);
								cross.clearAnimation();
								cross.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});

						cross.startAnimation(animation);

					} else {
						params.setMargins(0, 0, 0, 0);
						cross.setLayoutParams(params);
						cross.setImageResource(R.drawable.device1);
						cross.setVisibility(View.VISIBLE);
					}

					frame.addView(phone);
					frame.addView(cross);
					frame.invalidate();

				} else {
					log("IS CHANGING!!");
				}

				changing = false;
				break;
			case 111:
				if (!changing) {
					changing = true;
					if (animation != null) {
						animation.cancel();
						animation.setRepeatCount(0);
						animation.cancel();
					}
					cross.clearAnimation();
					cross.setVisibility(View.INVISIBLE);
					frame.clearAnimation();
					frame.removeAllViews();
					frame.invalidate();
					cross.setImageResource(R.drawable.swipe0);
					cross.setClickable(false);
					cross.setVisibility(View.VISIBLE);
					cross.setPadding(0, 0, 0, pxToDp(140));
					// The drawable must be an AnimationDrawable, so swipe0 has to be an
					// animation-list resource. doShowErrorMsg uses mAnimation without a null check
					// and relies on this having run.
					mAnimation = (AnimationDrawable) cross.getDrawable();
					mAnimation.start();
					phone.setImageResource(R.drawable.phonebody);
					phone.setPadding(0, pxToDp(100), 0, 0);
					frame.addView(phone);
					frame.addView(cross);
					frame.invalidate();
				}
				changing = false;
				mStatus.setText(R.string.text_cardReader_swipeCard);
				break;
			}
		}
	}

	public float pxToDp() {
		return 1.0f;
	}

	/**
	 * Runs the countdown as an AsyncTask. onPreExecute starts the tick thread only when there is
	 * an audio helper. doInBackground stores ftm and closes mIPReader. onPostExecute then runs on
	 * the UI thread right after doInBackground, without waiting for the tick thread.
	 */
	private class StopThisTask extends AsyncTask<Integer, Void, Long> {
		Thread t;
		int ftm = 0;

		@Override
		protected void onPreExecute() {
			mStatus.setText(R.string.text_closing);
			t = new Thread() {
				@Override
				public void run() {
					long time2 = dWrapper.audioHelper.getTimeStarted()
							+ dWrapper.audioHelper.getTimeToWait();
					long time1 = time2 - System.currentTimeMillis();
					long time = time1 / 1000;
					while (time > 0) {
						time = (time2 - System.currentTimeMillis()) / 1000;

						log("time = " + time);
						Message msg = new Message();
						msg.what = 29;
						msg.arg2 = (int) time;

						mHandler.dispatchMessage(msg);
						waitT(t);
					}
				}
			};
			if (dWrapper.audioHelper != null) {
				t.start();
			}
		}

		protected void waitT(Thread t) {
			synchronized (t) {
				try {
					if (t.isAlive()) {
						t.wait(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			done = true;

			// 1 calls finishToManualInput again, which now takes its finishing branch because done
			// is set. 2 finishes, 3 redraws through code 27, and 4 cancels.
			switch (ftm) {
			case 1:
				finishToManualInput();
				break;
			case 2:
				dWrapper.audioHelper.unregisterReceiver();
				dWrapper.disconnectSwiper();
				paused = true;
				CardScreen.this.finish();
				break;
			case 3:
				log("notplugged");
				Message msg = new Message();
				msg.what = 27;
				mHandler.dispatchMessage(msg);
				break;
			case 4:
				dWrapper.audioHelper.unregisterReceiver();
				dWrapper.disconnectSwiper();
				Intent intent = new Intent();
				// Case 4 here builds on the caller's extras, while the runnable's case 4 uses an
				// empty bundle.
				Bundle b = getIntent().getExtras();
				b.putBoolean("back_pressed", true);
				intent.putExtras(b);
				setResult(Activity.RESULT_CANCELED, intent);
				paused = true;
				finish();
				break;
			}
		}

		@Override
		protected Long doInBackground(Integer... ftm) {
			if (ftm != null) {
				this.ftm = ftm[0];
				if (mIPReader != null) {

					mIPReader.close();

				}
			}
			return (long) 1;
		}
	}

	/**
	 * Shown when mHandler gets code 30. Retry reconnects and cancel goes to manual input. The
	 * dialog is not stored in mErrorDialog, so hideDialogs does not close it.
	 */
	private Runnable doShowSwiperErrorDialog = new Runnable() {
		@Override
		public void run() {
			hideDialogs();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.error_swiper);
			builder.setPositiveButton(R.string.button_retry,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dWrapper.connectSwiper();
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finishToManualInput();
						}
					});
			builder.show();

		}
	};

	private Runnable doShowErrorMsg = new Runnable() {
		// Reused across runs, so showFailedDialog opens a new dialog only when the previous one
		// has been closed.
		private AlertDialog alertDialog;

		@Override
		public void run() {
			hideDialogs();
			switch (mErrorType) {
			// A plugged reader that timed out shows the refresh button and clears the error. An
			// unplugged one keeps the error and shows the searching prompt.
			case ERROR_TIMEOUT_CONNECTION:
				if (mIsAudioJackPlugged) {
					mStatus.setText(R.string.text_cardReader_timeout);
					animator.changeImages(2, false);
					mErrorType = NO_ERROR;
				} else {
					mStatus.setText(R.string.text_cardReader_searching);
					animator.changeImages(100, false);

				}
				break;
			case ERROR_PROFILE_FAIL:
				mStatus.setText(R.string.text_cardReader_unsupportedPhone);

				animator.changeImages(4, false);
				mAnimation.stop();
				mErrorType = NO_ERROR;
				break;
			case ERROR_CARD_READ_FAIL:
				// Every read failure clears the buffered swipe and shows the retry dialog. On the
				// shuttle path the swiper is also disconnected and reset, and the prompt is posted
				// again.
				if (!isShuttle) {
					mSwipeBytes = null;
					showFailedDialog(mAttempts);
				} else {
					dWrapper.disconnectSwiper();
					log("Card Read Fail");
					dWrapper.resetSwiper();
					mSwipeBytes = null;
					showFailedDialog(mAttempts);
					mHandler.post(doSwipeCard);
				}
				break;
			// Code 33 shows the searching prompt, runs the stop task toward manual input and
			// disconnects.
			case 33:
				mStatus.setText(R.string.text_cardReader_searching);

				animator.changeImages(100, false);
				mErrorType = 0;
				new StopThisTask().execute(1);
				dWrapper.disconnectSwiper();

				break;
			// Any other code, including ERROR, acts only when mMessage contains "Tamper", which
			// turns it into the tamper dialog.
			default:
				if (mMessage.contains("Tamper")) {

					dWrapper.disconnectSwiper();
					mErrorType = ERROR_TAMPER;
					showErrorDialog(mMessage);
				}
				break;
			}
		}

		private void showFailedDialog(final int attempt) {
			if (alertDialog == null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Card Read Fail #" + (attempt + 1));
				alert.setMessage("Retry?").setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

								// On the first dialog, Yes on the shuttle path creates a new
								// SwiperHelper and re-registers shandler. Later dialogs' Yes only
								// closes them.
								if (isShuttle) {
									log("Is Shuttle");
									swiperHelper = new SwiperHelper(parent,
											shandler);
									sService = SwiperService.getInstance();
									log("is MHandler null? "
											+ (mHandler == null));

									sService.setHandler(shandler);

								}
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								finishToManualInput();
							}
						});

				alertDialog = alert.create();
				alertDialog.show();
			} else {
				if (!alertDialog.isShowing()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							mContext);
					alert.setTitle("Card Read Fail #" + (attempt + 1));
					alert.setMessage("Retry?").setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();

								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									finishToManualInput();
								}
							});

					alertDialog = alert.create();
					alertDialog.show();
				}
			}
		}
	};

	private Runnable doSetTextStr = new Runnable() {
		@Override
		public void run() {
			if (mChangeTextStr != null) {
				mStatus.setText(mChangeTextStr);
			}
		}
	};
	private Runnable doSetText = new Runnable() {
		@Override
		public void run() {
			// Maps the code in mChangeText to a status text and image. The literal 12 has the same
			// value as ERROR. Codes with no case leave the screen unchanged.
			switch (mChangeText) {
			case CardScreen.SEARCHING:
				animator.changeImages(100, false);
				mStatus.setText(R.string.text_cardReader_searching);
				break;
			case 12:
				mStatus.setText("Error");
				break;
			case CardScreen.INITIALIZING:
				mStatus.setText(R.string.text_cardReader_initializing);
				break;
			case CardScreen.MANUAL_KEY:
				if (mIPReader != null) {
					mStatus.setText(R.string.text_manualkey);
				}
				animator.changeImages(4, false);
				break;
			case CardScreen.CLOSING:
				if (mIPReader != null) {
					mStatus.setText(R.string.text_closing);
				}
				mImage.setVisibility(View.INVISIBLE);
				break;
			case CONNECTED:
				mStatus.setText(R.string.text_cardReader_connected);
				animator.changeImages(111, true);
				break;
			}
		}
	};

	private Runnable doUiInitialize = new Runnable() {
		@Override
		public void run() {
			mStatus.setText(R.string.text_cardReader_securing);
		}
	};

	/**
	 * Shows the swipe prompt. After a read failure it uses the retry text with ++mAttempts, so the
	 * first retry shows 1. On the middleware path it also starts the terminal transaction, once
	 * mService is set, with the stored transInfo, key, pin and manual-key flag.
	 */
	private Runnable doSwipeCard = new Runnable() {
		@Override
		public void run() {
			animator.changeImages(111, false);
			mStatus.setText(mErrorType == ERROR_CARD_READ_FAIL ? String
					.format(getString(R.string.text_cardReader_retrySwipe),
							++mAttempts) : getString(R.string.text_cardReader_swipeCard));
			mErrorType = NO_ERROR;
			mConnect.setVisibility(View.GONE);
			log("WaitingForMiddleware = " + waitingForMiddleware);
			if (waitingForMiddleware) {
				transactionStarted = true;

				if (mService != null) {
					mService.startTransaction(transInfo, sourceKey, pin,
							manualKey, promptTip, false);

				}
			}
		}
	};

	private Runnable doUpdateSwipeTextProcessing = new Runnable() {
		@Override
		public void run() {
			mStatus.setText(R.string.text_cardReader_reading);
			animator.changeImages(4, false);

		}
	};

	private Runnable doUpdateSwipeText = new Runnable() {
		@Override
		public void run() {
			mStatus.setText(mSwipeText);
		}
	};

	private Runnable doShowWaitingForCardRemoval = new Runnable() {
		@Override
		public void run() {
			mSwipeText = "Please Remove Card";
			runOnUiThread(doUpdateSwipeText);
		}
	};

	private Runnable enableManualKeyButton = new Runnable() {

		@Override
		public void run() {
			mManual.setEnabled(true);
		}
	};

	private Runnable disableManualKeyButton = new Runnable() {

		@Override
		public void run() {
			mManual.setEnabled(false);
		}
	};

	/**
	 * Two countdown timers, one counting 11 s and one counting 31 s, that put the whole seconds
	 * left into the status text on each one-second tick. On finish they show the connection-failed
	 * text.
	 */
	CountDownTimer countDownTimerWNoUpdate = new CountDownTimer(11000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			mSwipeText = "Connecting to MP200..." + millisUntilFinished / 1000;
			runOnUiThread(doUpdateSwipeText);
		}

		@Override
		public void onFinish() {
			mSwipeText = "Connection Failed\nTry restarting the MP200 reader";
			runOnUiThread(doUpdateSwipeText);
		}
	};

	CountDownTimer countDownTimerWUpdate = new CountDownTimer(31000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			mSwipeText = "MP200 is updating..." + millisUntilFinished / 1000;
			runOnUiThread(doUpdateSwipeText);
		}

		@Override
		public void onFinish() {
			mSwipeText = "Connection Failed\nTry restarting the MP200 reader";
			runOnUiThread(doUpdateSwipeText);
		}
	};

	/********************************************************
	 * MP200 INTEGRATION
	 ******************************************************** 
	 */
	UEMHelper uemHelper;

	/**
	 * Because bindService accepts it, mp200_Adapter_Callback also serves as a ServiceConnection.
	 * One instance therefore receives both the binding events and the terminal's transaction
	 * callbacks.
	 */
	public class UEMHelper implements mp200_Adapter_Callback {

		@Override
		public void onConnected() {

			isConnected = true;

			// Merchant capabilities are requested only on the connection that onServiceConnected
			// opened itself. Then the manual button is re-enabled unless manual entry is under
			// way, and doSwipeCard starts the transaction.
			if (mService != null) {
				if (connectingWithMp200FirstTime) {
					mService.getMerchantCapabilities();
				}
			}
			if (!isManualKey) {
				runOnUiThread(enableManualKeyButton);
			}
			mSwipeText = "Connected";
			runOnUiThread(doUpdateSwipeText);
			runOnUiThread(doSwipeCard);
		}

		@Override
		public void onDisconnected() {
			isConnected = false;
			Log.d(TAG, "onDisconnected()");

			mSwipeText = "Disconnected";
			// The status text changes only while the screen is not paused.
			if (!paused) {
				runOnUiThread(doUpdateSwipeText);
			}

			// A back press already underway makes a disconnect finish the screen.
			if (backPressed) {

				finish();
				return;
			}
			// After a manual-key cancel, the first disconnect reconnects once so the transaction
			// can restart in manual mode.
			if (isManualKey && isFirstTime) {
				isFirstTime = false;
				connectSwiper();
			}
			if (fromMerchantCapabilitiesreceived) {

				connectSwiper();
				fromMerchantCapabilitiesreceived = false;
			}

		}

		@Override
		public void onError(UE_ERROR error) {
			Log.d(TAG + " onError()", error.toString());
			// Only NO_DEVICES_FOUND shows a dialog, and its OK button runs onBackPressed. Other
			// errors are only logged.
			if (error.toString().equals("NO_DEVICES_FOUND")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(parent)
								.setTitle("Connection Failed")
								.setMessage(
										"Could not connect to Castles device. Make sure device is"
												+ " on and connected to the phone via Bluetooth. If problem persists, reboot the payment device and try again.")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												onBackPressed();
											}
										}).setCancelable(false).create().show();
					}
				});
			}
			log("On Error" + error.toString());
		}

		@Override
		public void onReceiptReceived(String receipt) {
			// Runs after onTransactionComplete has set resultsBundle and requested the receipt.
			// Any pre block is removed before the receipt is returned.
			if (receipt.contains("<pre>")) {
				receipt = removeUnwantedTag(receipt);
			}
			resultsBundle.putString("receipt", receipt);
			finishToProcessScreen(resultsBundle);

		}

		/**
		 * Removes the text from the first "<pre>" through the end of the first "</pre>", which is
		 * 6 characters long, so "A<pre>x</pre>B" becomes "AB". Requires a closing tag after the
		 * opening one.
		 */
		private String removeUnwantedTag(String receipt) {
			String htmlString = receipt.substring(receipt.indexOf("<pre>"),
					receipt.indexOf("</pre>") + 6);

			receipt = receipt.replace(htmlString, "");

			return receipt;
		}

		@Override
		public void onTransactionComplete(UEMTransactionResult transResult) {
			transactionStarted = false;
			Log.d(TAG, "onTransactionComplete()");
			Log.d(TAG, "Signature Required = "
					+ transResult.isSignatureRequired());

			String raw = transResult.getRawGatewayResponse();
			log("Raw Resposne on Complete = " + raw);

			// A null raw response is treated as a cancel and returned through finishOnError.
			if (raw == null) {
				finishOnError(resultsBundle, "Transaction Cancelled");
			} else {

				// The presence of "UMiccdata" marks an EMV read, and this flag is returned as
				// pointOfSale.
				final boolean isEMV = raw.contains("UMiccdata");
				SoapTransactionResponse stResponse = parseRawResponse(raw);

				// Fills missing ponum and description entries with empty strings in the map that
				// getTransData returns.
				if (transResult.getTransData() != null
						&& transResult.getTransData().get("ponum") == null) {
					transResult.getTransData().put("ponum", "");
				}

				if (transResult.getTransData() != null
						&& transResult.getTransData().get("description") == null) {
					transResult.getTransData().put("description", "");
				}

				if (transResult.hasError()) {
					resultsBundle = getIntent().getExtras();
					resultsBundle.putBoolean("middleware", true);
					resultsBundle.putSerializable("soapResponse", stResponse);
					if (transResult.getError() == null) {
						finishOnError(resultsBundle, "Device Disconnected");
					} else {
						finishOnError(resultsBundle, transResult.getError().text);
					}
				} else {

					// A raw response mentioning UnknownHostException gets error code 1339 on the
					// parsed response.
					if (raw != null && raw.contains("UnknownHostException")) {
						stResponse.setErrorCode(1339);
					}

					// A non-empty refNum stores the result and requests an HTML receipt, and
					// onReceiptReceived does the finishing.
					if (transResult.getReceiptData() != null
							&& transResult.getReceiptData().containsKey(
									"refNum")
							&& transResult.getReceiptData().get("refNum") != null
							&& !transResult.getReceiptData().get("refNum")
									.equals("")) {

						resultsBundle = getIntent().getExtras();
						resultsBundle.putBoolean("middleware", true);
						resultsBundle.putBoolean("hasError", false);
						resultsBundle.putBoolean("pointOfSale", isEMV);
						resultsBundle.putSerializable("soapResponse",
								stResponse);
						resultsBundle.putBoolean("signatureRequired",
								transResult.isSignatureRequired());
						mService.getReceipt("PointOfSale",
								(String) transResult.getReceiptData().get(
										"refNum"), "html");
						return;
					}
					resultsBundle = getIntent().getExtras();
					resultsBundle.putBoolean("middleware", true);
					resultsBundle.putBoolean("hasError", false);
					resultsBundle.putSerializable("soapResponse", stResponse);
					// Without a refNum, only a refund command or a "void:release" command finishes
					// here.
					if (processingRefund()) {
						finishToProcessScreen(resultsBundle);
					}
					if (transResult.getReceiptData() != null
							&& isVoidRelease((String) transResult
									.getReceiptData().get("command"))) {
						resultsBundle.putBoolean("voidRelease", true);
						finishToProcessScreen(resultsBundle);
					}

				}
			}

		}

		private boolean processingRefund() {
			return "refund".equals(resultsBundle.getString("command"));
		}

		private boolean isVoidRelease(String string) {
			return "void:release".equals(string);
		}

		/**
		 * Splits "key=value" pairs on "&" and decodes each value, so
		 * "UMstatus=Approved&UMrefNum=123" sets the result to "Approved" and the refNum to 123. A
		 * key with no "=" gets an empty value. An exception, such as a non-numeric UMrefNum, stops
		 * the loop, and the fields set up to that point are returned.
		 */
		private SoapTransactionResponse parseRawResponse(String raw) {
			SoapTransactionResponse soapResponse = new SoapTransactionResponse();
			if (raw == null) {
				return null;
			}
			try {
				for (String pair : raw.split("&")) {
					String[] keyValue = pair.split("=");
					String key = keyValue[0];
					String value;
					if (keyValue.length > 1) {

						value = rawurldecode(keyValue[1]);
					} else {
						value = "";
					}
					log("Key = " + key + " Value = " + value);
					if (key.equals("UMstatus")) {
						soapResponse.setResult(value);
					} else if (key.equals("UMauthCode")) {
						soapResponse.setAuthCode(value);
					} else if (key.equals("UMresult")) {
						soapResponse.setResultCode(value);
					} else if (key.equals("UMerror")) {
						soapResponse.setError(value);
					} else if (key.equals("UMerrorcode")) {
						soapResponse.setErrorCode(parseInt(value));
					} else if (key.equals("UMisDuplicate")) {
						soapResponse.setDuplicate(value.equals("Y") ? true
								: false);
					} else if (key.equals("UMcustReceiptResult")) {
						soapResponse.setCustReceiptResult(value);
					} else if (key.equals("UMprocRefNum")) {
						soapResponse.setProcRefNum(value);
					} else if (key.equals("UMrefNum") && !value.equals("")) {
						soapResponse.setRefNum(Long.parseLong(value));
					} else if (key.equals("UMcardLevelResult")) {
						soapResponse.setCardLevelResult(value);
					} else if (key.equals("UMauthAmount")) {
						soapResponse.setAuthAmount(value);
					} else if (key.equals("UMremainingBalance")) {
						soapResponse.setRemainingBalance(value);
					} else if (key.equals("UMfiller")) {
						soapResponse.setFiller(value);
					} else if (key.equals("UMavsResultCode")) {
						soapResponse.setAvsResultCode(value);
					} else if (key.equals("UMcardCode")) {
						soapResponse.setCardCodeResultCode(value);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return soapResponse;
		}

		/**
		 * Returns 0 for empty or non-numeric text.
		 */
		public int parseInt(String source) {
			if (source.length() > 0) {
				try {
					return Integer.parseInt(source);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}

		/**
		 * Decodes as UTF-8, so "a%20b" and "a+b" both become "a b". An unsupported encoding yields
		 * an empty string.
		 */
		public String rawurldecode(String s) {
			String encoded;
			try {
				encoded = URLDecoder.decode(s, "UTF-8");
			} catch (final UnsupportedEncodingException e1) {
				encoded = "";
			}
			return encoded;
		}

		/**
		 * Mirrors each status while the screen is not paused, then acts on certain exact texts.
		 * The authorization request locks back and manual entry. A successful cancel restarts the
		 * prompt once for manual entry. A finished transaction during manual entry leaves through
		 * onBackPressed. A started transaction during manual entry asks for the card number on the
		 * device.
		 */
		@Override
		public void onStatusChanged(String status) {
			Log.d(TAG + " onStatusChanged()", status);
			if (!paused) {
				mSwipeText = status;
				runOnUiThread(doUpdateSwipeText);
			}
			if (status.equals("Sending Authorization Request to the Gateway")) {
				disableBackKey = true;
				processingTransaction = true;
				runOnUiThread(disableManualKeyButton);
			} else if (status.equals("Transaction Cancelled Successfully")) {
				if (isManualKey && isFirstTime) {
					isFirstTime = false;
					runOnUiThread(doSwipeCard);
				}
			} else if (status.equals("Transaction has finished")
					&& isManualKey == true && isFirstTime == false) {
				onBackPressed();
			} else if (status.equals("Transaction has finished")
					&& isManualKey == true) {
				onBackPressed();
			} else if (status.contains("Transaction started")
					&& isManualKey == true) {
				mSwipeText = "Please enter card number on Castles";
				runOnUiThread(doUpdateSwipeText);
			}
		}

		public void onTransactionTimeout() {
			CardScreen.this.log("Transaction Timed out");

		}

		public void errorBox(String message) {
			log("Error Box Says! " + message);
			// A message containing "Cancel" leaves through onBackPressed.
			if (message.contains("Cancel")) {
				onBackPressed();
			}
			if (message.contains("|")) {
				String string = message.split("|")[1];

			}
		}

		private void showWaitingForCardRemoval() {
			runOnUiThread(doShowWaitingForCardRemoval);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MP200_Service.LocalBinder binder = (MP200_Service.LocalBinder) service;
			mService = binder.getService();

			// A terminal that is not yet connected is initialised, given this callback and
			// connected over "BT" with the stored source key and the pin field. An already
			// connected one only gets the callback, and onConnected runs directly. mBound becomes
			// true either way.
			if (!mService.mp200IsConnected()) {
				log("MP200 Not Connected, Connecting");
				mService.init(getApplicationContext());
				mService.setCallback(this);
				connectingWithMp200FirstTime = true;
				if (mApp == null) {
					mApp = (AppSettings) getApplication();

				}
				String sourceKey = mApp.getDBWrapper().getSetting("sourceKey");

				String pin = mApp.getDBWrapper().getSetting("sourcePin");

				mService.connect("BT", sourceKey, CardScreen.this.pin);
				mBound = true;
			} else {
				mService.setCallback(this);
				mBound = true;
				onConnected();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Marks the service as not bound, so the unbind checks elsewhere are skipped.
			mBound = false;

		}

		@Override
		public void onProgressBarUpdateAvailable(String title, String message,
				float progress) {

		}

		@Override
		public void onPromptForPartialAuth(String message, HashMap data) {

		}

		@Override
		public void onGatewayInfoReceived(JSONObject info) {

		}

		/**
		 * Set only when onServiceConnected opens the connection itself. It makes onConnected
		 * request the merchant capabilities.
		 */
		private boolean connectingWithMp200FirstTime = false;

		@Override
		public void onDeviceInfoReceived(HashMap info) {

		}

		@Override
		public void onSeePhoneNFC(HashMap data) {

		}

		@Override
		public void onMerchantCapabilitiesReceived(JSONObject capabilities) {

		}

		/**
		 * Counts an attempt and shows the card-read-fail flow with its retry dialog.
		 */
		private Runnable restartTransaction = new Runnable() {

			@Override
			public void run() {

				mAttempts++;
				mErrorType = ERROR_CARD_READ_FAIL;
				runOnUiThread(doShowErrorMsg);
			}
		};

	}

	/**
	 * Set once onServiceConnected has a service and cleared on onServiceDisconnected. Every unbind
	 * site requires it together with a non-null mService and uemHelper.
	 */
	boolean mBound = false;

}
