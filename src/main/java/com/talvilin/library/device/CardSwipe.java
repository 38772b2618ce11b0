package com.talvilin.library.device;

import java.io.Serializable;

import com.talvilin.library.enums.Payment;

/**
 * One card read, as SwiperService hands it to the screens in Message.obj (MSG_SWIPE_SUCCESS).
 * The card number may be masked ("4111********1111"); swipeData is the text sent on to the
 * gateway as encryptedData and rawData the bytes the reader returned.
 */
public class CardSwipe implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cardNumber;
	private String cardHolder;
	private Payment cardType = Payment.UNKNOWN;
	/** MMYY, as read from the track. */
	private String expiration;
	private String swipeData;
	/** Never null, so callers can take its length or build a String from it. */
	private byte[] rawData = new byte[0];
	/** Phone and reader details that go with this read. */
	private DeviceObject dobj;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public Payment getCardType() {
		return cardType;
	}

	/** A null type is kept as UNKNOWN. */
	public void setCardType(Payment cardType) {
		this.cardType = (cardType == null) ? Payment.UNKNOWN : cardType;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getSwipeData() {
		return swipeData;
	}

	public void setSwipeData(String swipeData) {
		this.swipeData = swipeData;
	}

	public byte[] getRawData() {
		return rawData;
	}

	/** A null array is kept as an empty one. */
	public void setRawData(byte[] rawData) {
		this.rawData = (rawData == null) ? new byte[0] : rawData;
	}

	public void setDobj(DeviceObject dobj) {
		this.dobj = dobj;
	}
}
