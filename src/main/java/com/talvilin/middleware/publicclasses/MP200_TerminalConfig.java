package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Settings to apply to the MP200 reader device.
 */
@Keep
public class MP200_TerminalConfig {

    // Payment type enable/disable params
    private boolean enable_emv, enable_debit_msr, enable_debit_emv, enable_tip_adjust, enable_contactless, show_debit_option_msr;
    /**
     * Fields are not final, but nothing outside the constructor writes them.
     */
    private boolean enable_show_tip_prompt;

    /**
     * Payment Engine settings object.
     * @param enable_emv - EMV payments are enabled
     * @param enable_debit_msr - MSR Debit payments can be made
     * @param enable_debit_emv - EMV Debit payments can be made
     * @param enable_tip_adjust - Tip adjust is enabled
     * @param enable_contactless - Contactless payments are enabled
     * @param show_debit_option_msr - The debit option is shown for MSR payments
     * @param enable_show_tip_prompt - The tip prompt is enabled
     */
    public MP200_TerminalConfig(boolean enable_emv, boolean enable_debit_msr, boolean enable_debit_emv, boolean enable_tip_adjust, boolean enable_contactless,
            boolean show_debit_option_msr, boolean enable_show_tip_prompt) {
        // These are seven positional booleans of one type, so a swapped argument still compiles;
        // keep call sites in parameter order.
        this.enable_emv = enable_emv;
        this.enable_debit_msr = enable_debit_msr;
        this.enable_debit_emv = enable_debit_emv;
        this.enable_tip_adjust = enable_tip_adjust;
        this.enable_contactless = enable_contactless;
        this.show_debit_option_msr = show_debit_option_msr;
        this.enable_show_tip_prompt = enable_show_tip_prompt;
    }

    /**
     * There are no setters, so flags are fixed after construction; create a new instance to change
     * any of them.
     */
    public boolean isEnable_contactless() {
        return enable_contactless;
    }

    public boolean isEnable_debit_emv() {
        return enable_debit_emv;
    }

    public boolean isEnable_debit_msr() {
        return enable_debit_msr;
    }

    public boolean isEnable_emv() {
        return enable_emv;
    }

    public boolean isEnable_show_tip_prompt() {
        return enable_show_tip_prompt;
    }

    public boolean isEnable_tip_adjust() {
        return enable_tip_adjust;
    }

    public boolean isShow_debit_option_msr() {
        return show_debit_option_msr;
    }

}
