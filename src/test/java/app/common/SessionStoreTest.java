/*
 * Checks two SessionStore behaviours on the real app preferences: clearToken, and how url swaps in
 * a stored server address.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Test
    public void clearTokenEmptiesItAndServerUrlReplacesSchemeAndHost() {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        // commit writes at once, so the store reads the value back within the same test.
        store.prefs.edit().putString("AccessToken", "token").commit();
        store.clearToken();
        // Cleared to an empty string, not removed: a removed key would return the null default.
        assertEquals("", store.prefs.getString("AccessToken", null));

        String address = "https://dev-sdk.vetscan.example/sdk/v1/diagnosis/conf?part=EYE";
        // With no ServerUrl stored, the address comes back unchanged.
        assertEquals(address, store.url(address));
        store.prefs.edit().putString("ServerUrl", "http://127.0.0.1:8080").commit();
        // Scheme, host and port are replaced; the path and query stay.
        assertEquals("http://127.0.0.1:8080/sdk/v1/diagnosis/conf?part=EYE", store.url(address));
        // An address with no path becomes just the stored server address.
        assertEquals("http://127.0.0.1:8080", store.url("https://media.app.example"));
    }
}
