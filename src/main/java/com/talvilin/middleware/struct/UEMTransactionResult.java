/*
 * Holds the outcome of one card transaction (chip tag data, gateway results, receipt fields, CVM
 * code, error and fallback state) and carries it between components as an Android Parcel. Callers
 * fill it through setters; getters then derive card brand, last four digits, tender type and
 * signature need from the tag map and the cvmResult and pinBlock fields. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, since Parcel data carries no
 * field names.
 */
package com.talvilin.middleware.struct;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.util.Log;

import com.talvilin.middleware.publicclasses.UEMConstants;

import java.util.HashMap;
import java.util.TreeMap;

@Keep
public class UEMTransactionResult implements Parcelable {

    /**
     * Parcelable factory; createFromParcel and newArray forward to typed helpers that build
     * through the Parcel constructor.
     */
    public static final Creator<UEMTransactionResult> CREATOR = new Creator() {
        public UEMTransactionResult readFromParcel(Parcel inP) {
            return new UEMTransactionResult(inP);
        }

        public UEMTransactionResult[] createArray(int size) {
            return new UEMTransactionResult[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    };
    /**
     * Integer CVM codes; CvmResult declares its constants in this same 0-6 order, which
     * getCvmResult relies on.
     */
    public static final int PIN_ONLINE = 0;
    public static final int PIN_OFFLINE_ENCR = 1;
    public static final int PIN_OFFLINE_PLAIN = 2;
    public static final int SIGNATURE_REQ = 3;
    public static final int FAIL_CVM = 4;
    public static final int NO_CVM_REQ = 5;
    public static final int NOT_AVAILABLE = 6;
    UEMConstants.CardEntryMode entryMode;
    private HashMap<String, String> gatewayTransactionResults;
    /**
     * -1 means no CVM result was set, which getCvmResult reports as NOT_AVAILABLE.
     */
    private int cvmResult = -1;
    private TreeMap<String, String> receipt;
    /**
     * Map from tag name to hex value, read by getCardType, getLastFourOfCard and getTenderType and
     * exposed as ICC data.
     */
    private HashMap<String, String> authtags;
    private String transResponseCode;
    private String dataSource;
    private String rawGatewayResponse;
    private HashMap<String, String> transData;
    private FallbackStatus fallbackStatus;
    private String app_dec_err;
    private boolean hasError;
    private boolean pinBlock = false;
    /**
     * Starts as NO_ERROR; the hasError flag is set separately and is not derived from it.
     */
    private UE_ERROR error = UE_ERROR.NO_ERROR;

    private boolean signatureRequired = false;


    /**
     * Leaves cvmResult at -1, no PIN block and NO_ERROR, with every map null until set.
     */
    public UEMTransactionResult() {

    }


    /**
     * Mirrors writeToParcel field for field.
     */
    public UEMTransactionResult(Parcel inP) {
        gatewayTransactionResults = (HashMap<String, String>) inP.readSerializable();
        cvmResult = inP.readInt();
        receipt = (TreeMap<String, String>) inP.readSerializable();
        authtags = (HashMap<String, String>) inP.readSerializable();
        transResponseCode = inP.readString();
        dataSource = inP.readString();
        rawGatewayResponse = inP.readString();
        transData = (HashMap<String, String>) inP.readSerializable();
        app_dec_err = inP.readString();
        // The booleans were written with writeSerializable, so they come back as Boolean objects
        // and are unboxed here.
        hasError = (Boolean) inP.readSerializable();
        error = (UE_ERROR) inP.readSerializable();
        signatureRequired = (Boolean) inP.readSerializable();
        pinBlock = (Boolean) inP.readSerializable();
        fallbackStatus = (FallbackStatus) inP.readSerializable();
        entryMode = (UEMConstants.CardEntryMode) inP.readSerializable();
    }

    /**
     * Exactly four chars are returned as-is, fewer throw, longer values keep their last four;
     * 4111111111111111 gives 1111.
     */
    private String stripLastFour(String cardNumber) {
        if (cardNumber.length() == 4)// already full
            return cardNumber;
        else if (cardNumber.length() <= 4)
            throw new IllegalArgumentException("Not enough card data!");
        return cardNumber.substring(cardNumber.length() - 4);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns Unknown when tags are absent, tag 5A is missing, the length is outside 13-16, or no
     * brand range matches.
     */
    public String getCardType() {
        if (authtags != null) {
            if (authtags.containsKey("5A")) {
                // Every F becomes 0 and still counts toward the length checked below.
                String cardNumber = authtags.get("5A").replace("F", "0");
                int len = cardNumber.length();
                if (len < 13 || len > 16)
                    return "Unknown";
                // The first eight digits form the prefix compared against each brand range; a
                // non-digit among them makes parseInt throw NumberFormatException. Example:
                // 4111111111111111 gives 41111111 with length 16, which matches Visa.
                int iin = Integer.parseInt(cardNumber.substring(0, 8));
                Log.d(UEMTransactionResult.class.getSimpleName(), Integer.toString(iin));
                //enRoute (has a leading 2, and is 15 digits long)
                if (iin >= 20000000 && iin <= 29999999 && len == 15) {
                    return "enRoute";
                }
                //Visa (leading 4, 13 or 16 digits)
                else if (iin >= 40000000 && iin <= 49999999 && (len == 13 || len == 16)) {
                    return "Visa";
                }
                //Mastercard (51-55 with 16 digits, or 36 with 14 digits)
                else if ((iin >= 51000000 && iin <= 55999999 && len == 16)
                        || (iin >= 36000000 && iin <= 36999999 && len == 14)) {
                    return "Master Card";
                }
                //Amex (34 or 37, 15 digits)
                else if ((iin >= 37000000 && iin <= 37999999
                        || (iin >= 34000000 && iin <= 34999999)) && len == 15) {
                    return "American Express";
                }
                //Diners (300-305, 38 or 393-394, 14 digits)
                else if (((iin >= 39300000 && iin <= 39499999) || (iin >= 30000000 && iin <= 30599999) || (iin >= 38000000 && iin <= 38999999)) && len == 14) {
                    return "Diners";
                }

                //Discover (6011 or 644-659, 16 digits)
                else if ((iin >= 60110000 && iin <= 60119999) && len == 16 || (iin >= 64400000 && iin <= 65999999 && len == 16)) {
                    return "Discover";
                }

                //JCB (3083-3329 or 3528-3589, 16 digits)
                else if (((iin >= 30830000 && iin <= 33299999) || (iin >= 35280000 && iin <= 35899999)) && len == 16) {
                    return "JCB";
                }
            }
        }
        return "Unknown";
    }

    /**
     * Looks up CvmResult.values() by ordinal, so a code of 0-6 maps to the constant of that value;
     * a code above 6 throws inside the try, is printed, and the method returns null.
     */
    public CvmResult getCvmResult() {
        if (cvmResult < 0)
            return CvmResult.NOT_AVAILABLE;
        else {
            CvmResult result = null;
            try {
                result = CvmResult.values()[cvmResult];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public UE_ERROR getError() {
        return error;
    }

    /**
     * A null status reads as NO_FALLBACK.
     */
    public FallbackStatus getFallbackStatus() {
        if (fallbackStatus == null)
            return FallbackStatus.NO_FALLBACK;
        return fallbackStatus;
    }

    public HashMap<String, String> getGatewayTransactionResults() {
        return gatewayTransactionResults;
    }

    public HashMap<String, String> getICCData() {
        return authtags;
    }

    /**
     * Uses tag 5A as stored, without the F replacement done in getCardType; a value shorter than
     * four chars makes stripLastFour throw.
     */
    public String getLastFourOfCard() {
        if (authtags != null && authtags.containsKey("5A")) {
            return stripLastFour(authtags.get("5A"));
        }

        return "Failed to get last four digits of card.";
    }

    public String getRawGatewayResponse() {
        return rawGatewayResponse;
    }

    public TreeMap<String, String> getReceiptData() {
        return receipt;
    }

    /**
     * Will determine the tender type by the encoded data in the ICC. For
     * magstripe, DFBE07 gives credit or debit; otherwise the entry mode in
     * 9F39 is used (91 indicates contactless)
     *
     * @return TenderType, UNKNOWN if it cannot be determined
     */
    public TenderType getTenderType() {
        // Without tag data nothing can be inferred, so the result is UNKNOWN.
        if (authtags == null)
            return TenderType.UNKNOWN;

        // DFBE07 is checked first; a value other than 01 or 02 falls through to the 9F39 check.
        if (authtags.containsKey("DFBE07")) {
            if (authtags.get("DFBE07").equals("01"))
                return TenderType.MSR_CREDIT;
            else if (authtags.get("DFBE07").equals("02"))
                return TenderType.MSR_DEBIT;
        }
        if (authtags.containsKey("9F39")) {

            String entryMode = authtags.get("9F39");

            // 02, 90 and 80 all map to MSR_CREDIT and both 05 and 95 to CHIP_CARD; an unlisted
            // value, like a missing tag, ends as UNKNOWN.
            switch (entryMode) {
                case "05":
                    return TenderType.CHIP_CARD;
                case "07":
                    return TenderType.CONTACTLESS_ICC;
                case "01":
                    return TenderType.MANUAL_KEYED;
                case "91":
                    return TenderType.CONTACTLESS;
                case "02":
                case "90":
                case "80":
                    return TenderType.MSR_CREDIT;
                case "95":
                    return TenderType.CHIP_CARD;
            }
        }
        return TenderType.UNKNOWN;

    }

    public HashMap<String, String> getTransData() {
        return transData;
    }

    public String getTransResponseCode() {
        return transResponseCode;
    }

    public boolean hasError() {
        return hasError;
    }

    public boolean isSignatureRequired() {
        // Computed only from cvmResult and pinBlock: true unless the code is NO_CVM_REQ (5) or a
        // PIN block was flagged, so the default -1 without a PIN block gives true.
        return (cvmResult != NO_CVM_REQ && !pinBlock);
    }

    public void setCvmResult(int cvmResult) {
        this.cvmResult = cvmResult;
    }

    public void setDataSource(String s) {
        dataSource = s;
    }

    public void setEntryMode(UEMConstants.CardEntryMode entryMode) {
        this.entryMode = entryMode;
    }

    public void setError(UE_ERROR error) {
        this.error = error;
    }

    public void setFallbackStatus(FallbackStatus fallbackStatus) {
        this.fallbackStatus = fallbackStatus;
    }

    public void setGatewayTransactionResults(HashMap<String, String> res) {
        gatewayTransactionResults = res;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setICCData(HashMap<String, String> iccData) {
        authtags = iccData;
    }

    public void setPinBlock(boolean pinB) {
        pinBlock = pinB;
    }

    public void setRawGatewayResponse(String resp) {
        rawGatewayResponse = resp;
    }

    public void setReceiptData(TreeMap<String, String> receipt) {
        this.receipt = receipt;
    }

    public void setTransData(HashMap<String, String> data) {
        transData = data;
    }

    public void setTransResponseCode(String code) {
        transResponseCode = code;
    }

    public void signatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the Parcel layout the Parcel constructor reads; adding or
        // moving a field needs the same change on both sides.
        dest.writeSerializable(gatewayTransactionResults);
        dest.writeInt(cvmResult);
        dest.writeSerializable(receipt);
        dest.writeSerializable(authtags);
        dest.writeString(transResponseCode);
        dest.writeString(dataSource);
        dest.writeString(rawGatewayResponse);
        dest.writeSerializable(transData);
        dest.writeString(app_dec_err);
        dest.writeSerializable(hasError);
        dest.writeSerializable(error);
        dest.writeSerializable(signatureRequired);
        dest.writeSerializable(pinBlock);
        dest.writeSerializable(fallbackStatus);
        dest.writeSerializable(entryMode);
    }

    /**
     * Result type of getTenderType; each constant carries a readable description.
     */
    public enum TenderType {
        MSR_CREDIT("Credit Card Swipe"), MSR_DEBIT("Debit Card Swipe With Pin Entered"), MANUAL_KEYED(
                "Manually Key Credit Card"), CONTACTLESS("Contactless Credit Card MSR"), CONTACTLESS_ICC(
                "Contactless Credit Card ICC"), CHIP_CARD("Card Chip"), UNKNOWN("Unknown or no tender"), FALLBACK(
                "Transaction Fellback to Mag Swipe");

        private final String description;

        TenderType(String description) {
            this.description = description;
        }
    }

    /**
     * Reason a transaction fell back from the chip; getFallbackStatus substitutes NO_FALLBACK for
     * an unset value.
     */
    public enum FallbackStatus {
        FALLBACK_NOAPPS("Fallback because no compatible payment applications found (AID)"), FALLBACK_NOREAD(
                "Fallback because device was not able to read from chip"), NO_FALLBACK("Not a fallback transaction");

        private final String description;

        FallbackStatus(String desc) {
            this.description = desc;
        }
    }

    /**
     * Declaration order must stay aligned with each value, since getCvmResult looks constants up
     * by ordinal rather than by this field.
     */
    public enum CvmResult {
        PIN_ONLINE(UEMTransactionResult.PIN_ONLINE), PIN_OFFLINE_ENCR(UEMTransactionResult.PIN_OFFLINE_ENCR),
        PIN_OFFLINE_PLAIN(UEMTransactionResult.PIN_OFFLINE_PLAIN), SIGNATURE_REQ(UEMTransactionResult.SIGNATURE_REQ),
        FAIL_CVM(UEMTransactionResult.FAIL_CVM), NO_CVM_REQ(UEMTransactionResult.NO_CVM_REQ),
        NOT_AVAILABLE(UEMTransactionResult.NOT_AVAILABLE);

        private final int value;

        CvmResult(int val) {
            this.value = val;
        }
    }
}
