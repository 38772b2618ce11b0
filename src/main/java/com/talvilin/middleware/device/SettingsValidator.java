/*
 * Combines the user's terminal config with the merchant's capabilities into the ClientState
 * feature flags, so EMV, contactless, debit stripe and tip adjust are each on only when the user
 * asks for it and the merchant allows it. Missing capabilities throw; a missing user config falls
 * back to the capabilities themselves.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.TerminalConfig;

class SettingsValidator {
	String tag= SettingsValidator.class.getSimpleName();
	protected boolean validate(TerminalConfig usersTerminaSettings, EmvTerminalConfig merchantCapabilities)
					throws MiddlewareErrorException {
		
		if (merchantCapabilities == null) {
			log("checkSettingsCompatibleOrThrow() merchantCapabilities is NULL");
			throw new MiddlewareErrorException(MiddlewareError.INVALID_TERMINAL_CONFIG,
							"merchantCapabilities is NULL");
		}
		
		TerminalConfig users_settings_in;
		if (usersTerminaSettings == null) {
			log("User Terminal Config not set");
			// With no user config, every feature ends up exactly as the merchant allows it.
			users_settings_in = merchantCapabilities;
		} else {
			users_settings_in = usersTerminaSettings;
		}
		
		log("users_settings_in: " + users_settings_in);
		log("merchantCapabilities: " + merchantCapabilities);
		
		// Works out to user AND merchant: user on with merchant off gives false; otherwise the
		// user's value, which is false whenever the user has it off.
		if (users_settings_in.isEnable_emv() && !merchantCapabilities.isEnable_emv()) {
			ClientState.emvEnabled = false;
		} else {
			ClientState.emvEnabled = users_settings_in.isEnable_emv();
		}

		if (users_settings_in.isEnable_contactless() && !merchantCapabilities.isEnable_contactless()) {
			ClientState.contactlessEnabled = false;
		} else {
			ClientState.contactlessEnabled = users_settings_in.isEnable_contactless();
		}

		// a debit or tip setting the merchant does not support turns the feature off
		if (!users_settings_in.isEnable_debit_msr() || merchantCapabilities.isEnable_debit_msr()) {
			ClientState.debitMsrEnabled = users_settings_in.isEnable_debit_msr();
		} else {
			ClientState.debitMsrEnabled = false;
		}

		if (!users_settings_in.isEnable_tip_adjust() || merchantCapabilities.isEnable_tip_adjust()) {
			ClientState.tipAdjustEnabled = users_settings_in.isEnable_tip_adjust();
		} else {
			ClientState.tipAdjustEnabled = false;
		}

		// Copied from the merchant's quick chip flag, whatever the user config says.
		ClientState.supportsPartial = merchantCapabilities.getQuickChipEnabled();
		
		return true;
	}

	void log(String string) {
	}

}
