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

}
