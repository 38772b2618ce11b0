package com.talvilin.library.device;

import java.io.Serializable;

/**
 * Phone and card reader details that travel with a card read (extra "deviceobject"). SoapService
 * appends them to the gateway software string as make, model, serialno, swiper and firmware.
 * Text values start empty, so an unset value is sent blank and getSwiper() is never null.
 */
public class DeviceObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Reader name: "Woosim", "Shuttle" or "IPJack". */
	private String swiper = "";
	private String phoneMake = "";
	private String phoneModel = "";
	private String serialNo = "";
	private String firmware = "";
	/** Reader name reported by the reader itself. */
	private String device = "";
	/** Build.VERSION.SDK_INT of the phone. */
	private int androidVersion;

	public String getSwiper() {
		return swiper;
	}

	public void setSwiper(String swiper) {
		this.swiper = nz(swiper);
	}

	public String getPhoneMake() {
		return phoneMake;
	}

	public void setPhoneMake(String phoneMake) {
		this.phoneMake = nz(phoneMake);
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = nz(phoneModel);
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = nz(serialNo);
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = nz(firmware);
	}

	public void setDevice(String device) {
		this.device = nz(device);
	}

	public void setAndroidVersion(int androidVersion) {
		this.androidVersion = androidVersion;
	}

	private static String nz(String s) {
		return (s == null) ? "" : s;
	}
}
