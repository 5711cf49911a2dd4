/*
 * Supplies a fixed set of dot-separated string keys, each starting with idapp., through one shared
 * instance of this class. Every key is a private static final string literal. Each public getter
 * returns exactly one of them unchanged, so outside code reaches a key only as INSTANCE.getX().
 * Nothing is computed, cached or looked up here. The class holds no mutable state, so the getters
 * can be called from any thread, in any order, any number of times.
 */
package com.ixvoza.idsdk.id.utils.translator;

/**
 * Declared final with a private constructor. As a result, INSTANCE is the only object of this type
 * that ordinary code can obtain, and no subclass can add getters or override the existing ones.
 */
public final class LanguageIdentifiersIDSdk {


    /**
     * Created eagerly when the class is initialized. It is declared above the key fields, yet the
     * getters still see every value. Each key is a constant variable whose literal is fixed at
     * compile time rather than assigned later by the static initializer, and the constructor reads
     * no field anyway.
     */
    public static final LanguageIdentifiersIDSdk INSTANCE = new LanguageIdentifiersIDSdk();

    /**
     * Keys are lowercase words joined by dots after the idapp. prefix. The getter hands back the
     * literal, not the constant name. Editing a string here therefore changes the key every caller
     * receives, while the Java identifier stays the same.
     */
    private static final String LABEL_AUTH_REQUEST_EXPIRED = "idapp.auth.request.expired";

    /**
     * This key is separate from DECOMMISSION_APP_NAME further down, whose key is
     * idapp.decommission.app.name. Nothing links the two, so changing one leaves the other
     * untouched.
     */
    private static final String APP_NAME = "idapp.app.name";

    /**
     * Welcome, acceptance and legal-text keys. TERMS_AND_POLICY and TERMS_AND_CONDITIONS share the
     * idapp.terms stem but are distinct strings, and PRIVACY_POLICY stands on its own. A caller
     * needing one of them must use its own getter, since no key is derived from another.
     */
    private static final String WELCOME_TITLE = "idapp.welcome.title";
    private static final String WELCOME_DESC = "idapp.welcome.desc";
    private static final String ACCEPT = "idapp.accept";
    private static final String TERMS_AND_POLICY = "idapp.terms.policy";
    private static final String TERMS_AND_CONDITIONS = "idapp.terms.conditions";
    private static final String PRIVACY_POLICY = "idapp.privacy.policy";
    /**
     * Pairs in meaning with LABEL_NO_INTERNET_ERROR_DESCRIPTION below. That key,
     * idapp.no.internet.check.settings, shares only the idapp.no.internet stem with this one and
     * is returned by a separate getter.
     */
    private static final String LABEL_NO_INTERNET_CONNECTION = "idapp.no.internet.connection";
    private static final String LABEL_PERMISSION = "idapp.label.permission";
    private static final String LABEL_CONTINUE = "idapp.label.continue";
    /**
     * SIM swap keys. The two NOT_PRESENT entries differ only by a multi.slot or single.slot
     * suffix. The getters inspect nothing, so choosing between them by slot count happens entirely
     * outside this class.
     */
    private static final String MSG_SIM_SWAP_ASK_PERMISSION = "idapp.simswap.ask.permission";
    private static final String MSG_SIM_SWAP_ASK_PERMISSION_SUBTEXT = "idapp.simswap.ask.permission.subtext";
    private static final String MSG_SIM_SWAP_PERMISSION_DENIED = "idapp.simswap.permission.denied";
    private static final String MSG_SIM_SWAP_DETECTED = "idapp.simswap.detected";
    private static final String MSG_SIM_SWAP_NOT_PRESENT_MULTI_SLOT = "idapp.simswap.not.present.multi.slot";
    private static final String MSG_SIM_SWAP_NOT_PRESENT_SINGLE_SLOT = "idapp.simswap.not.present.single.slot";
    private static final String LABEL_NO_THANKS = "idapp.label.no.thanks";
    private static final String LABEL_PLEASE_WAIT = "idapp.label.please.wait";
    private static final String LABEL_BUTTON_OK = "idapp.label.ok";

    /**
     * All error keys share the idapp.error. prefix. ERROR_GENERIC_TITLE and ERROR_LOGIN_FAILED,
     * declared further down, use the same prefix too. Where a field sits in the file has no effect
     * at run time, because each one is an independent constant.
     */
    private static final String ERROR_GENERIC = "idapp.error.generic";
    private static final String ERROR_CLIENT_PUSH_NOTIFICATION_DISABLED = "idapp.error.client.pn.disabled";
    private static final String ERROR_CLIENT_PUSH_NOTIFICATION_FAILED = "idapp.error.client.pn.failed";
    private static final String ERROR_DEVICE_NOT_FOUND = "idapp.error.device.not.found";
    private static final String ERROR_LOA_NOT_AVAILABLE = "idapp.error.loa.not.available";
    private static final String ERROR_NOT_FOUND = "idapp.error.not.found";
    /**
     * Timeout, version and mismatch keys are plain literals like the rest. Nothing here ties them
     * to error codes or numeric values; any mapping from a condition to one of these keys lives
     * with the caller.
     */
    private static final String ERROR_TIMEOUT = "idapp.error.timeout";
    private static final String ERROR_VERSION_NOT_SUPPORTED = "idapp.error.version.not.supported";
    private static final String ERROR_MARKET_MISMATCH = "idapp.error.market.mismatch";
    private static final String ERROR_SUB_MISMATCH = "idapp.error.sub.mismatch";
    private static final String ERROR_CHALLENGE_KEY_MISMATCH = "idapp.error.challenge.key.mismatch";
    /**
     * QR capture and camera permission keys. CAMERA_PERM_DESC_SETTINGS is the CAMERA_PERM_DESC key
     * with .settings appended, but the two are separate literals with separate getters.
     */
    private static final String QR_CODE_CAPTURE = "idapp.qr.code.capture";
    private static final String ACCESS_SERVICE_TITLE = "idapp.access.service.title";
    private static final String CAMERA_PERM_TITLE = "idapp.camera.permission.title";
    private static final String CAMERA_PERM_DESC = "idapp.camera.permission.desc";
    private static final String CAMERA_PERM_DESC_SETTINGS = "idapp.camera.permission.desc.settings";
    /**
     * The key reads idapp.enable.camera, with the word order reversed from the constant name. A
     * text search for camera.enable will therefore not find it.
     */
    private static final String CAMERA_ENABLE = "idapp.enable.camera";
    private static final String INVALID_QR_CODE_TITLE = "idapp.invalid.qr.code.title";
    private static final String INVALID_QR_CODE_DESC = "idapp.invalid.qr.code.desc";
    private static final String LABEL_SETTINGS = "idapp.settings";
    /**
     * General screen labels and buttons. Each constant maps one-to-one to its getter further down;
     * adding a key means adding both a field and a getter, since nothing here enumerates the
     * fields.
     */
    private static final String PENDING_REQUESTS_TITLE = "idapp.pending.requests";
    private static final String LABEL_MORE_DETAILS = "idapp.more.details";
    private static final String LABEL_ALLOW = "idapp.allow";
    private static final String LABEL_LOGOUT = "idapp.logout";
    private static final String DASHBOARD_LOGIN_BUTTON = "idapp.dashboard.login.button";
    private static final String ERROR_GENERIC_TITLE = "idapp.error.generic.title";
    private static final String ERROR_LOGIN_FAILED = "idapp.error.login.failed";
    private static final String LABEL_BUTTON_DENY = "idapp.button.deny";
    private static final String LOGOUT_TITLE = "idapp.logout.title";
    private static final String REQUESTED_FROM = "idapp.requested.from";
    private static final String EXPIRES_IN = "idapp.expires.in";
    private static final String LABEL_CANCEL = "idapp.cancel";
    private static final String LABEL_HELP = "idapp.help";
    private static final String LABEL_SCAN = "idapp.scan";
    private static final String LABEL_HELP_EXPLORE = "idapp.help.explore";
    /**
     * Tutorial keys are numbered desc1 to desc3 for the QR and PN tutorials and desc1 to desc2 for
     * SILVER. The numbering exists only in the strings and names. Nothing here requires a caller
     * to use all of them, or to use them in order.
     */
    private static final String LABEL_TUTORIAL_QR_TITLE = "idapp.tutorial.qr.title";
    private static final String LABEL_TUTORIAL_QR_DESC1 = "idapp.tutorial.qr.desc1";
    private static final String LABEL_TUTORIAL_QR_DESC2 = "idapp.tutorial.qr.desc2";
    private static final String LABEL_TUTORIAL_QR_DESC3 = "idapp.tutorial.qr.desc3";
    private static final String LABEL_TUTORIAL_PN_TITLE = "idapp.tutorial.pn.title";
    private static final String LABEL_TUTORIAL_PN_DESC1 = "idapp.tutorial.pn.desc1";
    private static final String LABEL_TUTORIAL_PN_DESC2 = "idapp.tutorial.pn.desc2";
    private static final String LABEL_TUTORIAL_PN_DESC3 = "idapp.tutorial.pn.desc3";
    private static final String LABEL_TUTORIAL_SILVER_DESC1 = "idapp.tutorial.silver.desc1";
    private static final String LABEL_TUTORIAL_SILVER_DESC2 = "idapp.tutorial.silver.desc2";
    private static final String LABEL_QR_SCANNER = "idapp.qr.scanner";
    /**
     * The key is idapp.login.request, which shares only the word login with the constant name.
     * getLOGIN_INFO returns this request key, not anything named info.
     */
    private static final String LOGIN_INFO = "idapp.login.request";
    /**
     * PN permission keys come as title, description, settings and remind entries under the
     * idapp.pn.permission. stem. Each is returned by its own getter, with no grouping or lookup by
     * suffix.
     */
    private static final String PN_PERMISSION_TITLE = "idapp.pn.permission.title";
    private static final String PN_PERMISSION_DESC = "idapp.pn.permission.desc";
    private static final String PN_PERMISSION_SETTINGS = "idapp.pn.permission.settings";
    private static final String PN_PERMISSION_REMIND = "idapp.pn.permission.remind";
    /**
     * History action keys form two families, idapp.auth.history.action.* and
     * idapp.payauth.history.action.*, each ending in allow, deny or expire. Their declarations are
     * spread over three places in this file.
     */
    private static final String LABEL_AUTH_ACTION_ALLOW = "idapp.auth.history.action.allow";
    private static final String LABEL_AUTH_ACTION_DENY = "idapp.auth.history.action.deny";
    /**
     * The logged-in description has three variants whose keys end in desc, desc.silver and desc1.
     * The getters do not choose among them.
     */
    private static final String LABEL_LOGGED_IN_TITLE = "idapp.dashboard.loggedin.title";
    private static final String LABEL_LOGGED_IN_DESC = "idapp.dashboard.loggedin.desc";
    private static final String LABEL_LOGGED_IN_DESC_SILVER = "idapp.dashboard.loggedin.desc.silver";
    private static final String LABEL_LOGGED_IN_DESC1 = "idapp.dashboard.loggedin.desc1";
    private static final String LABEL_VERSION = "idapp.version";
    private static final String LABEL_TODAY = "idapp.today";
    private static final String ACCESS_BIOMETRIC = "idapp.access.biometric";
    private static final String LABEL_GENERAL = "idapp.general";
    private static final String LABEL_SECURITY = "idapp.security";
    private static final String GUEST_QR_TITLE = "idapp.guest.qr.title";
    private static final String GUEST_QR_DESCRIPTION = "idapp.guest.qr.description";
    private static final String GUEST_QR_DESCRIPTION2 = "idapp.guest.qr.description2";
    private static final String AUTH_TO_ACCESS = "idapp.auth.to.access";
    /**
     * Keys for the terms update prompt, including one for a checkbox label. They are plain
     * literals with no link to TERMS_AND_CONDITIONS above.
     */
    private static final String TNC_UPDATE_TITLE = "idapp.tnc.update.title";
    private static final String TNC_UPDATE_DESCRIPTION = "idapp.tnc.update.description";
    private static final String TNC_UPDATE_CHECKBOX_TEXT = "idapp.tnc.update.checkbox.text";
    private static final String LABEL_ABOUT = "idapp.label.about";
    /**
     * The four AUTH_SB keys are written with two spaces before the equals sign. This is layout
     * only and does not change their values.
     */
    private static final String AUTH_SB_LOADING_MESSAGE  = "idapp.auth.sb.loading";
    private static final String AUTH_SB_SUCCESS_MESSAGE  = "idapp.auth.sb.success";
    private static final String AUTH_SB_ERROR_TITLE  = "idapp.auth.sb.error.title";
    private static final String AUTH_SB_ERROR_DESCRIPTION  = "idapp.auth.sb.error.description";
    private static final String LABEL_PAYMENT_AUTH_ACTION_ALLOW = "idapp.payauth.history.action.allow";
    private static final String LABEL_PAYMENT_AUTH_ACTION_DENY = "idapp.payauth.history.action.deny";
    private static final String LABEL_NO_INTERNET_ERROR_DESCRIPTION = "idapp.no.internet.check.settings";

    /**
     * The constant names end in EXPIRED, while both key strings end in expire. Anyone matching
     * keys by hand must use the string form.
     */
    private static final String LABEL_AUTH_ACTION_EXPIRED = "idapp.auth.history.action.expire";
    private static final String LABEL_PAYMENT_AUTH_ACTION_EXPIRED = "idapp.payauth.history.action.expire";

    /**
     * Decommission keys cover a warning, a confirmation, a download label, a do-not-show label and
     * two name entries. The last one, DECOMMISSION_LINK_NAME, has the key
     * idapp.decommission.app.link.name.
     */
    private static final String DECOMMISSION_WARNING_TITLE = "idapp.decommission.warning.title";
    private static final String DECOMMISSION_WARNING_DESC = "idapp.decommission.warning.desc";
    private static final String DECOMMISSION_CONFIRMED_TITLE = "idapp.decommission.confirmed.title";
    private static final String DECOMMISSION_CONFIRMED_DESC = "idapp.decommission.confirmed.desc";
    private static final String DECOMMISSION_DOWNLOAD = "idapp.decommission.download";
    private static final String DECOMMISSION_DONT_SHOW = "idapp.decommission.dont.show";
    private static final String DECOMMISSION_APP_NAME = "idapp.decommission.app.name";
    private static final String DECOMMISSION_LINK_NAME = "idapp.decommission.app.link.name";

    private static final String AUTH_SILENT_LOADING_MESSAGE = "idapp.auth.silent.loading.message";

    private static final String LABEL_CLOSE = "idapp.label.close";
    private static final String LABEL_WELCOME_BACK = "idapp.welcome.back";
    /**
     * DASHBOARD_LOGIN_DESCP and DASHBOARD_LOGIN_DESCP_EXISTING_USER each have a DEFAULT sibling
     * whose key appends .default. Nothing here picks between a key and its default, so any
     * fallback from one to the other is up to the caller.
     */
    private static final String DASHBOARD_LOGIN_DESCP = "idapp.dashboard.login.descp";
    private static final String DASHBOARD_LOGIN_DESCP_DEFAULT = "idapp.dashboard.login.descp.default";
    private static final String DASHBOARD_LOGIN_DESCP_EXISTING_USER = "idapp.dashboard.login.descp.existing.user";
    private static final String DASHBOARD_LOGIN_DESCP_EXISTING_USER_DEFAULT = "idapp.dashboard.login.descp.existing.user.default";

    private static final String LABEL_LOG_IN = "idapp.label.log.in";

    /**
     * The key is idapp.label.dismissible; the HISTORY word in the constant name does not appear in
     * it. Its DEFAULT sibling two fields down appends .default to this same key.
     */
    private static final String LABEL_HISTORY_TITLE_DISMISSIBLE = "idapp.label.dismissible";
    private static final String LABEL_BIOMETRIC_AUTH_CONFIRM = "idapp.biometric.auth.confirm";

    private static final String LABEL_HISTORY_TITLE_DISMISSIBLE_DEFAULT = "idapp.label.dismissible.default";

    /**
     * Same stem as INVALID_QR_CODE_DESC with .silver appended. Its getter is declared first among
     * all getters, but declaration order has no effect.
     */
    private static final String INVALID_QR_CODE_DESC_SILVER = "idapp.invalid.qr.code.desc.silver";

    /**
     * Biometric status keys come as title and description pairs for three states: not supported,
     * disabled and not set up. The key strings spell description in full, while the constant names
     * shorten it to DESC.
     */
    private static final String BIOMETRIC_NOT_SUPPORTED_TITLE = "idapp.biometric.not.supported.title";
    private static final String BIOMETRIC_NOT_SUPPORTED_DESC = "idapp.biometric.not.supported.description";
    private static final String BIOMETRIC_DISABLED_TITLE = "idapp.biometric.disabled.title";
    private static final String BIOMETRIC_DISABLED_DESC = "idapp.biometric.disabled.description";
    private static final String BIOMETRIC_NOT_SETUP_TITLE = "idapp.biometric.not.setup.title";
    private static final String BIOMETRIC_NOT_SETUP_DESC = "idapp.biometric.not.setup.description";


    /**
     * Private and empty, so INSTANCE, built once during class initialization, is the only
     * instance. It sets nothing because all data lives in static constants.
     */
    private LanguageIdentifiersIDSdk() {
    }

    /**
     * The getters are instance methods even though they read static fields, so callers go through
     * INSTANCE. Each returns its string literal directly. That is the same interned String object
     * on every call and is never null.
     */
    public final String getINVALID_QR_CODE_DESC_SILVER() {
        return INVALID_QR_CODE_DESC_SILVER;
    }


    /**
     * Returns idapp.auth.request.expired. This is a separate key from the history expire keys
     * returned by getLABEL_AUTH_ACTION_EXPIRED and getLABEL_PAYMENT_AUTH_ACTION_EXPIRED.
     */
    public final String getLABEL_AUTH_REQUEST_EXPIRED() {
        return LABEL_AUTH_REQUEST_EXPIRED;
    }

    public final String getWELCOME_TITLE() {
        return WELCOME_TITLE;
    }

    public final String getWELCOME_DESC() {
        return WELCOME_DESC;
    }

    public final String getACCEPT() {
        return ACCEPT;
    }

    public final String getTERMS_AND_POLICY() {
        return TERMS_AND_POLICY;
    }

    public final String getTERMS_AND_CONDITIONS() {
        return TERMS_AND_CONDITIONS;
    }

    public final String getPRIVACY_POLICY() {
        return PRIVACY_POLICY;
    }

    public final String getLABEL_NO_INTERNET_CONNECTION() {
        return LABEL_NO_INTERNET_CONNECTION;
    }

    public final String getLABEL_PERMISSION() {
        return LABEL_PERMISSION;
    }

    public final String getLABEL_CONTINUE() {
        return LABEL_CONTINUE;
    }

    public final String getMSG_SIM_SWAP_ASK_PERMISSION() {
        return MSG_SIM_SWAP_ASK_PERMISSION;
    }

    public final String getMSG_SIM_SWAP_ASK_PERMISSION_SUBTEXT() {
        return MSG_SIM_SWAP_ASK_PERMISSION_SUBTEXT;
    }

    public final String getMSG_SIM_SWAP_PERMISSION_DENIED() {
        return MSG_SIM_SWAP_PERMISSION_DENIED;
    }

    public final String getMSG_SIM_SWAP_DETECTED() {
        return MSG_SIM_SWAP_DETECTED;
    }

    /**
     * The caller decides whether the multi-slot or single-slot key applies. This getter and its
     * neighbour take no arguments and return fixed strings.
     */
    public final String getMSG_SIM_SWAP_NOT_PRESENT_MULTI_SLOT() {
        return MSG_SIM_SWAP_NOT_PRESENT_MULTI_SLOT;
    }

    public final String getMSG_SIM_SWAP_NOT_PRESENT_SINGLE_SLOT() {
        return MSG_SIM_SWAP_NOT_PRESENT_SINGLE_SLOT;
    }

    public final String getLABEL_NO_THANKS() {
        return LABEL_NO_THANKS;
    }

    public final String getLABEL_PLEASE_WAIT() {
        return LABEL_PLEASE_WAIT;
    }

    public final String getLABEL_BUTTON_OK() {
        return LABEL_BUTTON_OK;
    }

    public final String getERROR_CLIENT_PUSH_NOTIFICATION_DISABLED() {
        return ERROR_CLIENT_PUSH_NOTIFICATION_DISABLED;
    }

    public final String getERROR_CLIENT_PUSH_NOTIFICATION_FAILED() {
        return ERROR_CLIENT_PUSH_NOTIFICATION_FAILED;
    }

    public final String getERROR_DEVICE_NOT_FOUND() {
        return ERROR_DEVICE_NOT_FOUND;
    }

    public final String getERROR_LOA_NOT_AVAILABLE() {
        return ERROR_LOA_NOT_AVAILABLE;
    }

    public final String getERROR_NOT_FOUND() {
        return ERROR_NOT_FOUND;
    }

    public final String getERROR_TIMEOUT() {
        return ERROR_TIMEOUT;
    }

    public final String getERROR_VERSION_NOT_SUPPORTED() {
        return ERROR_VERSION_NOT_SUPPORTED;
    }

    public final String getERROR_MARKET_MISMATCH() {
        return ERROR_MARKET_MISMATCH;
    }

    public final String getERROR_SUB_MISMATCH() {
        return ERROR_SUB_MISMATCH;
    }

    public final String getERROR_CHALLENGE_KEY_MISMATCH() {
        return ERROR_CHALLENGE_KEY_MISMATCH;
    }

    public final String getQR_CODE_CAPTURE() {
        return QR_CODE_CAPTURE;
    }

    public final String getACCESS_SERVICE_TITLE() {
        return ACCESS_SERVICE_TITLE;
    }

    public final String getCAMERA_PERM_TITLE() {
        return CAMERA_PERM_TITLE;
    }

    public final String getCAMERA_PERM_DESC() {
        return CAMERA_PERM_DESC;
    }

    public final String getCAMERA_PERM_DESC_SETTINGS() {
        return CAMERA_PERM_DESC_SETTINGS;
    }

    /**
     * Returns idapp.enable.camera, in the word order of the key rather than of the method name.
     */
    public final String getCAMERA_ENABLE() {
        return CAMERA_ENABLE;
    }

    public final String getINVALID_QR_CODE_TITLE() {
        return INVALID_QR_CODE_TITLE;
    }

    public final String getINVALID_QR_CODE_DESC() {
        return INVALID_QR_CODE_DESC;
    }

    public final String getLABEL_SETTINGS() {
        return LABEL_SETTINGS;
    }

    public final String getPENDING_REQUESTS_TITLE() {
        return PENDING_REQUESTS_TITLE;
    }

    public final String getLABEL_MORE_DETAILS() {
        return LABEL_MORE_DETAILS;
    }

    public final String getLABEL_ALLOW() {
        return LABEL_ALLOW;
    }

    public final String getLABEL_LOGOUT() {
        return LABEL_LOGOUT;
    }

    public final String getDASHBOARD_LOGIN_BUTTON() {
        return DASHBOARD_LOGIN_BUTTON;
    }

    public final String getERROR_GENERIC_TITLE() {
        return ERROR_GENERIC_TITLE;
    }

    public final String getERROR_LOGIN_FAILED() {
        return ERROR_LOGIN_FAILED;
    }

    public final String getLABEL_BUTTON_DENY() {
        return LABEL_BUTTON_DENY;
    }

    /**
     * Declared among the error getters rather than next to the welcome ones. Like every getter
     * here, its position changes nothing.
     */
    public final String getAPP_NAME() {
        return APP_NAME;
    }

    public final String getERROR_GENERIC() {
        return ERROR_GENERIC;
    }

    public final String getLOGOUT_TITLE() {
        return LOGOUT_TITLE;
    }

    public final String getREQUESTED_FROM() {
        return REQUESTED_FROM;
    }

    public final String getEXPIRES_IN() {
        return EXPIRES_IN;
    }

    public final String getLABEL_CANCEL() {
        return LABEL_CANCEL;
    }

    public final String getLABEL_HELP() {
        return LABEL_HELP;
    }

    public final String getLABEL_SCAN() {
        return LABEL_SCAN;
    }

    public final String getLABEL_HELP_EXPLORE() {
        return LABEL_HELP_EXPLORE;
    }

    public final String getLABEL_TUTORIAL_QR_TITLE() {
        return LABEL_TUTORIAL_QR_TITLE;
    }

    public final String getLABEL_TUTORIAL_QR_DESC1() {
        return LABEL_TUTORIAL_QR_DESC1;
    }

    public final String getLABEL_TUTORIAL_QR_DESC2() {
        return LABEL_TUTORIAL_QR_DESC2;
    }

    public final String getLABEL_TUTORIAL_QR_DESC3() {
        return LABEL_TUTORIAL_QR_DESC3;
    }

    public final String getLABEL_TUTORIAL_PN_TITLE() {
        return LABEL_TUTORIAL_PN_TITLE;
    }

    public final String getLABEL_TUTORIAL_PN_DESC1() {
        return LABEL_TUTORIAL_PN_DESC1;
    }

    public final String getLABEL_TUTORIAL_PN_DESC2() {
        return LABEL_TUTORIAL_PN_DESC2;
    }

    public final String getLABEL_TUTORIAL_PN_DESC3() {
        return LABEL_TUTORIAL_PN_DESC3;
    }

    public final String getLABEL_TUTORIAL_SILVER_DESC1() {
        return LABEL_TUTORIAL_SILVER_DESC1;
    }

    public final String getLABEL_TUTORIAL_SILVER_DESC2() {
        return LABEL_TUTORIAL_SILVER_DESC2;
    }

    public final String getLABEL_QR_SCANNER() {
        return LABEL_QR_SCANNER;
    }

    /**
     * Returns idapp.login.request; the method name says INFO but the returned key does not.
     */
    public final String getLOGIN_INFO() {
        return LOGIN_INFO;
    }

    public final String getPN_PERMISSION_TITLE() {
        return PN_PERMISSION_TITLE;
    }

    public final String getPN_PERMISSION_DESC() {
        return PN_PERMISSION_DESC;
    }

    public final String getPN_PERMISSION_SETTINGS() {
        return PN_PERMISSION_SETTINGS;
    }

    public final String getPN_PERMISSION_REMIND() {
        return PN_PERMISSION_REMIND;
    }

    public final String getLABEL_AUTH_ACTION_ALLOW() {
        return LABEL_AUTH_ACTION_ALLOW;
    }

    public final String getLABEL_AUTH_ACTION_DENY() {
        return LABEL_AUTH_ACTION_DENY;
    }

    public final String getLABEL_LOGGED_IN_TITLE() {
        return LABEL_LOGGED_IN_TITLE;
    }

    public final String getLABEL_LOGGED_IN_DESC() {
        return LABEL_LOGGED_IN_DESC;
    }

    /**
     * Returns the .silver variant of the logged-in description key. The plain and desc1 variants
     * have their own getters beside it.
     */
    public final String getLABEL_LOGGED_IN_DESC_SILVER() {
        return LABEL_LOGGED_IN_DESC_SILVER;
    }

    public final String getLABEL_LOGGED_IN_DESC1() {
        return LABEL_LOGGED_IN_DESC1;
    }

    public final String getLABEL_VERSION() {
        return LABEL_VERSION;
    }

    public final String getLABEL_TODAY() {
        return LABEL_TODAY;
    }

    public final String getACCESS_BIOMETRIC() {
        return ACCESS_BIOMETRIC;
    }

    public final String getLABEL_GENERAL() {
        return LABEL_GENERAL;
    }

    public final String getLABEL_SECURITY() {
        return LABEL_SECURITY;
    }

    public final String getGUEST_QR_TITLE() {
        return GUEST_QR_TITLE;
    }

    public final String getGUEST_QR_DESCRIPTION() {
        return GUEST_QR_DESCRIPTION;
    }

    public final String getGUEST_QR_DESCRIPTION2() {
        return GUEST_QR_DESCRIPTION2;
    }

    public final String getAUTH_TO_ACCESS() {
        return AUTH_TO_ACCESS;
    }

    public final String getTNC_UPDATE_TITLE() {
        return TNC_UPDATE_TITLE;
    }

    public final String getTNC_UPDATE_DESCRIPTION() {
        return TNC_UPDATE_DESCRIPTION;
    }

    public final String getTNC_UPDATE_CHECKBOX_TEXT() {
        return TNC_UPDATE_CHECKBOX_TEXT;
    }

    public final String getLABEL_ABOUT() {
        return LABEL_ABOUT;
    }

    public final String getAUTH_SB_LOADING_MESSAGE() {
        return AUTH_SB_LOADING_MESSAGE;
    }

    public final String getAUTH_SB_SUCCESS_MESSAGE() {
        return AUTH_SB_SUCCESS_MESSAGE;
    }

    public final String getAUTH_SB_ERROR_TITLE() {
        return AUTH_SB_ERROR_TITLE;
    }

    public final String getAUTH_SB_ERROR_DESCRIPTION() {
        return AUTH_SB_ERROR_DESCRIPTION;
    }

    public final String getLABEL_PAYMENT_AUTH_ACTION_ALLOW() {
        return LABEL_PAYMENT_AUTH_ACTION_ALLOW;
    }

    public final String getLABEL_PAYMENT_AUTH_ACTION_DENY() {
        return LABEL_PAYMENT_AUTH_ACTION_DENY;
    }

    public final String getLABEL_NO_INTERNET_ERROR_DESCRIPTION() {
        return LABEL_NO_INTERNET_ERROR_DESCRIPTION;
    }

    /**
     * Returns the key ending in expire, not expired. getLABEL_PAYMENT_AUTH_ACTION_EXPIRED below
     * does the same for the payauth family.
     */
    public final String getLABEL_AUTH_ACTION_EXPIRED() {
        return LABEL_AUTH_ACTION_EXPIRED;
    }

    public final String getLABEL_PAYMENT_AUTH_ACTION_EXPIRED() {
        return LABEL_PAYMENT_AUTH_ACTION_EXPIRED;
    }

    public final String getDECOMMISSION_WARNING_TITLE() {
        return DECOMMISSION_WARNING_TITLE;
    }

    public final String getDECOMMISSION_WARNING_DESC() {
        return DECOMMISSION_WARNING_DESC;
    }

    public final String getDECOMMISSION_CONFIRMED_TITLE() {
        return DECOMMISSION_CONFIRMED_TITLE;
    }

    public final String getDECOMMISSION_CONFIRMED_DESC() {
        return DECOMMISSION_CONFIRMED_DESC;
    }

    public final String getDECOMMISSION_DOWNLOAD() {
        return DECOMMISSION_DOWNLOAD;
    }

    public final String getDECOMMISSION_DONT_SHOW() {
        return DECOMMISSION_DONT_SHOW;
    }

    public final String getDECOMMISSION_APP_NAME() {
        return DECOMMISSION_APP_NAME;
    }

    public final String getDECOMMISSION_LINK_NAME() {
        return DECOMMISSION_LINK_NAME;
    }

    public final String getAUTH_SILENT_LOADING_MESSAGE() {
        return AUTH_SILENT_LOADING_MESSAGE;
    }

    public final String getLABEL_CLOSE() {
        return LABEL_CLOSE;
    }

    public final String getLABEL_WELCOME_BACK() {
        return LABEL_WELCOME_BACK;
    }

    /**
     * Returns the non-default dashboard login description key. Any fallback to
     * getDASHBOARD_LOGIN_DESCP_DEFAULT must be coded by the caller.
     */
    public final String getDASHBOARD_LOGIN_DESCP() {
        return DASHBOARD_LOGIN_DESCP;
    }

    public final String getDASHBOARD_LOGIN_DESCP_DEFAULT() {
        return DASHBOARD_LOGIN_DESCP_DEFAULT;
    }

    public final String getDASHBOARD_LOGIN_DESCP_EXISTING_USER() {
        return DASHBOARD_LOGIN_DESCP_EXISTING_USER;
    }

    public final String getDASHBOARD_LOGIN_DESCP_EXISTING_USER_DEFAULT() {
        return DASHBOARD_LOGIN_DESCP_EXISTING_USER_DEFAULT;
    }

    public final String getLABEL_LOG_IN() {
        return LABEL_LOG_IN;
    }


    /**
     * Returns idapp.label.dismissible, the key without .default. The DEFAULT variant is returned
     * by its own getter below.
     */
    public final String getLABEL_HISTORY_TITLE_DISMISSIBLE() {
        return LABEL_HISTORY_TITLE_DISMISSIBLE;
    }

    public final String getLABEL_BIOMETRIC_AUTH_CONFIRM() {
        return LABEL_BIOMETRIC_AUTH_CONFIRM;
    }


    public final String getLABEL_HISTORY_TITLE_DISMISSIBLE_DEFAULT() {
        return LABEL_HISTORY_TITLE_DISMISSIBLE_DEFAULT;
    }

    /**
     * The biometric getters return title and description keys separately. A caller showing one
     * state needs two calls, one for the title and one for the description.
     */
    public final String getBIOMETRIC_NOT_SUPPORTED_TITLE() {
        return BIOMETRIC_NOT_SUPPORTED_TITLE;
    }

    public final String getBIOMETRIC_NOT_SUPPORTED_DESC() {
        return BIOMETRIC_NOT_SUPPORTED_DESC;
    }

    public final String getBIOMETRIC_DISABLED_TITLE() {
        return BIOMETRIC_DISABLED_TITLE;
    }

    public final String getBIOMETRIC_DISABLED_DESC() {
        return BIOMETRIC_DISABLED_DESC;
    }

    public final String getBIOMETRIC_NOT_SETUP_TITLE() {
        return BIOMETRIC_NOT_SETUP_TITLE;
    }

    /**
     * Last getter. Like the others, it returns its constant unchanged with no side effects, so it
     * can be called any number of times.
     */
    public final String getBIOMETRIC_NOT_SETUP_DESC() {
        return BIOMETRIC_NOT_SETUP_DESC;
    }
}
