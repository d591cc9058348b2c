/*
 * Wraps one boolean preference in a getter and setter that any subclass screen can call.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;

import app.common.SessionStore;

/**
 * Base of the screens that pick their layout by screen size. The large-screen flag is stored once
 * by the start screen under "DeviceWidth" in the "CyvizoHos" preferences, and read by every screen.
 */
public class SkinBaseActivity extends AppCompatActivity {

    public boolean isLargeScreen() {
        // Opens a new SessionStore on every call and returns false until some screen has stored
        // the flag.
        return new SessionStore(this).prefs.getBoolean("DeviceWidth", false);
    }

    public void setLargeScreen(boolean large) {
        // apply() writes to disk in the background, but the next read sees the new value at once.
        new SessionStore(this).prefs.edit().putBoolean("DeviceWidth", large).apply();
    }
}
