/*
 * Defines the fixed string keys that name stored entries, gathered in one singleton. A caller
 * names an entry either by reading a static constant directly or by calling the matching getter on
 * INSTANCE; both give the same string, so code using either style reaches the same entry. Nothing
 * here is mutable and no setup call is needed, because every field is a constant fixed when the
 * class loads.
 */
package com.ixvoza.idsdk.id.constants;

import org.jetbrains.annotations.NotNull;

public final class Prefs {
    /**
     * Created once during class initialization; with the constructor private, this is the only
     * object the getters can be called on.
     */
    @NotNull public static final Prefs INSTANCE = new Prefs();
    /**
     * Every constant here holds a different string. Keep them unique, or two keys would address
     * the same entry. Some are also read through the getters below.
     */
    @NotNull public static final String SETUP_COMPLETED = "setup_completed";
    /**
     * The string value, not the constant's name, identifies an entry: renaming a constant is
     * harmless, but editing its value makes reads look under a key that earlier writes did not
     * use.
     */
    @NotNull public static final String MARKET = "market";
    @NotNull public static final String APP_STATUS = "app_status";
    @NotNull public static final String SERVER_SYMMETRIC_KEY = "server_symmetric_key";
    @NotNull public static final String APP_CLIENT_ID_KEY = "app_client_id_key";
    @NotNull public static final String CHANNEL_ID_KEY = "channel_id_key";
    @NotNull public static final String SCOPES_KEY = "scopes_key";
    @NotNull public static final String ACR_VALUES_KEY = "acr_values_key";
    /**
     * Values do not share one naming style: this one and SDK_CURRENT_VERSION are camelCase while
     * most are snake_case, so copy each value exactly rather than deriving it from the constant's
     * name.
     */
    @NotNull public static final String SDK_ID = "sdkId";
    @NotNull public static final String SDK_CURRENT_VERSION = "sdkCurrentVersion";
    @NotNull public static final String CERT = "cert";
    @NotNull public static final String BASIC_INIT_DONE = "basic_init_done";
    @NotNull public static final String ENV_URL = "env_url";
    /**
     * This value mixes both styles, and IS_RESET_SDK_SUCCESS below follows the same mixed pattern.
     */
    @NotNull public static final String IS_LOGOUT_SUCCESS = "isLogout_success";
    @NotNull public static final String IS_RESET_SDK_SUCCESS = "isResetSdk_success";
    @NotNull public static final String PROOF_ID = "proof_id";
    /**
     * The value begins with the SDK_ID value and then adds _auth_trx_id, so the two remain
     * distinct keys.
     */
    @NotNull public static final String SDKID_AUTH_TRX_ID = "sdkId_auth_trx_id";
    @NotNull public static final String ENCRYPTED_BIOMETRIC_STRING = "encrypted_biometric_string";
    @NotNull public static final String LOGIN_COMPLETE = "login_complete";
    @NotNull public static final String USE_BIOMETRICS = "use_biometrics";
    @NotNull public static final String LOGS_ENABLED = "logs_enabled";
    @NotNull public static final String NEW_HASHES_STORED_DATE = "new_hashes_stored_date";
    @NotNull public static final String ENVIRONMENT = "environment";
    /**
     * The token keys are read directly as static fields. They have no getter.
     */
    @NotNull public static final String ACCESS_TOKEN = "access_token";
    @NotNull public static final String ACCESS_TOKEN_TYPE = "access_token_type";
    @NotNull public static final String REFRESH_TOKEN = "refresh_token";
    @NotNull public static final String ACCESS_TOKEN_EXPIRE_TIME_MS = "access_token_expire_time_ms";
    @NotNull public static final String REFRESH_TOKEN_GENERATED_AT = "refresh_token_generated_at";
    @NotNull public static final String ACCESS_TOKEN_SUB = "access_token_sub";
    @NotNull  public static final String ACCESS_TOKEN_ACR = "access_token_acr";
    /**
     * Unlike the token keys just above, every biometric key from here to BIOMETRIC_AUTH_CHALLENGE
     * has a getter.
     */
    @NotNull public static final String BIOMETRIC_KEY_CHALLENGE = "biometric_key_challenge";
    @NotNull public static final String BIOMETRIC_ONBOARDED = "biometric_onboarded";
    @NotNull public static final String AUTH_CLIENT_ID = "auth_client_id";
    @NotNull public static final String BIOMETRIC_DISABLED = "biometric_disabled";
    @NotNull public static final String BIOMETRIC_SYMMETRIC_KEY = "biometric_symmetric_key";
    @NotNull public static final String BIOMETRIC_AUTH_CHALLENGE = "biometric_auth_challenge";
    /**
     * Like the token keys, this key has no getter.
     */
    @NotNull public static final String IS_FORCE_AUTHENTICATE = "is_force_authenticate";
    @NotNull public static final String NEW_SUB = "new_sub";
    @NotNull public static final String HOST_APP_NAME = "host_app_name";
    @NotNull public static final String AECID_GROUP = "aecid_group";
    @NotNull public static final String AECID_MARKET = "aecid_market";
    @NotNull public static final String REFERENCE_ID = "reference_id";
    @NotNull public static final String REFRESH_STATE = "refresh_state";
    @NotNull public static final String SYMMETRIC_KEY_EXPIRY = "symmetric_key_expiry";
    /**
     * This value is camelCase, unlike its neighbours REFRESH_STATE and BIOMETRIC_REFRESH_STATE; it
     * must stay exactly as written.
     */
    @NotNull public static final String CHANNEL_KEY_REFRESH_STATE = "channelKeyRefreshState";
    @NotNull public static final String BIOMETRIC_SYMMETRIC_KEY_EXPIRY = "biometric_symmetric_key_expiry";
    @NotNull public static final String BIOMETRIC_REFRESH_STATE = "biometric_refresh_state";
    @NotNull public static final String BIOMETRIC_REFRESH_STATE_EXPIRY = "biometric_refresh_state_expiry";
    @NotNull public static final String REFRESH_STATE_EXPIRY = "refresh_state_expiry";
    @NotNull public static final String AUTH_CONFIG = "auth_config";
    /**
     * SHOW_BIO_ON_APP_LAUNCH also has no getter below, so it is reachable only as the static
     * field.
     */
    @NotNull public static final String SHOW_BIO_ON_APP_LAUNCH = "show_bio_on_app_launch";
    /**
     * Each getter is an instance method, called on INSTANCE, and returns its constant
     * unchanged.
     */
    @NotNull public final String getACR_VALUES_KEY() {
        return ACR_VALUES_KEY;
    }
    /**
     * Getters are sorted by constant name, not by declaration order. A new constant needs a getter
     * only if callers will read it through INSTANCE.
     */
    @NotNull public final String getAECID_GROUP() {
        return AECID_GROUP;
    }
    @NotNull public final String getAECID_MARKET() {
        return AECID_MARKET;
    }
    @NotNull public final String getAPP_CLIENT_ID_KEY() {
        return APP_CLIENT_ID_KEY;
    }
    @NotNull public final String getAPP_STATUS() {
        return APP_STATUS;
    }
    @NotNull public final String getAUTH_CLIENT_ID() {
        return AUTH_CLIENT_ID;
    }
    @NotNull public final String getAUTH_CONFIG() {
        return AUTH_CONFIG;
    }
    @NotNull public final String getBASIC_INIT_DONE() {
        return BASIC_INIT_DONE;
    }
    @NotNull public final String getBIOMETRIC_AUTH_CHALLENGE() {
        return BIOMETRIC_AUTH_CHALLENGE;
    }
    @NotNull public final String getBIOMETRIC_DISABLED() {
        return BIOMETRIC_DISABLED;
    }

    /**
     * Each getter's name is its constant's name, underscores included, with a get prefix, so a
     * search for the constant name also finds its getter.
     */
    @NotNull public final String getBIOMETRIC_KEY_CHALLENGE() {
        return BIOMETRIC_KEY_CHALLENGE;
    }
    @NotNull public final String getBIOMETRIC_ONBOARDED() {
        return BIOMETRIC_ONBOARDED;
    }
    @NotNull public final String getBIOMETRIC_REFRESH_STATE() {
        return BIOMETRIC_REFRESH_STATE;
    }
    @NotNull public final String getBIOMETRIC_REFRESH_STATE_EXPIRY() {
        return BIOMETRIC_REFRESH_STATE_EXPIRY;
    }
    @NotNull public final String getBIOMETRIC_SYMMETRIC_KEY() {
        return BIOMETRIC_SYMMETRIC_KEY;
    }
    @NotNull public final String getBIOMETRIC_SYMMETRIC_KEY_EXPIRY() {
        return BIOMETRIC_SYMMETRIC_KEY_EXPIRY;
    }
    @NotNull public final String getCERT() {
        return CERT;
    }
    @NotNull public final String getCHANNEL_ID_KEY() {
        return CHANNEL_ID_KEY;
    }
    @NotNull public final String getCHANNEL_KEY_REFRESH_STATE() {
        return CHANNEL_KEY_REFRESH_STATE;
    }
    @NotNull public final String getENCRYPTED_BIOMETRIC_STRING() {
        return ENCRYPTED_BIOMETRIC_STRING;
    }
    @NotNull public final String getENVIRONMENT() {
        return ENVIRONMENT;
    }
    @NotNull public final String getENV_URL() {
        return ENV_URL;
    }
    @NotNull public final String getHOST_APP_NAME() {
        return HOST_APP_NAME;
    }
    @NotNull public final String getIS_LOGOUT_SUCCESS() {
        return IS_LOGOUT_SUCCESS;
    }
    @NotNull public final String getIS_RESET_SDK_SUCCESS() {
        return IS_RESET_SDK_SUCCESS;
    }
    @NotNull public final String getLOGIN_COMPLETE() {
        return LOGIN_COMPLETE;
    }
    @NotNull public final String getLOGS_ENABLED() {
        return LOGS_ENABLED;
    }
    @NotNull public final String getMARKET() {
        return MARKET;
    }
    @NotNull public final String getNEW_HASHES_STORED_DATE() {
        return NEW_HASHES_STORED_DATE;
    }
    @NotNull public final String getNEW_SUB() {
        return NEW_SUB;
    }
    @NotNull public final String getPROOF_ID() {
        return PROOF_ID;
    }
    @NotNull public final String getREFERENCE_ID() {
        return REFERENCE_ID;
    }
    @NotNull public final String getREFRESH_STATE() {
        return REFRESH_STATE;
    }
    @NotNull public final String getREFRESH_STATE_EXPIRY() {
        return REFRESH_STATE_EXPIRY;
    }
    @NotNull public final String getSCOPES_KEY() {
        return SCOPES_KEY;
    }
    @NotNull public final String getSDKID_AUTH_TRX_ID() {
        return SDKID_AUTH_TRX_ID;
    }
    @NotNull public final String getSDK_CURRENT_VERSION() {
        return SDK_CURRENT_VERSION;
    }
    @NotNull public final String getSDK_ID() {
        return SDK_ID;
    }
    @NotNull public final String getSERVER_SYMMETRIC_KEY() {
        return SERVER_SYMMETRIC_KEY;
    }
    @NotNull public final String getSETUP_COMPLETED() {
        return SETUP_COMPLETED;
    }
    @NotNull public final String getSYMMETRIC_KEY_EXPIRY() {
        return SYMMETRIC_KEY_EXPIRY;
    }
    /**
     * This is the last getter. The nine keys without one are the seven token keys,
     * IS_FORCE_AUTHENTICATE and SHOW_BIO_ON_APP_LAUNCH.
     */
    @NotNull public final String getUSE_BIOMETRICS() {
        return USE_BIOMETRICS;
    }
    /**
     * Private so that INSTANCE, created by the static initializer, stays the sole instance.
     */
    private Prefs() {
    }

}
