/*
 * Fetches update files over HTTP with 30-second connect and read timeouts, stores them in the app
 * files directory under names produced by hashFileName, and reads cached JSON back. A non-200
 * reply is reported to the UpdateListener through onStatus with HTTP_CONNECTION_ERROR and the
 * method returns null, while I/O failures are thrown as MiddlewareErrorException. Cache names
 * depend on ClientState.host, so a read finds a file only if it runs under the same host as the
 * write. It also turns a JSON config into a TerminalConfig and maps update file names to readable
 * labels, logging mostly through logDebug3.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateDownloader extends UpdaterErrorHandler {
   static String TAG = "n";
   final UpdateListener listener;
   final ConnectionListener context;
   private final long lastCheckTime = 0L;
   UpdaterCallback callback;

   UpdateDownloader(ConnectionListener context, UpdateListener listener) {
      this.listener = listener;
      this.context = context;
   }

   /**
    * All five keys are required: a missing key or a wrong type throws JSONException, which is
    * logged and turned into null, so callers must check for null.
    */
   public static TerminalConfig toTerminalConfig(JSONObject config) {
      try {
         return new TerminalConfig(config.getString("device_name"), config.getBoolean("enable_emv"), config.getBoolean("enable_debit_msr"), config.getBoolean("enable_tip_adjust"), config.getBoolean("enable_contactless"));
      } catch (JSONException e) {
         Log.d(TAG, "Caught JSONException while converting config to TerminalConfig object: " + e.getLocalizedMessage());
         return null;
      }
   }

   /**
    * Reads 1024-byte chunks until read returns -1, writing only the count read on each pass, so it
    * blocks until the stream ends and holds the whole body in memory; the caller closes the
    * stream.
    */
   private final byte[] readAll(InputStream stream) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      do {
         if ((read = stream.read(buffer)) == -1) return output.toByteArray();
         output.write(buffer, 0, read);
      } while (true);
   }

   /**
    * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
    * digits, or an empty string if MD5 is unavailable.
    */
   static final String md5(String input) {
      try {
         byte[] bytes = input.getBytes();
         MessageDigest digest = MessageDigest.getInstance("MD5");
         digest.update(bytes);
         byte[] hash = digest.digest();
         StringBuffer hex = new StringBuffer();
         int index = 0;
         do {
            if (index >= hash.length) break;
            String part;
            // Integer.toHexString drops the leading zero, so 0x0A would give "a"; the padding
            // keeps every byte at two digits, "0a".
            if ((part = Integer.toHexString(255 & hash[index])).length() == 1) {
               hex.append('0');
            }
            hex.append(part);
            ++index;
         } while (true);
         return hex.toString();
      }
      catch (NoSuchAlgorithmException e) {
         return "";
      }
   }

   /**
    * Writes the bytes under the hashed name inside the files directory and returns that path; an
    * existing file is truncated and overwritten by FileOutputStream.
    */
   final String saveUpdateFile(String filesDir, String fileName, byte[] data) throws MiddlewareErrorException {
      this.logDebug3("Writing bytes to file: " + fileName);
      String hashedName = this.hashFileName(ClientState.host, fileName);
      File directory = this.getCacheDir(filesDir);
      // getFreeSpace reports the free space of the directory's partition, checked against the
      // payload size before anything is opened, so a download that is too large fails with
      // NOT_ENOUGH_SPACE_FOR_UPDATE and writes nothing.
      if (directory.getFreeSpace() < (long)data.length) {
         throw new MiddlewareErrorException(MiddlewareError.NOT_ENOUGH_SPACE_FOR_UPDATE, "Can't save file, not enough space");
      }
      FileOutputStream stream = null;
      try {
         stream = new FileOutputStream(new File(directory, hashedName));
         stream.write(data);
         stream.close();
         return new File(directory, hashedName).getPath();
      }
      catch (IOException e) {
         // Both paths end in GENERAL_IO_EXCEPTION; a failure while closing replaces the write
         // message with the close message.
         try {
            stream.close();
         }
         catch (Exception closeError) {
            throw this.createException(MiddlewareError.GENERAL_IO_EXCEPTION, "Could not close FileOutputStream. Null or already closed.");
         }
         throw this.createException(MiddlewareError.GENERAL_IO_EXCEPTION, "Could not write update file to Android device, stream closed.");
      }
   }

   /**
    * Missing files give null, and read or parse failures go to handleException as
    * UPDATE_FILE_NOT_FOUND and also give null, so a null result never says which case happened.
    */
   final JSONObject loadCachedJson(String dir, String filename, boolean requireRecent) throws FileNotFoundException {
      try {
         filename = this.hashFileName(ClientState.host, filename);
         File file = new File(dir, filename);
         if (requireRecent) {
            long delta = System.currentTimeMillis() - file.lastModified();
            // Whole hours since the last modification, truncated, e.g. 90 minutes gives 1.
            long hours = delta / 1000L / 3600L;
            this.logDebug3("Hours since last modified = " + hours);
            if (hours >= 0L) {
               this.logInfo(TAG, "Cached file more than 1 week old");
               return null;
            }
         }
         if (!file.exists()) return null;
         FileInputStream fileInputStream = new FileInputStream(file);
         // The array is sized from file.length(), filled by a single read call, and later decoded
         // with the platform default charset.
         byte[] bytes = new byte[(int)file.length()];
         try {
            fileInputStream.read(bytes);
         } finally {
            fileInputStream.close();
         }
         String content = new String(bytes);
         this.logDebug(TAG, "Cached File " + content);
         return new JSONObject(content);
      }
      catch (IOException e) {
         this.handleException(new MiddlewareErrorException(MiddlewareError.UPDATE_FILE_NOT_FOUND, "IOException while getting file from cache", e));
         return null;
      } catch (JSONException e) {
         this.handleException(new MiddlewareErrorException(MiddlewareError.UPDATE_FILE_NOT_FOUND, "JSONException while getting file from cache", e));
      }
      return null;
   }

   void setCallback(UpdaterCallback callback) {
      this.callback = callback;
   }

   /**
    * Routes one-argument info messages to debug level under the class's simple name, the same as
    * logDebug3; calls to logInfo that pass a tag use the other overload.
    */
   @Override
   void logInfo(String message) {
      super.logDebug(UpdateDownloader.class.getSimpleName(), message);
   }

   /**
    * Replaces any existing file under the hashed name with the content's bytes in the platform
    * default charset, creating parent directories as needed.
    */
   void writeToFile(String filesDir, String fileName, String content) throws MiddlewareErrorException {
      String hashedName = this.hashFileName(ClientState.host, fileName);
      this.logDebug3("\n");
      this.logDebug3("Write To File: " + hashedName);
      try {
         this.logDebug3("Try get file from filesDir: " + filesDir);
         File file = new File(this.getCacheDir(filesDir), hashedName);
         this.logDebug3("Filename = " + file.getName());
         this.logDebug3("saving to: " + file.getPath());
         if (!file.exists()) {
            file.createNewFile();
            this.logDebug3("File does not exist");
            this.logDebug3("Creating parent directories: " + file.getParentFile().mkdirs());
         } else {
            this.logDebug3("File exists");
            file.delete();
            file.getParentFile().mkdirs();
         }
         FileOutputStream output = new FileOutputStream(file);
         try {
            this.logDebug3("got output");
            output.write(content.getBytes());
            this.logDebug3("wrote bytes");
         } finally {
            output.close();
         }
         this.logDebug3("Closing output");
         return;
      }
      catch (FileNotFoundException e) {
         this.logInfo(TAG, "File not found, Probably permissions");
         throw new MiddlewareErrorException(MiddlewareError.UPDATE_FILE_NOT_FOUND, "File not found, Probably permissions", e);
      }
      catch (IOException e) {
         this.logInfo(TAG, "IOException, permissions or file path null");
         throw new MiddlewareErrorException(MiddlewareError.GENERAL_IO_EXCEPTION, "IOException, Probably permissions", e);
      }
   }

   /**
    * The URL is baseUrl and fileName joined with no separator, so baseUrl must end with one. The
    * method returns the body bytes, or null after reporting a non-200 code through the listener
    * with flag true, so callers must handle null as well as the exception.
    */
   final byte[] downloadFile(String baseUrl, String fileName) throws MiddlewareErrorException {
      this.logDebug3("Getting File From net");
      HttpURLConnection connection = null;
      try {
         this.logDebug3("url = " + baseUrl + fileName);
         connection = (HttpURLConnection)new URL(baseUrl + fileName).openConnection();
         connection.setConnectTimeout(30000);
         connection.setReadTimeout(30000);
         connection.connect();
         this.logDebug3("Connected to URL");
         if (connection.getResponseCode() != 200) {
            this.logDebug3("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            this.listener.onStatus(MiddlewareError.HTTP_CONNECTION_ERROR, true);
            return null;
         }
         this.logDebug3("Response code ok");
         this.logDebug3("File Length = " + connection.getContentLength());
         InputStream inputStream = connection.getInputStream();
         byte[] data = this.readAll(inputStream);
         inputStream.close();
         if (connection != null) {
            connection.disconnect();
         }
         return data;
      }
      catch (FileNotFoundException e) {
         // Both I/O cases map to UPDATE_FAILED; only the message differs.
         this.logInfo("File not found!");
         throw new MiddlewareErrorException(MiddlewareError.UPDATE_FAILED, "Cannot open update file for reading!", e);
      }
      catch (IOException e) {
         this.logInfo("IOException caught when getting file from the net");
         throw new MiddlewareErrorException(MiddlewareError.UPDATE_FAILED, "IOException caught when getting update file from the net", e);
      }
      finally {
         // Runs on every exit, including the early null return and thrown errors, so the
         // connection is disconnected on each path.
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   // Cache file names are the MD5 of "<host>:<filename>".
   protected String hashFileName(String host, String filename) {
      // ClientState.host is read at each call, so files written under one host are not found after
      // it changes.
      String hashed = SecurityToken.md5(host + ":" + filename);
      this.logDebug3("MD5 filename = " + hashed);
      return hashed;
   }

   /**
    * Same flow and error handling as downloadFile, but the base location is fixed and only
    * filename varies; the bytes are returned without being saved.
    */
   final byte[] downloadCastlesUpdate(String filename) throws MiddlewareErrorException {
      this.logDebug3("Getting File From net");
      HttpURLConnection connection = null;
      try {
         this.logDebug3("url = https://downloads.payments.example/castles_update/" + filename);
         connection = (HttpURLConnection)new URL("https://downloads.payments.example/castles_update/" + filename).openConnection();
         connection.setConnectTimeout(30000);
         connection.setReadTimeout(30000);
         connection.connect();
         this.logDebug3("Connected to URL");
         if (connection.getResponseCode() != 200) {
            this.logDebug3("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            this.listener.onStatus(MiddlewareError.HTTP_CONNECTION_ERROR, true);
            return null;
         }
         this.logDebug3("Response code ok");
         this.logDebug3("File Length = " + connection.getContentLength());
         InputStream inputStream = connection.getInputStream();
         byte[] data = this.readAll(inputStream);
         inputStream.close();
         if (connection != null) {
            connection.disconnect();
         }
         return data;
      }
      catch (FileNotFoundException e) {
         this.logInfo(TAG, "File not found!");
         throw new MiddlewareErrorException(MiddlewareError.UPDATE_FAILED, "Cannot open update file for reading!", e);
      }
      catch (IOException e) {
         this.logInfo(TAG, "IOException caught when getting file from the net");
         throw new MiddlewareErrorException(MiddlewareError.UPDATE_FAILED, "IOException caught when getting update file from the net", e);
      }
      finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   /**
    * Fetches from the same fixed location as downloadCastlesUpdate, then saves the bytes through
    * saveUpdateFile and returns the saved path. Unlike the other two downloads, a non-200 reply
    * reports the listener flag as false.
    */
   final String downloadAndSaveUpdate(String filename) throws MiddlewareErrorException {
      this.logDebug3("Getting File From net");
      HttpURLConnection connection = null;
      try {
         this.logDebug3("url = https://downloads.payments.example/castles_update/" + filename);
         connection = (HttpURLConnection)new URL("https://downloads.payments.example/castles_update/" + filename).openConnection();
         connection.setConnectTimeout(30000);
         connection.setReadTimeout(30000);
         connection.connect();
         this.logDebug3("Connected to URL");
         if (connection.getResponseCode() != 200) {
            this.logDebug3("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            this.listener.onStatus(MiddlewareError.HTTP_CONNECTION_ERROR, false);
            return null;
         }
         this.logDebug3("Response code ok");
         this.logDebug3("File Length = " + connection.getContentLength());
         InputStream inputStream = connection.getInputStream();
         byte[] data = this.readAll(inputStream);
         inputStream.close();
         // The leading slash becomes part of the hashed key, so "x.bin" is stored under the hash
         // of host + ":/x.bin"; a later lookup must include the slash to find it.
         String savedPath = this.saveUpdateFile(ClientState.filesDir, "/" + filename, data);
         if (connection != null) {
            connection.disconnect();
         }
         return savedPath;
      }
      catch (FileNotFoundException e) {
         this.logInfo("File not found!");
         throw new MiddlewareErrorException(MiddlewareError.UPDATE_FAILED, "Cannot open update file for reading!", e);
      }
      catch (IOException e) {
         this.logInfo("IOException caught when getting file from the net");
         throw new MiddlewareErrorException(MiddlewareError.UPDATE_FAILED, "IOException caught when getting update file from the net", e);
      }
      finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   /**
    * Wraps filesDir in a File without checking or creating the directory; a null filesDir reports
    * UPDATE_FAILED and returns null.
    */
   File getCacheDir(String filesDir) {
      this.logDebug(TAG, "getCacheDir filesDir = " + filesDir);
      if (filesDir == null) {
         this.reportError(MiddlewareError.UPDATE_FAILED, "No fiesDir");
         return null;
      }
      return new File(filesDir);
   }

   /**
    * Checks markers in a fixed, case-sensitive order and the first match wins: "a_tc_x_fw_" gives
    * "Terminal Configuration - Tip Adjust" because "_tc_" is tested before "_fw_". A _tc_ name
    * without "allcvm" always counts as Tip Adjust, a _CardSel_ name containing uppercase "NO"
    * anywhere counts as Disabled, and an unmatched name gives an empty string.
    */
   String describeUpdate(String filename) {
      StringBuilder sb;
      if (filename.contains("_tc_")) {
         sb = new StringBuilder();
         sb.append("Terminal Configuration - ");
         if (filename.contains("allcvm")) {
            return sb.append("All CVM").toString();
         } else {
            return sb.append("Tip Adjust").toString();
         }
      } else if (filename.contains("_fw_")) {
         return "Firmware";
      } else if (filename.contains("_app_")) {
         return "Base Application";
      } else if (filename.contains("_CardSel_")) {
         sb = new StringBuilder();
         sb.append("MSR Debit Selection - ");
         if (filename.contains("NO")) {
            return sb.append("Disabled").toString();
         } else {
            return sb.append("Enabled").toString();
         }
      } else if (filename.contains("_logos_")) {
         return "Logos";
      } else {
         if (filename.contains("_pub_")) {
            return "Resources File";
         }

         return "";
      }
   }

   /**
    * Debug-level log tagged with this class's simple name; most progress messages in this class go
    * through it.
    */
   final void logDebug3(String logInfo) {
      super.logDebug(UpdateDownloader.class.getSimpleName(), logInfo);
   }
}
