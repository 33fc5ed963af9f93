package de.beldenor.philipp.libro;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.async.GetLikesAsync;

/**
 * Lists the users who liked the meme `pid`. Same screen as the followers list, fed by GetLikesAsync.
 */
public class MemeLikedFragment extends MemeUserFollowersFragment {

    public int pid;

    @Override
    public void loadNames() {
        final GetLikesAsync async = new GetLikesAsync();
        async.pid = pid;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                showNames(async.response);
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
