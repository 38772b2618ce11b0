/*
 * Runs one gift card operation (a balance check, an activation or adding value, chosen by the int
 * extra under TYPE) as a short sequence of steps counted by position: card entry, then amount
 * entry, then returning a result. A card arrives in one of two ways: it is keyed into et_card and
 * confirmed with Next, or it comes from a card reader whose messages reach sHandler or the handler
 * built by getHandler. Each card path builds a GiftCard and passes it to checkValid. That method
 * does a balance lookup and, using the response and MODE, decides whether to move on. finishUp
 * returns mode, card, amount and any kept swipe Bundle as RESULT_OK. onPause releases the reader
 * and onResume attaches it again.
 */
package com.talvilin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvilin.library.classes.Base64;
import com.talvilin.library.classes.CreditCard;
import com.talvilin.library.classes.DecimalFormattingTextWatcher;
import com.talvilin.library.classes.GiftCard;
import com.talvilin.library.device.AudioSwiperHelper;
import com.talvilin.library.device.CardSwipe;
import com.talvilin.library.device.DeviceObject;
import com.talvilin.library.device.DeviceWrapper;
import com.talvilin.library.device.SwiperHelper;
import com.talvilin.library.device.SwiperService;
import com.talvilin.library.enums.Payment;
import com.talvilin.library.device.PaysaberModel;
import com.talvilin.library.enums.Swipers;
import com.talvilin.library.soap.SoapTransactionResponse;

import java.net.URLEncoder;

public class GiftCardActivity extends Activity {
	
	private Activity thisActivity;
	
	Button btn_next;
	Button btn_cancel;
	EditText et_card;
	private EditText et_amount;
	private TextView title;
	/**
	 * Copied from the type extra, for the three supported types only; checkValid and showDialog
	 * branch on it.
	 */
	private int MODE;
	/**
	 * Step counter read by setupUI: 0 is card entry, 1 is amount entry, 2 checks the amount and
	 * finishes.
	 */
	private int position = 0;
	/**
	 * Key of the int extra read by initializeUI through getIntent().getExtras(). That method
	 * returns null when the Intent has no extras, so the activity must be started with this extra.
	 */
	public static final String TYPE = "type";
	static final int BALANCE = 1;
	static final int SALE = 2;
	static final int ACTIVATE = 3;
	final private int TRANSFER = 4;
	final private int REFUND = 5;
	static final int ADD_VALUE = 6;
	final private int VOID = 7;
	/**
	 * Handed to DecimalFormattingTextWatcher together with 2 decimal places.
	 */
	private static final int MAX_DIGITS = 9;

	/**
	 * What-codes of the handler built by getHandler. 6 and 7 are also mode values, but these
	 * constants are only compared with Message.what and never with MODE.
	 */
	private static final int INITIALIZING = 6;
	private static final int SEARCHING = 7;
	private static final int CONNECTED = 8;
	private static final int MANUAL_KEY = 9;
	private static final int CLOSING = 10;
	private static final int ERROR_TAMPER = 11;
	private static final int ERROR = 12;

	private int type;
	private boolean isShuttle;
	private Boolean mIsAudioJackPlugged = false;
	private SwiperService sService;
	private SwiperHelper swiperHelper;
	
	private Handler handler;
	private int mChangeText;
	private String mChangeTextStr;
	private String mSwipeData;
	private byte [] mSwipeBytes;
	private DeviceWrapper dWrapper;
	private boolean swiperConnected;
	
	private DeviceObject deviceObject;
	private GiftCard giftCard;
	private boolean mHasMagSwipe;
	private String mMagSwipe;
	private TextView tv_prompt;
	private FrameLayout processingContainer;
	/**
	 * Swipe Bundle kept by processCardSwipe or by cases 13 and 16 of the internal handler;
	 * finishUp copies it into the result when it is non-null.
	 */
	private Bundle data;

	final String CARD = "card";
	final String ENCRYPTED_DATA = "encryptedData";
	private byte [] bytes;
	StringBuilder builder = new StringBuilder();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.giftcard_activity);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_terminal);
		
		
		dWrapper = DeviceWrapper.getInstance();
		dWrapper.setApp((AppSettings) getApplication());
		// True only when the wrapper reports a PaySaber reader; that reader is reached through
		// SwiperService, and every other reader through DeviceWrapper.
		isShuttle = dWrapper.determineSwiper() == Swipers.PAYSABER ? true : false;
		
		// sHandler is created along with the instance, so this assignment keeps the same object.
		sHandler = getSHandler();
		// the views and the text handler first: a reader may report as soon as it connects
		initializeUI();
		if(isShuttle) {
			log("Is Shuttle");
			// PaySaber messages go to sHandler through the service singleton. Binding to the
			// service happens in onResume through doBindService.
			swiperHelper = new SwiperHelper(this, sHandler);
			sService = SwiperService.getInstance();
			sService.setHandler(sHandler);

		}else {
			
			log("not shuttle");
			// Connects only when the wrapper reports no connection. The parent activity and UI
			// handler are set first, so the reader reports to sHandler.
			swiperConnected = dWrapper.isSwiperConnected();
			if(!swiperConnected) {
				dWrapper.setParentActivity(this);
				dWrapper.setUIHandler(sHandler);
				log("Connecting swiper");
				swiperConnected = dWrapper.connectSwiper();
			}
		}

		// Phones are locked to portrait. Tablets are locked to whatever orientation they have at
		// start, worked out by lockOrientation.
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(lockOrientation());


		}
	}

	private Handler getSHandler() {
		return sHandler;
	}

	/**
	 * First receiver for reader messages. Swipe results (16, 31, 6, 17) all go to
	 * processCardSwipe. Status codes write mChangeTextStr and post doSetTextStr through handler,
	 * so they depend on initDevice having run. These case numbers are not the class constants.
	 */
	Handler sHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			log("Message Received! " + msg);
			switch(msg.what) {
			case 16:
				log("Processing Received");
				processCardSwipe(msg);
				break;
			case 31:
				log("Done Received");
				processCardSwipe(msg);
				break;
			case 6:
				log("Swipe Success");
				processCardSwipe(msg);
				break;
			case 2:
				// Bixolon track data: the device handler re-sends it as the broadcast BixolonHelper reads
				handler.handleMessage(msg);
				break;
			case 17:
				log("BIXOLON_SWIPE_COMPLETE");
				processCardSwipe(msg);
				break;
			case 10:
				log("conected " + msg.what);
				mChangeTextStr = "Connected";
				handler.post(doSetTextStr);
				break;
			case 13:
				mIsAudioJackPlugged = true;
				log("Message Connecting");
				mChangeTextStr = "Connecting";
				handler.post(doSetTextStr);
				break;
			case 11:
				mIsAudioJackPlugged = false;
				if(mIsAudioJackPlugged) {
					int arg1 = msg.arg1;
				}
				mChangeTextStr = "Swiper Disconnected";
				handler.post(doSetTextStr);
				break;
			case 9:
				mChangeTextStr = "Ready for Swipe";
				handler.post(doSetTextStr);
				break;
			case 12:
				mChangeTextStr = "Error";
				handler.post(doSetTextStr);
				break;
			case 8:
				mChangeTextStr = "Processing Swipe";
				handler.post(doSetTextStr);
				break;
			}
		}
	};
	
	/**
	 * Reads the shared mChangeTextStr when it runs, not when it is posted. If two posts happen
	 * before the first runs, both show the later string.
	 */
	private Runnable doSetTextStr = new Runnable() {
		
		@Override
		public void run() {
			if(mChangeTextStr != null)
				tv_prompt.setText(mChangeTextStr);
			
		}
	};
	
	
	/**
	 * Binds the views and listeners before reading the type. Only types 1, 3 and 6 set MODE and
	 * call initDevice, so only they get the handler that prompt updates are posted through.
	 */
	private void initializeUI() {
		title = (TextView)findViewById(R.id.mytitle);
	    et_amount = (EditText)findViewById(R.id.et_gc_amount);
		et_card = (EditText) findViewById(R.id.et_gc_number);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		tv_prompt = (TextView)findViewById(R.id.tv_prompt);
		thisActivity = this;
		
		setUpProcessingContainer();
		setClickListeners();
		
		type = getIntent().getExtras().getInt(TYPE);
		log("Type = " + type);
		
		switch (type) {
		case BALANCE:
			MODE = BALANCE;
			log("Check Balance");
			setUpCheckBalance();
			initDevice();
			break;
		case ACTIVATE:
			MODE = ACTIVATE;
			log("Activiate");
			setUpNewCard();
			initDevice();

			break;
		case ADD_VALUE:
			MODE = ADD_VALUE;
			log("Add value");
			setUpExistingCard();
			initDevice();
			break;

		}		
	}

	private void setUpProcessingContainer() {
		processingContainer = (FrameLayout)findViewById(R.id.processingContainer);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.processing, processingContainer,false);
		processingContainer.setVisibility(View.GONE);
		// Clickable with an empty listener, so while the overlay is visible it takes the touches
		// that would otherwise reach the buttons and fields under it.
		processingContainer.setClickable(true);
		processingContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

			}
		});
	}

	private void setClickListeners() {
		ButtonClickListener bcl = new ButtonClickListener();
		btn_next.setOnClickListener(bcl);
		btn_cancel.setOnClickListener(bcl);		
	}

	/**
	 * One instance serves both buttons and dispatches on the view id.
	 */
	public class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			log("Button clicked");
			int id = view.getId();
			if (id == R.id.btn_next) {
				log("Next Clicked");
				String string = et_card.getText().toString();
				
				
				// Advances without a new lookup when the field holds a masked number, or holds
				// "000000" with a card already built, or when the step is already past card entry.
				// For example, a failed swipe lookup leaves "******" plus digits with position 0,
				// and the next press goes to step 1.
				if(string.contains("*") ||
				   (string.contains("000000") && giftCard != null) ||
				   position != 0) {
					position++;
				}else {
					// Card number was keyed in, validate it first
					giftCard = new GiftCard("", "", string, null, thisActivity);
			    	// The overlay is made visible before the blocking lookup; checkValid hides it
			    	// on every path that reaches a dialog.
			    	startProcessingScreen();
					if(checkValid(giftCard)){
						position++;
					}else {
						// A rejected card goes back to step 0 with giftCard cleared, so the next
						// press does a fresh lookup.
						position = 0;
						giftCard = null;
						tv_prompt.setText("Retry?");
					}
				}
				// Runs after both branches, so a press on step 2 is what checks the amount.
				setupUI();
			} else if (id == R.id.btn_cancel) {
				// Finishing with RESULT_CANCELED and no data; finishUp is skipped, so no card or
				// amount is returned.
				setResult(RESULT_CANCELED);
				overridePendingTransition(0, android.R.anim.slide_out_right);
				finish();
			}
		}
	

		private void processGiftCard(GiftCard gc, int mode, String holder) {
			switch(mode) {
			case BALANCE:
				break;
			case ACTIVATE:
				finishUp();
				break;
			case ADD_VALUE:
				finishUp();
				break;
			}
		}	
	}

	/**
	 * Step 1 swaps the card field for the amount field. Step 2 either finishes or moves back to 1
	 * and shows a dialog.
	 */
	public void setupUI() {
		log("Setting up UI for " + position);
		switch(position) {
		case 0:
			et_card.requestFocus();
			break;
		case 1:
			tv_prompt.setText("Enter Amount");
			et_card.setVisibility(View.GONE);
			et_amount.setVisibility(View.VISIBLE);
			et_amount.addTextChangedListener(new DecimalFormattingTextWatcher(et_amount, 2, MAX_DIGITS) {
				
				@Override
				public void afterTextChanged(Editable s) {
					s.append("$", 0, 0);

					super.afterTextChanged(s);
				
				
				}
			});
			et_amount.requestFocus();
			break;
		case 2:
			// Text that cannot be parsed counts as 0. For example, "12.50" parses to 12.5 and
			// finishes, while "" or "0.00" sends the user back with the dialog.
			float amount = 0;
			try {
				amount = Float.parseFloat(et_amount.getText().toString());
			} catch (NumberFormatException e) {
				amount = 0;
			}
			if(amount > 0) {
				finishUp();
			}else {
				// Moving back to 1 means the next Next press, which increments position because it
				// is not 0, brings the check at step 2 round again.
				position = 1;
				showInvalidAmountDialog();
			}

			break;
		}
	}

	
	/**
	 * Needs giftCard to be non-null. Extras from data go in first, so when a key clashes, "mode",
	 * "giftcard" and "amount" replace the swipe Bundle's values.
	 */
	private void finishUp() {
		Intent i = new Intent();	
		if(data != null) {
			i.putExtras(data);
		}
		giftCard.setMode(MODE);
		// The raw field text, for example "12.50", stored on the card and also as its own extra.
		String amount = "" + et_amount.getText().toString();
		giftCard.setAmount(amount);
		i.putExtra("mode", MODE);
		i.putExtra("giftcard", giftCard);
		i.putExtra("amount", amount);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		setResult(RESULT_OK, i);
		finish();
	}

	private void showInvalidAmountDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(thisActivity);
		b.setTitle("Invalid Amount");
		b.setMessage("Please enter an amount greater than 0.");
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();		
	}
	/**
	 * Creates the internal handler. sHandler posts prompt updates through it and forwards case 2
	 * to it, so this must run before reader messages arrive.
	 */
	private void initDevice() {
		handler = getHandler();
	}
	
	 /**
	  * Takes a CardSwipe from msg.obj, or rebuilds one from the message Bundle. The derived values
	  * are written into the extras Bundle, which is kept in data for finishUp. Card numbers of
	  * seven characters or more are masked, stored as a GiftCard and checked; on success the step
	  * moves to amount entry.
	  */
	 private void processCardSwipe(android.os.Message msg) {
		   
	    	log("Processing");
	    mChangeTextStr = "Processing...";
		handler.post(doSetTextStr);

    	 CardSwipe cs;
    	 if(msg.obj != null) {
    		 log("msgObj not null");
    		 cs = (CardSwipe) msg.obj;
    	 }else {
    		 cs = convertToCardSwipe(msg.getData());
    	 }
    	 String cardNumber = cs.getCardNumber();
		 if(cardNumber == null)
		 {
			mChangeTextStr = "Card Read Fail";
			handler.post(doSetTextStr);
			 return;
		 }
    	  //replace stars with 0's
    	 cardNumber = cardNumber.replace("*", "0");

   		 String cardHolder = cs.getCardHolder();
   		 Payment type = cs.getCardType();
   		 String expiry = cs.getExpiration();
   		 byte [] rawData = cs.getRawData();
   		 String swipeData = cs.getSwipeData();
   		 
   		 
   		log("cardHolder = " + cardHolder);
	   		 log("type = " + type);
	   		 log("expiry = " + expiry);
	   		 log("rawData = " + new String(rawData));
	   		 log("swipeData = " + swipeData);
	   		 
			// getExtras hands back a copy that still holds the int under "type"; the
			// putSerializable below replaces it with the card's Payment in this copy only.
			Bundle b = getIntent().getExtras();
	   		 b.putString("exp", expiry);
	   		 b.putString("holder", cardHolder);
	   		 b.putSerializable("type", type);
	   		 b.putBoolean("validexp", CreditCard.verifyExpiration(expiry));
	   		 // Any type other than UNKNOWN counts as a valid card.
	   		 b.putBoolean("validcard", type != Payment.UNKNOWN);
	   		 // PaySaber swipe data is URL-encoded before it is stored, and the encoded form is
	   		 // also what the GiftCard receives.
	   		 if(isShuttle)
	   			 swipeData = URLEncoder.encode(swipeData);
	   		 b.putString(ENCRYPTED_DATA, swipeData);
	   		 b.putString(CARD, cardNumber);
	   		 b.putBoolean("isParsed", true);
	   		 b.putByteArray("bytes", rawData);
	   		 data = b;

    			 	log("UniMag");

    				 deviceObject = new DeviceObject();
    				 mSwipeData = new String(rawData);
    				 mSwipeBytes = new byte[rawData.length];
    				 System.arraycopy(rawData, 0, mSwipeBytes, 0, rawData.length);
    				 
    				 log("Parsing Swipe Unimag");
   		 
    				 if(deviceObject != null)
    					 b.putSerializable("deviceobject", deviceObject);
    	   	   	 
    				 tv_prompt.setText("Swipe Received");
    	   	   	 // The first six characters are masked. For example, 16 characters show as
    	   	   	 // "******" followed by the last 10. Shorter numbers only change the prompt.
    	   	   	 if(cardNumber.length() > 6) {
    	   	   		 et_card.setText("******" + cardNumber.substring(6));
    	   	   		 if(swipeData != null && !swipeData.equals("")) {
    	   	   			 mHasMagSwipe = true;
    	   	   			 mMagSwipe = swipeData;
    	   	   		 }
    	   	   		 // A swiped card carries "0", the swipe data and the raw bytes, where a keyed
    	   	   		 // card carries empty strings.
    	   	   		 giftCard = new GiftCard("0", swipeData, cardNumber, null, thisActivity);
    	   	   		 giftCard.setBytes(rawData);
    	   	   		 if(checkValid(giftCard)) {
							position++;
							setupUI();
						}
    	   	   	 }else {
    	   	   		 tv_prompt.setText("Error Swiping Card");
    	   	   	 }
    }

    /**
     * Reads the same keys processCardSwipe writes. The type is GIFTCARD when KEY_IS_GIFTCARD is
     * true; otherwise it is the serialized "type" value, which is null when that value is absent.
     * The DeviceObject records the build details and names the swiper "Woosim".
     */
    private CardSwipe convertToCardSwipe(Bundle data) {
   	 CardSwipe cs = new CardSwipe();
   	 cs.setCardNumber(data.getString(CARD));
   	 cs.setExpiration(data.getString("exp"));
   	 cs.setCardHolder(data.getString("holder"));
   	 cs.setCardType(data.getBoolean(AppSettings.KEY_IS_GIFTCARD) ? Payment.GIFTCARD : (Payment)data.getSerializable("type"));
   	 data.getBoolean("validexp");
   	 data.getBoolean("validcard");
   	 data.getBoolean("isParsed");
   	 cs.setSwipeData(data.getString(ENCRYPTED_DATA));
   	 cs.setRawData(data.getByteArray("bytes"));
   	 DeviceObject dobj = new DeviceObject();
   	 dobj.setPhoneMake(android.os.Build.MANUFACTURER);
   	 dobj.setPhoneModel(android.os.Build.MODEL);
   	 dobj.setAndroidVersion(android.os.Build.VERSION.SDK_INT);
   	 dobj.setSwiper("Woosim");
   	 cs.setDobj(dobj);
   	 return cs;
    }

	/**
	 * Each call returns a new handler. Its fields mSwipeData, mHasMagSwipe, mMagSwipe, mSwipeBytes
	 * and bytes hide the activity's fields of the same names, so what the cases below write stays
	 * in the handler.
	 */
	private Handler getHandler() {
		return new Handler() {
	    	private String mMessage;
	    	private String mSwipeData;
	    	private boolean mHasMagSwipe;
	    	private String mMagSwipe;
	    	private Object mSwipeBytes;
	    	private byte [] bytes, mCardData;
	    	private PaysaberModel mPaysaber;

	    	public void handleMessage(android.os.Message msg) {
	        	log("handleMessage: Message Received : = " + msg);
	        		
	    		switch(msg.what) {
	    		case 2: {
	    			log("msg read !!!!!!");
	    			 Intent i = new Intent();
	    			 // The "MsrTrackData" extra carries the message's whole Bundle.
	    			 i.setAction("com.bixolon.anction.GET_MSR_TRACK_DATA"); 
	    			 Bundle b = msg.getData();
	    			 i.putExtra("MsrTrackData", b);
	    			 sendBroadcast(i);
	    			
	    			break;
	    		}
	            case INITIALIZING:
	            	log("INITIALIZING");
	            	break;
	            case SEARCHING:
	            	log("SEARCHING");
	            	break;
	            case CONNECTED:	
	            	log("conected " + msg.what);
	            	// Only Woosim readers ask for a swipe as soon as they connect.
	            	if(dWrapper.getDevice() == Swipers.WOOSIM) {
	            		tv_prompt.setText("Please Swipe Card");
	            	}
	            	break;
	            case CLOSING:
	            	log("Closing time");
	            	break;
	            case 11:
	            	log("DOSWIPE");
	            	tv_prompt.setText("Please Swipe Card");
	            	if(msg.obj != null) {
	    	     		// Keeps the PaySaber model passed with the swipe request, when there is
	    	     		// one.
	    	     		mPaysaber = (PaysaberModel) msg.obj;
	    	     		log("Paysaber = " + mPaysaber);
	    			}
	            	mSwipeBytes = null;
	            	break;
	            case ERROR:
	            	log("INITIALIZE UI");
	            	break;
	            // Shows the overlay and stops the audio reader before keeping the Bundle in data
	            // and showing the masked number.
	            case 13: {
		            	log("INFINITE SWIPE");
		            	startProcessingScreen();
		            	dWrapper.audioHelper.unregisterReceiver();
		            	dWrapper.disconnectSwiper();
		            	
		            	data = msg.getData();
		            	String string = data.getString(ENCRYPTED_DATA);
		            	et_card.setText("******" + data.getString("card").toString().substring(6));
		            	if(string != null && !string.equals("")) {
		                	mHasMagSwipe = true;
		                	mMagSwipe = string;
		                	bytes = data.getByteArray("bytes");
		             	}
	            	break;
	            }
	            // Priority order: a non-empty Bundle's "message" text, then a String obj (where
	            // "2" shows "Reader Timeout"), then any other obj, which is parsed as an int for
	            // the log only. The overlay is hidden in every branch.
	            case 15: {
	            	 mSwipeBytes = null;
	            	Bundle b = msg.getData();
	            	
	            	if(!b.isEmpty()) {
	            		mMessage = b.getString("message");
	            		log("ERROR MESSAGE = " + mMessage);
	            		stopProcessingScreen();
		              	tv_prompt.setText(mMessage);
	            	}else if(msg.obj != null) {
	            	
	            		if(msg.obj instanceof String){
	            			log("instanceofstring = "+msg.obj);
	            			mMessage = (String)msg.obj;
	            			log(mMessage);
	            			if(mMessage.equals("2")){
	            				tv_prompt.setText("Reader Timeout");
	            			}
	            		}else{
	            			log("Error number = " + Integer.parseInt(msg.obj.toString()));
	            		}
	            	}else {
	            		log("Error TIMEOUT");
	            	}
	            	stopProcessingScreen();
	            	break;
	            }
	            case 16:
	            	// arg1 23 is only logged. Otherwise obj is an Object[] holding the card bytes
	            	// at index 0 and a DeviceObject at index 1.
	            	if(msg.arg1 == 23) {
	            		msg.getData();
	            		
	            		log("MAGTEK PROCESSING");
	            		break;
	            	}
	            	
	            	if(msg.obj != null) {
		            	Object [] obj = (Object[]) msg.obj;
		            	mCardData = (byte[]) obj[0];
		            	deviceObject = (DeviceObject) obj[1];
		            	mSwipeData = new String(mCardData);	        	
		            	log("Card Data = " + mSwipeData);
		            	
		            	mSwipeBytes = new byte[mCardData.length];
		            	System.arraycopy(mCardData, 0, mSwipeBytes, 0, mCardData.length);
				
		            	log("PARSING UNIMAG SWIPE");
		            	startProcessingScreen();
				// Parses the UniMag bytes into a Bundle that uses the "card" and "encryptedData"
				// keys.
				Bundle bu = AudioSwiperHelper.parseSwipeUniMag(new String(mSwipeData), mCardData);
				if (bu == null) {
					msg = Message.obtain();
					msg.what = 15;
					log("Error Processing!");
					break;
				
				}
				data = bu;  
				
				log("Processing Complete");
				String cardNumber = bu.getString("card");
				log("Card number = " + bu.getString("card"));
				et_card.setText(cardNumber.replace("1976", "****"));
				String string = bu.getString("encryptedData");
				log("Encrypted data = " + bu.getString("encryptedData"));
				giftCard = new GiftCard("0", string, cardNumber, null, thisActivity);
				if(checkValid(giftCard)){
					position++;
					setupUI();
				}

		            	stopProcessingScreen();
	            	}
				break;
	    		case 17:
	    			log("BIXOLON_SWIPE_COMPLETE");
	    			msg.getData();
	    			break;
	            case 23:
		            	log("Audio Unpluvved");
		            	mIsAudioJackPlugged = false;
	            	break;
	            case 24:
		            	log("Audio Plugged");
		            	mIsAudioJackPlugged = true;
	            	break;
	            case 26: {
		            	Bundle d = msg.getData();
		            	String str = d.getString("message");
		            	log("Change Text to " + str);
	            	break;
	            }
	            case 27:
	            	if(!mIsAudioJackPlugged) {
	            		log("disconnected");
	            		break;
	            	}
	            	log("SEARCHING");
	            	break;
	            case 30:
	            	log("Some Swiper ERror");
	            	break;
	            // Same masking and lookup as processCardSwipe, except that non-empty swipe data is
	            // replaced by the Base64 of the raw bytes. A card number of six characters or
	            // fewer returns early, skipping super.handleMessage.
	            case 31: {
	            	log("DONE DONE!!!!!!!!!!");
	            	tv_prompt.setText("Swipe Received");
	            	String string = msg.getData().getString(ENCRYPTED_DATA);
	            	if(msg.getData().getString("card").length() > 6) {
	            		et_card.setText("******" + msg.getData().getString("card").substring(6));
	            		if(string != null && !string.equals("")) {
	            			mHasMagSwipe = true;
	            			mMagSwipe = string;
	            			bytes = msg.getData().getByteArray("bytes");
	            			string = Base64.encodeBytes(bytes);
	            		}
	            		giftCard = new GiftCard("0", string, msg.getData().getString("card"), null, thisActivity);
	            		giftCard.setBytes(bytes);
	            		if(checkValid(giftCard)) {
	            			position++;
	            			setupUI();
	            		}
	            		break;
	            	}
	            	tv_prompt.setText("Error Swiping Card");
	            	return;
	            }
	            case 32:
	            	break;
	            case 34:
	                // msg.obj must be a Boolean. An unplug disconnects the reader.
	                mIsAudioJackPlugged = (Boolean) msg.obj;
	                if (mIsAudioJackPlugged) {
		            	log("plugged");
		            	tv_prompt.setText(getString(R.string.text_cardReader_initializing));	 
		            }else{
		            	log("unpluggeddd");
		            	tv_prompt.setText(getString(R.string.text_cardReader_notConnected));
		            	dWrapper.disconnectSwiper();
		            }

	                break;
	            case 36:
	            	log("Info");
	            	break;
	            case 333 : {
	            		String string = (String)msg.obj;
	            		log("Message Write " + string);
	            		break;
	            }
	    		default:	
	    			log("Uncaught Message!!");
	    			
	    		}
	    		// Reached by every case except the early return in case 31; Handler's own
	    		// handleMessage does nothing.
	    		super.handleMessage(msg);
	    	}
			
		};
	}
	
	 protected void startProcessingScreen() {
		 processingContainer.setVisibility(View.VISIBLE);
		
	}

	 protected void stopProcessingScreen() {
		processingContainer.setVisibility(View.GONE);
	 }

	synchronized void setResponse(SoapTransactionResponse resp) {
			response = resp;
	}
	/**
	 * Written by the worker thread in checkValid. The read after the isAlive loop sees that write,
	 * because seeing a thread as terminated happens-after everything the thread did.
	 */
	SoapTransactionResponse response;

	/**
	 * Runs gc.balance() on a new thread and polls every 10 ms, so the calling UI thread is blocked
	 * for the whole lookup. It returns true when the flow may go on to the amount step. On "Error"
	 * or "E", "Invalid Account Number" lets ACTIVATE and ADD_VALUE go on. On "Approved", ACTIVATE
	 * goes on only when the balance is 0 or less; for example "25.00" gives an alert and false.
	 */
	private boolean checkValid(final GiftCard gc) {
		Thread t = new Thread() {
		public void run() {
			response = gc.balance();
			response.toString();
			log(response.getError());
		}
		 };
		 t.start();
		// Wait for the balance lookup to finish
		while(t.isAlive()) {
			updateProgress();
			 try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(response.getResult().equals("Error") || response.getResult().equals("E")){
			stopProcessingScreen();
			if(response.getError().contains("Invalid Account Number")) {
				// Any MODE other than these three ends in false with no dialog.
				switch(MODE) {
				case BALANCE:
					showCardErrorDialog(response);

					return false;
				case ACTIVATE:
					return true;
				case ADD_VALUE:
					return true;
				}
		}else {
			showCardErrorDialog(response);
		}
			return false;
			
		}else {
			// A non-error result still needs "Approved" in the error text; any other text shows
			// the error dialog.
			if(response.getError().contains("Approved")) {
				stopProcessingScreen();
				log("Mode = " + MODE);
	   		  switch(MODE) {
					
	   		  	case BALANCE:
				    	showDialog("Balance", "The current balance is $" + response.getRemainingBalance());
	   		  		return false;
		   		case ACTIVATE:
			   		  	double bal = Double.parseDouble(response.getRemainingBalance());
			   		  	if(bal > 0) {
			   		  		showDialog("Alert", "Gift Card already activated with balance " + response.getRemainingBalance());
			   		  		return false;
			   		}else
	   				return true;
		   		case ADD_VALUE:
		   			// The balance is shown, and the method still returns true so the user can
		   			// enter the amount to add.
		   			showDialog("Add Value", "The current balance is $" + response.getRemainingBalance());
			   		return true;
		   		case TRANSFER:
		   		case VOID:
		   		case REFUND:
		   		case SALE:
		   			return true;
	   		  }
	   		showCardErrorDialog(response);
				return false;
		}else {
			stopProcessingScreen();
			showCardErrorDialog(response);
			return false;
		}
			
		}
		
	}
	
	
	/**
	 * In BALANCE mode, OK finishes without setting a result, so the caller receives
	 * RESULT_CANCELED.
	 */
	private void showDialog(String title, String msg) {
		 AlertDialog.Builder b = new AlertDialog.Builder(thisActivity);
		 b.setTitle(title);
	 
		 b.setMessage(msg);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(MODE == BALANCE) {
					finish();
				}
			}

		});
		AlertDialog dialog = b.create();
		dialog.show();
	}
	private void showCardErrorDialog(SoapTransactionResponse response) {
		AlertDialog.Builder b = new AlertDialog.Builder(thisActivity);
		b.setTitle("Error");
		String errorMessage = response.getError();
		// Only an exact match gets the activation hint. The message then reads "Invalid Account
		// Number. Gift card inactive. Please activate the gift card. (code)".
		if(response.getError().equals("Invalid Account Number")) {
			errorMessage += ". Gift card inactive. Please activate the gift card.";
		}
		b.setMessage(errorMessage + " (" + response.getErrorCode() + ")");
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}
	
	private void updateProgress() {
		// No progress indicator is shown
	}

	private void log(String string) {
		// Logging is disabled
	}
	/**
	 * The wrapper reader is disconnected for every reader kind; PaySaber also detaches sHandler
	 * from the service and unbinds.
	 */
	@Override
	protected void onPause() {
		log("onPause");
		if(dWrapper != null) {
			dWrapper.unregisterListeners();
			dWrapper.disconnectSwiper();
		}
		if(isShuttle) {
			sService.setHandler(null);
			swiperHelper.doUnbindService();
		}
		 
		super.onPause();
	}
	/**
	 * Works out the reader kind again. sService and swiperHelper exist only if onCreate also saw a
	 * PaySaber reader.
	 */
	@Override
	protected void onResume() {
		dWrapper = DeviceWrapper.getInstance();
		dWrapper.setApp((AppSettings) getApplication());
		isShuttle = dWrapper.determineSwiper() == Swipers.PAYSABER ? true : false;
		if(isShuttle) {
			Handler h = getSHandler();
			sService.setHandler(h);
			swiperHelper.doBindService();
		}else if(!dWrapper.isSwiperConnected()) {
			dWrapper.setParentActivity(this);
			dWrapper.setUIHandler(sHandler);
			swiperConnected = dWrapper.connectSwiper();
		}
		super.onResume();
	}
	
	private void killDevice() {
		if(dWrapper != null) {
			dWrapper.disconnectSwiper();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
		
		// Disconnects the reader before the default back-key handling closes the activity.
		case KeyEvent.KEYCODE_BACK:
			if(dWrapper != null) {
				dWrapper.disconnectSwiper();
			}
			 break;
		
		}
		return super.onKeyUp(keyCode, event);
	}
	private void setUpCheckBalance() {
		title.setText("Check Balance");
	}

	private void setUpExistingCard() {
		title.setText("Add Funds");
	}
	private void setUpNewCard() {
		title.setText("New Gift Card");
	}
	
	/**
	 * Combines the current rotation with the screen's width and height to pick a fixed
	 * orientation. For example, ROTATION_90 at 1280x800 gives LANDSCAPE, and at 800x1280 it gives
	 * REVERSE_PORTRAIT. The default branch covers ROTATION_0.
	 */
	@SuppressWarnings("deprecation")
	private int lockOrientation() {

		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		int tempHeight;
		int tempWidth;

		tempWidth = display.getWidth();
		tempHeight = display.getHeight();
		Point size = new Point();
		size.x = tempWidth;
		size.y = tempHeight;

		switch (rotation) {
		case Surface.ROTATION_90:
			if (size.x > size.y) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		case Surface.ROTATION_180:
			if (size.x > size.y) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		case Surface.ROTATION_270:
			if (size.x > size.y) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		default: 
			if (size.x > size.y) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
	}
}
