/*
 * Sends the app's HTTP calls to the ordering API on a background AsyncTask and hands the parsed
 * result back on the UI thread. A caller builds an instance with an action ID, a parameter map,
 * and a fragment or a context, then calls makeRequest. The inner task uses the ID to pick the
 * endpoint, the HTTP method and how params are encoded. It runs the GET or POST with up to four
 * attempts and passes the raw body to the matching response class. Every request carries the same
 * headers, including a daily MD5 token and, once stored, the profile token. The result goes to the
 * fragment's listener if a fragment was given, otherwise to the context's listener, and a null
 * result shows a no-connection dialog instead.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnServerResponseReceivedListener;
import com.jalnetro.jalnetro.response.CheckZipCodeResponse;
import com.jalnetro.jalnetro.response.CreateOrderResponse;
import com.jalnetro.jalnetro.response.GetAllRestaurantsResponse;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.GetFavoritesResponse;
import com.jalnetro.jalnetro.response.GetMenuResponse;
import com.jalnetro.jalnetro.response.GetVisitorOrdersResponse;
import com.jalnetro.jalnetro.response.NeedUpdateResponse;
import com.jalnetro.jalnetro.response.RemoveCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.response.UserLoginResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class IWaiterRequest {
    /**
     * Set in makeRequest and onPostExecute; their difference is only logged, in milliseconds.
     */
    private long mStartRequest;
    private long mFinishRequest;

    /**
     * Prepended to every endpoint path while the URL is built inside doInBackground, so a change
     * through setServerStartPoint also reaches tasks that are already running but have not yet
     * built their URL.
     */
    public static String SERVER_START_POINT = "https://api.ordering-service.example/api/";
    private String TAG = "IWaiterRequest";

    /**
     * Action IDs read by the doInBackground switch. Each ID fixes the endpoint, the HTTP method,
     * the way params are encoded and the response class that parses the body. Any other value
     * gives a null response.
     */
    public static final int ID_GET_ALL_RESTAURANTS = 0;
    public static final int ID_GET_MENU = 1;
    public static final int ID_GET_VISITOR_ORDERS = 2;
    public static final int ID_USER_LOGIN = 3;
    public static final int ID_CREATE_ORDER_AND_PAY_BILL = 4;
    public static final int ID_UPDATE_CREDIT_CARD = 5;
    public static final int ID_GET_CREDIT_CARD = 6;
    public static final int ID_UPDATE_USER_INFO = 7;
    public static final int ID_GET_FAVORITE_MENU_ITEM = 8;
    public static final int ID_GET_NEED_UPDATE = 9;
    public static final int ID_UPDATE_BUNDLE_ID = 10;
    public static final int ID_REMOVE_CREDIT_CARD = 11;
    public static final int ID_CHECK_ZIP_CODE = 12;

    private static final String BUILD_HEADER_FIELD_NAME = "build";
    private static final String PLATFORM_HEADER_FIELD_NAME = "platform";
    private static final String VERSION_HEADER_FIELD_NAME = "version";
    private static final String API_VERSION_HEADER_FIELD_NAME = "api_version";
    private static final String LOCALE_HEADER_FIELD_NAME = "locale";

    /**
     * Applied per attempt, both as the connect timeout and as the socket read timeout, so one
     * attempt can wait 15 seconds to connect and then up to 15 seconds of silence per read.
     */
    private final int mConnectionTimeout = 15 * 1000; // 15 seconds
    private final int mResponseTimeout = 15 * 1000;

    private int actionId;

    /**
     * Counts total attempts, not retries. makeGet and makePost try at most four times and sleep
     * one second before attempts two to four, adding up to three seconds on top of the timeouts.
     */
    private static final int MAX_FAILED_REQUESTS = 4;
    private static final String API_VERSION = "1.0";

    /**
     * Its meaning depends on the action: a JSON body for POST actions, path segments for most GET
     * actions, and a query string for the zip code check.
     */
    private Map<String, Object> params;
    private Fragment mFragment;
    private Context mContext;

    /**
     * The fragment may be null, and then the context must implement
     * OnServerResponseReceivedListener to get the result. The context is also cast to MainActivity
     * for the progress bar and read by the header code for the stored token.
     */
    public IWaiterRequest(int actionId,
                          Map<String, Object> params,
                          Fragment f, Context c) {
        this.mFragment = f;
        this.mContext = c;
        this.actionId = actionId;
        this.params = params;

    }

    /**
     * A new ServerRequest is made on each call because an AsyncTask instance can be executed only
     * once, so the same IWaiterRequest object can be run again.
     */
    public void makeRequest() {
        // Initialize start time
        mStartRequest = System.currentTimeMillis();
        // Initialize new request
        ServerRequest request = new ServerRequest();
        // Execute request
        request.execute();
    }

    /**
     * Non-static inner class, so the background work reads the outer actionId, params and
     * mContext.
     */
    public class ServerRequest extends AsyncTask<Void, Void, ServerResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; the cast needs the context to be a
            // MainActivity.
            if (mContext != null)
                ((MainActivity) mContext).showProgressBar();

        }

        protected String makeGet(String url) {
            String res;
            int failed_count = 0;
            do {
                // The first attempt runs without delay and every later attempt waits one second
                // first.
                if (failed_count != 0) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                res = requestGet(url);
                failed_count++;
            } while (res == null && failed_count < MAX_FAILED_REQUESTS && !isCancelled());
            return res;
        }
        protected String makePost(String url, String message) {
            String res;
            int failed_count = 0;
            do {
                if (failed_count != 0) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                res = requestPost(url, message);
                failed_count++;
            } while (res == null && failed_count < MAX_FAILED_REQUESTS && !isCancelled());
            return res;
        }
        @Override
        protected ServerResponse doInBackground(Void... params) {
            ServerResponse response = null;
            try {
                // Each case builds the URL and body, runs the request, and parses the text inside
                // one expression, so the order is always: encode params, request with retries,
                // then parse.
                switch (actionId) {
                    case ID_GET_ALL_RESTAURANTS:
                        // The family id from string resources becomes a path segment, and any
                        // param values follow it as further segments.
                        response = new GetAllRestaurantsResponse(mContext.getResources()).build(makeGet(getStringForGET("Restaurant/GetRestaurantsByFamilyId/" + mContext.getResources().getString(R.string.family_id))));
                        break;
                    case ID_GET_MENU:
                        response = new GetMenuResponse().build(makeGet(getStringForGET("Restaurant/GetMenu")));
                        break;
                    case ID_GET_VISITOR_ORDERS:
                        response = new GetVisitorOrdersResponse(mContext.getApplicationContext()).build(makeGet(getStringForGET("Order/GetOrdersHistory")));
                        break;
                    case ID_USER_LOGIN:
                        // POST bodies come from getStringForPOST. The same NeedUpdateResponse
                        // class parses both the CheckVersion and UpdateBundleId replies.
                        response = new UserLoginResponse().build(makePost(SERVER_START_POINT + "User/Login", getStringForPOST()));
                        break;
                    case ID_GET_NEED_UPDATE:
                        response = new NeedUpdateResponse().build(makePost(SERVER_START_POINT + "User/CheckVersion", getStringForPOST()));
                        break;
                    case ID_UPDATE_BUNDLE_ID:
                        response = new NeedUpdateResponse().build(makePost(SERVER_START_POINT + "User/UpdateBundleId", getStringForPOST()));
                        break;
                    case ID_UPDATE_USER_INFO:
                        response = new UpdateUserInfoResponse().build(makePost(SERVER_START_POINT + "User/UpdateUserInfo", getStringForPOST()));
                        break;
                    case ID_GET_CREDIT_CARD:
                        response = new GetCreditCardResponse().build(makeGet(getStringForGET("User/GetCreditCard")));
                        break;
                    case ID_REMOVE_CREDIT_CARD:
                        response = new RemoveCreditCardResponse().build(makePost(SERVER_START_POINT + "User/DeleteCreditCard", getStringForPOST()));
                        break;
                    case ID_UPDATE_CREDIT_CARD:
                        response = new UpdateCreditCardResponse().build(makePost(SERVER_START_POINT + "User/UpdateCreditCard_Vzero", getStringForPOST()));
                        break;
                    case ID_CREATE_ORDER_AND_PAY_BILL:
                        response = new CreateOrderResponse().build(makePost(SERVER_START_POINT + "Order/CreateOrderAndPayBill_Vzero", getStringForPOST()));
                        break;
                    case ID_GET_FAVORITE_MENU_ITEM:
                        // Both casts need the context to belong to MainActivity and its
                        // application to be IWaiterApplication. The restaurant id is put in a
                        // query string, and getStringForGET would append any param values after
                        // it.
                        IWaiterApplication app = (IWaiterApplication) ((MainActivity) mContext).getApplication();
                        response = new GetFavoritesResponse().build(makeGet(getStringForGET("User/GetFavoriteMenuItems?restaurantId=" + app.getRestaurantBean().getId())));
                        break;
                    case ID_CHECK_ZIP_CODE:
                        response = new CheckZipCodeResponse().build(makeGet(getStringForCheckZipCode("Restaurant/CheckZipCode")));
                        break;
                    default:
                        IWLogs.e(TAG, "Error. Incorrect request ID found in doBackground() switch ");
                        break;
                }
            } catch (Exception e) {
                    // Any exception from the casts, URL building or response parsing leaves the
                    // response null, which onPostExecute handles like a network failure.
                    e.printStackTrace();
            }
            return response;
        }

        /**
         * Builds a JSON object by hand from params. For example, {"a"=1, "items"="[2]"} becomes
         * {"a":"1","items":[2]}. Every value except "items" is turned into a quoted JSON string,
         * and a null params gives an empty body.
         */
        private String getStringForPOST() {
            String paramsToSend = "";

            if (params != null) {
                paramsToSend += "{";

                for (int i = 0; i < params.size(); i++) {
                    // Key and value arrays are rebuilt on each pass. Pairing them by index i
                    // relies on the map's keySet and values views iterating in the same order.
                    if (params.keySet().toArray()[i].equals("items")) {
                        // The "items" value is inserted without quoting, so its string form has to
                        // be valid JSON already.
                        paramsToSend += "\"" + params.keySet().toArray()[i] + "\":" + params.values().toArray()[i] + ",";

                    } else {
                        paramsToSend += "\"" + params.keySet().toArray()[i] + "\":" + JSONObject.quote(String.valueOf(params.values().toArray()[i])) + ",";
                    }
                }
                // Cuts the trailing comma. With a non-null but empty map it cuts the opening brace
                // instead, leaving only "}".
                paramsToSend = paramsToSend.substring(0, paramsToSend.length() - 1);
                paramsToSend += "}";
            }

            return paramsToSend;
        }

        /**
         * Appends each param value, without its key or URL encoding, as a path segment in map
         * iteration order. For example, a single value 7 with "User/GetCreditCard" gives
         * SERVER_START_POINT + "User/GetCreditCard/7".
         */
        private String getStringForGET(String methodName) {
            String paramsToSend = "";

            if (params != null) {

                for (Object value : params.values()) {
                    // A null value throws here, and the exception ends in the catch block of
                    // doInBackground.
                    paramsToSend += "/" + value.toString();
                    IWLogs.e(TAG, paramsToSend);
                }
            }

            return SERVER_START_POINT + methodName + (paramsToSend);
        }
        private String getStringForCheckZipCode(String methodName) {
            // The query starts with "?" even when params is null, so the URL then ends in a bare
            // "?".
            String paramsToSend = "?";

            if (params != null) {

                for (Map.Entry<String, Object> param : params.entrySet()) {
                    try {
                        // Values are URL-encoded as UTF-8 and keys are not, and each pair keeps a
                        // trailing "&". For example, zip "12 34" gives "?zip=12+34&".
                        paramsToSend += param.getKey() + "=" + URLEncoder.encode(param.getValue().toString(), "UTF-8") + "&";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    IWLogs.e(TAG, paramsToSend);
                }
            }

            return SERVER_START_POINT + methodName + (paramsToSend);
        }

        @Override
        protected void onPostExecute(ServerResponse respond) {
            // Keep finish request time
            mFinishRequest = System.currentTimeMillis();
            // Log TIME SPENT
            Log.d(TAG, "onPostExecute: TIME" + String.valueOf(mFinishRequest - mStartRequest));
            // Reached on the UI thread. A non-null response goes to a listener, and a null one is
            // treated as a lost connection.
            if (respond != null) {
                // First check if this has been called from fragment and try to call method onFragmentReceivedResponse() in this case
                // After that try to call method onServerResponseReceived()
                if (mFragment != null) {
                    // Try to call onFragmentReceivedResponse() method in caller fragment
                    try {
                        // Dialogs and the progress bar are cleared before the fragment's listener
                        // runs, so the listener sees a settled screen.
                        Util.hideAnyDialogs();
                        if (mContext != null)
                            ((MainActivity) mContext).hideProgressBar();
                        ((OnFragmentReceivedResponseListener) mFragment).OnFragmentReceivedResponse(respond);
                    } catch (Exception e) {
                        // Logged both when the fragment does not implement the listener (a
                        // ClassCastException) and when the listener itself throws.
                        IWLogs.e(TAG, "Error.OnFragmentReceivedResponseListener doesn't implemented in current fragment - " + mFragment);
                        e.printStackTrace();
                    }
                } else {
                    // Try to call onServerResponseReceived() method in caller activity
                    try {
                        ((OnServerResponseReceivedListener) mContext).onServerResponseReceived(respond);
                    } catch (Exception e) {
                        IWLogs.e(TAG, "Error.OnServerResponseReceivedListener doesn't implemented in current activity ");
                        e.printStackTrace();
                    }
                }
            } else {
                Util.hideAnyDialogs();
                if (mContext != null) {
                    ((MainActivity) mContext).hideProgressBar();
                    // Passes this request object to the dialog, which gives the dialog a way to
                    // run makeRequest again.
                    Util.showNoInternetConnectionDialog(mContext, IWaiterRequest.this);
                }
            }
            super.onPostExecute(respond);
        }
    }

    /**
     * Creates a new client with the shared timeouts on each call, adds the common headers, and
     * returns the body as text. Any exception, or a reply without an entity, gives null, which
     * makeGet retries.
     */
    private String requestGet(String currentServerUrl) {
        IWLogs.i("Request","Message to server = "+currentServerUrl);
        String result = null;
        try {// Create a new HttpClient and Get Header
            HttpParams timeOutparams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(timeOutparams, mConnectionTimeout);
            HttpConnectionParams.setSoTimeout(timeOutparams, mResponseTimeout);
            HttpClient httpClient = new DefaultHttpClient(timeOutparams);

            HttpGet httpGet = new HttpGet(currentServerUrl);
            setGetHeaders(httpGet);

            // The HTTP status is not checked, so an error page body is returned and parsed like
            // any other reply.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                result = EntityUtils.toString(entity);
                IWLogs.i(TAG, "Message from server = " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Nullable
    private String requestPost(String currentServerUrl, String message) {
        String result = null;
        IWLogs.i("Request","Message to server = "+message);
        try {// Create a new HttpClient and Post Header
            HttpParams timeOutparams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(timeOutparams, mConnectionTimeout);
            HttpConnectionParams.setSoTimeout(timeOutparams, mResponseTimeout);
            HttpClient httpClient = new DefaultHttpClient(timeOutparams);

            HttpPost httpPost = new HttpPost(currentServerUrl);

            // The message is sent as a UTF-8 JSON entity; setPostHeaders later sets the same
            // Content-Type header again.
            StringEntity se = new StringEntity(message, "UTF-8");
            se.setContentType("application/json; charset=utf-8");
            httpPost.setEntity(se);

            setPostHeaders(httpPost);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                result = EntityUtils.toString(entity);
                IWLogs.i(TAG, "Message from server = " + result);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes the MD5 of today's date, written as dd/MM/yyyy in GMT, and returns it as 32 lowercase
     * hex characters. Using GMT means every device produces the same token during the same GMT
     * day.
     */
    public static String getSecurityToken() {
        StringBuilder hexString = new StringBuilder();
        try {
            SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = dateformat.format(new Date());
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(date.getBytes());
            byte[] bDigest = md.digest();
            for (byte aBDigest : bDigest) {
                // Masking turns each signed byte into 0 to 255 before formatting, so -1 becomes
                // "ff" and 10 becomes "0a".
                hexString.append(String.format("%02x", aBDigest & 0xff));
            }
            IWLogs.i("IWaiterRequest", "UTC Date = " + dateformat.format(new Date()));
            IWLogs.i("IWaiterRequest", "md5(SecurityCode) = " + hexString.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // On failure this fixed text is returned and sent as the token.
            return "getSecurityCode() error";
        }
        return hexString.toString();
    }

    private void setGetHeaders(HttpGet httpGet) {
        // Calls getSecurityToken on each attempt, so a retry that crosses the GMT midnight sends
        // the next day's token.
        httpGet.setHeader("Security-Token", getSecurityToken());
        httpGet.setHeader(LOCALE_HEADER_FIELD_NAME, Locale.getDefault().getLanguage());
        httpGet.setHeader(VERSION_HEADER_FIELD_NAME, "5.3.0");
        httpGet.setHeader(BUILD_HEADER_FIELD_NAME, Integer.toString(381));
        httpGet.setHeader(PLATFORM_HEADER_FIELD_NAME, "Android " + Build.VERSION.RELEASE);
        httpGet.setHeader(API_VERSION_HEADER_FIELD_NAME, API_VERSION);
        // ProfileUtils returns the literal "null" when no token is saved, so the header is sent
        // only after a login has stored one.
        if (!ProfileUtils.getProfileIWaiterToken(mContext).equals("null")) {
            httpGet.setHeader("Authorization-Token", ProfileUtils.getProfileIWaiterToken(mContext));
        }
    }

    private void setPostHeaders(HttpPost httpPost) {
        // Mirrors setGetHeaders, adding only the JSON Content-Type.
        httpPost.setHeader("Security-Token", getSecurityToken());
        httpPost.setHeader("Content-Type", "application/json; charset=utf-8");
        httpPost.setHeader(LOCALE_HEADER_FIELD_NAME, Locale.getDefault().getLanguage());
        httpPost.setHeader(VERSION_HEADER_FIELD_NAME, "5.3.0");
        httpPost.setHeader(BUILD_HEADER_FIELD_NAME, Integer.toString(381));
        httpPost.setHeader(PLATFORM_HEADER_FIELD_NAME, "Android " + Build.VERSION.RELEASE);
        httpPost.setHeader(API_VERSION_HEADER_FIELD_NAME, API_VERSION);

        if (!ProfileUtils.getProfileIWaiterToken(mContext).equals("null")) {
            httpPost.setHeader("Authorization-Token", ProfileUtils.getProfileIWaiterToken(mContext));
        }
    }

    /**
     * Replaces the shared static base URL for all later URL building, in every instance.
     */
    public static void setServerStartPoint(String serverStartPoint) {
        SERVER_START_POINT = serverStartPoint;
    }
}
