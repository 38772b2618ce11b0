/*
 * Brings the card reader's configuration files in line with what the merchant capabilities list,
 * and keeps the related state in static ClientState fields. startUpdates runs on its own thread:
 * it fetches capabilities if none are held, then checkMd5s asks the reader for each file's MD5 one
 * at a time and blocks on waitLock between replies. onMd5Finished compares those MD5s with the
 * capabilities' emv configs, queues missing or differing files in ClientState.fileHashes and hands
 * them to downloadFiles; downloaded bytes come back through TaskLauncher.onResult into
 * writeMd5Files, which uploads them and reports the reader connected. The cancelled flag, set by
 * cancelUpdate, is checked inside each of these loops.
 */
package com.talvilin.middleware.device;

import android.os.Looper;

import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**********************
 * 
 *  This class manages configuration updates to the MP200 reader. It compares the MD5s of the
 *  configuration files on the device with those in the merchant capabilities from the gateway
 *  and fetches the files that are missing or out of date.
 *
 */ 

class UpdateManager extends DeviceUpdater {
	private final StatusCallback settings;
	private final ConnectionListener fileWriter;
	private final UpdateListener deviceInfoListener;
	private final UEMiddlewareInterface middlewareListener;
	/**
	 * Runs the checkMd5s loop; each call replaces it with a new thread.
	 */
	private Thread md5Thread;
	private final TaskLauncher taskLauncher;
	private Thread startUpdatesThread;
	/**
	 * The isRunning check on this thread is what refuses a second capabilities request while one
	 * is in flight; gateway info has its own thread and check.
	 */
	private Thread capabilitiesThread;
	private Thread gatewayInfoThread;
	/**
	 * Set to true by notifyConnected, or to the caller's value by resumeUpdates.
	 */
	private boolean ready;
	/**
	 * Wall-clock bounds of the MD5 pass; for example, a start of 1000 and a finish of 3500 logs
	 * 2500ms.
	 */
	long md5FinishedAt;
	long md5StartedAt;

	private String logTag = UpdateManager.class.getSimpleName();

	protected UpdateManager(StatusCallback settings, ConnectionListener fileWriter, UpdateListener deviceInfoListener, UEMiddlewareInterface middlewareListener) {
		super(fileWriter, deviceInfoListener);
		this.settings = settings;
		this.fileWriter = fileWriter;
		this.deviceInfoListener = deviceInfoListener;
		this.middlewareListener = middlewareListener;
		// The launcher is both the task factory and the listener for the tasks it creates, so
		// results reach its onResult below.
		this.taskLauncher = new TaskLauncher(this);
	}

	/**
	 * Uploads each downloaded file, keyed by file name, in the map's iteration order. A cancel
	 * stops the remaining uploads, but notifyConnected still runs afterwards.
	 */
	private void writeMd5Files(HashMap<String, byte[]> result) {
		logInfo("writeMD5FilesFromGatewayToMP200");

		for (String key : result.keySet()) {
			if (cancelled) break;
			uploadFile(key, result.get(key));
		}
		
		notifyConnected();
	}

	/**
	 * A thread that was never created, or has finished, counts as not running, so a new request
	 * may start.
	 */
	private boolean isRunning(Thread thread) {
		return thread != null && thread.isAlive();
	}

	/**
	 * Builds the EMV config from the capabilities and checks the user's terminal config against
	 * it; only on success is the active config saved. A failed check turns EMV off, and unparsable
	 * capabilities also turn EMV off.
	 */
	private void applyCapabilities(JSONObject merchantCaps) {
		TerminalConfig userTerminalConfig = ClientState.terminalConfig;
		EmvTerminalConfig userEmv;
		try {
			userEmv = EmvTerminalConfig.fromJson("mp200", merchantCaps);
			SettingsValidator validator = new SettingsValidator();
			validator.validate(userTerminalConfig, userEmv);
			saveActiveConfig();
			logInfo("User settings are compatible with merchant capabilities");
		} catch (MiddlewareErrorException me) {
			logInfo(logTag, "User requested terminal configuration settings which are not compatible with processing capabilities, EMV disabled: " + me.getReason());
			ClientState.emvEnabled = false;
			try {
				// has() is tested before getBoolean, so a missing pin_debit key gives false rather
				// than a JSONException. For example, user enabled and pin_debit true gives true,
				// while user disabled gives false without the key being read.
				ClientState.debitMsrEnabled =  userTerminalConfig.isEnable_debit_msr() && merchantCaps.has("pin_debit") && merchantCaps.getBoolean("pin_debit");
			} catch (JSONException je) {
				logInfo(logTag, "failed to set msrDebitEnabled due to JSONException, setting to false");
				ClientState.debitMsrEnabled = false;
				je.printStackTrace();
			}
		} catch (JSONException je) {
			logInfo("UpdateCheck failed. Disabling EMV");
			ClientState.emvEnabled = false;
			je.printStackTrace();
		}

	}

	/**
	 * Marks this updater ready before the listener hears onConnected, followed by the "Connected"
	 * status text.
	 */
	private void notifyConnected() {
		setConnected(true);
		middlewareListener.onConnected();
		middlewareListener.onStatusChanged("Connected");
	}
	
	/**
	 * Runs the KSN task and then the device info task, blocking the calling thread on waitLock
	 * until each one signals. KSN info is cleared first so a failed task leaves null rather than
	 * an earlier value.
	 */
	protected HashMap<String,String> fetchDeviceInfo(boolean sendCallback) {	
		ClientState.ksnParams = null;
		UpdateTask ksnTask = taskLauncher.startKsnTask(waitLock);
		
		logDebug("Got KSN Task, executing");
		ksnTask.process();
		
		logDebug("Waiting for ksnTask to complete");
		waitLock();
		logDebug("ksnTask completed");
		
		UpdateTask deviceInfoTask = taskLauncher.startDeviceInfoTask(waitLock);
		logDebug("Got KSN Task, executing deviceInfoTask");
		
		deviceInfoTask.process();
		waitLock();
		logDebug("deviceInfoTask completed");
		// The info is cached as JSON in filesDir. A key whose value cannot be put is left out, and
		// a failed write is only logged, so the return value is unaffected.
		if (ClientState.deviceInfo != null) {
			JSONObject deviceInfoJson = new JSONObject();
			for (String key : ClientState.deviceInfo.keySet()) {
				try {
					deviceInfoJson.put(key,  ClientState.deviceInfo.get(key));
				} catch (JSONException e) {}
				logDebug("Key = " + key + "   |  Value = " + ClientState.deviceInfo.get(key));
			}

			try {
				writeToFile(ClientState.filesDir, "deviceinfo.json", deviceInfoJson.toString());
			} catch (MiddlewareErrorException e) {
				logDebug("Failed to write device info cache: " + e.getReason());
			}
		}

		if (ClientState.deviceInfo != null) {
			logDebug("Calling back deviceInfo = " + ClientState.deviceInfo.toString());
			// With sendCallback false the listener hears nothing and the caller only gets the
			// return value, which is null when the device info task gave no result.
			if (sendCallback) deviceInfoListener.onDeviceInfo(ClientState.deviceInfo);
		}

		return ClientState.deviceInfo;
	}
	
	/**
	 * When the cached string is held, this returns a new JSONObject parsed from it. Otherwise it
	 * starts a background task and returns null, and the result comes later by callback. Both
	 * branches create the same task type, and the capabilities flag tells them apart.
	 */
	protected JSONObject getCapabilitiesOrGatewayInfo(final boolean capabilities, final boolean storeResult) throws MiddlewareException {
		logDebug("Getting " + (capabilities ? "capabilities" : "info"));
		if  (capabilities) {
			if (ClientState.merchantCapabilities != null) {
				logInfo(logTag, "Singleton has capabilities");
				try {
					return new JSONObject(ClientState.merchantCapabilities);
				} catch (Exception e) {
					throw new MiddlewareException("Merchant capabilities not available due to JSON error");
				}
			} else if (isRunning(capabilitiesThread)) {
				throw new MiddlewareException("Merchant capabilites have already been requested, please wait for callback");
			} else {
				capabilitiesThread = new Thread() {
					@Override
					public void run() {
						taskLauncher.startCapabilitiesTask(capabilities, storeResult).process();
					}
				};
				capabilitiesThread.start();
				return null;
			}
		} else {
			if (ClientState.merchantInfo != null) {
				try {
					return new JSONObject(ClientState.merchantInfo);
				} catch (Exception e) {
					throw new MiddlewareException("Merchant capabilities not available");
				}
			} else if (isRunning(gatewayInfoThread)) {
				throw new MiddlewareException("Gateway info has already been requested, please wait for callback");
			} else {
				gatewayInfoThread = new Thread() {
					@Override
					public void run() {
						taskLauncher.startCapabilitiesTask(capabilities, storeResult).process();
					}
				};
				gatewayInfoThread.start();
				return null;
			}
		}
	}

	/**
	 * The whole update runs on a new thread, so the caller never blocks on the reader or the
	 * gateway.
	 */
	protected void startUpdates(){
		startUpdatesThread = new Thread() {
			@Override
			public void run() {
				middlewareListener.onStatusChanged("MP200 reader is updating");
				// Clearing the flag here lets a new run follow an earlier cancelUpdate.
				cancelled = false;
				logInfo(logTag, "StartUpdates called");
				
				if (ClientState.merchantCapabilities == null) {
					// Processed on this thread, before the MD5 pass is started.
					taskLauncher.executor.new MerchantCapabilitiesTask(taskLauncher, new boolean[] { true, true }, true).process();
				}
				
				// Only these four files are asked about. The call returns at once because the loop
				// runs on its own thread, so the capabilities request below runs alongside it.
				checkMd5s(new String[] {
						"UDOL_Config.txt", 
						"emv_config.xml", 
						"emvcl_config.xml",
						"disp_config.txt"
				});

				try {
					logInfo(logTag, "Getting User Capabilities");
					// The return value is dropped, and the throw for a request already in flight
					// is only logged.
					getCapabilitiesOrGatewayInfo(true, false);
				} catch (MiddlewareException e) {
					logInfo(logTag, "Exception caught: " + e.getCause());
				}
			}
		};

		startUpdatesThread.start();
	}

	/**
	 * Picks up an update that a disconnect interrupted. The files still queued (the given ones, or
	 * with null those left in ClientState) are downloaded and written again; with none queued the
	 * update check starts over.
	 */
	protected void resumeUpdates(LinkedHashMap<String, String> files, boolean connected) {
		setConnected(connected);
		cancelled = false;
		// With files null, pending is the shared ClientState.fileHashes map itself, not a separate
		// list.
		LinkedHashMap<String, String> pending = files != null ? files : ClientState.fileHashes;
		if (pending.size() > 0) {
			downloadFiles(pending);
		} else {
			startUpdates();
		}
	}

	protected void downloadFiles(LinkedHashMap<String, String> files) {
		taskLauncher.executor.new Md5FilesTask(taskLauncher, files, true).process();
	}

	/**
	 * Asks the reader for the MD5 of each file, one at a time. The next command is not sent until
	 * the reply releases waitLock. With an empty list, or after a cancel, onMd5Finished never
	 * runs and no connected callback is made.
	 */
	protected void checkMd5s(final String[] files) {
		// Taken before the thread is started, so the logged duration includes thread start-up.
		md5StartedAt = System.currentTimeMillis();

		md5Thread = new Thread() {
			@Override
			public void run() {
				// Android needs a Looper on a thread that creates a Handler; a fresh thread has
				// none, so prepare is called once here.
				Looper.prepare();
				logInfo(logTag, "Getting MD5s");
				if (files.length > 0) {
					for (String fileName : files) {
						if (cancelled) return;
						// The flag and the pendingFiles entry are both set before the command is
						// sent, so they are in place by the time the reply arrives.
						ClientState.waitingMd5 = true;
						logDebug(logTag, "Getting MD5 of " + fileName);
						byte[] result = CommandFactory.getMd5(fileName);
						ClientState.pendingFiles.add(fileName);
						// Holding the lock while sending keeps a quick reply from notifying before
						// this thread waits.
						synchronized (waitLock) {
							fileWriter.sendCommand(result);
							waitLock();
						}

						logDebug("\n");
					}
					// Reached only after every file has had a reply and no cancel was seen.
					onMd5Finished();
				}
			}
		};

		md5Thread.start();
	}

	/**
	 * Compares the reader's MD5s in ClientState.md5ByFile with each emv config entry and queues
	 * every file that is absent on the reader or differs. Null or unparsable capabilities, a
	 * missing emv section, or a missing configs array each end in notifyConnected with nothing
	 * downloaded.
	 */
	protected void onMd5Finished() {
		md5FinishedAt = System.currentTimeMillis();
		logInfo(logTag, "onMD5Finished in " + (md5FinishedAt - md5StartedAt) + "ms");
		if (ClientState.merchantCapabilities != null) {
			JSONObject merchantCaps;
			try {
				merchantCaps = new JSONObject(ClientState.merchantCapabilities);
			} catch (JSONException je) {
				logDebug("Bad JSON, disabling EMV");
				ClientState.emvEnabled = false;
				je.printStackTrace();
				notifyConnected();
				return;
			}
			
			// applyCapabilities may turn EMV off, but the file comparison below still goes ahead.
			applyCapabilities(merchantCaps);
			
			JSONObject emv = new JSONObject();
			try {
				emv = merchantCaps.getJSONObject("emv");
			} catch (JSONException e) {
				logInfo(logTag, "EMV not found in merchant capabilities.. disabling EMV, contactless and quickChip");
				// Without an emv section, contactless and quick chip are switched off along with
				// EMV.
				ClientState.emvEnabled = false;
				ClientState.quickChip = false;
				ClientState.contactlessEnabled = false;
				notifyConnected();
				return;
			}

			boolean tipAdjust = ClientState.tipAdjustEnabled;
			logInfo(logTag, "tipadjust in singelton? " + ClientState.tipAdjustEnabled);
			JSONArray configs;
			try {
				// The tipadjust list is used only when both the client flag and the emv section's
				// tip_adjust are true. For example, client true and emv false picks allcvm.
				// Because of &&, tip_adjust is read only when the client flag is true, and if it
				// is then missing the catch below runs.
				configs = merchantCaps.getJSONObject("emv").getJSONObject("configs").getJSONArray(tipAdjust && emv.getBoolean("tip_adjust") ? "tipadjust" : "allcvm");
			} catch (JSONException je) {
				logInfo(logTag, "'configs' Parameter not found");
				notifyConnected();
				return;
			}
			try {
				ClientState.quickChip = emv.getBoolean("quickchip");
			} catch (JSONException je) {
				logInfo(logTag, "'quickchip' Parameter not found");
				ClientState.quickChip = false;
			}

			for (int i = 0; i < configs.length(); ++i) {
				if (cancelled) return;
				try {
					JSONObject configObject = configs.getJSONObject(i);

					if (configObject == null) {
						logDebug(logTag, "No configObject found, continue");
						continue;
					}

					// get file name
					String merchFile = configObject.getString("file");

					if (merchFile == null) {
						logDebug(logTag, "No merchFile found, continue");
						continue;
					}

					// get the file's md5
					String merchMD5 = configObject.getString("md5");

					if (merchMD5 == null) {
						logDebug(logTag, "No merchMD5 found, continue");
						continue;
					}

					// now compare that md5 against our Device's md5 for that file..
					String deviceMD5 = ClientState.md5ByFile.get(merchFile);

					if (deviceMD5 == null) {
						logDebug(logTag, "File not found on the device, adding to list");
						// this file was not in our hash and is thus not on the device.. so add it!
						ClientState.fileHashes.put(merchFile, merchMD5);
					} else {
						// we have a md5 for this file and the device's MD5 for that file, lets compare!
						logInfo(logTag,"MerchMD5: " + merchMD5.toUpperCase());
						logInfo(logTag, "DeviceMD5: " + deviceMD5.toUpperCase());

						// Case is ignored, so ab12 on one side and AB12 on the other count as a
						// match.
						if (!merchMD5.toUpperCase().equals(deviceMD5.toUpperCase())) {
							logInfo(logTag, "Mismatch MD5 on " + merchFile);
							ClientState.fileHashes.put(merchFile, merchMD5);
						}
					}
				} catch (JSONException e1) {
					logInfo(logTag, "Parameter 'file' or 'md5' not found");	
					e1.printStackTrace();
					// The first entry lacking file or md5 ends the scan, but files queued before
					// it are still downloaded below.
					break;
				}
			}

			// fileHashes is not cleared in this method, so entries queued before it ran also count
			// towards the download.
			if (ClientState.fileHashes.size() > 0) {
				logInfo("MD5List size > 0.. starting get from gateway");
				downloadFiles(ClientState.fileHashes);
			} else {
				logInfo("MD5List size <= 0, up to date!");
				notifyConnected();
			}
		} else {
			logDebug("Merchant Capabilities null");
			ClientState.emvEnabled = false;
			notifyConnected();
		}
	} 

	/**
	 * INVALID_PARAMETER and INVALID_COMMAND release waitLock so that a thread blocked in waitLock
	 * can continue. Errors not listed here are only logged.
	 */
	protected void filterUpdateError(MiddlewareError f) {
		logDebug("error received: " + f);
		switch (f) {
		case INVALID_FILE:
			onInvalidFile();
			break;
		case INVALID_PARAMETER:
		case INVALID_COMMAND:
			onUpdateResult(false);
			notifyWaitLock();
			break;
		// Only this error is handed to sendError.
		case UPDATE_ALREADY_STARTED:
			sendError(f);
			break;
		case UNKNOWN_B_ERROR:
		case INVALID_KEY:                                      
			logDebug("Got invalid key. waitingKSN: " + waitingForKsn);
			// Only while waitingForKsn is set do these two errors call onUpdateProgress with
			// progress 0; otherwise they are just logged.
			if (waitingForKsn)  onUpdateProgress(0, "FFFFFFFFFFFFFFFFFFFF", false);
			break;
		default:
			break;

		}
	}

	@Override
	void logDebug(String text) {
		logDebug(getClass().getSimpleName(), text);
	}
	
	protected void setConnected(boolean status) {
		this.ready = status;
	}
	
	/**
	 * Sets cancelled first, so the loops in checkMd5s, onMd5Finished and writeMd5Files stop at
	 * their next check. It then clears the shared state and the cached files.
	 */
	protected void cancelUpdate() {
		logDebug("cancelUpdate called");
		logDebug("emv enabled? " + ClientState.emvEnabled);
		cancelled = true;
		clearUpdateFiles();
		ClientState.updateInProgress = false;
		ClientState.updateCancelled = true;
	}
	
	/**
	 * Deletes five cached JSON files under filesDir, each named by hashFileName from the current
	 * host and a fixed name. A file that is absent is only logged.
	 */
	void clearUpdateFiles() {
		logDebug("Clearing update vars");
		// The shared state is cleared even when filesDir is null and no file can be removed.
		ClientState.clearState();

		if (ClientState.filesDir != null) {
			File dir = new File(ClientState.filesDir);

			String cachePrefix = ClientState.host;

			File MP200FileCachedLocation = new File(dir, hashFileName(cachePrefix, "cachedmp200config.json"));

			if (MP200FileCachedLocation.exists()) {
				logDebug("deleting CACHED_MP200_CONFIG");
				MP200FileCachedLocation.delete();
			} else {
				logDebug("CACHED_MP200_CONFIG does not exist");
			}

			File manifestFileLocation = new File(dir, hashFileName(cachePrefix, "middlware_manifest.json"));

			if (manifestFileLocation.exists()) {
				logDebug("deleting MIDDLEWARE_MANIFEST");
				manifestFileLocation.delete();
			} else {
				logDebug("CACHED_MP200_CONFIG does not exist");
			}

			File merchConfigFileLocation = new File(dir, hashFileName(cachePrefix, "merchconfig.json"));

			if (merchConfigFileLocation.exists()) {
				logDebug("deleting MERCH_CAPABILITIES_FILE");
				merchConfigFileLocation.delete();
			} else {
				logDebug("CACHED_MP200_CONFIG does not exist");
			}

			File validConfigFileLocation = new File(dir, hashFileName(cachePrefix, "userterminalconfig.json"));

			if (validConfigFileLocation.exists()) {
				logDebug("deleting CACHED_VALID_CONFIG");
				validConfigFileLocation.delete();
			} else {
				logDebug("CACHED_MP200_CONFIG does not exist");
			}

			File merchInfoFileLocation = new File(dir, hashFileName(cachePrefix, "merchinfo.json"));

			if (merchInfoFileLocation.exists()) {
				logDebug("deleting MERCH_INFO_FILE");
				merchInfoFileLocation.delete();
			} else {
				logDebug("CACHED_MP200_CONFIG does not exist");
			}
		} else {
			logInfo(logTag, "filesDir is null here. Cannot delete cached files");
		}
	}

	/**
	 * Creates the gateway and reader tasks through one ConfigTaskRunner and acts as their
	 * listener. It stores KSN and device info results in ClientState, uploads downloaded files,
	 * and passes gateway errors, capabilities and gateway info on to the middleware listener.
	 */
	class TaskLauncher implements TaskListener {

		private final DeviceUpdater owner;
		TaskListener listener;
		private ConfigTaskRunner executor;
		
		protected TaskLauncher(DeviceUpdater owner) {
			this.owner = owner;
			this.listener = this;

			// The field is still null at this point, so the runner is always created in the
			// constructor.
			if (executor == null) {
				executor = new ConfigTaskRunner(this.owner);
				listener = this;
			}
		}

		UpdateTask startKsnTask(Object waitLock) {
			if (executor == null) {
				executor = new ConfigTaskRunner(owner);
				listener = this;
			}
			
			return executor.createTask(listener, GatewayRequestType.GET_KSN_INFO, waitLock, false);
		}

		UpdateTask startCapabilitiesTask(boolean getCapabilities, boolean startUpdates) {
			if (executor == null) {
				executor = new ConfigTaskRunner(owner);
			}

			// Unlike the KSN and device info tasks, this one gets no waitLock, so no thread blocks
			// on it; its argument is the pair of flags.
			return executor.createTask(listener, GatewayRequestType.GET_MERCHANT_CAPABILITIES, new boolean[] { getCapabilities, startUpdates}, true);
		}
		
		UpdateTask startDeviceInfoTask(Object waitLock) {
			if (executor == null) {
				executor = new ConfigTaskRunner(owner);
				listener = this;
			}
			
			return executor.createTask(listener, GatewayRequestType.GET_DEVICE_INFO, waitLock, false);
		}
		
		@Override
		public void onStart() {
			logDebug("onTaskFinished - name = ");

		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResult(GatewayRequestType requestType, Object result) {
			logDebug(logTag, "Got result from " + requestType);

			if (result == null) {
				logDebug(logTag, "Result is null, ignoring");
				return;
			}

			logDebug(logTag, "Result = " + result.toString());
			
			switch (requestType) {
			case GET_KSN_INFO:
				ClientState.ksnParams = (HashMap<String, String>) result;
				break;
			case GET_DEVICE_INFO:
				ClientState.deviceInfo = (HashMap<String, String>) result;
				break;
			case GET_MERCHANT_CAPABILITIES:
				logInfo(logTag, "GET_MERCHANT_CAPABILITIES finished");
				break;
			case GET_MD5_FILE_FROM_GATEWAY:
				logInfo(logTag, "Got MD5 Files from Gateway ");
				// The upload runs on the thread that delivers this result and ends in
				// notifyConnected.
				writeMd5Files((HashMap<String, byte[]>) result);
				break;
			default:
				logDebug(logTag, "Default condition hit with" + requestType);
			}
		}

		@Override
		public void onError(MiddlewareErrorException e, boolean setEmvEnabled) {
			logDebug(logTag, "Task Exception caught: " + e.getErrorCode());
			logDebug(logTag, "Exception reason: " + e.getReason());
			logDebug(logTag, "Disable EMV? " + setEmvEnabled);
		}

		@Override
		public void onGatewayError(UE_ERROR error) {
			middlewareListener.onError(error);
		}

		@Override
		public void onManifest(JSONObject manifest) {
			// Capabilities arrive as the manifest and are forwarded to the listener unchanged.
			middlewareListener.onMerchantCapabilitiesReceived(manifest);
		}

		@Override
		public void onConfig(JSONObject info) {
			// Gateway info arrives as the config and is forwarded to the listener unchanged.
			middlewareListener.onGatewayInfoReceived(info);
		}
	}
	
}
