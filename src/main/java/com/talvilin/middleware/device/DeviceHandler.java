/*
 * Receives Android Handler messages from a device connection and turns them into listener
 * callbacks. handleMessage switches on msg.what: state changes are reported at once, and read
 * messages go to processMessage. processMessage has ResponseDecoder turn the bytes into a
 * DeviceResponse, which checkResponse and handleError filter. The result then goes either to the
 * UpdaterCallback controller (write and read results, resets, invalid commands) or, by response
 * code, to the UpdateListener. Static flags in ClientState (ignoreData, callbacksEnabled,
 * changeInterfaceRequested, sendingAuth, versionCompatible) steer several branches. Logging
 * happens only while debugEnabled is set, through a LogHelper created on first use.
 */
package com.talvilin.middleware.device;

import android.os.Handler;
import android.os.Message;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UEMConstants;

class DeviceHandler extends Handler {
	
	private final String className = DeviceHandler.class.getSimpleName();
	private final OnLog logListener;
	/**
	 * Counts read messages dropped while ClientState.ignoreData is true; nothing in this class
	 * resets it, so only the first and second drops trigger callbacks.
	 */
	private int ignoredCount = 0;
	private final UpdateListener callback;
	/**
	 * Stays null when the constructor receives null, until setController is called; the write,
	 * read and update paths call it directly, so it must be set before such responses arrive.
	 */
	private UpdaterCallback controller;
	private final StatusCallback errorHandler;
	/**
	 * Package-private switch checked by all four log helpers; while false, nothing is logged and
	 * no LogHelper is built.
	 */
	boolean debugEnabled = false;
	private LogHelper logger;
	
	DeviceHandler (UpdateListener callback, OnLog logListener, UpdaterCallback controller, StatusCallback errorHandler) {
		this.errorHandler = errorHandler;
		this.callback = callback;
		this.logListener = logListener;
		if (controller != null) {
			this.controller = controller;
		}
	}
	
	
	/**
	 * Returns null whenever there is nothing left to dispatch. A single DeviceResponse goes
	 * through checkResponse, and true there means it was already reported. An Object[] pair
	 * forwards its entry mode and returns its response without that check. A MiddlewareError goes
	 * to handleError, which may throw; otherwise null is returned. A NO_ERROR_FINISH exception
	 * from checkResponse propagates to processMessage.
	 */
	private DeviceResponse decodeResponse (byte[] byteData) throws MiddlewareErrorException {
		logInfo("Trying to decode and filter MP200 response");
		ResponseDecoder decoder = new ResponseDecoder();
		Object response = decoder.decode(byteData);
		DeviceResponse deviceResponse = null;
		if (response == null) {
			logDebug("Error decoding, MP200 response is null or error handled");
		} else if (response instanceof DeviceResponse) {
			deviceResponse = (DeviceResponse) response;
			if (checkResponse(deviceResponse)) return null;
		} else if (response instanceof Object[]) {
			Object[] objArray = (Object[]) response;
			// Element 0 must be the DeviceResponse and element 1 the CardEntryMode, or the casts
			// throw ClassCastException.
			deviceResponse = (DeviceResponse) objArray[0];
			UEMConstants.CardEntryMode entryMode = (UEMConstants.CardEntryMode) objArray[1];
			logDebug("Entry Mode Revealed: " + entryMode);
			callback.setEntryMode(entryMode);
		} else if (response instanceof MiddlewareError) {
			MiddlewareError error = (MiddlewareError) response;
			logDebug("Error decoding MP200 response: " + error.description);
			handleError(error);
		}
		return deviceResponse;
	}
	
	/**
	 * Maps a response code to one listener call; for example 52, 53 and 54 all reach
	 * onEventStarted. Code 0 is only logged, and unlisted codes are logged as unknown.
	 */
	private void dispatchResponse (int responseCode, DeviceResponse deviceResponse) {
		switch (responseCode) {
		case 42:
			callback.onEventFinished(deviceResponse);
			break;
		case 52:
		case 53:
		case 54:
			callback.onEventStarted(deviceResponse);
			break;
		case 44:
			callback.onEventProcessed(deviceResponse);
			break;
		case 46:
			callback.notifyEvent(deviceResponse);
			break;
		case 45:
			callback.onEventReceived(deviceResponse);
			break;
		case 43:
			callback.onEventFailed(deviceResponse);
			break;
		// Matches DeviceResponse's sentinelCode, which its two-argument constructor marks decoded
		// without parsing, so such a response arrives here and cancels.
		case -1337:
			callback.onCancel();
			break;
		case 0:
			logInfo("Read or write result");
			break;
		case 242:
			// For 242 the map comes from DeviceResponse.parseDeviceFields.
			callback.onParams(deviceResponse.getDeviceFields());
			break;
		default:
			logInfo("Unknown Response, cannot process yet: " + responseCode);
		}
	}
	
	/**
	 * Messages whose arg1 is zero or negative are ignored; otherwise msg.obj must hold the byte
	 * array.
	 */
	private void processMessage (Message msg) {
		if (msg.arg1 > 0) {
			byte[] byteData = (byte[]) msg.obj;
			DeviceResponse deviceResponse = null;
			try {
				deviceResponse = decodeResponse(byteData);
			} catch (MiddlewareErrorException e) {
				// Thrown by checkResponse when the reply had too few TLV fields. The last full
				// field map is handed back when an interface change was requested or no
				// authorization is being sent; otherwise the listener is reset.
				if (e.getErrorCode() == MiddlewareError.NO_ERROR_FINISH) {
					e.printStackTrace();
					logDebug("Let the transaction finish");
					logInfo("Change interface? " + ClientState.changeInterfaceRequested);
					logInfo("Sent Trans Online?" + ClientState.sendingAuth);
					if (ClientState.changeInterfaceRequested || !ClientState.sendingAuth) {
						logInfo("ChangeInterface is true");
						callback.onResponse(ClientState.lastResponse);
					} else {
						logInfo("Change interface false");
						callback.onReset();
					}
				} else {
					logInfo("Skipped reading message for error - " + e.getErrorCode().description);
					errorHandler.onStatus(e.getErrorCode(), false);
				}
				// Any decoding exception ends processing, so nothing is dispatched for that
				// message.
				return;
			}
			if (deviceResponse == null) return;
			// isWriteResult is also true when ClientState.callbacksEnabled is set and the reply is
			// not a read result, so in that mode such replies only report success (code 0) or
			// failure here and are never dispatched.
			if (deviceResponse.isWriteResult()) {
				if (deviceResponse.getWriteResultCode() == 0) {
					controller.onUpdateResult(true);
				} else {
					controller.onUpdateResult(false);
				}
				return;
			}
			int i = deviceResponse.getResponseCode();
			ClientState client = ClientState.getCurrent();
			// Runs before dispatch so listeners see the cleared fallback state.
			updateFallback(deviceResponse, i, client);
			dispatchResponse(i, deviceResponse);
		}
	}
	
	/**
	 * Errors are handled in four groups. A reset starts an update, and hard errors throw so
	 * processMessage reports them through the StatusCallback. Transaction errors go to
	 * onStatusChanged, and anything unlisted is rethrown as UNHANDLED_ERROR.
	 */
	private void handleError (MiddlewareError error) throws MiddlewareErrorException {
		logDebugWithTag(className + ", handleError()", "ErrorText = " + error.description);
		switch (error) {
		case MP200_DEVICE_RESET:
			controller.onUpdateStart();
			break;
		case MP200_TAMPERED:
		case MP200_SYSTEM_ERROR:
		case UNKNOWN_A_ERROR:
		case UNKNOWN_F_ERROR:
		case UNKNOWN_B_ERROR:
		case INVALID_FILE:
		case INVALID_KEY:
		case INVALID_PARAMETER:
		case LRC_ERROR_B:
		case SECURITY_ERROR:
		case INVALID_MAG_STRIPE:
			throw new MiddlewareErrorException(error);			
		case MP200_TRANSACTION_ERROR:
		case TRANSACTION_CARD_ERROR:
		case TRANSACTION_CANCEL_BUTTON:
		case TRANSACTION_CARD_REMOVED:
		case MP200_COMMAND_TIMEOUT:
		case MP200_HOST_CANCEL:
			callback.onStatusChanged(error);
			break;
		case INVALID_COMMAND:
			// INVALID_COMMAND is fatal only when versionCompatible is false; when it is true, the
			// command is marked incompatible and the controller is told the file is invalid.
			if (!ClientState.versionCompatible) {
				throw new MiddlewareErrorException(error);				
			}
			logDebug("Version not compatible with command");
			ClientState.incompatibleCommand = true;
			controller.onInvalidFile();
			break;
		case LOW_BATTERY:
			callback.onStatus(error,true);
			break;
		default:
			throw new MiddlewareErrorException(MiddlewareError.UNHANDLED_ERROR,"Unhanded error: "+error);			
		}
	}

	/**
	 * Only clears the client's fallback flag; setting it to true happens in
	 * DeviceResponse.parseResponseFields when tag 9F39 is found.
	 */
	private void updateFallback (DeviceResponse deviceResponse, int i, ClientState client) {
		logInfo("Is Fallback? " + deviceResponse.isFallback());
		if (!deviceResponse.isFallback()) client.setFallback(false);
	}
	
	private void logDebug (String text) {
		if (debugEnabled) {
			if (logger == null) {
				logger = new LogHelper(logListener);
			}
			logger.logDebug(getClass().getSimpleName(), text);
		}
	}

	private void logDebugWithTag (String tag, String text) {
		if (debugEnabled) {
			if (logger == null) {
				logger = new LogHelper(logListener);
			}
			logger.logDebug(tag, text);
		}
	}

	/**
	 * Returns true when the response was already reported and must not be dispatched. The checks
	 * run in order: null, insufficient data (which throws), write or read result, error flag,
	 * decoded flag. A reply with one TLV field therefore throws NO_ERROR_FINISH before hasError is
	 * ever consulted.
	 */
	private boolean checkResponse (DeviceResponse deviceResponse) throws MiddlewareErrorException {
		if (deviceResponse == null) {
			logDebug("MP200 Response not decoded");
			callback.onStatus(MiddlewareError.ERROR_DECODING_MP200, false);
			return true;
		} 
		if (deviceResponse.isInsufficientData()) {
			throw new MiddlewareErrorException(MiddlewareError.NO_ERROR_FINISH,"finish contactless");
		}
		if (checkWriteReadResult(deviceResponse)) {
			return true;
		}
		if (deviceResponse.hasError()) {
			logDebug("MP200 Resposne has Error..");
			callback.onStatus(deviceResponse.getErrorCode(), false);
			return true;
		}
		if (!deviceResponse.isDecoded()) {
			logInfo(className + " MP200 Response not decoded");
			callback.onStatus(MiddlewareError.ERROR_DECODING_MP200, false);
			return true;
		}
		return false;
	}
	
	private void logInfo (String text) {
		if (debugEnabled) {
			if (logger == null) {
				logger = new LogHelper(logListener);
			}
			logger.logInfo(getClass().getSimpleName(), text);
		}
	}
	
	private void logInfoWithTag (String tag, String text) {
		if (debugEnabled) {
			if (logger == null) {
				logger = new LogHelper(logListener);
			}
			logger.logInfo(tag, text);
		}
	}

	/**
	 * Write results report success only for code 0; read results pass the read status, raw data
	 * and reply flag to the controller. Both return true so the caller stops.
	 */
	private boolean checkWriteReadResult (DeviceResponse deviceResponse) {

		logInfo("checkWriteReadResult");

		if (deviceResponse.isWriteResult()) {
			logInfo("Is write result");
			if (deviceResponse.getWriteResultCode() == 0) {
				controller.onUpdateResult(true);
			} else {
				controller.onUpdateResult(false);
			}
			return true;
		} else if (deviceResponse.isReadResult()) {
			logInfo("is read result");
			controller.onUpdateProgress(deviceResponse.getReadStatus(), deviceResponse.getRawData(), deviceResponse.isReplyFlag());
			return true;
		}
		return false;

	}
	
	void setController (UpdaterCallback ctl) {
		controller = ctl;
	}
	
	/**
	 * msg.what 1 carries a connection sub-state in arg1, and 2 carries read bytes. Codes 6 and 7
	 * are handled both at the top level and as sub-states of 1.
	 */
	@Override
	public void handleMessage (Message msg) {
		switch (msg.what) {
		case 1: // state change
			int arg1 = msg.arg1;
			logDebug("State Change..");
			logInfo("State Change..");
			switch (arg1) {
			case -3:
				callback.onConnectionLost();
				// onStatus is sent only while ClientState.callbacksEnabled is false; with it true,
				// listeners get just onConnectionLost or onFinished.
				if (!ClientState.callbacksEnabled) {
					callback.onStatus(MiddlewareError.CONNECTION_LOST, true);
				}
				logDebug("Connection Failed");
				break;
			case -2:
				logDebug("..Connected");
				logInfo("Connected..");
				callback.onStart();
				break;//connected
			case -1:
				logDebug("..Connecting");
				break;//connecting
			case 0:
				logDebug("..Disconnected, state_none");
				if (!ClientState.callbacksEnabled) {
					callback.onStatus(MiddlewareError.CONNECTION_FAILED, true);
				}
				break;
			case 6: // connection failed
				callback.onFinished();
				if (!ClientState.callbacksEnabled) {
					callback.onStatus(MiddlewareError.CONNECTION_FAILED, true);
					logDebug("Connection Failed");
				} else {
					logDebug("Connection Failed");
				}
				break;
			case 7: // connection lost
				callback.onConnectionLost();
				if (!ClientState.callbacksEnabled) {
					callback.onStatus(MiddlewareError.CONNECTION_LOST, false);
					logDebug("Connection Lost");
				} else {
					logDebug("Connection Lost");
				}
				break;
			default:
				logInfo("State Unknown" + arg1);
			}
			break;
		case 2: // message read
			logInfoWithTag(className, "Message Read");
			// While ignoreData is set, the first dropped read calls onRetry, the second calls
			// onClose, and any later ones are only logged.
			if (!ClientState.ignoreData) {
				processMessage(msg);
			} else {
				ignoredCount++;
				logInfo("Got data after a disconnect and ignoreData is true. \nMessage ignored, sending cancel trans, may result in Host Error message.");
				switch (ignoredCount) {
				case 1:
					callback.onRetry();
					break;
				case 2:
					logInfo("Got message back after sending cancel, ok to restart transaction");
					callback.onClose();
					break;
				default:
					logInfo("Still ignoring.." + ignoredCount);
				}
			}
			break;
		case 3: // message written
			logInfoWithTag(className, "Written, waiting for read");
			break;
		case 4: // device name
			logDebug("Device Name " + (String) msg.obj);
			break;
		case 5: // toast
			logDebug("Message Toast");
			break;
		case 6: // connection failed
			logDebug("Connection Failed");
			logInfo("calling back onConnectionFailed");
			callback.onFinished();
			if (!ClientState.callbacksEnabled) {
				callback.onStatus(MiddlewareError.CONNECTION_FAILED, true);
			}
			break;
		case 7: // connection lost
			callback.onConnectionLost();
			if (!ClientState.callbacksEnabled) {
				callback.onStatus(MiddlewareError.CONNECTION_LOST, false);
				logDebug("Connection Lost");
			} else {
				logDebug("Connection Lost");
			}
			break;
		default:
			break;
		}
	}
	

}
