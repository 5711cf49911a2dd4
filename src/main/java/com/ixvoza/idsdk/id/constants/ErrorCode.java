/*
 * Numeric error codes 5001, 5002 and 5004 to 5009 plus message strings, all compile-time
 * constants; callers reading the fields directly get the values inlined when compiled, so a
 * changed value needs those callers rebuilt.
 */
package com.ixvoza.idsdk.id.constants;

public final class ErrorCode {
    public static final ErrorCode INSTANCE = new ErrorCode();

    public static final int FAILURE_CODE = 5001;
    /**
     * Some constants are also read through the getters below. The others are used directly.
     */
    public static final int FAILURE_CODE_CERT = 5002;
    /**
     * Each code here is distinct; a new code must not reuse any value already listed, including
     * the one declared out of order below.
     */
    public static final int INIT_CANCEL_ERROR_CODE = 5004;
    public static final int WEBVIEW_BACK_PRESSED_CODE = 5005;
    public static final int BIOMETRICS_CANCELLED_OR_FAILED = 5006;
    public static final int FAILURE_CODE_SILVER_LOA = 5008;
    /**
     * Declared after 5008 though its value is 5007; the order of declarations in this class
     * carries no meaning.
     */
    public static final int IDSDK_IN_PROGRESS_CODE = 5007;
    public static final String BACK_PRESS_LOGIN_MSG = "User pressed back button. Login cancelled.";
    public static final String INIT_CANCELLED_MSG = "The authentication request is cancelled";
    public static final String BIOMETRICS_INIT_ENCRYPTION_ERROR = "Biometrics init encryption error";
    public static final String BIOMETRICS_NOT_ENROLLED_MSG = "Biometrics is not enrolled";
    public static final String BIOMETRICS_NOT_SUPPORTED_MSG = "Biometrics is not supported";
    public static final String BIOMETRICS_INVALID_AUTH_MSG = "Biometric invalid auth";
    public static final String MISSING_BIOMETRIC_ENC_KEY = "Missing encrypted biometric string";
    public static final String NOT_AUTHENTICATED_MSG = "Access token not found. Please do authenticate first";
    public static final String SILVER_LOA_BIOMETRIC_ERROR = "Requested acr is not allowed for enableBiometrics";
    public static final int FAILURE_CODE_CONTEXT_NULL = 5009;
    public static final String CONTEXT_NULL_ERROR_MSG = "Context passed is null by app";
    /**
     * Both in-progress messages begin with "IdSdkInProgressException:", so a check on that prefix
     * matches either one.
     */
    public static final String AUTH_INPROGRESS_EXCEPTION = "IdSdkInProgressException: Authenticate call already in progress.";
    public static final String INIT_INPROGRESS_EXCEPTION = "IdSdkInProgressException: Initialize call already in progress.";
    private ErrorCode() {
    }

    public final String getBACK_PRESS_LOGIN_MSG() {
        return BACK_PRESS_LOGIN_MSG;
    }

    public final int getBIOMETRICS_CANCELLED_OR_FAILED() {
        return BIOMETRICS_CANCELLED_OR_FAILED;
    }

    public final String getBIOMETRICS_INIT_ENCRYPTION_ERROR() {
        return BIOMETRICS_INIT_ENCRYPTION_ERROR;
    }

    public final String getBIOMETRICS_INVALID_AUTH_MSG() {
        return BIOMETRICS_INVALID_AUTH_MSG;
    }

    public final int getFAILURE_CODE_CERT() {
        return FAILURE_CODE_CERT;
    }

    public final String getNOT_AUTHENTICATED_MSG() {
        return NOT_AUTHENTICATED_MSG;
    }

    public final int getWEBVIEW_BACK_PRESSED_CODE() {
        return WEBVIEW_BACK_PRESSED_CODE;
    }
}
