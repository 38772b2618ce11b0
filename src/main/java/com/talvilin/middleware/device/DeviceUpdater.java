/*
 * Sends commands to a connected card device and handles its replies, to upload files in chunks,
 * download files, read key serial numbers (KSN) and read device information. Each command goes out
 * through writeCommand, which blocks the calling thread on the shared ClientState.lock monitor
 * until a reply callback (onUpdateProgress, onUpdateResult or onInvalidFile) calls notifyWaitLock,
 * so only one command is in flight at a time. Mode flags (waitingForKsn, waitingForDeviceInfo,
 * ClientState.waitingMd5) decide how onUpdateProgress treats each incoming chunk.
 * updateFilesFromManifest drives the update: it uploads each manifest entry in turn, waits while a
 * reboot is pending, and sets completion flags and progress at the end.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexDump;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceUpdater extends UpdateDownloader implements UpdaterCallback
{
    final String tag = DeviceUpdater.class.getSimpleName();
    /**
     * The same monitor as ClientState.lock, so any other code that synchronizes on
     * ClientState.lock contends with the writer waiting here.
     */
    final Object waitLock = ClientState.lock;
    /**
     * Chunk index last reported by onUpdateProgress; downloadFile passes it back as the offset of
     * the next read request.
     */
    int offset = 0;
    /**
     * Ends downloadFile's loop; set when a short chunk arrives or when a missing user_config.txt
     * is reported.
     */
    boolean fileDone = false;
    private long startTime;
    /**
     * Downloaded data kept as hex text, with chunks appended in arrival order.
     */
    String receivedData = "";
    String fileName;
    /**
     * Counts acknowledgements in the branch of onUpdateResult used for devices whose swVersion is
     * below the threshold: 0 means none seen yet, and it goes back to 0 after the second.
     */
    int okWriteCount;
    /**
     * While true, each incoming chunk is stored in ksnInfo and writeCommand returns without
     * waiting on waitLock.
     */
    boolean waitingForKsn;
    /**
     * Monitor paired with ksnReady; getKsnInfo waits on it instead of waitLock.
     */
    final Object ksnLock;
    HashMap<String, String> ksnInfo;
    int ksnIndex;
    String[] ksnNames;
    /**
     * Bytes asked for in each download request; a reply holding fewer bytes than this marks the
     * last chunk.
     */
    int chunkSize;
    boolean cancelled;
    /**
     * Set by validateFile so that onUpdateResult applies its acknowledgement rules to the
     * validation command's replies.
     */
    private boolean awaitingAck;
    /**
     * Kept as a float so the progress division in the upload loops is not integer division; -1
     * until an upload sets it.
     */
    private float fileSize;
    boolean waitingForDeviceInfo;
    /**
     * Remembers a notify that arrived before waitLock() began waiting, so that reply is not lost.
     */
    private boolean waitNotified;
    /**
     * Guarded by ksnLock; tells getKsnInfo that the reply to its current request has been stored.
     */
    private boolean ksnReady;

    /**
     * Registers this object as its own UpdaterCallback and with MiddlewareRegistry, and passes the
     * listener to UpdateProgress, so replies and progress reports for the connection come back
     * through this instance.
     */
    DeviceUpdater(final ConnectionListener connection, final UpdateListener listener) {
        super(connection, listener);
        this.okWriteCount = 0;
        this.waitingForKsn = false;
        this.ksnLock = new Object();
        this.ksnInfo = new HashMap<String, String>();
        this.ksnIndex = 0;
        // The order matches the four sources read by getKsnInfo: the first reply is stored as
        // DUKPT, the second as SRED, and so on.
        this.ksnNames = new String[] { "DUKPT", "SRED", "DUKPT_DEFAULT", "DUKPT_MAC" };
        this.chunkSize = 4096;
        this.cancelled = false;
        this.awaitingAck = false;
        this.fileSize = -1.0f;
        this.setCallback(this);
        MiddlewareRegistry.setUpdater(this);
        UpdateProgress.setListener(listener);
    }
    
    /**
     * Handles an incoming data chunk. The flags are checked in order: KSN collection, device info,
     * file download, then MD5.
     */
    @Override
    public void onUpdateProgress(final int index, final String chunk, final boolean finished) {
        this.logInfo(this.tag, "onChunkReceived: " + chunk);
        if (this.waitingForKsn) {
            this.logDebug(this.tag, "Waiting on KSN");
            // Each reply fills the next name; the post-increment moves the index before the check
            // below.
            this.ksnInfo.put(this.ksnNames[this.ksnIndex++], chunk);
            // After the fourth reply the index wraps to 0 and KSN mode ends, so later writeCommand
            // calls block on waitLock again.
            if (this.ksnIndex == 4) {
                this.ksnIndex = 0;
                this.waitingForKsn = false;
            }
            // Wakes getKsnInfo, which waits on ksnLock rather than on waitLock.
            synchronized (this.ksnLock) {
                this.ksnReady = true;
                this.ksnLock.notify();
            }
            if (this.ksnInfo != null) {
                this.logInfo(this.tag, "KSN Info = " + new JSONObject(this.ksnInfo));
            }
            // Returns without notifying waitLock, because writeCommand did not wait while
            // waitingForKsn was set.
            return;
        }
        this.logInfo("Not Waiting KSN");
        if (this.waitingForDeviceInfo) {
            this.logInfo("Waiting Device Info");
            this.parseDeviceInfo(chunk);
        }
        else {
            if (!ClientState.waitingMd5) {
                // Download path: chunks are hex text, so chunk.length()/2 is the byte count. With
                // chunkSize 4096, a 2000-character chunk holds 1000 bytes, which is fewer than
                // 4096, so it is taken as the last chunk.
                this.receivedData += chunk;
                this.offset = index;
                if (this.chunkSize > chunk.length() / 2) {
                    // Sends the same five-byte command that closeComms builds, then marks the
                    // download done so downloadFile's loop stops.
                    this.writeCommand(new byte[] { 0, 3, -92, 0, HexUtils.computeXorChecksum(new byte[] { -92, 0 })[0] });
                    this.fileDone = true;
                }
                // Download chunks return here without calling notifyWaitLock.
                return;
            }
            this.logInfo("Waiting MD5");
            // Cleared before storing, so the next chunk is not treated as an MD5.
            ClientState.waitingMd5 = false;
            this.storeMd5(chunk);
        }
        // Device-info and MD5 replies release the thread blocked in writeCommand.
        this.notifyWaitLock();
    }

    /**
     * Builds and sends a read request for a file chunk; downloadFile calls it for every chunk. The
     * offset is formatted as six hex digits and only the first four are kept: offsetNum 0x1234
     * gives "001234", then "0012". With chunkSize 4096 the payload hex is "A2" + "0012" + "1000".
     */
    private void sendKsnCommand(final int offsetNum, final int chunkSize) {
        final String offset = "A2" + String.format("%06X", offsetNum).substring(0, 4);
        final byte[] payload = HexUtils.hexToBytes(offset + String.format("%04X", chunkSize));
        final byte[] checksum = HexUtils.computeXorChecksum(payload);
        try {
            final byte[] doubleStart = { 0, 6 };
            final byte[] doubleStartAndPayload = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(doubleStart, payload)));
            // The frame is the two leading bytes, then the payload, then its XOR checksum.
            final byte[] fullCommand = HexUtils.concatenate(new ArrayList<byte[]>(Arrays.asList(doubleStartAndPayload, checksum)));
            this.writeCommand(fullCommand);
        }
        catch (IOException e) {
            this.logVerbose(this.tag, e.getMessage());
            this.writeCommand(new byte[] { 0, 3, -92, 0, HexUtils.computeXorChecksum(new byte[] { -92, 0 })[0] });
        }
    }

    /**
     * Synchronized on this instance, separately from waitLock; the writeCommand inside still
     * blocks until the device replies.
     */
    private synchronized void sendSelectFile(final String fileName, final boolean flag) {
        final byte[] command = CommandFactory.buildSelectFile(fileName, flag);
        this.logVerbose(this.tag, "Writing Select File Command! " + new String(command));
        this.writeCommand(command);
    }

    /**
     * Pairs the received MD5 with the oldest pending file name, the front of the list. The list
     * must not be empty, or remove(0) throws IndexOutOfBoundsException.
     */
    private void storeMd5(final String md5) {
        final String file = ClientState.pendingFiles.remove(0);
        ClientState.md5ByFile.put(file, md5);
        this.logInfo("Received MD5 for " + file + " : " + md5);
    }

    /**
     * Uploads an in-memory file: a select-file command, then 1024-byte chunks, each waiting for
     * its reply, then closeComms. Errors are passed to handleException and are not thrown to the
     * caller.
     */
    public void uploadFile(final String fileName, final byte[] bytes) {
        this.logInfo(this.tag, "-Uploading file: " + fileName);
        this.startTime = System.nanoTime();
        int totalBytes = 0;
        try {
            final InputStream stream = new ByteArrayInputStream(bytes);
            this.fileSize = (float)bytes.length;
            this.sendSelectFile(fileName, false);
            this.logDebug(this.tag, "Write bytes ok?");
            int pos = 0;
            final byte[] block = new byte[1024];
            Arrays.fill(block, (byte)0);
            this.logVerbose(this.tag, "Entering while loop of updateTheFiles()");
            boolean reading = true;
            while (reading) {
                // At end of data read returns -1, which sets reading to false and ends the loop.
                final int rlen = stream.read(block, 0, 1024);
                if (rlen <= 1024) {
                    reading = (rlen > 0);
                    if (reading) {
                        this.logVerbose(this.tag, "reading");
                        final byte[] payload = Arrays.copyOf(block, rlen);
                        // Offset field: pos as six hex digits, keeping the first four. For pos
                        // 2048 (0x000800) that is "0008", which equals pos/256.
                        final String offset = String.format("%06X", pos).substring(0, 4);
                        final int payloadSize = HexUtils.bytesToHex(payload).length();
                        final byte[] command = CommandFactory.writeChunk(payload, offset);
                        this.logInfo(this.tag, "Command to Write: " + HexUtils.bytesToHex(command));
                        pos += rlen;
                        totalBytes += rlen;
                        // For a 3000-byte file the progress after each chunk is about 34.1, 68.3
                        // and 100.
                        final float percentage = totalBytes / this.fileSize * 100.0f;
                        UpdateProgress.updateProgress("Update in progress", "Updating " + fileName + ".\n" + ".\n" + "Please do not disconnect or power off the device", percentage);
                        // Sent after the counters are updated, and blocks until the device answers
                        // this chunk before the next read.
                        this.writeCommand(command);
                        continue;
                    }
                    continue;
                }
                else {
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    break;
                }
            }
            this.closeComms();
            this.logInfo(this.tag, "Finished uploading file " + fileName);
            UpdateProgress.updateProgress("Updating", "Finished uploading file, cleaning up.", -2.0f);
        }
        catch (IOException e) {
            // IOExceptions are wrapped as GENERAL_IO_EXCEPTION before being passed to
            // handleException.
            this.handleException(new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException Caught in updateTheFiles", e));
        }
        catch (MiddlewareErrorException e2) {
            this.handleException(e2);
        }
    }
    
    /**
     * Works through the stems front to back, removing each one only after it is processed. It
     * pauses while a reboot is pending and stops when the list is null or empty, or when
     * connectedAndReady is false. On a MiddlewareErrorException it returns early, without setting
     * the completion flags or calling UpdateProgress.complete.
     */
    void updateFilesFromManifest(final ArrayList<JSONObject> maniStems) {
        this.logVerbose(this.tag, "updateFilesFromManifestEntries called");
        this.logVerbose(this.tag, "Updating stems..");
        ClientState.pendingJsonList = new ArrayList<JSONObject>();
        while (true) {
            // Polls every 2 s while onUpdateStart's rebootPending flag is set. An interrupt is
            // reported to handleException, but the loop keeps polling until the flag is cleared.
            while (ClientState.rebootPending) {
                try {
                    Thread.sleep(2000L);
                    this.logVerbose(this.tag, "Updater is waiting for reboot");
                }
                catch (InterruptedException e3) {
                    if (Thread.interrupted()) {
                        this.logVerbose(this.tag, "updateFilesFromManifestEntriesThread Interrupred");
                    }
                    this.handleException(new MiddlewareErrorException(MiddlewareError.UPDATE_FAILED, "MP200 uploader thread was interrupted", e3));
                }
            }
            if (maniStems != null && maniStems.size() > 0) {
                final JSONObject stem = maniStems.get(0);
                try {
                    this.updateFileViaManifest2(stem);
                    if (ClientState.userConfig != null) {
                        // The user config is updated only after the file upload succeeds, and only
                        // when userConfig exists.
                        this.updateCastlesConfig(stem);
                    }
                    // A failed stem is never removed, so after an error the list still holds that
                    // stem and every stem after it.
                    maniStems.remove(0);
                    this.logVerbose(this.tag, "-------FINISHED UPLOADING FILE-------");
                }
                catch (final MiddlewareErrorException exception) {
                    this.logVerbose(this.tag, "Exception after uploading " + exception.getErrorCode().toString());
                    ClientState.connectedAndReady = false;
                    this.handleException(exception);
                    return;
                }
            }
            if (maniStems == null) {
                break;
            }
            if (maniStems.size() <= 0) {
                break;
            }
            // For .CAP or .zip uploads, updateLocalFile does not set connectedAndReady, so whether
            // the loop goes on depends on that flag's current value.
            if (!ClientState.connectedAndReady) {
                break;
            }
        }
        this.logVerbose(this.tag, "Fell out of while UEM_Singleton.isConnectedAndReady, " + ClientState.connectedAndReady);
        this.logVerbose(this.tag, "Mani Stems size = " + maniStems);
        // Marks the update as finished. The active config is then written on a separate thread, so
        // complete() can run before that write finishes.
        ClientState.updateInProgress = false;
        ClientState.updateFinished = true;
        if (ClientState.pendingTerminalConfig != null) {
            this.saveActiveConfig();
        }
        UpdateProgress.complete();
    }
    
    /**
     * When skipManifest is true the update path runs even with a null or empty list;
     * updateFilesFromManifest then finds no stems and goes straight to its completion steps.
     */
    void performTermUpdate(final ArrayList<JSONObject> maniStems, final boolean skipManifest) {
        this.logVerbose(this.tag, "doPerformTermUpdate() called");
        if (skipManifest || (maniStems != null && maniStems.size() != 0)) {
            this.logVerbose(this.tag, "Update stems found");
            if (maniStems != null) {
                for (final JSONObject stem : maniStems) {
                    this.logVerbose(this.tag, "stem = " + stem);
                }
            }
            this.updateFilesFromManifest(maniStems);
        }
        else {
            this.logInfo(this.tag, "Update stems null or size list 0 - No updates left");
            UpdateProgress.noUpdates();
        }
    }
    
    // Blocks until the device answers, unless KSN data is being collected.
    void writeCommand(final byte[] byteCmd) {
        synchronized (this.waitLock) {
            // Cleared before sending, so a notify left over from an earlier command cannot release
            // this wait. A reply that arrives between sendCommand and waitLock() still counts,
            // because it sets the flag.
            this.waitNotified = false;
        }
        this.context.sendCommand(byteCmd);
        // In KSN mode the caller waits on ksnLock instead, and onUpdateProgress does not notify
        // waitLock.
        if (!this.waitingForKsn) {
            this.logInfo(this.tag, "Not Waiting KSN");
            this.waitLock();
        }
    }

    /**
     * Uploads a file from disk with the same chunk loop as uploadFile. It then validates .CAP and
     * .zip files or marks the connection ready, and deletes the file. isAssets is only logged.
     */
    void updateLocalFile(final String inpath, final String filename, final boolean isAssets) {
        this.logVerbose(this.tag, "UpdateTheFiles + isassets = " + isAssets);
        // Takes the last path component, for example "a/b/FW.CAP" gives "FW.CAP"; it is used only
        // in the log.
        final String[] components = inpath.split("/");
        final String justFileName = components[components.length - 1];
        this.logVerbose(this.tag, "-Uploading file: " + justFileName + " as " + filename);
        final String friendlyName = this.describeUpdate(inpath);
        final File dir = new File(ClientState.filesDir);
        this.logVerbose(this.tag, "Directory = " + dir);
        this.logVerbose(this.tag, "Filename = " + inpath);
        final File file = new File(inpath);
        this.startTime = System.nanoTime();
        int totalBytes = 0;
        InputStream stream = null;
        try {
            // File.length() returns 0 for a missing file, and the FileInputStream constructor then
            // throws FileNotFoundException, which the IOException handler below takes.
            this.fileSize = (float)file.length();
            stream = new FileInputStream(file);
            this.sendSelectFile(filename, false);
            this.logDebug(this.tag, "Write bytes ok?");
            int pos = 0;
            final byte[] block = new byte[1024];
            Arrays.fill(block, (byte)0);
            this.logVerbose(this.tag, "Entering while loop of updateTheFiles()");
            boolean reading = true;
            while (reading) {
                final int rlen = stream.read(block, 0, 1024);
                if (rlen <= 1024) {
                    reading = (rlen > 0);
                    if (reading) {
                        this.logVerbose(this.tag, "reading");
                        final byte[] payload = Arrays.copyOf(block, rlen);
                        final String offset = String.format("%06X", pos).substring(0, 4);
                        final int payloadSize = HexUtils.bytesToHex(payload).length();
                        final byte[] command = CommandFactory.writeChunk(payload, offset);
                        this.logInfo(this.tag, "Command to Write: " + HexUtils.bytesToHex(command));
                        pos += rlen;
                        totalBytes += rlen;
                        final float percentage = totalBytes / this.fileSize * 100.0f;
                        UpdateProgress.updateProgress("Update in progress", "Updating " + friendlyName + ".\n" + ".\n" + "Please do not disconnect or power off the device", percentage);
                        this.writeCommand(command);
                        continue;
                    }
                    continue;
                }
                else {
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    this.logVerbose(this.tag, "WE HAVE A PROBLEM!!");
                    break;
                }
            }
            this.closeComms();
            this.logVerbose(this.tag, "Finished uploading file");
            UpdateProgress.updateProgress("Updating", "Finished uploading file, cleaning up.", -2.0f);
            this.logVerbose(this.tag, inpath + " = filename =  " + inpath);
            // Case-sensitive substring test on the whole path, so "FW.CAP" matches but "fw.cap"
            // does not.
            if (inpath.contains(".CAP") || inpath.contains(".zip")) {
                this.logVerbose(this.tag, "Cap and Zip files must be validated");
                this.validateFile();
            }
            else {
                this.logVerbose(this.tag, "Not a CAP file");
                ClientState.connectedAndReady = true;
            }
            // Runs for both local and downloaded files, and only after the upload finished without
            // an exception.
            file.delete();
        }
        catch (IOException e) {
            this.handleException(new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException Caught in updateTheFiles", e));
        }
        catch (MiddlewareErrorException e2) {
            this.handleException(e2);
        }
        finally {
            // The stream is closed on every path; errors while closing are ignored.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }
    
    /**
     * Reads filename, dest and local from the stem. A local file is uploaded as it is; a remote
     * one is first saved by downloadAndSaveUpdate, and the saved path is uploaded. A missing key
     * becomes a FORMATTING_EXCEPTION, which stops updateFilesFromManifest. Upload errors are
     * handled inside updateLocalFile and do not reach this method.
     */
    void updateFileViaManifest2(final JSONObject stem) throws MiddlewareErrorException {
        this.startTime = System.nanoTime();
        this.logVerbose(this.tag, "Updaing file via manifest " + stem);
        try {
            final String inpath = stem.getString("filename");
            final String filename = stem.getString("dest");
            final boolean isAssets = stem.getBoolean("local");
            if (isAssets) {
                this.logVerbose(this.tag, "Local file " + filename);
                this.updateLocalFile(inpath, filename, true);
            }
            else {
                this.logVerbose(this.tag, "Remote file - " + filename);
                final String outPath = this.downloadAndSaveUpdate(inpath);
                this.logVerbose(this.tag, "Outpath - " + outPath);
                this.updateLocalFile(outPath, filename, false);
            }
        }
        catch (final JSONException jsonException) {
            throw new MiddlewareErrorException(MiddlewareError.FORMATTING_EXCEPTION, "JSONException caught in updateFileViaManifest()", jsonException);
        }
    }
    
    /**
     * Derives user-config entries from the stem's file name. Example: configkey "tip" with
     * filename "tipadj_on.cfg" sets tipAdjust to true and tip to "tipadj_on", the text before the
     * first dot. A missing key is only logged.
     */
    void updateCastlesConfig(final JSONObject stem) {
        this.logVerbose(this.tag, "Updating Castles Config");
        try {
            final String configKey = stem.getString("configkey");
            final String fileName = stem.getString("filename");
            if (fileName.contains("tipadj")) {
                ClientState.userConfig.put("tipAdjust", true);
            }
            if (fileName.contains("allcvm")) {
                ClientState.userConfig.put("allcvm", true);
            }
            final String[] split = fileName.split("\\.");
            ClientState.userConfig.put(configKey, split[0]);
            this.logVerbose(this.tag, "Updated user config.." + ClientState.userConfig.toString());
        }
        catch (JSONException e) {
            this.logVerbose(this.tag, "Config Key does not exist for " + stem.toString());
        }
    }
    
    @Override
    public void onUpdateResult(final boolean success) {
        // Failure path: a missing user_config.txt ends a download normally; any other failure
        // cancels the update. Both cases release the waiting writer.
        if (!success) {
            this.logInfo(this.tag, "Write not ok, onFile: " + this.fileName);
            if (this.fileName != null && this.fileName.equals("user_config.txt")) {
                this.logDebug(this.tag, "MP200 config file not found on device");
                this.fileDone = true;
            }
            else {
                this.onUpdateCancel();
            }
            this.notifyWaitLock();
            return;
        }
        if (this.waitingForKsn) {
            this.notifyWaitLock();
        }
        else if (ClientState.deviceInfo != null && ClientState.deviceInfo.containsKey("swVersion") && Integer.parseInt(ClientState.deviceInfo.get("swVersion")) >= 16082641) {
            if (this.awaitingAck) {
                this.logDebug(this.tag, "OKwriteCount = " + this.okWriteCount);
                this.awaitingAck = false;
                this.notifyWaitLock();
            }
            else {
                this.notifyWaitLock();
            }
        }
        else {
            if (this.awaitingAck) {
                this.logDebug(this.tag, "OKwriteCount = " + this.okWriteCount);
                // Below the threshold, while awaitingAck is set after validateFile, the first
                // success only raises the count from 0 to 1 and leaves the writer blocked. The
                // second success resets the count, clears awaitingAck and notifies.
                switch (this.okWriteCount) {
                    case 1: {
                        this.logDebug(this.tag, "Got 2nd ACK.. OK to proceed");
                        this.okWriteCount = 0;
                        this.awaitingAck = false;
                        this.notifyWaitLock();
                        return;
                    }
                    case 0: {
                        ++this.okWriteCount;
                        this.logDebug(this.tag, "Waiting for 2nd ACK");
                        return;
                    }
                }
            }
            // Reached when no acknowledgement is expected, or when okWriteCount is neither 0 nor
            // 1.
            this.notifyWaitLock();
        }
    }
    
    @Override
    public void onInvalidFile() {
        this.logDebug(this.tag, "=====================onInvalidFile");
        // Acts only while an MD5 is awaited. It either cancels the update, or records "NONE" for
        // the last pending file name and releases the writer.
        if (ClientState.waitingMd5) {
            if (ClientState.waitingMd5Cancel) {
                this.logDebug(this.tag, "invalidCommandWhileWaitingMD5, cancelling update");
                ClientState.waitingMd5Cancel = false;
                this.onUpdateCancel();
            }
            else {
                final String fileName = ClientState.pendingFiles.remove(ClientState.pendingFiles.size() - 1);
                this.logDebug(this.tag, "File skipped: " + fileName);
                this.logDebug(this.tag, "Adding file to list to download..");
                ClientState.md5ByFile.put(fileName, "NONE");
                this.notifyWaitLock();
            }
        }
    }
    
    @Override
    public void onUpdateStart() {
        // Pauses updateFilesFromManifest between stems until rebootPending is cleared.
        ClientState.rebootPending = true;
        UpdateProgress.updateProgress("Updating", "MP200 will now reboot. Please wait.", -3.0f);
    }
    
    @Override
    public void onUpdateCancel() {
        ClientState.updateActive = false;
        this.cancelled = true;
        this.logDebug(this.tag, "=====================onCancelUpdate");
    }

    protected void saveActiveConfig() {
        // Writes on a new thread so the caller does not wait. pendingTerminalConfig is read when
        // the thread runs, and a failed write is only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    writeToFile(ClientState.filesDir, "userterminalconfig.json", ClientState.pendingTerminalConfig.toJson().toString());
                } catch (MiddlewareErrorException e) {
                    logDebug("FAILED to write active config: " + e.getReason());
                }
            }
        }.start();
    }

    void validateFile() {
        // Set before the command is sent, so its replies go through the acknowledgement counting
        // in onUpdateResult.
        this.awaitingAck = true;
        ClientState.updateInProgress = true;
        this.logVerbose(this.tag, "Validating file");
        UpdateProgress.updateProgress("Updating", "Validating the uploaded file, please wait.", -2.0f);
        this.writeCommand(new byte[] { 0, 2, -91, -91 });
    }
    
    void closeComms() {
        this.logVerbose(this.tag, "Closing Comms");
        final byte[] data = { 0, 3, -92, 0, HexUtils.computeXorChecksum(new byte[] { -92, 0 })[0] };
        UpdateProgress.updateProgress("Updating", "Waiting for MP200 to validate file", 1.0f);
        // Blocks like every other writeCommand until the device answers.
        this.writeCommand(data);
    }

    /**
     * Splits a fixed-width hex record: characters 0-16 vendor, 16-48 product, 48-80 serial, 80-96
     * hardware, 96-112 software, 112-114 state, 114-116 battery, 116-148 misc. The input needs at
     * least 148 characters, or substring throws StringIndexOutOfBoundsException. Each occurrence
     * of "00" is removed before conversion, for example "41420000" becomes "4142".
     */
    void parseDeviceInfo(final String data) {
        final String vendorId = data.substring(0, 16).replaceAll("00", "");
        final String productId = data.substring(16, 48).replaceAll("00", "");
        final String serialNum = data.substring(48, 80).replaceAll("00", "");
        final String hardwareVersion = data.substring(80, 96).replaceAll("00", "");
        final String softwareVersion = data.substring(96, 112).replaceAll("00", "");
        final String deviceState = data.substring(112, 114).replaceAll("00", "");
        final String batteryLevel = data.substring(114, 116).replaceAll("00", "");
        final String misc = data.substring(116, 148).replaceAll("00", "");
        final HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("vendorID", HexDump.hexToAsciiOnly(vendorId));
        deviceInfo.put("productID", HexDump.hexToAsciiOnly(productId));
        deviceInfo.put("serialNum", HexDump.hexToAsciiOnly(serialNum));
        deviceInfo.put("hwVersion", HexDump.hexToAsciiOnly(hardwareVersion));
        deviceInfo.put("swVersion", HexDump.hexToAsciiOnly(softwareVersion));
        // deviceState is stored as raw hex, unlike the other fields, which are converted to ASCII.
        deviceInfo.put("deviceState", deviceState);
        deviceInfo.put("batteryLevel", "" + HexDump.hexToAsciiOnly(batteryLevel));
        deviceInfo.put("misc", HexDump.hexToAsciiOnly(misc));
        if (ClientState.extraParams != null) {
            // extraParams are merged after parsing, so they replace parsed values with the same
            // key. misc is then removed, even if it came from extraParams.
            deviceInfo.putAll(ClientState.extraParams);
        }
        if (deviceInfo.containsKey("misc")) {
            deviceInfo.remove("misc");
        }
        for (final String key : deviceInfo.keySet()) {
            this.logVerbose(this.tag, "Key = " + key + " | Value = " + deviceInfo.get(key));
        }
        // Replaces the whole map; onUpdateResult reads swVersion from it.
        ClientState.deviceInfo = deviceInfo;
    }

    /**
     * Resets the download state, selects the file, then sends read requests at the last reported
     * offset until fileDone is set or the connection drops. It returns the collected hex text.
     */
    String downloadFile(final String filename) throws MiddlewareErrorException {
        this.logVerbose(this.tag, "-----------getFileFromMP200 called " + filename);
        this.offset = 0;
        this.receivedData = "";
        this.fileDone = false;
        this.fileName = filename;
        this.sendSelectFile(filename, false);
        this.logDebug("Got response.. wait lock finished");
        while (!this.fileDone && ClientState.connected) {
            this.logDebug(this.tag, "-------------FileWrite not complete");
            this.logDebug(this.tag, "Unlocked, getting more bytes");
            this.sendKsnCommand(this.offset, this.chunkSize);
        }
        // A disconnect throws NOT_CONNECTED, and the partly received data is not returned.
        if (!ClientState.connected) {
            throw new MiddlewareErrorException(MiddlewareError.NOT_CONNECTED, "Disconnected while downloading a file from the MP200");
        }
        this.logDebug(this.tag, "File download complete");
        return this.receivedData;
    }

    void notifyWaitLock() {
        this.logInfo("Waitlock notified");
        synchronized (this.waitLock) {
            // The flag is set under the same lock, so a notify that comes before the wait is still
            // seen by waitLock().
            this.waitNotified = true;
            this.waitLock.notify();
        }
    }

    void waitLock() {
        this.logInfo("waitLock() called");
        synchronized (this.waitLock) {
            try {
                this.logDebug(this.tag, "trying wait");
                // Waits only if no notify has arrived since writeCommand cleared the flag;
                // clearing it afterwards leaves the next command starting fresh.
                if (!this.waitNotified) {
                    this.waitLock.wait();
                }
                this.waitNotified = false;
            }
            catch (InterruptedException e) {
                if (Thread.interrupted()) {
                    return;
                }
            }
        }
    }
    
    /**
     * Sends four KSN read commands, one per source. Before sending the next one, it waits on
     * ksnLock for onUpdateProgress to store the reply under the next name. waitingForKsn is set
     * first, so writeCommand does not block on waitLock. The same map is returned on every call,
     * and later calls overwrite its keys.
     */
    public Object getKsnInfo() {
        this.waitingForKsn = true;
        this.logDebug(this.tag, "getKSNInfo called");
        final byte[] sources = { 26, 27, 28, 29 };
        int i = 0;
        for (final byte source : sources) {
            this.logDebug(this.tag, "Getting KSN " + i++);
            final byte[] command = CommandFactory.readKsn(source);
            synchronized (this.ksnLock) {
                // Cleared before the command is sent, so a reply that arrives before the wait
                // below still ends it.
                this.ksnReady = false;
            }
            this.writeCommand(command);
            synchronized (this.ksnLock) {
                try {
                    while (!this.ksnReady) {
                        this.ksnLock.wait();
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt is printed and the loop moves on to the next source.
                    e.printStackTrace();
                }
            }
        }
        return this.ksnInfo;
    }
    
    Object getDeviceInfo() {
        // The flag makes onUpdateProgress parse the reply. writeCommand blocks until the parsed
        // reply calls notifyWaitLock, so the flag is cleared only after ClientState.deviceInfo is
        // set.
        this.waitingForDeviceInfo = true;
        this.requestDeviceInfo();
        this.waitingForDeviceInfo = false;
        return ClientState.deviceInfo;
    }
    
    void requestDeviceInfo() {
        this.logDebug("readDeviceInfo() called");
        this.writeCommand(CommandFactory.readDeviceInfo());
    }
}
