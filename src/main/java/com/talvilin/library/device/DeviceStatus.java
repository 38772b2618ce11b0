package com.talvilin.library.device;

/**
 * State of the audio-jack reader as SwiperService tracks it.
 */
public enum DeviceStatus {
	DISCONNECTED, CONNECTING, CONNECTED, LISTENING, ERROR;
}
