/*
 * Wraps the app's calls to Cognito and to its REST backend in one process-wide singleton, created
 * once by init from string resources, which holds the endpoint URLs, the API key, the sign-in
 * state and the FCM device identity. login stores a bearer access token and the time it was
 * obtained. Most REST methods first call checkRefresh, which renews that token through the refresh
 * flow once it is more than fifteen minutes old, then send either the token or the literal Guest
 * in the Authorization header. The push and device-binding calls build their URLs and bodies from
 * the FCM id that updateFCM stores, so updateFCM has to run before them. Responses are read whole
 * as text and parsed with org.json into the app's model objects, and a few helpers cover file
 * sizes, dates and connectivity.
 */
package it.agi.android.agiproducer.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.amazonaws.services.cognitoidentityprovider.model.AuthFlowType;
import com.amazonaws.services.cognitoidentityprovider.model.InitiateAuthRequest;
import com.amazonaws.services.cognitoidentityprovider.model.InitiateAuthResult;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.util.StringUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import it.agi.android.agiproducer.LoginActivity;
import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.models.Article;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.models.ArticlesResponse;
import it.agi.android.agiproducer.models.Category;
import it.agi.android.agiproducer.models.PushConfig;
import it.agi.android.agiproducer.models.SearchParams;
import it.agi.android.agiproducer.models.UpdateInfo;
import it.agi.android.agiproducer.models.User;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtil {

    /**
     * Public so callers can build further URLs on it, but the endpoint fields that depend on it
     * are concatenated once in the constructor, so changing it later does not move them.
     */
    public String apiBaseUrl;

    /**
     * Age in milliseconds after which checkRefresh renews the access token: 15 * 60 * 1000 =
     * 900000 ms, fifteen minutes.
     */
    private static final int REFRESH_TOKEN_THRESHOLD = 15 * 60 * 1000;

    /**
     * Key names Cognito expects in the auth parameter map for the USER_PASSWORD_AUTH flow; they
     * hold no credential, since the values come from login's arguments.
     */
    private static final String AWS_USERNAME    = "USERNAME";
    private static final String AWS_PASSWORD    = "PASSWORD";

    /**
     * Single shared instance; it stays null until init runs, so getInstance returns null before
     * that.
     */
    private static ApiUtil instance;

    // Public methods
    public static void init(Context context) {
        // Repeated init calls keep the first instance and ignore the new Context.
        if (instance == null) {
            instance = new ApiUtil(context);
        }
    }
    public static ApiUtil getInstance() {
        return instance;
    }

    /// Client info
    private String fcmID;
    /**
     * Set only by updateFCM; the push and bind calls read the id and token, so both stay null
     * until updateFCM has run.
     */
    private String fcmToken;

    // Api Urls
    private String apiUrlChangePassword;
    /**
     * These links and the change-password link are taken verbatim from resources, without
     * apiBaseUrl, and are only handed out by the url getters.
     */
    private String apiUrlReset;
    private String apiUrlHelp;
    private String apiUrlTrial;
    private String apiUrlWizard;

    /**
     * Endpoints built on apiBaseUrl. Bind, unbind, push-get, update, articles, article and
     * bookmark are used as String.format patterns, so their resource strings must hold the
     * matching placeholders, two for articles and one for the others.
     */
    private String apiUrlUser;
    private String apiUrlRegister;
    private String apiUrlSupport;
    private String apiUrlVerifyEmail;
    private String apiUrlPushGet;
    private String apiUrlPush;
    private String apiUrlCategories;
    private String apiUrlArticles;
    private String apiUrlArticle;
    private String apiUrlArticleBookmark;
    private String apiUrlSendMail;
    private String apiUrlUpdate;
    private String apiUrlBind;
    private String apiUrlUnbind;

    // Static config
    private String awsUserPoolID;
    /**
     * App client id sent on every initiateAuth call; xApiKey is the value sent as X-API-KEY on the
     * calls that carry one.
     */
    private String awsClientID;
    private String xApiKey;

    // Auth management
    private AWSCredentials awsCredentials;
    /**
     * The Cognito and S3 clients share one anonymous credential set, so their requests are
     * unsigned; identity is the client that login and refreshToken call.
     */
    private AmazonCognitoIdentityProviderClient identity;
    private AmazonS3 s3;
    private TransferUtility transferUtility;
    /**
     * Holds the full Authorization header value, "Bearer " plus the access token; being non-null
     * is all isLoggedIn tests, and unbindDevice clears it.
     */
    private String token;
    /**
     * Replaced only when a refresh returns a new one; otherwise the one from login keeps being
     * reused.
     */
    private String refreshToken;
    /**
     * Epoch milliseconds of the last login or refresh. It is zero until then, so the first
     * checkRefresh always finds the token stale and calls refreshToken, which does nothing while
     * logged out.
     */
    private long tokenTime;
    private String awsUsername;

    // Lists
    private List<Category> categories;

    /**
     * Reads every endpoint and config value from string resources once, then builds the AWS
     * clients; categories starts as an empty list so the category helpers work before
     * updateCategories succeeds.
     */
    private ApiUtil(final Context context) {
        apiBaseUrl          = context.getString(R.string.api_base_url);

        // Constant urls
        apiUrlChangePassword = context.getString(R.string.api_url_change_password);
        apiUrlReset         = context.getString(R.string.api_url_reset);
        apiUrlHelp          = context.getString(R.string.api_url_help);
        apiUrlTrial         = context.getString(R.string.api_url_trial);
        apiUrlWizard        = context.getString(R.string.api_url_wizard);

        // Api Urls
        apiUrlUser          = apiBaseUrl.concat(context.getString(R.string.api_url_user));
        apiUrlRegister      = apiBaseUrl.concat(context.getString(R.string.api_url_register));
        apiUrlSupport       = apiBaseUrl.concat(context.getString(R.string.api_url_support));
        apiUrlVerifyEmail   = apiBaseUrl.concat(context.getString(R.string.api_url_verify_email));
        apiUrlPushGet       = apiBaseUrl.concat(context.getString(R.string.api_url_push_get));
        apiUrlPush          = apiBaseUrl.concat(context.getString(R.string.api_url_push));
        apiUrlCategories    = apiBaseUrl.concat(context.getString(R.string.api_url_categories));
        apiUrlArticles      = apiBaseUrl.concat(context.getString(R.string.api_url_articles));
        apiUrlArticle       = apiBaseUrl.concat(context.getString(R.string.api_url_article));
        apiUrlArticleBookmark = apiBaseUrl.concat(context.getString(R.string.api_url_article_bookmark));
        apiUrlSendMail      = apiBaseUrl.concat(context.getString(R.string.api_url_send_mail));
        apiUrlUpdate        = apiBaseUrl.concat(context.getString(R.string.api_url_update));
        apiUrlBind          = apiBaseUrl.concat(context.getString(R.string.api_url_bind_device));
        apiUrlUnbind        = apiBaseUrl.concat(context.getString(R.string.api_url_unbind_device));

        // aws Static config
        awsUserPoolID       = context.getString(R.string.aws_user_pool_id);
        awsClientID         = context.getString(R.string.aws_client_id);
        xApiKey             = context.getString(R.string.x_apy_key);


        // the app signs in as a public client: no access key is bundled
        awsCredentials = new AnonymousAWSCredentials();
        // generating the aws client:
        identity = new AmazonCognitoIdentityProviderClient(awsCredentials);
        // set region of identity provider a EU_WEST_1 Ireland :
        identity.setRegion(Region.getRegion(Regions.EU_WEST_1));
        // S3 client on the same region as Cognito; transferUtility wraps it together with the
        // Context and is exposed through getTransferUtility.
        s3 = new AmazonS3Client(awsCredentials);
        // set region of S3 client a EU_WEST_1 Ireland :
        s3.setRegion(Region.getRegion(Regions.EU_WEST_1));
        transferUtility = new TransferUtility(s3, context);



        // init token
        token                   = null;
        // Start logged out: isLoggedIn is false, so requests go out as Guest until login succeeds.
        refreshToken            = null;
        awsUsername               = null;

        categories              = new ArrayList<>();
    }

    public TransferUtility getTransferUtility() {
        return transferUtility;
    }

    /**
     * Login state is the token field alone; refreshToken and tokenTime are not consulted.
     */
    private boolean isLoggedIn() {
        return token != null;
    }


    /// AWS method
    public void login(final String username, final String password) throws AmazonClientException, IOException, JSONException {
        // Create the parameters:

        // key USERNAME , value of the username you are using .
        // key PASSWORD , value of password .

        final Map<String, String> parameter = new HashMap<>(2);
        // login sends these two entries through Cognito's USER_PASSWORD_AUTH flow; a failure from
        // initiateAuth is thrown before any field below is written, so the previous token state is
        // left as it was.
        parameter.put(AWS_USERNAME, username);
        parameter.put(AWS_PASSWORD, password);

        // create the request :

        InitiateAuthRequest request = new InitiateAuthRequest();
        request.setClientId(awsClientID);
        request.setAuthFlow(AuthFlowType.USER_PASSWORD_AUTH);
        request.setAuthParameters(parameter);

        InitiateAuthResult tokens = identity.initiateAuth(request);
        Log.i("LOGIN", "Challenge: " + tokens.getChallengeName());
        // NEW_PASSWORD_REQUIRED becomes PasswordResetRequiredException so callers can route the
        // user to a password change; no token fields are written on this path.
        if (tokens.getChallengeName() != null && tokens.getChallengeName().equals("NEW_PASSWORD_REQUIRED")) {
            throw new PasswordResetRequiredException("Change password");
        }

        // The Bearer prefix is stored with the token so each request can put the field straight
        // into Authorization, and tokenTime restarts the fifteen-minute refresh window.
        token = "Bearer " + tokens.getAuthenticationResult().getAccessToken();
        refreshToken = tokens.getAuthenticationResult().getRefreshToken();
        awsUsername = username;
        tokenTime = System.currentTimeMillis();
    }


    /**
     * Renews the access token through REFRESH_TOKEN_AUTH with the stored refresh token. It does
     * nothing while logged out, and an AmazonClientException from Cognito, being unchecked,
     * propagates to whichever REST call triggered it through checkRefresh.
     */
    public void refreshToken() throws AmazonClientException {
        if (isLoggedIn()) {
            final Map<String, String> parameter = new HashMap<>(1);
            parameter.put("REFRESH_TOKEN", refreshToken);

            InitiateAuthRequest request = new InitiateAuthRequest();
            request.setClientId(awsClientID);

            // "REFRESH_TOKEN_AUTH"
            request.setAuthFlow(AuthFlowType.REFRESH_TOKEN_AUTH);
            request.setAuthParameters(parameter);

            InitiateAuthResult tokens = identity.initiateAuth(request);

            token = "Bearer " + tokens.getAuthenticationResult().getAccessToken();
            tokenTime = System.currentTimeMillis();
            String newRefreshToken = tokens.getAuthenticationResult().getRefreshToken();
            // The refresh flow may return no new refresh token; keeping the old one in that case
            // lets later refreshes keep working.
            if (newRefreshToken != null) {
                refreshToken = newRefreshToken;
            }
        }
    }
    /**
     * Called at the start of most authenticated requests; it renews only when more than
     * REFRESH_TOKEN_THRESHOLD ms have passed, so a token obtained at time t is reused at t+900000
     * and renewed at t+900001.
     */
    public void checkRefresh() {
        long refreshTime = System.currentTimeMillis();
        if (refreshTime > tokenTime + REFRESH_TOKEN_THRESHOLD) {
            refreshToken();
        }
    }

    /**
     * Reads the current FCM id and token, then fetches the server's push rules and posts them back
     * unchanged, so the server stores the new token without losing the user's categories, keywords
     * or breaking flag. getPush must come after the id is read because its URL is built from
     * fcmID.
     */
    public void updateFCM() throws IOException, JSONException {
        fcmID = FirebaseInstanceId.getInstance().getId();
        fcmToken = FirebaseInstanceId.getInstance().getToken();


        Log.i("FCM", "FCM SenderID: " + fcmID);
        Log.i("FCM", "FCM Registration Token: " + fcmToken);

        // Retrieve push config and send the config with the new token
        PushConfig config = getPush();
        sendPushConfig(config.getCategories(), config.getKeywords(), config.getBreakings());
    }

    public String changePasswordUrl() {
        return apiUrlChangePassword;
    }
    public String resetUrl() {
        return apiUrlReset;
    }
    public String helpUrl() {
        return apiUrlHelp;
    }
    public String trialUrl() {
        return apiUrlTrial;
    }
    public String wizardUrl() {
        return apiUrlWizard;
    }


    /**
     * Last user loaded by updateUser; it is null until one succeeds, which checkUser treats as not
     * signed in.
     */
    private User user;
    public User user() {
        return user;
    }

    /**
     * Send a request to retrieve the user value.
     * @return the error message when the response is an error, otherwise null
     * @throws IOException
     */
    public String updateUser() throws IOException, JSONException {

        // Renew first so the token added below is current.
        checkRefresh();

        String message = null;

        final URL url = new URL(apiUrlUser);

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setRequestMethod("GET");
        conn.addRequestProperty("Accept", "application/json");
        // Each authenticated call uses this pair: the stored bearer value when logged in,
        // otherwise the literal Guest.
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }

        // Any status above 200 counts as failure here, including other 2xx codes, and the body is
        // then read from the error stream directly instead of through getMessageContent.
        if (conn.getResponseCode() > 200) {
            // User not found or not logged in
            InputStream in = conn.getErrorStream();
            // Without an error body there is no message to return, so the failure is raised as an
            // IOException.
            if (in == null)
                throw new IOException("Unexpected error");
            String content = readInputStream(in);
            JSONObject errorJson = new JSONObject(content);
            // optString yields an empty string for a missing key, so message wins over baseMessage
            // and the result stays null when neither is present; user keeps its previous value on
            // this path.
            if (!errorJson.optString("message").equals(""))
                message = errorJson.optString("message");
            else if (!errorJson.optString("baseMessage").equals(""))
                message = errorJson.optString("baseMessage");
            Log.i("ERROR", content);
        }
        else {
            String content = getMessageContent(conn);
            // On success the parsed body replaces the cached user and null is returned.
            JSONObject userJson = new JSONObject(content);
            Log.i("USER", userJson.toString(4));
            user = new User(userJson);
        }

        return message;
    }

    public List<Category> categories() {
        return categories;
    }
    /**
     * Filters the given list, not the cached one, and returns a new list sorted by Category's
     * natural order; the input list is left untouched.
     */
    public List<Category> searchCategories(List<Category> catg) {
        ArrayList<Category> c = new ArrayList<>();
        for (Category category : catg) {
            if (category.isSearchEnabled())
                c.add(category);
        }
        Collections.sort(c);
        return c;
    }

    /**
     * Same filter and sort applied to the cached categories from updateCategories, so it is empty
     * until that call succeeds.
     */
    public List<Category> pushCategories() {
        List<Category> c = new ArrayList<>();
        for (Category category : categories) {
            if (category.isPush())
                c.add(category);
        }
        Collections.sort(c);
        return c;
    }

    /**
     * Gives the same result as pushCategories: a fresh sorted copy on each call, which callers may
     * change without touching the cache.
     */
    public List<Category> pushCategoriesBox() {
        List<Category> c = new ArrayList<>();
        for (Category category : categories) {
            if (category.isPush())
                c.add(category);
        }
        Collections.sort(c);
        return c;
    }

    /**
     * Linear search by exact term over the displayable categories kept by updateCategories;
     * returns the first match or null.
     */
    public Category categoryByTerm(final String term) {
        for (Category c : categories) {
            if (c.getTerm().equals(term))
                return c;
        }
        return null;
    }

    /**
     * Fetches the category list, keeps the displayable entries and swaps the cache in one
     * assignment at the end, so a network or parse failure leaves the previous list in place.
     */
    public void updateCategories() throws IOException, JSONException {
        checkRefresh();

        final URL url = new URL(apiUrlCategories);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Accept", "application/json");
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }

        String content = getMessageContent(conn);
        // The categories sit in the hits array of the response object; a missing hits key throws
        // JSONException.
        JSONArray categoriesJson = new JSONObject(content).getJSONArray("hits");
        // Lists
        List<Category> c = new ArrayList<>();
        Category catg;

        for(int i=0; i<categoriesJson.length(); ++i){
            catg = new Category(categoriesJson.getJSONObject(i));
            if (catg.isDisplayable())
                c.add(catg);
        }
        categories = c;
    }

    /**
     * Registration sends only the API key, with no Authorization header and no token refresh, so
     * it works before any login.
     */
    public void register(final Map<String, String> params) throws IOException, JSONException {


        final URL url = new URL(apiUrlRegister);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("X-API-KEY", xApiKey);

        conn.addRequestProperty("Content-Type", "application/json");

        conn.setDoOutput(true);
        conn.connect();

        // The map becomes a flat JSON object of string values, written as UTF-8.
        final JSONObject json = new JSONObject(params);

        final DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.write(json.toString().getBytes("UTF-8"));
        output.flush();
        output.close();

        int code = conn.getResponseCode();
        conn.disconnect();

        Log.i("REGISTER", "CODE: " + code);
        // 403 is tested first so it gets its own message, and 5xx before 4xx because the >= 400
        // test would also match server errors; 2xx and 3xx return normally.
        if (code == 403)
            throw new IOException("APIKey missing or not valid");
        // Generic server error
        if (code >= 500)
            throw new IOException("Unexpected error");
        // Request refused (invalid or already registered data)
        if (code >= 400)
            throw new IOException("Request refused");

    }

    /**
     * Same request shape and status handling as register, posted to the support endpoint.
     */
    public void support(final Map<String, String> params) throws IOException, JSONException {

        final URL url = new URL(apiUrlSupport);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("X-API-KEY", xApiKey);

        conn.addRequestProperty("Content-Type", "application/json");

        conn.setDoOutput(true);
        conn.connect();

        final JSONObject json = new JSONObject(params);

        final DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.write(json.toString().getBytes("UTF-8"));
        output.flush();
        output.close();

        int code = conn.getResponseCode();
        conn.disconnect();

        Log.i("SUPPORT", "CODE: " + code);
        if (code == 403)
            throw new IOException("APIKey missing or not valid");
        // Generic server error
        if (code >= 500)
            throw new IOException("Unexpected error");
        // Request refused (invalid or already registered data)
        if (code >= 400)
            throw new IOException("Request refused");
    }

    /**
     * Binds this device's FCM id on the server with a GET; only 204 gives true, and any other
     * status returns false instead of throwing.
     */
    public boolean bindDevice() throws IOException, JSONException {

        checkRefresh();

        // fcmID fills the pattern's placeholder, so updateFCM must have run first.
        final URL url = new URL(String.format(apiUrlBind, fcmID));
        Log.i("FCMID BIND", fcmID);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.addRequestProperty("X-API-KEY", xApiKey);
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("Content-Type", "application/json");

        conn.connect();

        int code = conn.getResponseCode();
        conn.disconnect();
        Log.i("BIND","" + code);
        return code == 204;
    }

    /**
     * Unbinds the device with a DELETE, then clears the token once a status comes back, whatever
     * it is, which turns later calls into Guest requests until login runs again.
     */
    public boolean unbindDevice() throws IOException, JSONException {

        checkRefresh();

        final URL url = new URL(String.format(apiUrlUnbind, fcmID));
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("DELETE");
        conn.addRequestProperty("X-API-KEY", xApiKey);
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("Content-Type", "application/json");

        conn.connect();

        int code = conn.getResponseCode();
        conn.disconnect();

        Log.i("UNBIND","" + code);
        token = null;

        return code == 204;
    }

    /**
     * Reads the device's push rules; a 404 means none are stored and yields empty lists with
     * breaking false.
     */
    public PushConfig getPush() throws IOException, JSONException {

        checkRefresh();

        final URL url = new URL(String.format(apiUrlPushGet, fcmID));
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.addRequestProperty("X-API-KEY", xApiKey);
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("Content-Type", "application/json");

        conn.connect();

        List<String> categories = new ArrayList<>();
        List<String> keywords = new ArrayList<>();
        Boolean breakings = false;

        // Checked before getMessageContent because that helper throws on a 404.
        if (conn.getResponseCode() == 404) {
            conn.disconnect();
            return new PushConfig(categories, keywords, breakings);
        }

        String content = getMessageContent(conn);

        Log.i("PUSH CONFIG", content);
        JSONObject jsonResponse = new JSONObject(content);
        // Each of categories, keywords and breaking is optional inside rules, but rules itself
        // must be present or getJSONObject throws.
        if (jsonResponse.getJSONObject("rules").has("categories")) {
            JSONArray catg = jsonResponse.getJSONObject("rules").getJSONArray("categories");
            for (int i = 0; i < catg.length(); i++) {
                categories.add(catg.getString(i));
            }
        }
        if (jsonResponse.getJSONObject("rules").has("keywords")) {
            JSONArray kw = jsonResponse.getJSONObject("rules").getJSONArray("keywords");
            for (int i = 0; i < kw.length(); i++) {
                keywords.add(kw.getString(i));
            }
        }
        if (jsonResponse.getJSONObject("rules").has("breaking")) {
            breakings = jsonResponse.getJSONObject("rules").getBoolean("breaking");
        }
        return new PushConfig(categories, keywords, breakings);
    }

    /**
     * Posts the full push registration: device id, FCM token, a fixed GCM platform tag and the
     * rules object. Only 5xx raises an error; 4xx statuses return normally.
     */
    public void sendPushConfig(List<String> categories, List<String> keywords, Boolean breakingNews) throws IOException, JSONException {

        checkRefresh();

        final URL url = new URL(apiUrlPush);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("X-API-KEY", xApiKey);
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("Content-Type", "application/json");

        conn.setDoOutput(true);
        conn.connect();

        // Catagories and keywords to JSONArray
        JSONArray jsonCategories = new JSONArray(categories);
        JSONArray jsonKeywords = new JSONArray(keywords);

        // Rules config to JSONObject
        JSONObject jsonRules = new JSONObject();
        jsonRules.put("categories", jsonCategories);
        jsonRules.put("keywords", jsonKeywords);
        jsonRules.put("breaking", breakingNews);

        // Create final objects with all info
        JSONObject jsonSend = new JSONObject();
        // fcmID and fcmToken come from updateFCM; org.json's put with a null value leaves the key
        // out, so before updateFCM runs these fields are absent from the body.
        jsonSend.put("device_id", fcmID);
        jsonSend.put("token", fcmToken);
        jsonSend.put("platform", "GCM");
        jsonSend.put("rules", jsonRules);


        Log.i("SendPushConfig", jsonSend.toString(4));

        final DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.write(jsonSend.toString().getBytes("UTF-8"));
        output.flush();
        output.close();


        int code = conn.getResponseCode();
        conn.disconnect();

        Log.i("code", code + "");
        // Generic server error
        if (code >= 500)
            throw new IOException("Unexpected error");
    }

    /**
     * Asks the server to drop this device's push rules, sending the device id in the body of a
     * DELETE; only 5xx statuses throw.
     */
    public void deletePushConfig() throws IOException, JSONException {

        checkRefresh();

        final URL url = new URL(apiUrlPush);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("DELETE");
        conn.addRequestProperty("X-API-KEY", xApiKey);
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("Content-Type", "application/json");

        conn.setDoOutput(true);
        conn.connect();

        // device id object
        JSONObject jsonSend = new JSONObject();
        jsonSend.put("device_id", fcmID);

        Log.i("DeletePushConfig", jsonSend.toString(4));

        final DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.writeBytes(jsonSend.toString());
        output.flush();
        output.close();


        int code = conn.getResponseCode();
        conn.disconnect();

        // Generic server error
        if (code >= 500)
            throw new IOException("Unexpected error");
    }

    /**
     * Queries the update endpoint with a fixed version string in its placeholder; there is no
     * token refresh or Authorization header, and an error status throws from getMessageContent.
     */
    public UpdateInfo checkUpdates() throws IOException, JSONException {
        final URL url = new URL(String.format(apiUrlUpdate, "2.0"));

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setRequestMethod("GET");
        conn.addRequestProperty("Content-Type", "application/json");

        conn.connect();

        String content = getMessageContent(conn);
        JSONObject jsonResponse = new JSONObject(content);

        Log.i("UPDATE", jsonResponse.toString(4));

        return new UpdateInfo(jsonResponse);
    }

    /**
     * Loads one page of article summaries: cursor and the query string from searchParams fill the
     * articles pattern's two placeholders in that order. The response's cursor is returned for the
     * next page, and the value initial is used when the response has none.
     */
    public ArticlesResponse articles(String cursor, SearchParams searchParams) throws IOException, JSONException {

        checkRefresh();

        String query = searchParams.getQueryParams();

        Log.i("QUERY",query);

        final URL url = new URL(String.format(apiUrlArticles, cursor,query));

        Log.i("URl",url.toString());

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setRequestMethod("GET");
        conn.addRequestProperty("Accept", "application/json");

        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }

        String content = getMessageContent(conn);
        JSONObject response = new JSONObject(content);

        JSONArray articlesJSON = response.getJSONArray("hits");
        String nextCursor = response.optString("cursor", "initial");
        // Lists
        List<ArticleListItem> a = new ArrayList<>();

        for(int i=0; i<articlesJSON.length(); ++i) {
            a.add(new ArticleListItem(articlesJSON.getJSONObject(i)));
        }

        return new ArticlesResponse(a, nextCursor);
    }

    public Article article(String articleId) throws IOException, JSONException {

        checkRefresh();

        // URLEncoder turns characters such as a slash into %2F and a space into +, so the id stays
        // a single path or query value.
        String encodedURL = URLEncoder.encode(articleId, "UTF-8");
        final URL url = new URL(String.format(apiUrlArticle, encodedURL));

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        conn.setRequestMethod("GET");
        conn.addRequestProperty("Accept", "application/json");

        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }

        String content = getMessageContent(conn);
        JSONObject articleJSON = new JSONObject(content);

        return new Article(articleJSON);
    }

    /**
     * Adds the bookmark with POST when favourite is true and removes it with DELETE otherwise;
     * only 5xx statuses throw.
     */
    public void bookmarked(String articleId, boolean favourite) throws IOException, JSONException {

        checkRefresh();

        final String encodedURL = URLEncoder.encode(articleId, "UTF-8");
        final URL url = new URL(String.format(apiUrlArticleBookmark, encodedURL));

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();


        if (favourite)
            conn.setRequestMethod("POST");
        else
            conn.setRequestMethod("DELETE");
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("Accept", "application/json");

        conn.connect();

        int code = conn.getResponseCode();
        conn.disconnect();
        Log.i("BOOKMARKED", "CODE: " + code);
        // Generic server error
        if (code >= 500)
            throw new IOException("Unexpected error");
    }

    /**
     * Reads bookmark state from the status code alone: below 400 means bookmarked, 4xx means not,
     * and 5xx throws. The body is never read.
     */
    public boolean isBookmarked(String articleId) throws IOException, JSONException {

        checkRefresh();

        final String encodedURL = URLEncoder.encode(articleId, "UTF-8");
        final URL url = new URL(String.format(apiUrlArticleBookmark, encodedURL));

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("Accept", "application/json");

        conn.connect();

        int code = conn.getResponseCode();
        conn.disconnect();
        Log.i("IS BOOKMARKED", "CODE: " + code);
        // Generic server error
        if (code >= 500)
            throw new IOException("Unexpected error");

        // any client error means not bookmarked
        return code < 400;
    }

    /**
     * Posts a caller-built JSON string as the mail body, encoded as UTF-8, without parsing or
     * checking it here.
     */
    public void send(String mailJsonString) throws IOException, JSONException {

        checkRefresh();

        final URL url = new URL(apiUrlSendMail);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        if (isLoggedIn()) {
            conn.addRequestProperty("Authorization", token);
        }
        else {
            conn.addRequestProperty("Authorization", "Guest");
        }
        conn.addRequestProperty("X-API-KEY", xApiKey);

        conn.addRequestProperty("Accept", "application/json");

        conn.setDoOutput(true);
        conn.connect();

        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.write(mailJsonString.getBytes("UTF-8"));
        output.flush();
        output.close();

        // 5xx is handled first so the error body can be logged before disconnecting; after that
        // only 403 raises, and other 4xx statuses return normally.
        int code = conn.getResponseCode();
        // Generic server error
        if (code >= 500) {
            InputStream in = conn.getErrorStream();
            if (in != null) {
                String content = readInputStream(in);
                Log.i("ERROR", content);
            }
            conn.disconnect();
            throw new IOException("Unexpected error");
        }

        conn.disconnect();

        Log.i("SEND", "CODE: " + code);

        if (code == 403)
            throw new IOException("APIKey missing or not valid");
        // Generic server error
        if (code >= 500) {
            InputStream in = conn.getErrorStream();
            if (in != null) {
                String content = readInputStream(in);
                Log.i("ERROR", content);
            }
            throw new IOException("Unexpected error");
        }
    }

    /**
     * Download and return the bitmap of an image
     */
    public Bitmap getImage(final String url) throws IOException {

        // No headers or auth are sent; decodeStream returns null when the bytes are not a
        // decodable image, so callers get null rather than an exception in that case.
        URL imageUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection)imageUrl.openConnection();
        InputStream is = con.getInputStream();
        Bitmap bmp = BitmapFactory.decodeStream(is);
        is.close();
        con.disconnect();
        return bmp;
    }


    /**
     * Returns the whole body of a successful response as text. connect does nothing on an already
     * open connection, so callers may connect first or not. HttpURLConnection throws from
     * getInputStream on 4xx and 5xx statuses, so the catch logs the error body and rethrows the
     * same IOException to the caller.
     */
    private String getMessageContent(HttpURLConnection conn) throws IOException {
        conn.connect();

        try {
            InputStream in = conn.getInputStream();
            String content = readInputStream(in);
            conn.disconnect();
            return content;
        }
        catch (IOException e) {
            InputStream in = conn.getErrorStream();
            if (in != null) {
                String content = readInputStream(in);
                Log.i("ERROR", content);
            }

            conn.disconnect();
            throw e;
        }
    }

    /**
     * The \A pattern matches only at the start of input, so the single token Scanner returns is
     * the entire stream; an empty stream has no token and raises IOException.
     */
    private String readInputStream(InputStream in) throws IOException {
        java.util.Scanner s = new java.util.Scanner(in);
        s.useDelimiter("\\A");
        String result;
        if (s.hasNext()) {
            result = s.next();
        }
        else
            throw new IOException("Wrong message content");

        return result;
    }


    /**
     * getActiveNetworkInfo returns null when no network is active; the exception that follows,
     * like any other here, is caught and reported as offline.
     */
    public boolean isOnline(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }   catch (Exception e) {}
        return false;
    }

    /**
     * Parses in the default locale; returns null when the text does not match the pattern, after
     * printing the stack trace.
     */
    public Date convertStringToDate(String format, String date){
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date dateCreate = null;
        try {
            dateCreate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateCreate;
    }


    /**
     * Opens LoginActivity only when the device is online and no user has been loaded, so starting
     * offline never forces the login screen.
     */
    public void checkUser(Context context){
        if(isOnline(context)){
            if(ApiUtil.getInstance().user() == null) {
                //il login non è andato a buon fine e quindi posso rimandare al login
                Log.i("MainActivity", "!!!!!!!!!!!!!!!!!!!!!!!!!!non arriva l'user, lo rimando al login!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                Intent i1 = new Intent(context, LoginActivity.class);
                context.startActivity(i1);
            }
        }
    }

    /**
     * Formats a byte count with one decimal in the default locale: si picks powers of 1000 with
     * k-style prefixes, otherwise powers of 1024 with Ki-style prefixes. exp is the floor of log
     * base unit of bytes, so 1536 with si false gives exp 1, prefix Ki and 1536/1024 = 1.5,
     * printed as 1.5 KiB; with si true it prints 1.5 kB.
     */
    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including zero and negatives, print as plain bytes; this also
        // keeps exp at least 1, so exp-1 is a valid prefix index.
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns the size in kilobytes as a double, or -1 for a blank path or anything that is not an
     * existing regular file. The division happens on longs before widening, so 1500 bytes gives
     * 1.0 and 1023 gives 0.0.
     */
    public static double getFileSize(String path) throws IOException {

        double file_size = -1;
        if(StringUtils.isBlank(path)){
            return -1;
        }

        final File file = new File(path);
        Log.d("sdjfh isudg husd ", "-_----->" + file.length());

        if (file.exists() && file.isFile()) {
            file_size = (file.length() / 1024); // convert bytes into Kb
        }

        return file_size;
    }


    /**
     * Reads a whole file into a new array sized from file.length(), which is cast to int. read may
     * return fewer bytes than asked, so the loop advances offset until the array is full or read
     * returns -1; if the file ends early, an IOException naming the file is thrown.
     */
    public static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        long length = file.length();
        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        is.close();
        return bytes;
    }
}
