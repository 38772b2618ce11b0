/*
 * Shows the stored card for a quick sale, quick credit or pending order and, on Process, hands it
 * to ProcessScreen and then TransactionResult. Type 104 carries a PendingTransaction in the
 * "transaction" extra; any other type carries a Transaction that convertTransactionToPending turns
 * into one, alongside a SoapTransactionDetail built from the same values. Results chain through
 * onActivityResult: a successful PROCESS opens the result screen under RESULTS, and a RESULTS
 * return finishes this screen, passing RESULT_OK data back when given.
 */
package com.talvilin.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvilin.library.classes.CurrencyAmount;
import com.talvilin.library.classes.PendingTransaction;
import com.talvilin.library.classes.SoapSecurityToken;
import com.talvilin.library.soap.SoapCustomerTransactionRequest;
import com.talvilin.library.soap.SoapTransactionDetail;
import com.talvilin.library.struct.Transaction;

public class QuickPay_SavedCard extends Activity {

    //Activity Results
    private static final int PROCESS = 0;
    private static final int RESULTS = 1;

    //Quick Pay Credit Value
    private static final int QUICK_CREDIT = 100;

    //Fields
    private EditText mCvv;
    /**
     * Set only for types other than 104; for 104 mPending is set instead, and each path reads only
     * its own object.
     */
    private Transaction mTransaction;
    private AppSettings mApp;
    private PendingTransaction mPending;


    /**
     * Forwarded to both ProcessScreen and TransactionResult.
     */
    private boolean isGiftCard = false;

    private int mTransactionType;

    /******************************Activity lifecycle methods******************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.quickpay_savedcard);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_address);
        mApp = (AppSettings)getApplication();

        // The type is read first because it decides which class the "transaction" extra is cast
        // to.
        mTransactionType = getIntent().getExtras().getInt("transactionType");
        if(mTransactionType == 104){
            mPending = (PendingTransaction)getIntent().getSerializableExtra("transaction");
        }
        else{
            mTransaction = (Transaction)getIntent().getSerializableExtra("transaction");
        }

        isGiftCard = getIntent().getBooleanExtra(AppSettings.KEY_IS_GIFTCARD, false);

        if (getResources().getBoolean(R.bool.isTablet) == false) {
            //phones are kept in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initializeUi();
    }

    private void initializeUi(){
        TextView title = (TextView) findViewById(R.id.mytitle);
        Button submit = (Button)findViewById(R.id.mybutton);
        TextView invoice = (TextView)findViewById(R.id.status_left);
        TextView amount = (TextView)findViewById(R.id.status_right);
        TextView cardName = (TextView)findViewById(R.id.quickpay_savedcard_name);
        TextView cardNumber = (TextView)findViewById(R.id.quickpay_savedcard_number);
        ImageView cardImage = (ImageView)findViewById(R.id.quickpay_savedcard_image);
        TextView cvvLabel = (TextView)findViewById(R.id.quickpay_savedcard_cvv_label);
        mCvv = (EditText)findViewById(R.id.quickpay_savedcard_cvv);

        title.setText(R.string.title_cardInfo);
        submit.setText(R.string.button_process);

        if(mTransactionType == 104){
            invoice.setText(String.format(getString(R.string.text_invoiceNumber), mPending.getInvoice()));
            amount.setText(mPending.getTotalAmount().toCurrencyString());

            cardName.setText(mPending.getCardHolder());
            cardNumber.setText(mPending.getCardNumber());
            cardImage.setImageResource(mPending.getCardType().getImageResourceId());
        }else{
            invoice.setText(String.format(getString(R.string.text_invoiceNumber), mTransaction.getInvoice()));
            // The Transaction keeps its amount as text, so "$" is prefixed here, while the pending
            // path formats a currency amount.
            amount.setText("$" + mTransaction.getAmount());

            cardName.setText(mTransaction.getCardHolder());
            cardNumber.setText(mTransaction.getCardNumber());
            cardImage.setImageResource(mTransaction.getCardType().getImageResourceId());
        }

        // The CVV is hidden for quick credit, but the empty field is still read into the pending
        // transaction.
        if(mTransactionType == QUICK_CREDIT){
            cvvLabel.setVisibility(View.INVISIBLE);
            mCvv.setVisibility(View.INVISIBLE);
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processTransaction();
            }
        });
    }

    private void processTransaction() {
        // Built from the sourceKey and sourcePin settings and sent on both paths.
        SoapSecurityToken token = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"),
                mApp.getDBWrapper().getSetting("sourcePin"));
        if (mTransactionType == 104) {
            mPending.setCvv(mCvv.getText().toString());
            // The pending path reuses this screen's intent, so every incoming extra reaches
            // ProcessScreen along with the original reference number and option "order".
            Intent processIntent = getIntent();
            processIntent.setClass(this, ProcessScreen.class);
            processIntent.putExtra(AppSettings.KEY_IS_GIFTCARD, isGiftCard);

            processIntent.putExtra("token", token);
            processIntent.putExtra("refnum", mPending.getOriginalTransRefNum());

            processIntent.putExtra("transaction", mPending);
            processIntent.putExtra("option", "order");

            startActivityForResult(processIntent, PROCESS);
        } else {
            //convert transaction to PendingTransaction
            PendingTransaction pending = convertTransactionToPending();
            SoapTransactionDetail details = new SoapTransactionDetail();

            //Set Transaction Details
            details.setAmount(pending.getTotalAmount());
            details.setInvoice(mTransaction.getInvoice());
            details.setTip(new CurrencyAmount(mTransaction.getTip()));
            details.setOrderID(mTransaction.getOrderId());
            details.setDescription(mTransaction.getDescription());
            details.setComments(mTransaction.getDescription());
            details.setPONum(mTransaction.getPoNum());
            details.setTax(new CurrencyAmount(pending.getTax()));
            // Subtotal is total minus tax minus tip; for example 10.80 - 0.80 - 1.00 gives 9.00.
            details.setSubtotal(details.getAmount().subtract(details.getTax()).subtract(details.getTip()));
            details.setTerminal(mApp.getDBWrapper().getSetting("orderTerminalNumber"));

            //Intent extras
            Bundle extras = getIntent().getExtras();

            //Create Intent
            Intent processIntent = new Intent(this, ProcessScreen.class);

            // Incoming extras are copied first so the explicit values put below replace any extras
            // with the same key.
            if (extras != null) {
                processIntent.putExtras(extras);
            }

            processIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            processIntent.putExtra(AppSettings.KEY_IS_GIFTCARD, isGiftCard);
            processIntent.putExtra("amount", pending.getTotalAmount().toString());
            processIntent.putExtra("tax", pending.getTax());
            processIntent.putExtra("tip", mTransaction.getTip());
            processIntent.putExtra("desc", mTransaction.getDescription());
            processIntent.putExtra("invoice", mTransaction.getInvoice());
            processIntent.putExtra("ponum", mTransaction.getPoNum());
            processIntent.putExtra("command", pending.getCommand());
            processIntent.putExtra("token", token);
            processIntent.putExtra("details", details);
            processIntent.putExtra("transactionType", mTransactionType);

            // Type 103 sends a customer transaction request wrapping the software name and
            // details; every other type sends the saved transaction's reference number.
            if (mTransactionType == 103) {
                //Create Transaction Data Object
                SoapCustomerTransactionRequest soapCustomerTransactionRequest = new SoapCustomerTransactionRequest();
                soapCustomerTransactionRequest.setSoftware(mApp.getSoftware());
                soapCustomerTransactionRequest.setDetails(details);
                processIntent.putExtra("request", soapCustomerTransactionRequest);
            }
            else {
                processIntent.putExtra("refnum", mTransaction.getRefNum());
            }

            // Replaces the Transaction copied in with the incoming extras by its pending form.
            processIntent.putExtra("transaction", pending);

            startActivityForResult(processIntent, PROCESS);
        }
    }

    /**
     * Copies the amounts, text fields and card details into a new PendingTransaction; the CVV is
     * taken from the field at the moment of the call.
     */
    private PendingTransaction convertTransactionToPending(){
        PendingTransaction pending = new PendingTransaction();
        pending.setTax(mTransaction.getTax());
        pending.setTotalAmount(new CurrencyAmount(mTransaction.getAmount()));
        pending.setTipAmount(new CurrencyAmount(mTransaction.getTip()));
        pending.setDescription(mTransaction.getDescription());
        pending.setInvoice(mTransaction.getInvoice());
        pending.setPonum(mTransaction.getPoNum());
        // Quick credit maps to "quickcredit"; every other type here maps to "quicksale".
        if(mTransactionType == QUICK_CREDIT){
            pending.setCommand("quickcredit");
        }
        else{
            pending.setCommand("quicksale");
        }
        pending.setCardNumber(mTransaction.getCardNumber());
        pending.setCardType(mTransaction.getCardType());
        pending.setCvv(mCvv.getText().toString());

        pending.setCardExpire(mTransaction.getCardExpiration());
        pending.setCardHolder(mTransaction.getCardHolder());
        pending.setAvsStreet(mTransaction.getAvsStreet());
        pending.setAvsZip(mTransaction.getAvsZip());
        return pending;
    }

    /**
     * onActivityResult - show the result screen after processing, then pass its result back
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PROCESS:
                // A failed or cancelled process leaves this screen open so the user can retry.
                if(resultCode == RESULT_OK){
                    Intent activityIntent = new Intent(QuickPay_SavedCard.this, TransactionResult.class);
                    activityIntent.putExtra(AppSettings.KEY_IS_GIFTCARD, isGiftCard);
                    // All extras from the processing result are handed to the result screen.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtras(data.getExtras());

                    startActivityForResult(activityIntent, RESULTS);
                }
                break;
            case RESULTS:
                if(resultCode == RESULT_OK){
                    setResult(RESULT_OK, data);
                }
                // Finishes after the result screen whatever its result code, with no exit
                // animation.
                finish();
                overridePendingTransition(0, 0);
                break;
        }
    }
}
