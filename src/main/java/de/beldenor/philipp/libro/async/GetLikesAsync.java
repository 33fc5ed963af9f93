/*
 * Fetches the like list of one post, chosen by pid, as a JSON array on an AsyncTask worker thread
 * and stores it in the public response field. doInBackground performs the request and then runs
 * the optional futurerun callback on that thread. Every caught failure falls through to the
 * empty-array fallback, so response ends up non-null.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetLikesAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Appended as a plain number, so the default 0 is sent as pid=0 when the caller never sets it.
     */
    public int pid = 0;
    public JSONArray response = null;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runLikeGet();
        if (futurerun != null) futurerun.run();
        return null;
    }

    public void runLikeGet() {
        JSONArray users = null;
        try {
            users = Utils.readJsonArrayFromUrl("https://app.example/api/service/usersLiked.php?pid="
                    + pid);
        } catch (FileNotFoundException e) {
            // nothing found; falls back to an empty list below
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (users != null) response = users;
        else {
            try {
                response = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
