/*
 * Sends authenticated calls to a REST gateway using Retrofit over OkHttp. The constructor derives
 * a versioned base URL from AppSettings. Each public method then builds its own OkHttpClient and
 * Retrofit instance and enqueues one asynchronous call. The client carries an interceptor that
 * calls getAuthKey for every request. getAuthKey reads a source key and pin from the settings
 * database and salts them with a fresh random value from the shared SecureRandom. It hashes them
 * through sha256 and Base64-encodes the result into a Basic Authorization header. Gateway info and
 * transaction results are only logged, while emailReceipt reports its outcome through a
 * RestResponseInterface callback.
 */
package com.talvilin.library.rest;

import android.util.Log;

import com.talvilin.library.AppSettings;
import com.talvilin.library.rest.models.EmailReceiptResponse;
import com.talvilin.library.rest.models.GatewayInfoResponse;
import com.talvilin.library.rest.models.transactions.CreditCard;
import com.talvilin.library.rest.models.transactions.ProcessTransactionResponse;
import com.talvilin.library.rest.models.transactions.TransactionBody;
import com.talvilin.middleware.struct.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class RestService {

    private final String TAG = RestService.class.getSimpleName();

    /**
     * Resolves "info" against BASE_URL, so the request goes to the gateway's /api/v2/info; the
     * caller supplies the Content-Type header value.
     */
    interface GatewayInfoEndpointInterface {
        @GET("info")
        Call<GatewayInfoResponse> gatewayInfoPayload(
                @Header("Content-Type") String contentType);
    }

    /**
     * Gson, registered on the Retrofit builder, serializes the TransactionBody to JSON as the POST
     * body for /api/v2/transactions.
     */
    interface ProcessTransactionInterface {
        @POST("transactions")
        Call<ProcessTransactionResponse> transactionInfo(@Body TransactionBody transactionBody);
    }

    /**
     * trans_id is substituted into the path, and the two fields are sent form-encoded as toemail
     * and template.
     */
    interface EmailReceiptEndpointInterface {
        @FormUrlEncoded
        @POST("transactions/{trans_id}/send")
        Call<EmailReceiptResponse> emailReceiptPayload(
                @Path("trans_id") String trans_id,
                @Header("Content-Type") String contentType,
                @Field("toemail") String toemail,
                @Field("template") String template);
    }

    /**
     * Base URL to query against REST API
     */
    private String BASE_URL = "";

    /**
     * Sent as the Content-Type header on the info and email-receipt calls.
     */
    private final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";

    /**
     * Static, so every RestService instance draws salts from one generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();


    private AppSettings mApp;

    /**
     * The base URL is fixed here, so a gateway URL changed later in AppSettings is not picked up
     * by this instance. If getGatewayUrl returns H, BASE_URL becomes H/api/v2/. The trailing
     * slash, which Retrofit requires of a base URL, makes "info" resolve to H/api/v2/info.
     */
    public RestService(AppSettings app) {
        mApp = app;
        BASE_URL = mApp.getGatewayUrl() + "/api/v2/";
    }

    /**
     * Query REST API for gateway info
     */
    public void getGatewayInfo() {
        // BASIC logs only the request and response lines, so the Authorization header is not
        // written to the log.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Interceptors run in the order added, so the auth header is already on the request when
        // the logging interceptor sees it.
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", "Basic " + getAuthKey())
                                .build());
                    }
                })
                .addInterceptor(logging)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        GatewayInfoEndpointInterface gatewayInfoEndpoint = retrofit.create(GatewayInfoEndpointInterface.class);
        Call<GatewayInfoResponse> gatewayInfoResponseCall = gatewayInfoEndpoint
                .gatewayInfoPayload(FORM_URL_ENCODED);
        // enqueue returns at once, and the outcome arrives later in onResponse or onFailure.
        gatewayInfoResponseCall.enqueue(new retrofit2.Callback<GatewayInfoResponse>() {
            @Override
            public void onResponse(Call<GatewayInfoResponse> call, retrofit2.Response<GatewayInfoResponse> response) {
                // isSuccessful means an HTTP 2xx status. Only in that case is the body read, and
                // each getter call re-reads response.body().
                if (response.isSuccessful()) {
                    Log.d(TAG, "Environment: " + response.body().getEnvironment());
                    Log.d(TAG, "Datacenter: " + response.body().getDatacenter());
                    Log.d(TAG, "API Version: " + response.body().getApiVersion());
                    Log.d(TAG, "Time: " + response.body().getTime());
                } else {
                    Log.d(TAG, "Error");
                }
            }

            @Override
            public void onFailure(Call<GatewayInfoResponse> call, Throwable t) {
                // Reached on network or conversion errors rather than on non-2xx statuses.
                Log.d(TAG, "onFailure()");

            }
        });
    }

    /**
     * Uses the same client setup as getGatewayInfo but posts a transaction built entirely from
     * constants, and it only logs the outcome.
     */
    public void processTransaction() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", "Basic " + getAuthKey())
                                .build());
                    }
                })
                .addInterceptor(logging)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        TransactionBody transactionBody = new TransactionBody("cc:sale", new CreditCard("4111111111111111", "1118"), "10.00");
        ProcessTransactionInterface transactionInterface = retrofit.create(ProcessTransactionInterface.class);
        Call<ProcessTransactionResponse> transactionResponseCall = transactionInterface.transactionInfo(transactionBody);
        // No callback is taken, so callers cannot learn the result.
        transactionResponseCall.enqueue(new retrofit2.Callback<ProcessTransactionResponse>() {
            @Override
            public void onResponse(Call<ProcessTransactionResponse> call, retrofit2.Response<ProcessTransactionResponse> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Success");
                } else {
                    Log.d(TAG, "Error");
                }
            }

            @Override
            public void onFailure(Call<ProcessTransactionResponse> call, Throwable t) {
                Log.d(TAG, "onFailure()");
            }
        });
    }

    /**
     * Send a request to REST API to email a receipt to the specified destination
     *
     * @param transactionId string used as a unique identifier for transaction
     * @param emailAddress  string used as destination email address
     * @param template      string containing value for template option
     */
    public void emailReceipt(final String transactionId, final String emailAddress, final String template, final RestResponseInterface callback) {
        // The client setup matches getGatewayInfo, with the auth interceptor added ahead of
        // logging.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", "Basic " + getAuthKey())
                                .build());
                    }
                })
                .addInterceptor(logging)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        EmailReceiptEndpointInterface emailReceiptEndpointInterface = retrofit.create(EmailReceiptEndpointInterface.class);
        Call<EmailReceiptResponse> emailReceiptResponseCall = emailReceiptEndpointInterface.emailReceiptPayload(
                transactionId,
                FORM_URL_ENCODED,
                emailAddress,
                template
        );

        emailReceiptResponseCall.enqueue(new retrofit2.Callback<EmailReceiptResponse>() {
            @Override
            public void onResponse(Call<EmailReceiptResponse> call, retrofit2.Response<EmailReceiptResponse> response) {
                if (response.isSuccessful()) {
                    response.body().getStatus();
                    // On a 2xx response, the callback receives the email address that was passed
                    // in, not text from the server.
                    callback.onSuccess(emailAddress);
                } else {
                    // A non-2xx response yields this fixed message, and the server's error body is
                    // not read.
                    callback.onError("Unable to process request");
                }
            }

            @Override
            public void onFailure(Call<EmailReceiptResponse> call, Throwable t) {
                // The message comes from the Throwable and can be null.
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Returns a SHA256 from a provided string
     *
     * @param base - string used to create sha
     * @return String
     */
    private static String sha256(String base) {
        // Any exception, such as a null base, is printed and the method falls through to return
        // null.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff stops negative bytes sign-extending, so byte -1 becomes "ff"
                // rather than "ffffffff".
                String hex = Integer.toHexString(0xff & hash[i]);

                // A single digit is padded, so byte 10 gives "0a", and the 32-byte digest always
                // yields 64 hex characters.
                if (hex.length() == 1) hexString.append('0');

                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private String getAuthKey() {
        // Both values are read from the settings database on every call, so a changed key or pin
        // takes effect on the next request.
        String sourceKey = mApp.getDBWrapper().getSetting("sourceKey");
        String sourcePin = mApp.getDBWrapper().getSetting("sourcePin");

        // Double.toString of a value in [0,1), for example "0.25", serves as the salt.
        String rand = "" + RANDOM.nextDouble();
        // With salt "0.25", the signature is "s2/0.25/" followed by the 64-character hex hash of
        // sourceKey + "0.25" + sourcePin.
        String sha256Signature = "s2/" + rand + "/" + sha256(sourceKey + rand + sourcePin);

        String auth = sourceKey + ":" + sha256Signature;
        // Encodes "sourceKey:signature" as Base64 for the Basic scheme. getBytes uses the platform
        // default charset.
        return Base64.encodeBytes(auth.getBytes());
    }
}
