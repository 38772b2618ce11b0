/*
 * Holds one device's payment options as four booleans, plus a device name and a config label. At
 * construction the flags are mirrored into two BitSets with the same bit order: 0 EMV, 1 MSR
 * debit, 2 tip adjust, 3 contactless. The two static factories build fixed MP200 presets, and the
 * label is derived from the tip-adjust flag. hashCode folds the name, label and flags together
 * with a multiply-by-37 step, while toJson and toString export the name and flags but not the
 * label or the bits.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TerminalConfig {

    /**
     * configName starts as "custom", but the constructor always replaces it, so a constructed
     * object never keeps that value.
     */
    private String device_name, configName = "custom";
    private boolean enable_emv, enable_debit_msr, enable_tip_adjust, enable_contactless;
    public BitSet capabilities;
    public BitSet allparams;

    public TerminalConfig(String device_name, boolean enable_emv, boolean enable_debit_msr, boolean enable_tip_adjust, boolean enable_contactless) {
        this.device_name = device_name;
        this.enable_emv = enable_emv;
        this.enable_debit_msr = enable_debit_msr;
        this.enable_tip_adjust = enable_tip_adjust;
        this.enable_contactless = enable_contactless;
        // The label follows the tip-adjust flag: true gives "Tip Adjust" and false gives "All
        // CVM". The factories below then assign the same label again.
        this.configName = (enable_tip_adjust ? "Tip Adjust" : "All CVM");

        // The BitSet size argument is only a capacity hint. Both sets use bits 0 to 3, and no
        // other method of this class writes them.
        allparams = new BitSet(5);

        allparams.set(0, enable_emv);        // EMV
        allparams.set(1, enable_debit_msr);        // MSR Debit
        allparams.set(2, enable_tip_adjust);        // Tip Adjust
        allparams.set(3, enable_contactless);        // contactless

        capabilities = new BitSet(4);

        capabilities.set(0, enable_emv);        // EMV
        capabilities.set(1, enable_debit_msr);        // MSR Debit
        capabilities.set(2, enable_tip_adjust);        // Tip Adjust
        capabilities.set(3, enable_contactless);        // contactless
    }

    /**
     * One mixing step: for result 937 and code 0 it returns 37 * 937 + 0 = 34669, and int overflow
     * wraps silently.
     */
    private int calcResult (int result, int code) {
        return 37 * result + code;
    }
    
    public static final TerminalConfig getAllCVMConfig() {
        TerminalConfig toReturn = new TerminalConfig("MP200", true, true, false, true);
        toReturn.configName = "All CVM";
        return toReturn;
    }

    public static final TerminalConfig getTipAdjustConfig() {
        TerminalConfig toReturn = new TerminalConfig("MP200", true, false, true, true);
        toReturn.configName = "Tip Adjust";
        return toReturn;
    }

    /**
     * Returns the field itself, so changes the caller makes to it show up in this object.
     */
    public BitSet getBitSet() {
        return allparams;
    }

    public BitSet getCapabilitiesBitSetOnly() {
        return capabilities;
    }

    public String getConfigName() {
        return configName;
    }

    public String getDeviceName() {
        return device_name;
    }

    /**
     * Starts at 937, then applies six mixing steps, where each flag adds 1 when false and 0 when
     * true. device_name must be non-null or this throws NullPointerException; configName is never
     * null here.
     */
    @Override
    public int hashCode() {
        int result = 937;
        result = calcResult(result, device_name.hashCode());
        result = calcResult(result, configName.hashCode());
        result = calcResult(result, !enable_emv ? 1 : 0);
        result = calcResult(result, !enable_debit_msr ? 1 : 0);
        result = calcResult(result, !enable_tip_adjust ? 1 : 0);
        result = calcResult(result, !enable_contactless ? 1 : 0);
        return result;
    }

    public boolean isEnable_contactless() {
        return enable_contactless;
    }

    public boolean isEnable_debit_msr() {
        return enable_debit_msr;
    }

    public boolean isEnable_emv() {
        return enable_emv;
    }

    public boolean isEnable_tip_adjust() {
        return enable_tip_adjust;
    }

    public void setDevice_name(
            String device_name) {
        this.device_name = device_name;
    }

    public void setEnable_contactless(boolean enable_contactless) {
        this.enable_contactless = enable_contactless;
    }

    public void setEnable_debit_msr(boolean enable_debit_msr) {
        this.enable_debit_msr = enable_debit_msr;
    }

    public void setEnable_emv(boolean enable_emv) {
        this.enable_emv = enable_emv;
    }

    public void setEnable_tip_adjust(boolean enable_tip_adjust) {
        this.enable_tip_adjust = enable_tip_adjust;
    }

    /**
     * On Android's JSONObject, putting a null device_name removes the key instead of storing null,
     * so the key is then absent.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("device_name", device_name);
            jo.put("enable_emv", enable_emv);
            jo.put("enable_debit_msr", enable_debit_msr);
            jo.put("enable_tip_adjust", enable_tip_adjust);
            jo.put("enable_contactless", enable_contactless);
        } catch (JSONException e) {
            // ignored, the partially filled object is returned
        }
        return jo;
    }

    @Override
    public String toString() {

        return "device_name: " + device_name
                + "\nenable_emv: " + enable_emv
                + "\nenable_debit_msr: " + enable_debit_msr
                + "\nenable_tip_adjust: " + enable_tip_adjust
                + "\nenable_contactless: " + enable_contactless;
    }
}
