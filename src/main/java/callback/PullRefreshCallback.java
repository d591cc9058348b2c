package callback;

import com.cyvizo.pet.vet.pulltorefresh.FPullToRefreshView;

/**
 * What a pull on the disease information screen does. The screen fetches its information once
 * when it opens (and populateDisease appends rows), so there is nothing to fetch again: the
 * refresh ends at once and the content goes back in place.
 */
public class PullRefreshCallback {

    public void onRefresh(FPullToRefreshView view) {
        view.finishRefresh();
    }
}
