/*
 * Builds one process-wide Retrofit client over NetworkAPI and exposes its endpoints through thin
 * wrapper methods. getInstance creates the client on first use. The constructor builds an OkHttp
 * client with a header interceptor followed by a logging interceptor, then builds Retrofit on it
 * with Gson conversion and an RxJava adapter bound to the IO scheduler. The header interceptor
 * holds the Context from that first call for the life of the instance and reads the stored login
 * token from it on every request.
 */
package com.jalnetro.jalnetro.network;

import android.content.Context;
import android.os.Build;

import com.jalnetro.jalnetro.beans.FamilyBean;
import com.jalnetro.jalnetro.models.BraintreeClientToken;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.models.SpecialOffer;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class NetworkService {

    /**
     * Volatile so that a thread which reads a non-null reference outside the lock also sees the
     * fully built service behind it.
     */
    private static volatile NetworkService instance;
    private NetworkAPI service;
    /**
     * Timeouts are in milliseconds: 15 seconds to connect and between reads, 20 seconds between
     * writes.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int RESPONSE_TIMEOUT = 15000;
    private static final int WRITE_TIMEOUT = 20000;

    private static final String API_VERSION = "1.0";
    private static final String PLATFORM_HEADER_FIELD_NAME = "platform";
    private static final String VERSION_HEADER_FIELD_NAME = "version";
    private static final String BUILD_HEADER_FIELD_NAME = "build";
    private static final String API_VERSION_HEADER_FIELD_NAME = "api_version";

    /**
     * Double-checked locking: the unlocked check skips synchronization once the client is built,
     * and the second check inside the lock stops two racing first callers from both constructing
     * it. The Context passed on any later call is ignored.
     */
    public static NetworkService getInstance(Context context) {
        NetworkService apiClient = instance;
        if (apiClient == null) {
            synchronized (NetworkService.class) {
                apiClient = instance;
                if (apiClient == null) {
                    instance = apiClient = new NetworkService(context);
                }
            }
        }
        return apiClient;
    }

    private NetworkService(Context context) {
        service = getRetrofit(context).create(NetworkAPI.class);
    }

    private Retrofit getRetrofit(Context context) {
        // Observables returned by the API subscribe on the IO scheduler unless the caller
        // overrides it. The Call returned for zip codes is not affected by this adapter.
        return new Retrofit.Builder()
                .baseUrl(IWaiterRequest.SERVER_START_POINT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(getOkHttpClient(context))
                .build();
    }

    private OkHttpClient getOkHttpClient(Context context) {
        // The header interceptor is registered before the logging one, so the logging stage sees
        // the finished headers.
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(getInterceptor(context))
                .addInterceptor(getHttpLoggingInterceptor())
                .build();
    }

    private Interceptor getInterceptor(final Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request original = chain.request();
                Request.Builder requestBuilder = chain.request().newBuilder();

                // Only POST requests get an explicit JSON content type.
                if (original.method().equals("POST")) {
                    requestBuilder.addHeader("Content-Type", "application/json; charset=utf-8");
                }
                if(context != null) {
                    String token = ProfileUtils.getProfileIWaiterToken(context);
                    // The Authorization-Token header is left out when the stored value is the text
                    // "null" rather than a real token.
                    if (!token.equals("null"))
                    requestBuilder.addHeader("Authorization-Token", token);
                }
                        // Security-Token is recomputed on every request, so it follows the current
                        // GMT date. The version and build values are fixed literals.
                        requestBuilder.addHeader("Security-Token",
                                getSecurityToken())
                        .addHeader(VERSION_HEADER_FIELD_NAME, "5.3.0")
                        .addHeader(BUILD_HEADER_FIELD_NAME, Integer.toString(381))
                        .addHeader(PLATFORM_HEADER_FIELD_NAME, "Android " + Build.VERSION.RELEASE)
                        .addHeader(API_VERSION_HEADER_FIELD_NAME, API_VERSION);

                Request request = requestBuilder.build();

                return chain.proceed(request);
            }
        };
    }

    private Interceptor getHttpLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE means this interceptor passes requests through without writing anything.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return interceptor;
    }


    /**
     * Adds a fixed limit of 10 alongside the zip code and country id; the returned Call is not
     * executed here.
     */
    public Call<ArrayList<String>> getZipCodes(String zipcode, String countryId) {
        Map<String, String> options = new HashMap<>();
        options.put("zipcode", zipcode);
        options.put("countryId", countryId);
        options.put("limit", "10");
        return service.getZipCodes(options);
    }

    public Observable<PromoCodeResponse> checkPromoCode(String promoCode, long restarnatId) {
        return service.checkPromoCode(promoCode, restarnatId);
    }

    public Observable<ArrayList<PaymentMethod>> calculatePaymentFees(NewOrderInfo newOrderInfo) {
        return service.calculatePaymentFees(newOrderInfo);
    }

    public Observable<BraintreeClientToken> getBraintreeClientToken(int restaurantId){
        return service.getBraintreeClientToken(restaurantId);
    }

    public Observable<ArrayList<SpecialOffer>> getSpecialOffers(int id){
        return service.getSpecialOffers(id);
    }


    public Observable<FamilyBean> getRestaurantsById(String family_id){
        return service.getRestaurantsById(family_id);
    }

    // Lowercase hex MD5 of the current GMT date formatted as dd/MM/yyyy
    private static String getSecurityToken() {
        StringBuilder result = new StringBuilder();
        try {
            SimpleDateFormat dateFormatUtc = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            // Formatting in GMT makes the text, and so the hash, the same on every device for a
            // given day, whatever the local time zone.
            dateFormatUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
            String original = dateFormatUtc.format(new Date());
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(original.getBytes());
            byte[] digest = md.digest();
            // Each of the 16 MD5 bytes is masked to 0–255 and printed as two hex digits, which
            // gives a 32-character string; for example, a byte of -1 becomes "ff".
            for (byte b : digest) {
                result.append(String.format("%02x", b & 0xff));
            }
            IWLogs.i("IWaiterRequest", "UTC Date = " + dateFormatUtc.format(new Date()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the header carries this fixed text instead of a hash.
            return "getSecurityCode() error";
        }
        return result.toString();
    }

}
