/*
 * Constants shared across the app. They cover the OAuth scope and redirect URI, request codes for
 * activity results and permission requests, intent extra and action names, relative page paths, a
 * profile MIME type and a login error pattern. Components use these values to agree on request
 * codes, extra keys and action strings.
 */
package net.bradalin.android.foundation.app;

public interface Constants {
    public static final String OAUTH_SCOPE_PRIVATE = "private";

    /**
     * The standard OAuth 2.0 out-of-band redirect URI for installed apps. login(String) sends it
     * with the authorization code, and OAuth requires it to match the URI used when the code was
     * requested.
     */
    public static final String OAUTH_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * Distinct values 1 to 5 let a result callback tell which started activity has returned.
     */
    public static final int REQ_COPY = 1;
    public static final int REQ_MOVE = 2;
    public static final int REQ_UPLOAD_FILES = 3;
    public static final int REQ_PHOTO = 4;
    public static final int REQ_MEDIA_LOCATION = 5;

    /**
     * Permission request codes continue at 6 to 9, so none overlaps with the activity request
     * codes above.
     */
    public static final int REQ_PM_EXTERNAL_STORAGE = 6;
    public static final int REQ_PM_AUTOUPLOAD = 7;
    public static final int REQ_PM_SEND_SMS = 8;
    public static final int REQ_PM_PHOTO_UPLOAD = 9;

    public static final String PROFILE_ATTR_BASE = "base";
    public static final String PROFILE_ATTR_VERSION = "version";

    /**
     * Extra keys carry the package name as a prefix, which keeps them distinct from extras other
     * apps put in the same intents.
     */
    public static final String ARG_MOUNT = "net.bradalin.android.foundation.ARG_MOUNT";
    public static final String ARG_PATH = "net.bradalin.android.foundation.ARG_PATH";
    public static final String ARG_FILE = "net.bradalin.android.foundation.ARG_FILE";
    public static final String ARG_FILE_LIST = "net.bradalin.android.foundation.ARG_FILE_LIST";
    public static final String ARG_PATH_LIST = "net.bradalin.android.foundation.ARG_PATH_LIST";
    public static final String ARG_ICON_ID = "net.bradalin.android.foundation.ARG_ICON_ID";
    public static final String ARG_ROOT = "net.bradalin.android.foundation.ARG_ROOT";
    public static final String ARG_LOCAL_PATH = "net.bradalin.android.foundation.ARG_LOCAL_PATH";
    public static final String ARG_TEXT_ID = "net.bradalin.android.foundation.ARG_TEXT_ID";
    public static final String ARG_SOURCE = "net.bradalin.android.foundation.ARG_SOURCE";

    public static final String ARG_PHOTO_PATH = "net.bradalin.android.foundation.ARG_PHOTO_PATH";
    public static final String ARG_QUERY = "net.bradalin.android.foundation.ARG_QUERY";
    public static final String ARG_PLACE_NAME = "net.bradalin.android.foundation.ARG_PLACE_NAME";

    public static final String ARG_URL = "net.bradalin.android.foundation.ARG_URL";

    public static final String ARG_CLOUD_NAME = "net.bradalin.android.foundation.ARG_CLOUD_NAME";

    /**
     * Action strings follow the same package prefix, so receivers filtering on them do not match
     * other apps' actions.
     */
    public static final String ACTION_REAUTHORIZE = "net.bradalin.android.foundation.ACTION_REAUTHORIZE";
    public static final String ACTION_PATH_CHANGED = "net.bradalin.android.foundation.ACTION_PATH_CHANGED";

    public static final String ACTION_UPLOAD_FILE = "net.bradalin.android.foundation.ACTION_UPLOAD_FILE";
    public static final String ACTION_UPLOAD_SHARE = "net.bradalin.android.foundation.ACTION_UPLOAD_SHARE";
    public static final String ACTION_UPLOAD_CANCEL = "net.bradalin.android.foundation.ACTION_UPLOAD_CANCEL";
    public static final String ACTION_UPLOAD_OK = "net.bradalin.android.foundation.ACTION_UPLOAD_OK";
    public static final String ACTION_UPLOAD_OPEN = "net.bradalin.android.foundation.ACTION_UPLOAD_OPEN";
    public static final String ACTION_UPLOAD_FAIL = "net.bradalin.android.foundation.ACTION_UPLOAD_FAIL";
    public static final String ACTION_DOWNLOAD_CANCEL = "net.bradalin.android.foundation.ACTION_DOWNLOAD_CANCEL";

    /**
     * Paths start with "/" and are not full URLs.
     */
    public static final String URL_HELP = "/help/android";
    public static final String URL_TOS = "/legal/tos";
    public static final String URL_PRIVACY = "/legal/privacy";

    public static final String MIME_BRADALIN_PROFILE = "application/x-bradalin-profile";

    /**
     * Both ends are ".*", so this matches any whole string containing "/error/user/" anywhere.
     */
    public static final String URL_LOGIN_ERROR_RE = ".*/error/user/.*";
}
