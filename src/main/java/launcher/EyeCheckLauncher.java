/*
 * Holds the host activity and uses it both as the context for the preferences and as the screen
 * that starts the eye check. setFlag writes to the same preferences the check screens read, while
 * launch only builds and starts the intent.
 */
package launcher;

import android.app.Activity;
import android.content.Intent;

import app.common.SessionStore;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

/**
 * Opens the eye check from a host screen, and stores the one-time flags ("GuildEYE", "SkinSelect",
 * "GuildSkin") that the check screens read back from the "CyvizoHos" preferences.
 */
public final class EyeCheckLauncher {
    public final Activity activity;

    public EyeCheckLauncher(Activity activity) {
        this.activity = activity;
    }

    public final void setFlag(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        new SessionStore(activity).prefs.edit().putBoolean(key, value).apply();
    }

    public final void launch() {
        // The empty alias leaves out the petName extra.
        launch("");
    }

    /**
     * The alias, when given, is shown as the pet's name; the eye check falls back to its default
     * name otherwise.
     */
    public final void launch(String alias) {
        Intent intent = new Intent(activity, EyeCameraActivity.class);
        // The pet type is always DOG here.
        intent.putExtra("petType", "DOG");
        if (alias != null && !alias.isEmpty()) {
            intent.putExtra("petName", alias);
        }
        // Started without a request code, so no result comes back to the host.
        activity.startActivity(intent);
    }
}
