/*
 * Base activity that records the screen width, checks the camera and storage-write permissions,
 * and starts the eye check through EyeCheckLauncher.
 */
package app.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import launcher.EyeCheckLauncher;

public class PermissionActivity extends AppCompatActivity {
    public final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public PermissionActivity activity;
    /**
     * Created with the activity, so it posts to the thread that built it; subclasses use it for
     * their delayed UI steps.
     */
    public Handler handler = new Handler();

    static {
        new ArrayList<>();
    }

    public int permissionRequestCode = 10;
    /**
     * 900 is only a fallback until onCreate stores the real width in pixels.
     */
    public int screenWidth = 900;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so the launch methods can hand this activity to EyeCheckLauncher.
        activity = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    /**
     * Checks whether every required permission has been granted.
     */
    public final boolean hasAllPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the first permission not yet granted, or -1 if all are granted.
     */
    public final int findFirstDeniedIndex() {
        // The index follows the permissions array: 0 for camera, 1 for storage write.
        int idx = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    public final void start_MibeVan() {
        new EyeCheckLauncher(activity).launch();
    }

    public final void start_MibeVan_For() {
        String alias = "";
        if (("").equals(null)) {
            alias = "";
        }
        new EyeCheckLauncher(activity).launch(alias);

    }

}
