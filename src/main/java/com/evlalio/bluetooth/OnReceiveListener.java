package com.evlalio.bluetooth;

/**
 * Events from {@link IDTechOpenHelper}, delivered on the thread that created the helper.
 */
public interface OnReceiveListener {

	/** A device was picked and the connection is being made. */
	void onConnecting();

	void onConnected();

	void onDisconnected();

	/**
	 * @param code 0 no Bluetooth, 1 connect/stream failure, 2 no device, 3 bad address
	 * @param msg what went wrong
	 */
	void onConnectedError( int code, String msg );

	/**
	 * @param type the operation the data answers (see IDTechOpenHelper: 16 KSN, 19 card data, ...)
	 * @param data the bytes received
	 */
	void onReceivedData( int type, byte[] data );

	/** The reader answered NAK to the operation of this type. */
	void onReceivedFailed( int type );

	/** The reader answered ACK to the operation of this type. */
	void onReceivedSuccess( int type );
}
