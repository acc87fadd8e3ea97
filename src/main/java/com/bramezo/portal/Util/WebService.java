/*
 * Wraps the app's HTTP backend. Most public methods build one OkHttp request from their arguments,
 * enqueue it, and report back through the caller's ResponseHandler, either with serviceResponse
 * (success flag, message text, tag) or with serviceJSONResponse (success flag, parsed JSON, raw
 * body string, tag). The methods that post to the app API share one recipe: put the fields (most
 * include the device GUID from the MyPrefsFile preferences) in a JSONObject, post it as UTF-8 JSON
 * to WEB_SERVICE_URL plus an endpoint name, and treat HTTP 200 as success. The other methods send
 * GETs to a caller-supplied URL or to an admin host picked by a debug preference. State that
 * changes across calls is the static userInfoClient reused by getStudents and the Global user
 * information written by getUserInformation. No call order is enforced, and callbacks arrive on
 * OkHttp worker threads in whatever order the server answers.
 */
package com.bramezo.portal.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so the singleton from getInstance carries no state of its own
 * and only gives callers an object to hold.
 */
public class WebService {

    /**
     * Base for the app API. Every endpoint name is appended to it directly, so it must keep its
     * trailing slash. The system properties portal.api, portal.admin and portal.demoAdmin point
     * the hosts elsewhere, such as at a stand-in on this machine.
     */
    static  final   private   String  WEB_SERVICE_URL                             = System.getProperty("portal.api", "https://api.school-portal.example/app/");
    /**
     * Admin host for getLegitimateInstances when the DEBUG_MODE preference is false. The path
     * appended to it has no leading slash, so an override must end in a slash, as the default
     * does.
     */
    static  final   private   String  URL_FOR_INSTENCES                           =  System.getProperty("portal.admin", "https://admin.school-portal.example/");
    /**
     * Host used by getLegitimateInstances when DEBUG_MODE is true, with the same trailing-slash
     * rule as the production admin host.
     */
    static  final   private   String URL_FOR_INSTENCES_DEV                        =  System.getProperty("portal.demoAdmin", "https://demo-admin.school-portal.example/");
    /**
     * Created when the class loads and never reassigned in this class.
     */
    private static WebService ourInstance = new WebService();
    /**
     * User-facing text passed as the message argument on most failure paths. loginUser swaps in a
     * credentials message for HTTP 401.
     */
    private static String serviceError = "An error has occurred. Please check your internet connection. Contact your school if the problem continues.";
    /**
     * Starts null. The first getStudents call creates it, and later calls reuse it so that its
     * dispatcher can cancel the earlier user-info request. Every other method builds a fresh
     * client per call.
     */
    private static OkHttpClient userInfoClient;


    /**
     * Returns the eagerly created instance. Because the methods are static, callers can also use
     * them without it.
     */
    public static WebService getInstance() {
        return ourInstance;
    }

    /**
     * Sends the device token and stored GUID to the register endpoint. The handler gets true only
     * for HTTP 200. The message argument is empty in every outcome, so callers tell results apart
     * by the flag and the REGISTER tag.
     */
    public static void registerDevice(final ResponseHandler handler, String deviceToken, Context ctx) {
        // Reads from the application context's private MyPrefsFile. When no UUID entry exists, the
        // GUID is the empty string, and it is still sent.
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");

        // MediaType.parse on this literal gives the JSON type with an explicit UTF-8 charset.
        // RequestBody.create then uses that charset to encode the body string.
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        // Logged at error level under a fixed tag, so the GUID shows in the device log on every
        // registration.
        Log.e("Random UUID 2", deviceGUID);
        JSONObject jsonBody = new JSONObject();
        // If any put throws, the stack trace is printed and the request is still sent with
        // whatever fields were added before the failure.
        try {
            jsonBody.put("device_type", "android");
            jsonBody.put("device_token", deviceToken);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("Register", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        // Plain concatenation: with the default base this yields the base path followed by
        // register, so a base without a trailing slash would merge the names.
        String url = WEB_SERVICE_URL + "register";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // enqueue returns at once. Both callbacks run later on an OkHttp worker thread, so handler
        // code executes off the caller's thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                e.printStackTrace();

                // Reached on connection errors, timeouts, and cancellation. It reports false with
                // an empty message, like the non-200 path.
                handler.serviceResponse(false, "", "REGISTER");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","REGISTER -->" + response.code());
                    // The body is not read, so it is closed to free the connection.
                    response.close();

                    // code() reads the already parsed status line, so it is still valid after
                    // close above. For example, a 201 lands in the else branch and reports
                    // failure.
                    if(response.code() == 200){
                        handler.serviceResponse(true, "","REGISTER" );

                    } else {
                        handler.serviceResponse(false, "", "REGISTER");
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    handler.serviceResponse(false, "","REGISTER" );                }
            }
        });
    }

    /**
     * Fetches user info with a GET from a caller-supplied base URL, which must end in a slash. On
     * 200 the body is parsed as a JSON object and passed with an empty string and the
     * STUDENT_DETAILS tag. Every failure uses the generic message and the same tag.
     */
    public static void getStudents(String url, String key, final ResponseHandler handler, Context ctx){
        Log.e("CALLING SERVICE", "getStudents");
        final Request request;
        // Only one user-info request at a time: drop any pending ones
        if(userInfoClient != null){
            Log.e("running calls", "-->" + userInfoClient.dispatcher().runningCalls() + "queued calls-->" + userInfoClient.dispatcher().queuedCalls());
            // cancelAll cancels both queued and running calls on this client. A cancelled enqueued
            // call is delivered to its onFailure, so the handler can receive a STUDENT_DETAILS
            // failure for the superseded request just before the new one completes.
            userInfoClient.dispatcher().cancelAll();
        } else {
            userInfoClient = new OkHttpClient();
        }
        // If url plus the path does not form a valid HTTP URL, Request.Builder.url throws
        // IllegalArgumentException on the calling thread before anything is enqueued. The key is
        // appended without encoding.
        request = new Request.Builder()
                .url(url+"api/v1/index.php/userinfo?api_key="+key)
                .get()
                .build();



        userInfoClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false, serviceError, "STUDENT_DETAILS");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("WebService", "REQUEST USER INFO > " + request);
                    if(response.code() == 200){
                        // string() reads the whole body into memory and closes it. A body that is
                        // not a JSON object makes the next line throw JSONException, which the
                        // catch below turns into a failure callback.
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);
                        Log.e("student json ", json.toString());
                        handler.serviceJSONResponse(true, json,"","STUDENT_DETAILS");
                    } else {
                        handler.serviceResponse(false, serviceError, "STUDENT_DETAILS");
                    }
                } catch (Exception e){
                    // The handler is notified first, so the failure still reaches it even if the
                    // logging below throws.
                    handler.serviceResponse(false, serviceError, "STUDENT_DETAILS");
                    Log.e("ERRORRRRR >>> ", e.getLocalizedMessage());
                    e.printStackTrace();
                }

            }
        });



    }
    /**
     * Posts school code, username, password, and device GUID to the associate endpoint. On 200 the
     * raw body goes to the handler as the string argument, with an empty JSONArray, so parsing is
     * left to the handler. A 401 gives a credentials message, and other codes give the generic
     * one.
     */
    public static void loginUser(final ResponseHandler handler, String schoolCode, String username, String password, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
                jsonBody.put("school_code", schoolCode);
                jsonBody.put("username", username);
                jsonBody.put("password", password);
                jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The password is left out of the log
        Log.e("Login", "Parameters --> school_code=" + schoolCode + ", username=" + username + ", device_guid=" + deviceGUID);

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        String url =  WEB_SERVICE_URL + "associate";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                // Every outcome of this method carries an empty tag, so a shared handler cannot
                // separate login results from other calls that also report an empty tag.
                handler.serviceResponse(false, serviceError,"");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("LOGIN Status Code", "-->" + response.code());

                    if(response.code() == 200) {

                        // The body is read as text and not parsed here, so a malformed body still
                        // counts as success.
                        String loginResponse = response.body().string();
                        handler.serviceJSONResponse(true, new JSONArray(),loginResponse,"");

                    } else if (response.code() == 401) {

                        // Only an exact 401 selects this message. For example, a 403 falls through
                        // to the generic error below.
                        handler.serviceResponse(false, "Please check your login credentials and try again.", "");

                    } else {

                        handler.serviceResponse(false, serviceError, "");

                    }

                } catch (Exception e) {

                    handler.serviceResponse(false, serviceError,"");
                    e.printStackTrace();

                }
            }
        });

    }
    /**
     * Posts the device GUID to userinformation. On 200 the body is parsed as a JSON array,
     * converted by UserInformation.getUser, and stored on the Global singleton. The same array is
     * then passed to the handler with the USER_INFO tag.
     */
    static public void getUserInformation(final ResponseHandler handler, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Load User Information", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        String url =  WEB_SERVICE_URL + "userinformation";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,serviceError,"USER_INFO");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("LOGIN Status Code", "-->" + response.code());

                    if(response.code() == 200) {

                        String userInformation = response.body().string();

                        // A body that is not a JSON array throws here, before the global is
                        // touched. The previous user information then stays in place, and the
                        // handler gets a failure.
                        JSONArray arr = new JSONArray(userInformation);
                        // Assigned before the handler is called, so the handler can read the new
                        // value. The write happens on the OkHttp worker thread. If getUser throws,
                        // the catch reports failure and no success callback is made.
                        Global.getInstance().userInformation = UserInformation.getUser(arr);

                        handler.serviceJSONResponse(true, arr,"","USER_INFO");

                    } else {
                        handler.serviceResponse(false, serviceError, "USER_INFO");

                    }

                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError, "USER_INFO");
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Posts conversation ID, user ID, message text, and device GUID to the send endpoint. Success
     * reports true with an empty message and the SEND tag. Every failure path reports the generic
     * message with an empty tag.
     */
    public static void sendMessage(final ResponseHandler handler, String conversationID, String userId, String message, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("conversation_id", conversationID);
            jsonBody.put("user_id", userId);
            jsonBody.put("message", message);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The logged parameters include the full message text.
        Log.e("Send", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        String url =  WEB_SERVICE_URL + "send";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false, serviceError,"");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){
                        handler.serviceResponse(true,"", "SEND" );
                    } else if (response.code() == 400) {
                        handler.serviceResponse(false, serviceError,"");

                    }
                    else {
                        handler.serviceResponse(false, serviceError,"");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError,"");

                    e.printStackTrace();
                }
            }
        });

    }



    /**
     * Posts the device GUID to conversations. On 200 the body is parsed as a JSON array and handed
     * over with the CONVERSATIONS tag. Unlike sendMessage, the failures here carry the tag too.
     */
    public static void getConversations(final ResponseHandler handler, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Get Conversations", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "conversations";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "CONVERSATIONS");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Conversation "," Status Code -->" + response.code());

                    if(response.code() == 200){
                        // Parsing happens inside the try, so a non-array body is reported as a
                        // CONVERSATIONS failure and not thrown to OkHttp.
                        JSONArray conversations = new JSONArray(response.body().string());
                        handler.serviceJSONResponse(true, conversations, "","CONVERSATIONS");
                    } else if (response.code() == 400) {
                        handler.serviceResponse(false,  serviceError, "CONVERSATIONS");

                    }
                    else {
                        handler.serviceResponse(false, serviceError, "CONVERSATIONS");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError,"CONVERSATIONS");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts a conversation ID, a count, and the device GUID to recentmessages. The count is sent
     * as whatever string the caller passes, so the JSON carries, for example, "20" in quotes, not
     * a number. Every outcome uses the INITIAL_CHAT tag.
     */
    public static void recentMessages(final ResponseHandler handler, String conversation_id, String count,Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");


        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("conversation_id", conversation_id);
            jsonBody.put("count", count);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Recent Messages", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "recentmessages";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "INITIAL_CHAT");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code", "-->" + response.code());

                    if(response.code() == 200) {
                        // The parsed array goes to the handler unchanged, so any ordering or
                        // limiting by count is whatever the server returns.
                        JSONArray messages = new JSONArray(response.body().string());
                        handler.serviceJSONResponse(true, messages, "", "INITIAL_CHAT");
                    } else if (response.code() == 400) {
                        handler.serviceResponse(false,  serviceError, "INITIAL_CHAT");

                    }
                    else {
                        handler.serviceResponse(false, serviceError,"INITIAL_CHAT");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError, "INITIAL_CHAT");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts a message ID, a count, and the device GUID to messagesbefore for paging back from that
     * message. Success is tagged BEFORE, while every failure carries an empty tag, so a handler
     * that filters on BEFORE receives only the successful pages.
     */
    public static void getBeforeMessages(final ResponseHandler handler, String message_id, String count, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("message_id", message_id);
            jsonBody.put("count", count);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Before Messages", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "messagesbefore";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false, serviceError, "");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){
                        // A JSON array body is expected. An empty array "[]" still counts as
                        // success and arrives with zero elements.
                        JSONArray messages = new JSONArray(response.body().string());
                        handler.serviceJSONResponse(true, messages, "", "BEFORE");
                    } else if (response.code() == 400) {
                        handler.serviceResponse(false, serviceError,"");

                    }
                    else {
                        handler.serviceResponse(false, serviceError,"");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError,"");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts the conversation ID and device GUID to markasread. The response code is only logged,
     * and the body is discarded.
     */
    public static void seenMessage(final ResponseHandler handler, String conversationID, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("conversation_id", conversationID);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Seen Message", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "markasread";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());
                    // The body is never read here, so closing the response releases its
                    // connection. code() remains readable afterwards because the status is already
                    // parsed.
                    response.close();

                    if(response.code() == 200){



                    } else if (response.code() == 400) {


                    }
                    else {


                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts a user ID and the device GUID to disassociate. On 200 the handler gets true with the
     * same user_id back as the message and the DISASSOCIATE tag, so the caller learns which user
     * the result is for. Failures use the generic message with an empty tag.
     */
    public static void disassociate(final ResponseHandler handler, String user_id, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("user_id", user_id);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Disassociate", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "disassociate";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){

                        // user_id is a parameter captured by the anonymous callback. This compiles
                        // because it is never reassigned, which makes it effectively final.
                        handler.serviceResponse(true,user_id, "DISASSOCIATE");

                    } else if (response.code() == 400) {
                        handler.serviceResponse(false, serviceError,"");

                    }
                    else {
                        handler.serviceResponse(false, serviceError,"");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError,"");

                    e.printStackTrace();
                }
            }
        });

    }



    /**
     * Posts only the user ID, with no device GUID, to getmenuitemsv3. On 200 the body is parsed as
     * a JSON array and passed with the GET_MENU_ITEMS tag. Every failure carries the same tag.
     */
    public static void getMenuItems(final ResponseHandler handler, String user_id, Context ctx) {

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("user_id", user_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Get Menu", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "getmenuitemsv3";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // Writes the body into a buffer to log it before sending. A body created from a String can
        // be written again, so the later network call still sends the full JSON.
        Log.e("WebService", "REQUEST > " + stringifyRequestBody(request));
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "GET_MENU_ITEMS");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){

                        JSONArray menuItems = new JSONArray(response.body().string());
                        handler.serviceJSONResponse(true, menuItems, "", "GET_MENU_ITEMS");

                    } else if (response.code() == 400) {
                        handler.serviceResponse(false,  serviceError, "GET_MENU_ITEMS");

                    }
                    else {
                        handler.serviceResponse(false, serviceError,"GET_MENU_ITEMS");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError,"GET_MENU_ITEMS");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts the given notification IDs and the user ID, with no device GUID, to
     * markselectednotificationsasread. The code is logged, and the response is closed without
     * being read.
     */
    public static void markSelectedNotificationRead(final ResponseHandler handler, String user_id, JSONArray notifications, Context ctx) {

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            // put stores the JSONArray itself, so the body nests it, for example
            // {"notification_ids":[1,2],"user_id":"7"}. It is serialized when toString runs below,
            // and later changes to the caller's array do not reach the request.
            jsonBody.put("notification_ids", notifications);
            jsonBody.put("user_id", user_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Mark Selected ", "Notifications --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "markselectednotificationsasread";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","MARK SELECTED NOTIFICATION -->" + response.code());
                    // Closed right away because the body is not used. The later code() checks
                    // still work on the closed response.
                    response.close();

                    if(response.code() == 200){


                    } else if (response.code() == 400) {


                    }
                    else {


                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts only the user ID to markallnotificationsasread. The response code is logged and the
     * response closed without reading the body.
     */
    public static void markAllNotificationRead(final ResponseHandler handler, String user_id, Context ctx) {

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("user_id", user_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Mark All ", "Notifications --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "markallnotificationsasread";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());
                    response.close();

                    if(response.code() == 200){


                    } else if (response.code() == 400) {


                    }
                    else {


                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Posts a user ID, a count, and the device GUID to recentnotifications. Every outcome carries
     * the RECENT_NOTIFICATIONS tag, and any code other than 200 is a failure.
     */
    public static void recentNotifications(final ResponseHandler handler, String user_id, String count,Context ctx) {
        String deviceGUID = "";

        // Guards against a missing application context. In that case the GUID stays the empty
        // string set above and is still sent. ctx itself must not be null, or this check throws
        // NullPointerException.
        if(ctx.getApplicationContext() != null) {
            SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
            deviceGUID = prefs.getString("UUID", "");
        }


        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("user_id", user_id);
            jsonBody.put("count", count);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("REQUEST - ", "GET RECENT NOTIFICATIONS --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "recentnotifications";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "RECENT_NOTIFICATIONS");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code", "-->" + response.code());

                    if(response.code() == 200) {
                        // The whole body is parsed as a JSON array. An object body throws, and the
                        // catch reports the tagged failure.
                        JSONArray notifications = new JSONArray(response.body().string());
                        handler.serviceJSONResponse(true, notifications, "", "RECENT_NOTIFICATIONS");
                    } else {
                        handler.serviceResponse(false, serviceError, "RECENT_NOTIFICATIONS");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError, "RECENT_NOTIFICATIONS");
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts a notification ID, a count, and the device GUID to notificationsbefore to page back
     * from that notification. Every outcome uses the BEFORE_NOTIFICATIONS tag, and any non-200
     * code is a failure.
     */
    public static void getBeforeNotifications(final ResponseHandler handler, String notification_id, String count, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("notification_id", notification_id);
            jsonBody.put("count", count);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The log tag is shared with getMenuItems and getAfterNotifications, so these entries are
        // told apart only by their parameters.
        Log.e("Get Menu", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "notificationsbefore";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "BEFORE_NOTIFICATIONS");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){

                        JSONArray notifications = new JSONArray(response.body().string());
                        handler.serviceJSONResponse(true, notifications, "", "BEFORE_NOTIFICATIONS");

                    } else {
                        handler.serviceResponse(false, serviceError,"BEFORE_NOTIFICATIONS");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError,"BEFORE_NOTIFICATIONS");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts a notification ID and the device GUID to notificationsafter to fetch newer
     * notifications, with no count field. Every outcome uses the AFTER_NOTIFICATIONS tag.
     */
    public static void getAfterNotifications(final ResponseHandler handler, String notification_id, Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        String deviceGUID = prefs.getString("UUID", "");
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("notification_id", notification_id);
            jsonBody.put("device_guid", deviceGUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("Get Menu", "Parameters --> " + jsonBody.toString());

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        final String url =  WEB_SERVICE_URL + "notificationsafter";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "AFTER_NOTIFICATIONS");
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){

                        // A successful response must hold a JSON array. For example, "[]" reports
                        // success with an empty list, and a plain-text body reports failure.
                        JSONArray notifications = new JSONArray(response.body().string());
                        handler.serviceJSONResponse(true, notifications, "", "AFTER_NOTIFICATIONS");

                    } else {
                        handler.serviceResponse(false, serviceError, "AFTER_NOTIFICATIONS");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError, "AFTER_NOTIFICATIONS");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends a GET to the kiosk endpoint under a caller-supplied base URL. On 200 the raw body text
     * goes to the handler with an empty JSONArray and the CONTACTLESS_REASONS tag, and the handler
     * does any parsing.
     */
    public static void getContactlessReasons(final ResponseHandler handler, String url, String key, Context ctx){

        OkHttpClient client = new OkHttpClient();


        // No method is set, so Request.Builder defaults to GET. The key becomes the curldata query
        // value as-is, without encoding.
        final Request request = new Request.Builder()
                .url(url+"api/kiosk.api.php?curldata="+key)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "CONTACTLESS_REASONS");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){

                        String bodyString = response.body().string();

                        handler.serviceJSONResponse(true, new JSONArray(), bodyString,  "CONTACTLESS_REASONS");

                    } else {
                        handler.serviceResponse(false, serviceError,"CONTACTLESS_REASONS");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError,"CONTACTLESS_REASONS");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Fetches school info with a GET from a caller-supplied base URL, which must end in a slash.
     * On 200 the body is parsed as a JSON object and passed with the SCHOOL_INFO tag. Unlike
     * getStudents, it uses a fresh client, so earlier calls are not cancelled.
     */
    public static void getSchoolInfo(final ResponseHandler handler, String url, String key, Context ctx){
        OkHttpClient client = new OkHttpClient();

            final Request request = new Request.Builder()
                    .url(url+"api/v1/index.php/schoolinfo?api_key="+key)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("HttpService", "onFailure() Request was: " + request);
                    handler.serviceResponse(false,  serviceError, "SCHOOL_INFO");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                        Log.e("Status Code","-->" + response.code());

                        if(response.code() == 200){

                            String body = response.body().string();
                            // A body that is not a JSON object throws JSONException, which the
                            // catch turns into a SCHOOL_INFO failure.
                            JSONObject json = new JSONObject(body);
                            Log.e("schoolinfo json ", json.toString());
                            handler.serviceJSONResponse(true, json,"","SCHOOL_INFO");

                        } else {
                            handler.serviceResponse(false, serviceError, "SCHOOL_INFO");

                        }
                    } catch (Exception e) {
                        handler.serviceResponse(false, serviceError, "SCHOOL_INFO");

                        e.printStackTrace();
                    }
                }
            });

    }

    /**
     * Sends a GET to the full URL the caller gives. On 200 the raw body text is passed as the
     * message with true and the WWCCV_INFO tag. The message therefore holds data on success and
     * the generic error text on failure, so the handler must check the flag first.
     */
    public static void getWWCCVInfo(final ResponseHandler handler, String url){
        OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "WWCCV_INFO");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){

                        String body = response.body().string();
                        // The body is passed unparsed, so any format checks fall to the handler.
                        handler.serviceResponse(true, body, "WWCCV_INFO");


                    } else {
                        handler.serviceResponse(false, serviceError, "WWCCV_INFO");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError, "WWCCV_INFO");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends a GET to the full caller-supplied URL with the same contract as getWWCCVInfo. On 200
     * the body text is the message, and every outcome uses the VIT_INFO tag.
     */
    public static void getVITInfo(final ResponseHandler handler, String url){
        OkHttpClient client = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "VIT_INFO");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200){

                        String body = response.body().string();
                        handler.serviceResponse(true, body, "VIT_INFO");


                    } else {
                        handler.serviceResponse(false, serviceError, "VIT_INFO");

                    }
                } catch (Exception e) {
                    handler.serviceResponse(false, serviceError, "VIT_INFO");

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Searches the admin host for matching school instances. The host is chosen by the DEBUG_MODE
     * preference, and the search term goes in the path. On 200 with a body, the body is parsed as
     * a JSON object and passed with the SCHOOL_LIST tag.
     */
    public static void getLegitimateInstances(final ResponseHandler handler, String searchTerm, Context ctx){
        OkHttpClient client = new OkHttpClient();

        // Reads MyPrefsFile through ctx directly, not through its application context. Preferences
        // are stored per app by name, so both routes reach the same file.
        SharedPreferences prefs = ctx.getSharedPreferences("MyPrefsFile", ctx.MODE_PRIVATE);
        boolean isDebugEnvironment = prefs.getBoolean("DEBUG_MODE", false);

        // Example: with DEBUG_MODE true the demo admin host is used. A term such as "st mary/x" is
        // appended as one segment, encoded as "st%20mary%2Fx". HttpUrl.get below throws
        // IllegalArgumentException on this thread if the chosen host is not a valid http or https
        // URL.
        String url = isDebugEnvironment ? URL_FOR_INSTENCES_DEV : URL_FOR_INSTENCES;

        // The search term becomes the last path segment, encoded, so a slash or question mark in it
        // stays part of the term.
        final Request request = new Request.Builder()
                .url(HttpUrl.get(url + "api/v1/getlegitimateinstances/search/").newBuilder().addPathSegment(searchTerm).build())
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpService", "onFailure() Request was: " + request);
                handler.serviceResponse(false,  serviceError, "SCHOOL_LIST");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    Log.e("Status Code","-->" + response.code());

                    if(response.code() == 200) {
                        // A 200 with no body reaches neither branch, and the handler gets no
                        // callback for this search. A body that is not JSON is reported as a
                        // failure.
                        if (response.body() != null) {

                            // The whole body must be a JSON object. A top-level array throws
                            // JSONException and is reported as a SCHOOL_LIST failure by the catch.
                            JSONObject json = new JSONObject(response.body().string());
                            handler.serviceJSONResponse(true, json, "", "SCHOOL_LIST");

                        }
                    }else {
                        handler.serviceResponse(false, serviceError, "SCHOOL_LIST");

                    }}catch (Exception e) {
                    handler.serviceResponse(false, serviceError, "SCHOOL_LIST");
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Returns a request's body as UTF-8 text for logging. It writes the body bytes into an okio
     * Buffer and reads them back. Its one caller passes a POST request whose body was set just
     * before.
     */
    private static String stringifyRequestBody(Request request) {
        try {
            // newBuilder().build() gives a new Request that shares the original body object, so
            // writing it here still leaves the body available for the real call.
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            // A fixed marker string replaces the body text, so the caller's log line is still
            // written.
            return "did not work";
        }
    }


}
