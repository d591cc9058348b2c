package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over the private "CyvizoHos" preferences file.
 */
public final class SessionStore {

    public final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
    }

    public final void clearToken() {
        // The token is overwritten with an empty value rather than removed, and apply() writes it
        // asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AccessToken", "");
        editor.apply();
    }

    /**
     * The address with its scheme and host replaced by the "ServerUrl" setting, when one is
     * stored; otherwise the address as given.
     */
    public final String url(String address) {
        return withServer(prefs.getString("ServerUrl", ""), address);
    }

    /** Puts server (scheme, host and port, no trailing slash) in front of the address's path. */
    public static String withServer(String server, String address) {
        if (server == null || server.isEmpty()) {
            return address;
        }
        int pathStart = address.indexOf('/', address.indexOf("://") + 3);
        return server + (pathStart < 0 ? "" : address.substring(pathStart));
    }

}
