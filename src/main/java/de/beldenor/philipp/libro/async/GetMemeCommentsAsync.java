/*
 * Fetches the comments of one post, given by pid, as a JSON array on an AsyncTask worker thread
 * and stores them in the public response field. doInBackground fetches and then runs futurerun on
 * the same thread if it is set. A missing result gives an empty array, while JSON and other I/O
 * errors return early and leave response null, so the callback can see either case.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetMemeCommentsAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Sent as pid=-1 when the caller leaves it unset.
     */
    public int pid = -1;
    public JSONArray response = null;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runGetComments();
        if (futurerun != null) futurerun.run();
        return null;
    }

    public void runGetComments() {
        JSONArray comments = null;
        try {
            comments = Utils.readJsonArrayFromUrl("https://app.example/api/service/memeComments.php?pid="
                    + pid);
        } catch (FileNotFoundException e) {
            // nothing found; falls back to an empty list below
        } catch (JSONException e) {
            e.printStackTrace();
            return; // a failed answer leaves the response null
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (comments != null) response = comments;
        else {
            try {
                response = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
