/*
 * Assembles a UEMTransactionResult from gateway output, chip tag data and transaction fields. The
 * constructor derives the data source from tag 9F39 and a CVM result from 9F34 or DF28. It then
 * fills a sorted receipt map from the static ClientState.gatewayTransResults and the chip tags.
 * Building the receipt strips card data from the iccData map it was given, and buildResult strips
 * pin, key and isEncrypted from transData, so callers' maps are changed in place. setRawResponse
 * must be called before buildResult for the raw response to reach the result.
 */
package com.talvilin.middleware.device;

import android.util.Log;

import com.talvilin.middleware.publicclasses.TRANS_STATUS;
import com.talvilin.middleware.publicclasses.UEMConstants;
import com.talvilin.middleware.struct.HexDump;
import com.talvilin.middleware.struct.UEMTransactionResult;
import com.talvilin.middleware.struct.UE_ERROR;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Builds a UEMTransactionResult and its receipt data.
 */

class TransactionResultBuilder {
	/**
	 * TreeMap keeps receipt keys in sorted order.
	 */
	private final TreeMap<String, String> receiptData = new TreeMap<>();
	private String dataSource;
	private final TRANS_STATUS transStatus;
	private final UE_ERROR error;
	private HashMap<String, String> transData;
	private final HashMap<String, String> iccData;
	/**
	 * Stays -1 when no iccData is given; otherwise the constructor sets it from 9F34 or DF28.
	 */
	private int cvmResult = -1;
	/**
	 * Set by a non-null error, by missing gateway results in ClientState, or by missing iccData.
	 */
	private boolean hasError;
	private LogHelper logger;
	private final String responseCode;
	private String rawResponse;

	TransactionResultBuilder(HashMap<String, String> gatewayResults, HashMap<String, String> iccData, HashMap<String, String> transData, final String responseCode, final String dataSource, final TRANS_STATUS transStatus, final UE_ERROR error) {

		this.error = error;
		if (error != null) {
			logMessage("Transaction has error: " + error);
			hasError = true;
		}
		if (transData != null) this.transData = transData;
		this.transStatus = transStatus;
		this.dataSource = dataSource;
		this.responseCode = responseCode;
		if (iccData != null) {
			if (iccData.get("9F39") != null) {
				// 9F39 is parsed as decimal, so "05" gives 5 and ICC Chip. A value not listed
				// keeps the dataSource passed in, and a non-numeric value throws
				// NumberFormatException.
				int posEntryMode = Integer.parseInt(iccData.get("9F39"));
				switch (posEntryMode) {
					case 1:
						this.dataSource = "Manually Keyed";
						break;
					case 2:
					case 90:
						this.dataSource = "MSR Swiped";
						break;
					case 5:
					case 95:
						this.dataSource = "ICC Chip";
						break;
					case 7:
						this.dataSource = "ICC Contactless";
						break;
					case 91:
						this.dataSource = "MSD Contactless";
						break;
					case 80:
						this.dataSource = "Fallback";
						// Fallback wording is refined from the static ClientState.fallbackReason.
						if (ClientState.fallbackReason.contains("noapps"))
							this.dataSource = "Fallback, No Apps";

						else if (ClientState.fallbackReason.contains("noread"))
							this.dataSource = "Fallback, No Read";
						break;
				}
			}
			//Get CVM Results
			String cvmResultString = iccData.get("9F34");
			if (cvmResultString != null) {
				this.cvmResult = HexDump.breakDown9F34(cvmResultString);
				Log.d("TAG", "CVM Result = " + cvmResult);
			} else {
				// Without 9F34 the result defaults to 3. A DF28 of "01" ends as 0, because the
				// line below overrides the 3 set just before it; any other DF28 gives 9.
				cvmResult = 3;
				final String dfae28 = iccData.get("DF28");
				final String dfae29 = iccData.get("DF29");
				if (dfae28 != null) {
					cvmResult = dfae28.equals("01") ? 3 : 9;
				}
				if (dfae28 != null && dfae28.equals("01")) cvmResult = 0;
			}
		}

		this.iccData = iccData;
		if (gatewayResults != null) {
			// Changes the caller's map: UMiccdata is removed and the computed cvmresult is added
			// as text.
			gatewayResults.remove("UMiccdata");
			gatewayResults.put("cvmresult", cvmResult + "");

			// A UMresult of P builds the receipt with UMauthAmount as the partial authorized
			// amount. The early return keeps the full receipt build below from running as well.
			if (gatewayResults.get("UMresult") != null && gatewayResults.get("UMresult").equals("P")) {
				logMessage("Generating partial auth receipt map");
				buildReceiptData(true, gatewayResults.get("UMauthAmount"));
				return;
			}
		}
		buildReceiptData(false, null);


	}

	/**
	 * Receipt fields are read from ClientState.gatewayTransResults, not from the gatewayResults passed
	 * to the constructor.
	 */
	private void buildReceiptData(boolean isPartial, String partialAmnt) {
		if (transData != null) {
			logMessage("TransData = " + transData.keySet().toString());
		}
		if (ClientState.gatewayTransResults != null) {
			// transResult prefers the gateway UMerror text and falls back to the status given to
			// the constructor.
			receiptData.put("transResult", (ClientState.gatewayTransResults.get("UMerror") == null ? transStatus.text : ClientState.gatewayTransResults.get("UMerror")));
			receiptData.put("refNum", ClientState.gatewayTransResults.get("UMrefNum"));
			receiptData.put("error", ClientState.gatewayTransResults.get("UMerror"));
			receiptData.put("authCode", ClientState.gatewayTransResults.get("UMauthCode"));
			//If EMV and failed, add relevant tags
			if (ClientState.gatewayTransResults.containsKey("UMiccdata") && ClientState.gatewayTransResults.get("UMresult").contains("Decline")) {
				receiptData.put("TAG 5F2A", iccData.get("5F2A"));
				receiptData.put("TAG 82", iccData.get("82"));
				receiptData.put("TAG 84", iccData.get("84"));
				receiptData.put("TAG 9C", iccData.get("9C"));
				receiptData.put("TAG 9F1A", iccData.get("9F1A"));
				receiptData.put("TAG 9F1E", iccData.get("9F1E"));
				receiptData.put("TAG 9F02", iccData.get("9F02"));
				receiptData.put("TAG 9F03", iccData.get("9F03"));
				receiptData.put("TAG 9F09", iccData.get("9F09"));
				receiptData.put("TAG 9F10", iccData.get("9F10"));
				receiptData.put("TAG 9F26", iccData.get("9F26"));
				receiptData.put("TAG 9F27", iccData.get("9F27"));
				receiptData.put("TAG 9F33", iccData.get("9F33"));
				receiptData.put("TAG 9F34", iccData.get("9F34"));
				receiptData.put("TAG 9F35", iccData.get("9F35"));
				receiptData.put("TAG 9F36", iccData.get("9F36"));
				receiptData.put("TAG 9F37", iccData.get("9F37"));
				receiptData.put("TAG 95", iccData.get("95"));
			}
		} else {
			// With no gateway results, the status kept in ClientState is used and the result is
			// flagged as an error.
			if (ClientState.transStatus != null) {
				receiptData.put("transResult", ClientState.transStatus.text);
			}
			hasError = true;
		}
		if (iccData != null) {
			// AID comes from 4F, else from 9F06, else it is an empty string.
			String aid = "";
			if (iccData.containsKey("4F")) {
				aid = iccData.get("4F");
			} else if (iccData.containsKey("9F06")) {
				aid = iccData.get("9F06");
			}
			receiptData.put("AID", aid);
			receiptData.put("AID Name", iccData.get("50"));
			receiptData.put("ATC", iccData.get("9F36"));
			receiptData.put("Cryptogram", iccData.get("9F26"));
			receiptData.put("TSN", iccData.get("9F1E"));
			receiptData.put("MID", iccData.get("9F16"));
			receiptData.put("CVM_Results", cvmResult + "");
			if (iccData.containsKey("57") && iccData.get("57") != null) {
				// The masked PAN is the tag 57 text before its first 'D'.
				receiptData.put("maskedPAN", iccData.get("57").split("D")[0]);
				String brand = "";
				// Brand comes from the first character of 57: 3, 4, 5 or 6 map to a name, any
				// other digit leaves it empty, and a non-digit throws NumberFormatException.
				switch (Integer.parseInt("" + iccData.get("57").charAt(0))) {
					case 3:
						brand = "American Express";
						break;
					case 4:
						brand = "Visa";
						break;
					case 5:
						brand = "MasterCard";
						break;
					case 6:
						brand = "Discover";
						break;
				}
				receiptData.put("cardBrand", brand);

			}
		} else {
			hasError = true;
		}
		if (isPartial) {
			receiptData.put("authAmount", partialAmnt);
		}
		receiptData.put("responseCode", responseCode);
		receiptData.put("transDataSource", dataSource);
		// Card data is removed only after the receipt has read 57. DFAE5A moves to 5A, which maps
		// to null when DFAE5A was absent.
		if (this.iccData != null) {
			this.iccData.remove("DFAE02");
			this.iccData.remove("DFAE04");
			this.iccData.remove("DFAE05");
			this.iccData.remove("57");
			this.iccData.remove("5A");
			this.iccData.remove("DFAE03");
			this.iccData.put("5A", this.iccData.remove("DFAE5A"));
		}
		receiptData.put("command", ClientState.command);

	}

	private void logMessage(String msg) {
		if (logger == null) {
			logger = new LogHelper(ClientState.getInstance().getContext());
		}
		// Logs under the TransactionLogic class name.
		logger.info(TransactionLogic.class.getSimpleName(), msg);
	}

	/**
	 * Returns this so the call can be chained before buildResult.
	 */
	TransactionResultBuilder setRawResponse(String raw) {
		this.rawResponse = raw;
		return this;
	}

	/**
	 * Converts the internal card entry mode to its public fallback status counterpart
	 * @return the transaction result counterpart {FallbackStatus}
	 */

	UEMTransactionResult.FallbackStatus toFallbackStatus(UEMConstants.CardEntryMode ceMode) {
		// Only FALLBACK_NOAPPS and FALLBACK_NOREAD map to their counterparts; every other mode
		// gives NO_FALLBACK.
		switch (ceMode) {
			case FALLBACK_NOAPPS:
				return UEMTransactionResult.FallbackStatus.FALLBACK_NOAPPS;
			case FALLBACK_NOREAD:
				return UEMTransactionResult.FallbackStatus.FALLBACK_NOREAD;
			default:
				return UEMTransactionResult.FallbackStatus.NO_FALLBACK;
		}

	}

	UEMTransactionResult buildResult() {
		logMessage("Generating Transaction Result");
		UEMTransactionResult res = new UEMTransactionResult();
		res.setCvmResult(cvmResult);
		res.setDataSource(dataSource);
		// PIN state, entry mode and gateway results are read from static ClientState fields at
		// build time.
		res.setPinBlock(ClientState.pinEntered);
		res.setFallbackStatus(toFallbackStatus(ClientState.entryMode));
		res.setError(error);
		res.setGatewayTransactionResults(ClientState.gatewayTransResults);
		res.setHasError(hasError);
		res.setRawGatewayResponse(rawResponse);
		res.setReceiptData(receiptData);
		// pin, key and isEncrypted are removed from the caller's transData before it is attached
		// to the result.
		if (transData != null) {
			if (transData.containsKey("pin")) {
				transData.remove("pin");
			}
			if (transData.containsKey("key")) {
				transData.remove("key");
			}
			if (transData.containsKey("isEncrypted")) {
				transData.remove("isEncrypted");
			}
		}
		res.setTransData(transData);
		res.setTransResponseCode(responseCode);
		res.setICCData(iccData);
		ClientState clientState = ClientState.getInstance();
		// This overrides the fallback status set from ClientState.entryMode above.
		res.setFallbackStatus(clientState.getFallbackMode().equals("noapps") ?
				UEMTransactionResult.FallbackStatus.FALLBACK_NOAPPS :
				clientState.getFallbackMode().equals("noread") ? UEMTransactionResult.FallbackStatus.FALLBACK_NOREAD :
						UEMTransactionResult.FallbackStatus.NO_FALLBACK);
		return res;
	}


}
