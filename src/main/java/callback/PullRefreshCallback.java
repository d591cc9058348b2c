/*
 * Turns a pull on the given view into a restart of the activity that owns it.
 */
package callback;

import android.app.Activity;

import com.cyvizo.pet.vet.pulltorefresh.FPullToRefreshView;

/**
 * What a pull on the disease information screen does: the screen is made anew, so it fetches the
 * information again and fills fresh rows (populateDisease only appends to the rows it has).
 */
public class PullRefreshCallback {

    public void onRefresh(FPullToRefreshView view) {
        ((Activity) view.getContext()).recreate();
    }
}
