/*
 * Extends the base terminal configuration with a quick-chip flag and copies all five feature flags
 * into two inherited bit sets. Instances are built directly or through fromJson from gateway JSON.
 * The flag is folded into hashCode, toJson and toString on top of the base class output.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvTerminalConfig extends TerminalConfig {
    private boolean quickChipEnabled;


    /**
     * @param terminalId      Terminal ID
     * @param emvEnabled      EMV Enabled
     * @param debitEnabled    Debit Enabled
     * @param tipAdjust       Tip Adjust Enabled
     * @param contactless     Contactless Enabled
     * @param quickchipEnable Quickchip Enabled
     */
    public EmvTerminalConfig(String terminalId, boolean emvEnabled, boolean debitEnabled, boolean tipAdjust, boolean contactless, boolean quickchipEnable) {
        super(terminalId, emvEnabled, debitEnabled, tipAdjust, contactless);
        quickChipEnabled = quickchipEnable;
        // Bit layout shared by allparams and capabilities: 0 is EMV, 1 is debit, 2 is tip adjust,
        // 3 is contactless and 4 is quick chip. Both sets get the same values here.
        allparams = new BitSet(5);
        allparams.set(0, emvEnabled);
        allparams.set(1, debitEnabled);
        allparams.set(2, tipAdjust);
        allparams.set(3, contactless);
        allparams.set(4, quickchipEnable);

        capabilities = new BitSet(5);
        capabilities.set(0, emvEnabled);
        capabilities.set(1, debitEnabled);
        capabilities.set(2, tipAdjust);
        capabilities.set(3, contactless);
        capabilities.set(4, quickchipEnable);
    }

    /**
     * Folds one value into a running hash as h*37+val, and int overflow simply wraps around.
     */
    private int combineHash(int h, int val) {
        h *= 37;
        h += val;
        return h;
    }

    /**
     * With an "emv" object, EMV is on and each feature is read from inside that object, with a
     * missing key counting as false. For example, {"emv":{"debit":true}} turns debit on and the
     * rest off. Without "emv", only top-level "pin_debit" is read and every other flag is false.
     */
    public static EmvTerminalConfig fromJson(String termId, JSONObject json) throws JSONException {
        if (json.has("emv")) {
            JSONObject emv = json.getJSONObject("emv");
            return new EmvTerminalConfig(termId,
                    true,
                    emv.has("debit") && emv.getBoolean("debit"),
                    emv.has("tip_adjust") && emv.getBoolean("tip_adjust"),
                    emv.has("contactless") && emv.getBoolean("contactless"),
                    emv.has("quickchip") && emv.getBoolean("quickchip"));
        }
        return new EmvTerminalConfig(termId, false,
                json.has("pin_debit") && json.getBoolean("pin_debit"),
                false,
                false,
                false);
    }

    public boolean getQuickChipEnabled() {
        return quickChipEnabled;
    }

    @Override
    public int hashCode() {
        int ret = super.hashCode();
        // Example: a base hash of 10 becomes 370 with quick chip on and 371 with it off.
        ret = combineHash(ret, !quickChipEnabled ? 1 : 0);
        return ret;
    }

    @Override
    public JSONObject toJson() {
        JSONObject superJson = super.toJson();
        try {
            superJson.put("quickchip", quickChipEnabled);
            return superJson;

        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and null is returned instead of the
            // base JSON.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + "\nenable_quickChip: " + quickChipEnabled;
    }
}
