package de.beldenor.philipp.libro;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.async.GetFollowingAsync;

/**
 * Lists the users `username` follows. Same screen as the followers list, fed by GetFollowingAsync.
 */
public class MemeUserFollowingFragment extends MemeUserFollowersFragment {

    @Override
    public void loadNames() {
        final GetFollowingAsync async = new GetFollowingAsync();
        async.username = username;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                showNames(async.response);
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
