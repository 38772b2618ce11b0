/*
 * Holds one gift card's encrypted data, masked number, amount and security token, and sends them
 * as a Hashtable of request fields through SoapService.runGCSaleTransaction. Each operation
 * records its code in MODE and a "command" entry in ht. balance and activate build ht themselves
 * through intialize and block on the calling thread. sale and addValue expect intialize to have
 * run first, and sale sends in the background through SubmitTransactionTask, whose result lands in
 * response. Only five fields are parcelled, so after unparcelling, setParent must run before any
 * operation, and performAction replays the stored MODE.
 */
package com.talvilin.library.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvilin.library.AppSettings;
import com.talvilin.library.R;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.soap.SoapTransactionResponse;

import java.util.Hashtable;

public class GiftCard implements Parcelable
{

	/**
	 * Operation codes kept in MODE; performAction switches on them, and they travel through a
	 * Parcel as a plain int.
	 */
	private final int BALANCE = 1, SALE = 2, ACTIVATE = 3, TRANSFER = 4, REFUND = 5, ADD_VALUE = 6,
			VOID = 7;
	/**
	 * Request fields handed to SoapService; null until intialize runs.
	 */
	Hashtable<String, Object> ht;
	private String encryptedGCData = "", maskedGCard = "", amount = "";
	private SoapSecurityToken token;
	private byte[] bytes;
	private Activity parent;
	private int MODE;
	private SoapTransactionResponse response;
	public static String COMMAND_SALE = "giftcard:sale";
	public static String COMMAND_REFUND = "giftcard:refund";
	public static String COMMAND_BALANCE = "giftcard:balance";
	public static String COMMAND_ACTIVATE = "giftcard:activate";
	public static String COMMAND_TRANSFER = "giftcard:transfer";
	public static String COMMAND_ADD_VALUE = "giftcard:addvalue";
	public static String COMMAND_VOID = "giftcard:void";
	/**
	 * Set only while processTransaction waits on the SOAP call, so an overlapping request is
	 * turned away instead of being sent twice.
	 */
	private boolean isProcessing;


	public GiftCard(String _amount, String _encryptedGCData, String maskedCard,
	                SoapSecurityToken _token, Activity _parent)
	{
		amount = _amount;
		encryptedGCData = _encryptedGCData;
		maskedGCard = maskedCard;
		parent = _parent;

		// Without a given token, one is built from the stored sourceKey and sourcePin settings.
		if (_token == null)
		{
			token = new SoapSecurityToken(
					((AppSettings) _parent.getApplication()).getDBWrapper().getSetting("sourceKey"
					), ((AppSettings) _parent.getApplication()).getDBWrapper()
					.getSetting("sourcePin"));
		}
		else
			token = _token;

	}

	public String getEncryptedGCData()
	{
		return encryptedGCData;
	}

	public void setEncryptedGCData(String encryptedGCData)
	{
		this.encryptedGCData = encryptedGCData;
	}

	public String getMaskedGCard()
	{
		return maskedGCard;
	}

	public void setMaskedGCard(String maskedGCard)
	{
		this.maskedGCard = maskedGCard;
	}

	public String getAmount()
	{
		return amount;
	}

	public void setAmount(String amount)
	{
		this.amount = amount;
	}

	/**
	 * Replaces ht, so any command or amount put in earlier is dropped. The request token is always
	 * rebuilt from the settings, not taken from the token field.
	 */
	public void intialize()
	{
		ht = new Hashtable<String, Object>();
		ht.put("software", ((AppSettings) parent.getApplication()).getSoftware());
		ht.put("encryptedData", encryptedGCData);
		ht.put("card", maskedGCard);
		SoapSecurityToken token = new SoapSecurityToken(
				((AppSettings) parent.getApplication()).getDBWrapper().getSetting("sourceKey"),
				((AppSettings) parent.getApplication()).getDBWrapper().getSetting("sourcePin"));
		ht.put("token", token);
	}

	/**
	 * Returns at once; the result arrives later in response through onPostExecute.
	 */
	public void sale(String amount)
	{
		MODE = SALE;
		ht.put("command", COMMAND_SALE);
		ht.put("amount", amount);
		new SubmitTransactionTask().execute();
	}

	public void refund()
	{
		MODE = REFUND;
		ht.put("command", COMMAND_REFUND);
	}

	/**
	 * MODE is set before intialize, and the new ht is filled before the call blocks on the current
	 * thread.
	 */
	public SoapTransactionResponse activate(String amount)
	{
		MODE = ACTIVATE;
		intialize();
		ht.put("command", COMMAND_ACTIVATE);
		ht.put("amount", amount);

		return processTransaction();

	}

	public SoapTransactionResponse addValue(String amount)
	{
		MODE = ADD_VALUE;
		ht.put("amount", amount);
		ht.put("command", COMMAND_ADD_VALUE);
		return processTransaction();
	}

	public SoapTransactionResponse balance()
	{
		MODE = BALANCE;
		intialize();

		ht.put("command", COMMAND_BALANCE);
		ht.put("encryptedData", encryptedGCData);

		return processTransaction();
	}

	public void voidTransaction()
	{
		MODE = VOID;
		ht.put("command", COMMAND_VOID);

	}

	public void transfer(String amount, String maskedGCard)
	{
		MODE = TRANSFER;
		ht.put("command", COMMAND_TRANSFER);
	}

	/**
	 * Must run before intialize, which copies encryptedGCData into ht; afterwards encryptedGCData
	 * holds the Base64 text of these bytes.
	 */
	public void setBytes(byte[] t)
	{
		bytes = t;

		encryptedGCData = Base64.encodeBytes(bytes);

	}
	
	/**
	 * OK submits the same ht and MODE again on a new background task; Cancel only closes the
	 * dialog.
	 */
	private void showDialog(String text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle("Connection Error");
		builder.setMessage(text);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				new SubmitTransactionTask().execute();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Returns null both when the call gives no result and when another request is in progress.
	 * Error codes 1339 and 1338 only choose which string resource is logged.
	 */
	private SoapTransactionResponse processTransaction()
	{
		SoapTransactionResponse result = null;

		if (!isProcessing)
		{
			log("Processing GC Transaction");
			isProcessing = true;
			result = new SoapService((AppSettings) parent.getApplication())
					.runGCSaleTransaction(ht, encryptedGCData);
			isProcessing = false;

			if (result != null)
			{
				log("errorGC: " + result.getError());
				if (result.getErrorCode() == 1339)
				{
					log(parent.getString(R.string.error_timeoutConnection));
				}
				else if (result.getErrorCode() == 1338)
				{
					log(parent.getString(R.string.error_timeoutSocket));
				}
				else if (result.getError().equals("Unable to parse mag stripe data.")
						|| result.getError().contains("Invalid Card Number (1)"))
				{
					log("retrying swiping");
				}

			}
			else
			{
				log("result is null!");
				// From the background task, onPostExecute shows this dialog instead.
				if (Looper.myLooper() == Looper.getMainLooper())
					showDialog(parent.getString(R.string.error_connection));
			}
		}
		else
		{
			// Also reached from the background task, so the dialog is shown on the UI thread.
			parent.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showDialog("Previous Transaciton Still Processing");
				}
			});
		}
		return result;
	}

	/**
	 * doInBackground runs processTransaction off the UI thread, and onPostExecute handles the
	 * result back on the UI thread.
	 */
	private class SubmitTransactionTask extends AsyncTask<String, Void, SoapTransactionResponse>
	{

		private long mStartTime;
		private UEConnection mUeConn;

		public SubmitTransactionTask()
		{
			mUeConn = new UEConnection();
		}

		@Override
		protected void onPreExecute()
		{
			mStartTime = System.currentTimeMillis();
		}

		@Override
		protected SoapTransactionResponse doInBackground(String... args)
		{
			return processTransaction();
		}

		@Override
		protected void onPostExecute(SoapTransactionResponse result)
		{
			// Stored even when null, so getResponse reflects the latest background attempt.
			response = result;
			if (result != null)
			{
				log("error: " + result.getError());

				if (result.getErrorCode() == 1339)
				{
					log(parent.getString(R.string.error_timeoutConnection));
				}
				else if (result.getErrorCode() == 1338)
				{
					log(parent.getString(R.string.error_timeoutSocket));
				}
				else if (result.getError().equals("Unable to parse mag stripe data.")
						|| result.getError().contains("Invalid Card Number (1)"))
				{
					log("retrying swiping");
				}

			}
			else
			{
				log("result is null!");
				showDialog(parent.getString(R.string.error_connection));
			}
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1)
	{
		// The write order must match readFromParcel field for field, or values are read into the
		// wrong fields.
		arg0.writeString(encryptedGCData);
		arg0.writeString(maskedGCard);
		arg0.writeSerializable(token);
		arg0.writeString(amount);
		arg0.writeInt(MODE);
	}

	public static final Parcelable.Creator<GiftCard> CREATOR =
			new Parcelable.Creator<GiftCard>()
			{
				public GiftCard createFromParcel(Parcel in)
				{
					return new GiftCard(in);
				}

				public GiftCard[] newArray(int size)
				{
					return new GiftCard[size];
				}
			};

	/**
	 * parent and ht stay null here; setParent must supply the activity before any operation reads
	 * settings or shows a dialog.
	 */
	public GiftCard(Parcel in)
	{
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in)
	{
		encryptedGCData = in.readString();
		maskedGCard = in.readString();
		token = (SoapSecurityToken) in.readSerializable();
		amount = in.readString();
		MODE = in.readInt();
	}

	public void setParent(Activity a)
	{
		parent = a;
	}

	public void setResponse(SoapTransactionResponse response2)
	{
		response = response2;

	}

	public SoapTransactionResponse getResponse()
	{
		return response;
	}

	/**
	 * BALANCE, ACTIVATE and ADD_VALUE resend synchronously with the stored amount, and ADD_VALUE
	 * needs ht already built. Every other mode returns the existing response unchanged.
	 */
	public SoapTransactionResponse performAction()
	{
		switch (MODE)
		{
			case BALANCE:
				response = balance();

				break;

			case ACTIVATE:
				response = activate(amount);
				break;
			case SALE:
				break;
			case ADD_VALUE:
				response = addValue(amount);

				break;
			case REFUND:

				break;
			case TRANSFER:

				break;

		}
		return response;
	}

	/**
	 * Expects one of the private codes 1 to 7; any other value makes performAction return response
	 * untouched.
	 */
	public void setMode(int mode)
	{
		MODE = mode;
	}

	private void log(String msg)
	{
	}

}
