/*
 * Bridges JavaScript calls from React Native to an IDSdk instance for sign-in, logout,
 * authorization details, token shared codes, biometrics and SDK reset, and pushes SDK analytics
 * broadcasts back to JavaScript as device events. initSdkBridge must run first, because it is the
 * only place idSdk and preferences are assigned; any other method that uses them before that
 * throws NullPointerException. Most methods pick a Context, call the SDK with an ISdkResult, and
 * turn the Result into a WritableMap with "code" and "message" keys for the JavaScript callback,
 * substituting fixed codes when the context or the result is null. The context field is shared and
 * reassigned by several methods, so its value depends on which method ran last.
 */
package com.ixvoza.core.digiopcocz.react;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.ixvoza.core.digiopcocz.react.receiver.IDSdkEventsReceiver;
import com.ixvoza.idsdk.IDSdk;
import com.ixvoza.idsdk.id.analytics.IDSDKEvents;
import com.ixvoza.idsdk.id.storage.AppSharedPreference;
import com.ixvoza.idsdk.id.utils.ISdkResult;
import com.ixvoza.idsdk.id.utils.Result;
import com.ixvoza.idsdk.utils.AuthConfig;
import com.ixvoza.idsdk.utils.EnvironmentType;
import com.ixvoza.idsdk.utils.InitConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.reflect.TypeToken;

/**
 * Implements the listener interface so the broadcast receiver registered in the constructor can
 * hand each event to onIdSdkEventReceived.
 */
public class RBIdSdk extends ReactContextBaseJavaModule implements IDSdkEventsReceiver.IdSdkEventListener {
    /**
     * Static, so each newly constructed module overwrites it and it holds the context of the most
     * recently created instance.
     */
    private static ReactApplicationContext reactApplicationContext;
    private static final String TAG = RBIdSdk.class.getSimpleName();
    private static final String SDK_NOT_INIT_MSG = "SDK is not initialized yet. Please do init first.";
    private static final String CODE = "code", MESSAGE = "message";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String GENERIC_MSG_RESULT = "Generic message as result is null";
    private static final String ERROR_MSG_NULL_CONTEXT = "Context passed in null by app";
    /**
     * Sent together with ERROR_MSG_NULL_CONTEXT whenever a method finds no Context or Activity to
     * hand to the SDK.
     */
    private static final int ERROR_CODE_NULL_CONTEXT = 5009;
    /**
     * Assigned in initSdkBridge; its isLoginComplete flag gates approveAuthorizationChallenge,
     * getAuthorizationDetails, getTokenSharedCode and initialize.
     */
    private AppSharedPreference preferences;
    /**
     * Null until initSdkBridge constructs it successfully, and replaced on every later successful
     * call to initSdkBridge.
     */
    private IDSdk idSdk;
    /**
     * Starts as the React application context; approveAuthorizationChallenge, enableBiometrics,
     * getAuthorizationDetails, getTokenSharedCode, logout and resetSDK reset it to the application
     * context, while authenticate sets it to the current Activity, which may be null. initialize
     * and initSdkBridge read whatever value is left here.
     */
    private Context context;
    private InitConfig initConfig;
    /**
     * Rebuilt from scratch by each authenticate and enableBiometrics call, so options from an
     * earlier call do not carry over.
     */
    private AuthConfig authConfig;
    private String environment;
    private IDSdkEventsReceiver.IdSdkEventListener idSdkEventListener;
    /**
     * Replaced by a fresh instance at the start of authenticate and enableBiometrics; the
     * anonymous callbacks read this field when they run, not when they are created.
     */
    private Gson gson = new Gson();
    private Activity activityContext;
    private static final String ENV_STAGING = "staging", ENV_STAGINGREF = "stagingRef";
    private static final String ON_CONTEXT = "onContext", ON_INITIALIZE = "onInitialize", ON_AUTHENTICATE = "onAuthenticate", ON_LOGOUT = "onLogout", ON_GET_AUTH_DETAILS = "onGetAuthDetails",
            ON_GET_SDK_VERSION = "onGetSdkVersion", ON_APPROVE_AUTH = "onApproveAuth", ON_TOKEN_SHAREDCODE = "onTokenSharedCode", ON_RESET_SDK = "onResetSdk", ON_ENABLE_BIOMETRICS = "onEnableBiometrics", ON_BIOMETRIC_STATUS = "onBiometricStatus", ON_INIT_STATUS = "OnInitStatus", ON_INIT_SDK_BRIDGE = "onInitSdkBridge", ON_GET_SDKID = "onGetSdkId";

    /**
     * Registers the broadcast receiver immediately, so SDK events are forwarded to JavaScript even
     * before initSdkBridge has created the SDK.
     */
    public RBIdSdk(ReactApplicationContext context) {
        super(context);
        reactApplicationContext = context;
        this.context = context;
        initializeIDSDKEventReceiver();
    }

    /**
     * Listens for the "com.ixvoza.idsdk.analytics.events" broadcast and forwards each event
     * through onIdSdkEventReceived.
     */
    private void initializeIDSDKEventReceiver() {
        Log.i(TAG, "Registering receiver");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvoza.idsdk.analytics.events");
        IDSdkEventsReceiver idSdkEventsReceiver = new IDSdkEventsReceiver();
        idSdkEventsReceiver.setListener(this);
        // The overload taking an export flag exists only from API 33; RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering this action to the receiver, while older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getReactApplicationContext().registerReceiver(idSdkEventsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getReactApplicationContext().registerReceiver(idSdkEventsReceiver, intentFilter);
        }
    }

    @Override
    public String getName() {
        return "IDSdk";
    }

    @ReactMethod
    public void approveAuthorizationChallenge(Callback callback) {
        Log.i(TAG, "approveAuthorizationChallenge called");
        this.context = this.getReactApplicationContext();
        if (this.preferences.isLoginComplete()) {
            // The callback receives ERROR_CODE_NULL_CONTEXT when no application context is
            // available.
            if (this.context != null) {
                this.idSdk.approveAuthorizationChallenge(this.context, new ISdkResult() {
                    public void onResult(Result result) {
                        WritableMap response = Arguments.createMap();
                        if (result != null) {
                            Log.i(RBIdSdk.TAG, "result.code: " + result.code);
                            response.putInt("code", result.code);
                            response.putString("message", result.message);
                            if (result.accessToken != null) {
                                Log.i(RBIdSdk.TAG, "AccessToken received");
                                response.putString("accessToken", gson.toJson(result.accessToken));
                                callback.invoke(response);
                            } else {
                                Log.w(RBIdSdk.TAG, "AccessToken failure: accesstoken empty");
                                callback.invoke(response);
                            }
                        } else {
                            // A null Result is reported as code 5010 with GENERIC_MSG_RESULT, so
                            // the callback still receives a map with a code.
                            WritableMap nullResult = Arguments.createMap();
                            nullResult.putInt("code", 5010);
                            nullResult.putString("message", GENERIC_MSG_RESULT);
                            callback.invoke(nullResult);
                        }
                    }
                });
            } else {
                WritableMap contextResult = Arguments.createMap();
                contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
                contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
                callback.invoke(contextResult);
            }
        } else {
            WritableMap notInitializedNotification = Arguments.createMap();
            notInitializedNotification.putInt("code", 5001);
            notInitializedNotification.putString("message", SDK_NOT_INIT_MSG);
            callback.invoke(notInitializedNotification);
        }
    }

    @ReactMethod
    public void authenticate(final ReadableMap authData, final Callback callback) throws Exception {
        this.gson = new Gson();
        this.authConfig = new AuthConfig();
        this.authConfig.clientId = Objects.requireNonNull(authData.getString("clientId"));
        this.authConfig.invalidAccessToken = authData.getString("invalidAccessToken");
        this.authConfig.pageLook = authData.getString("pageLook");
        this.authConfig.uiLocale = authData.getString("uiLocale");
        // Both values arrive as JSON object strings and are parsed into String-to-Boolean maps;
        // for example the string {"a":true} becomes a one-entry map with key a mapped to true.
        String cookieCategories = authData.getString("cookieCategories");
        String cookieExtraDetails = authData.getString("cookieExtraDetails");
        Map<String, Boolean> cookieCategoriesMap = this.gson.fromJson(cookieCategories, (new TypeToken<HashMap<String, Boolean>>() {
        }).getType());
        Map<String, Boolean> cookieExtraDetailsMap = this.gson.fromJson(cookieExtraDetails, (new TypeToken<HashMap<String, Boolean>>() {
        }).getType());
        this.authConfig.setCookieCategoriesMap(cookieCategoriesMap);
        this.authConfig.setCookieExtraDetailsMap(cookieExtraDetailsMap);
        boolean isForceAuthenticate = authData.getBoolean("isForceAuthenticate");
        Log.i(TAG, "isForceAuthenticate: " + isForceAuthenticate);
        this.authConfig.isForceAuthenticate = isForceAuthenticate;
        // Optional strings are copied only when non-empty; TextUtils.isEmpty treats null and ""
        // alike, so either leaves the AuthConfig default in place.
        if (!TextUtils.isEmpty(authData.getString("userName"))) {
            this.authConfig.userName = authData.getString("userName");
        }

        // The optional tealiumJson string is parsed into a String-to-String map only when
        // non-empty; otherwise no map is set on the AuthConfig.
        if (!TextUtils.isEmpty(authData.getString("tealiumJson"))) {
            String tealiumJson = authData.getString("tealiumJson");
            Map<String, String> tealiumDataMap = this.gson.fromJson(tealiumJson, (new TypeToken<HashMap<String, String>>() {
            }).getType());
            this.authConfig.setTealiumDataMap(tealiumDataMap);
        }

        if (!TextUtils.isEmpty(authData.getString("flowType"))) {
            this.authConfig.flowType = authData.getString("flowType");
        }

        if (!TextUtils.isEmpty(authData.getString("acr"))) {
            this.authConfig.acr = authData.getString("acr");
        }

        boolean isAutoOtpFlow = authData.getBoolean("isAutoOtpFlow");
        Log.i(TAG, "isAutoOtpFlow: " + isAutoOtpFlow);
        this.authConfig.setAutoOtpFlow(isAutoOtpFlow);
        boolean isShowBiometricOnAppLaunch = authData.getBoolean("isShowBiometricOnAppLaunch");
        Log.i(TAG, "isShowBiometricOnAppLaunch: " + isShowBiometricOnAppLaunch);
        this.authConfig.setShowBiometricOnApplaunch(isShowBiometricOnAppLaunch);
        // Stores the foreground Activity in the shared context field; when no Activity is in front
        // the callback gets ERROR_CODE_NULL_CONTEXT and the field stays null for a later
        // initialize call.
        Activity currentActivity = this.getCurrentActivity();
        this.context = currentActivity;
        if (currentActivity != null) {
            this.idSdk.authenticate(this.authConfig, currentActivity, new ISdkResult() {
                public void onResult(Result result) {
                    // Any exception thrown while building or sending the response is logged and
                    // swallowed, so on that path the JavaScript callback is never invoked.
                    try {
                        Log.i(RBIdSdk.TAG, "authenticate onResult");
                        if (result != null) {
                            WritableMap response = Arguments.createMap();
                            Log.i(RBIdSdk.TAG, "authenticate result.code: " + result.code);
                            response.putInt("code", result.code);
                            response.putString("message", result.message);
                            if (result.accessToken != null) {
                                Log.i(RBIdSdk.TAG, "AccessToken received");
                                response.putString("accessToken", gson.toJson(result.accessToken));
                                callback.invoke(response);
                            } else {
                                Log.w(RBIdSdk.TAG, "authenticate failure: access token empty");
                                callback.invoke(response);
                            }
                        } else {
                            WritableMap nullResult = Arguments.createMap();
                            nullResult.putInt("code", 5010);
                            nullResult.putString("message", GENERIC_MSG_RESULT);
                            callback.invoke(nullResult);
                        }
                    } catch (Exception e) {
                        Log.w(RBIdSdk.TAG, "Authenticate Exception: " + e);
                    }
                }
            });
        } else {
            WritableMap contextResult = Arguments.createMap();
            contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
            contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
            callback.invoke(contextResult);
        }
    }

    @ReactMethod
    public boolean biometricStatus(Callback callback) {
        callback.invoke(this.idSdk.biometricStatus());
        return this.idSdk.biometricStatus();
    }

    @ReactMethod
    public void disableBiometrics(Callback callback) {
        if (this.getCurrentActivity() != null) {
            this.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        RBIdSdk.this.idSdk.disableBiometrics(RBIdSdk.this.getCurrentActivity(), new ISdkResult() {
                            public void onResult(Result result) {
                                if (result != null) {
                                    WritableMap response = Arguments.createMap();
                                    response.putInt("code", result.code);
                                    response.putString("message", result.message);
                                    callback.invoke(response);
                                } else {
                                    WritableMap nullResult = Arguments.createMap();
                                    nullResult.putInt("code", 5010);
                                    nullResult.putString("message", RBIdSdk.GENERIC_MSG_RESULT);
                                    callback.invoke(nullResult);
                                }

                            }
                        });
                    } catch (Exception e) {
                        Log.w(RBIdSdk.TAG, "disableBiometrics exception: " + e);
                    }

                }
            });
        } else {
            WritableMap contextResult = Arguments.createMap();
            contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
            contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
            callback.invoke(contextResult);
        }
    }

    @ReactMethod
    public void disableEventTracking() {
        Log.i(TAG, "disabled smapi");
        this.idSdk.disableEventTracking();
    }

    @ReactMethod
    public void enableBiometrics(final ReadableMap authData, final Callback callback) {
        this.gson = new Gson();
        this.authConfig = new AuthConfig();
        this.authConfig.clientId = Objects.requireNonNull(authData.getString("clientId"));
        this.authConfig.invalidAccessToken = authData.getString("invalidAccessToken");
        this.authConfig.pageLook = authData.getString("pageLook");
        this.authConfig.uiLocale = authData.getString("uiLocale");
        String cookieCategories = authData.getString("cookieCategories");
        String cookieExtraDetails = authData.getString("cookieExtraDetails");
        Map<String, Boolean> cookieCategoriesMap = this.gson.fromJson(cookieCategories, (new TypeToken<HashMap<String, Boolean>>() {
        }).getType());
        Map<String, Boolean> cookieExtraDetailsMap = this.gson.fromJson(cookieExtraDetails, (new TypeToken<HashMap<String, Boolean>>() {
        }).getType());
        this.authConfig.setCookieCategoriesMap(cookieCategoriesMap);
        this.authConfig.setCookieExtraDetailsMap(cookieExtraDetailsMap);
        if (!TextUtils.isEmpty(authData.getString("userName"))) {
            this.authConfig.userName = authData.getString("userName");
        }

        if (!TextUtils.isEmpty(authData.getString("tealiumJson"))) {
            String tealiumJson = authData.getString("tealiumJson");
            Map<String, String> tealiumDataMap = this.gson.fromJson(tealiumJson, (new TypeToken<HashMap<String, String>>() {
            }).getType());
            this.authConfig.setTealiumDataMap(tealiumDataMap);
        }

        if (!TextUtils.isEmpty(authData.getString("flowType"))) {
            this.authConfig.flowType = authData.getString("flowType");
        }

        if (!TextUtils.isEmpty(authData.getString("acr"))) {
            this.authConfig.acr = authData.getString("acr");
        }

        this.context = this.getReactApplicationContext();
        if (this.context != null) {
            this.idSdk.enableBiometrics(this.authConfig, this.context, new ISdkResult() {
                public void onResult(Result result) {
                    if (result != null) {
                        WritableMap response = Arguments.createMap();
                        response.putInt("code", result.code);
                        response.putString("message", result.message);
                        callback.invoke(response);
                    } else {
                        WritableMap nullResult = Arguments.createMap();
                        nullResult.putInt("code", 5010);
                        nullResult.putString("message", RBIdSdk.GENERIC_MSG_RESULT);
                        callback.invoke(nullResult);
                    }
                }
            });
        } else {
            WritableMap contextResult = Arguments.createMap();
            contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
            contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
            callback.invoke(contextResult);
        }
    }

    @ReactMethod
    public void enableEventTracking() {
        Log.i(TAG, "enabled smapi");
        this.idSdk.enableEventTracking();
    }

    @ReactMethod
    public void getAuthorizationDetails(final String clientId, final String scope, final String state, final Callback callback) {
        Log.i(TAG, "getAuthorizationDetails called");
        Log.i(TAG, "clientId: " + clientId);
        this.context = this.getReactApplicationContext();
        if (this.preferences.isLoginComplete()) {
            if (this.context != null) {
                this.idSdk.getAuthorizationDetails(this.context, clientId, scope, state, new ISdkResult() {
                    public void onResult(Result result) {
                        if (result != null) {
                            WritableMap response = Arguments.createMap();
                            response.putInt("code", result.code);
                            response.putString("message", result.message);
                            callback.invoke(response);
                        } else {
                            WritableMap nullResult = Arguments.createMap();
                            nullResult.putInt("code", 5010);
                            nullResult.putString("message", RBIdSdk.GENERIC_MSG_RESULT);
                            callback.invoke(nullResult);
                        }
                    }
                });
            } else {
                WritableMap contextResult = Arguments.createMap();
                contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
                contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
                callback.invoke(contextResult);
            }
        } else {
            WritableMap notInitializedNotification = Arguments.createMap();
            notInitializedNotification.putInt("code", 5001);
            notInitializedNotification.putString("message", SDK_NOT_INIT_MSG);
            callback.invoke(notInitializedNotification);
        }
    }

    @ReactMethod
    public void getSdkId(Callback callback) {
        WritableMap response = Arguments.createMap();
        String sdkId = this.idSdk.getSdkId();
        Log.d(TAG, "IDSdk SDKId: " + sdkId);
        response.putString("message", sdkId);
        callback.invoke(response);
    }

    @ReactMethod
    public void getSdkVersion(Callback callback) {
        WritableMap response = Arguments.createMap();
        String version = this.idSdk.getSdkVersion();
        Log.d(TAG, "IDSdk SDK version: " + version);
        response.putString("message", version);
        callback.invoke(response);
    }

    @ReactMethod
    public void getTokenSharedCode(final String targetClientId, final String sharedCodeScope, final Callback callback) {
        Log.i(TAG, "getTokenSharedCode called: targetClientId:  " + targetClientId);
        this.context = this.getReactApplicationContext();
        if (this.preferences.isLoginComplete()) {
            if (this.context != null) {
                this.idSdk.getTokenSharedCode(this.context, targetClientId, sharedCodeScope, new ISdkResult() {
                    public void onResult(Result result) {
                        if (result != null) {
                            WritableMap response = Arguments.createMap();
                            response.putInt("code", result.code);
                            response.putString("message", result.message);
                            if (result.tokenSharedCode != null) {
                                Gson gson = new Gson();
                                Log.i(RBIdSdk.TAG, "TokenSharedCode received");
                                response.putString("tokenSharedCode", gson.toJson(result.tokenSharedCode));
                                callback.invoke(response);
                            } else {
                                Log.w(RBIdSdk.TAG, "TokenSharedCode failure: empty");
                                callback.invoke(response);
                            }
                        } else {
                            WritableMap nullResult = Arguments.createMap();
                            nullResult.putInt("code", 5010);
                            nullResult.putString("message", RBIdSdk.GENERIC_MSG_RESULT);
                            callback.invoke(nullResult);
                        }
                    }
                });
            } else {
                WritableMap contextResult = Arguments.createMap();
                contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
                contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
                callback.invoke(contextResult);
            }
        } else {
            WritableMap notInitializedNotification = Arguments.createMap();
            notInitializedNotification.putInt("code", 5001);
            notInitializedNotification.putString("message", SDK_NOT_INIT_MSG);
            callback.invoke(notInitializedNotification);
        }
    }

    @ReactMethod
    public void initSdkBridge(final ReadableMap params) throws Exception {
        Log.i(TAG, "initSdkBridge called...");
        this.environment = params.getString("environment");
        Log.i(TAG, "environment: " + this.environment);

        try {
            // Matching ignores case: "stagingRef" or "STAGINGREF" selects STAGINGREF, "staging"
            // selects STAGING, and any other value such as "prod" or "" selects PROD with false
            // instead of true as the third constructor argument. A null environment makes
            // equalsIgnoreCase throw NullPointerException, which the catch below logs, leaving
            // idSdk as it was.
            if (this.environment.equalsIgnoreCase("stagingRef")) {
                this.idSdk = new IDSdk(context, EnvironmentType.STAGINGREF, true, (result) -> {
                    Log.e(TAG, "code: " + result.code);
                    Log.e(TAG, "message: " + result.message);
                    WritableMap response = Arguments.createMap();
                    response.putInt("code", result.code);
                    response.putString("message", result.message);
                });
            } else if (this.environment.equalsIgnoreCase("staging")) {
                this.idSdk = new IDSdk(context, EnvironmentType.STAGING, true, (result) -> {
                    Log.e(TAG, "code: " + result.code);
                    Log.e(TAG, "message: " + result.message);
                    WritableMap response = Arguments.createMap();
                    response.putInt("code", result.code);
                    response.putString("message", result.message);
                });
            } else {
                this.idSdk = new IDSdk(context, EnvironmentType.PROD, false, (result -> {
                    WritableMap response = Arguments.createMap();
                    response.putInt("code", result.code);
                    response.putString("message", result.message);
                }));
            }
            // Assigned only after the SDK is constructed, so if construction throws, preferences
            // also keeps its previous value, which is null on the first call.
            this.preferences = AppSharedPreference.Companion.getInstance(this.context);
        } catch (Exception e) {
            Log.e(TAG, "InitSdkBridge exception: " + e.getMessage());
        }

    }

    @ReactMethod
    public void initialize(final ReadableMap params, final Callback callback) {
        this.initConfig = new InitConfig();
        // scopes is required: requireNonNull throws before any callback when the array is absent.
        // The list elements are copied into a String array, so ["openid","profile"] becomes a
        // two-element String[].
        List<Object> scopeList = Objects.requireNonNull(params.getArray("scopes")).toArrayList();
        String[] scopes = scopeList.toArray(new String[scopeList.size()]);
        if (!this.preferences.isLoginComplete()) {
            // InitConfig carries the current Activity, while initializeSdk receives the shared
            // context field, which is the application context unless authenticate last set it to
            // an Activity or to null.
            this.initConfig.context = this.getCurrentActivity();
            this.initConfig.channelId = params.getString("channelId");
            this.initConfig.setScopes(scopes);
            this.initConfig.market = (Objects.requireNonNull(params.getString("market")));

            try {
                if (this.context != null) {
                    this.idSdk.initializeSdk(this.initConfig, this.context, (result) -> {
                        if (result != null) {
                            Log.d(TAG, "Init result: " + result.message);
                            if (result.code == 200) {
                                WritableMap response = Arguments.createMap();
                                response.putInt("code", result.code);
                                response.putString("message", "Init Completed");
                                callback.invoke(response);
                            } else {
                                WritableMap response = Arguments.createMap();
                                response.putInt("code", result.code);
                                response.putString("message", result.message);
                                callback.invoke(response);
                            }
                        } else {
                            WritableMap nullResult = Arguments.createMap();
                            nullResult.putInt("code", 5010);
                            nullResult.putString("message", GENERIC_MSG_RESULT);
                            callback.invoke(nullResult);
                        }
                    });
                } else {
                    WritableMap contextResult = Arguments.createMap();
                    contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
                    contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
                    callback.invoke(contextResult);
                }
            } catch (Exception e) {
                // Exceptions from initializeSdk are logged, and the callback is not invoked on
                // this path.
                Log.w(RBIdSdk.TAG, "Init exception: " + e.getMessage());
            }

        } else {
            WritableMap response = Arguments.createMap();
            response.putInt("code", 200);
            response.putString("message", "SDK already initialized");
            callback.invoke(response);
        }
    }

    @ReactMethod
    public void logout(Callback callback) {
        this.context = this.getReactApplicationContext();
        if (this.context != null) {
            this.idSdk.logoutSdk(this.context, new ISdkResult() {
                public void onResult(Result result) {
                    if (result != null) {
                        WritableMap response = Arguments.createMap();
                        response.putInt("code", result.code);
                        response.putString("message", result.message);
                        callback.invoke(response);
                    } else {
                        WritableMap response = Arguments.createMap();
                        response.putInt("code", 200);
                        response.putString("message", "Generic: Logout success");
                        callback.invoke(response);
                    }
                }
            });
        } else {
            WritableMap contextResult = Arguments.createMap();
            contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
            contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
            callback.invoke(contextResult);
        }
    }

    @Override
    public void onIdSdkEventReceived(IDSDKEvents idSDKEvents) {
        Log.i(TAG, "onIdSdkEventReceived: sendEventToJS");
        Gson gson = new Gson();
        WritableMap params = Arguments.createMap();
        params.putString("idsdkEvent", gson.toJson(idSDKEvents));
        this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onIDSdkEventListener", params);
    }

    @ReactMethod
    public void resetSDK(Callback callback) {
        this.context = this.getReactApplicationContext();
        if (this.context != null) {
            this.idSdk.resetSdk(this.context, new ISdkResult() {
                public void onResult(Result result) {
                    if (result != null) {
                        WritableMap response = Arguments.createMap();
                        response.putInt("code", result.code);
                        response.putString("message", result.message);
                        callback.invoke(response);
                    } else {
                        WritableMap response = Arguments.createMap();
                        response.putInt("code", 200);
                        response.putString("message", "Generic: Reset SDK success");
                        callback.invoke(response);
                    }
                }
            });
        } else {
            WritableMap contextResult = Arguments.createMap();
            contextResult.putInt("code", ERROR_CODE_NULL_CONTEXT);
            contextResult.putString("message", ERROR_MSG_NULL_CONTEXT);
            callback.invoke(contextResult);
        }
    }

    /**
     * The JavaScript event emitter calls addListener and removeListeners on subscribe and
     * unsubscribe; events are emitted regardless of these calls, so no listener count is kept.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean initStatus() {
        return idSdk.initStatus();
    }
}
