/*
 * Fetches the users that one user follows as a JSON array on an AsyncTask worker thread and keeps
 * it in the public response field. After username is set and the task is executed, doInBackground
 * makes the request and then calls futurerun, if any, on that worker thread. Every caught
 * exception falls through to the fallback, so a failed request yields an empty array rather than
 * null.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class GetFollowingAsync extends AsyncTask<Void, Void, Void> {

    public String username = null;
    public JSONArray response = null;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runFollowingGet();
        if (futurerun != null) futurerun.run();
        return null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // String.valueOf makes a null username the text "null" before URL encoding.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runFollowingGet() {
        JSONArray following = null;
        try {
            following = Utils.readJsonArrayFromUrl("https://app.example/api/service/userFollowing.php?u="
                    + encode(username));
        } catch (FileNotFoundException e) {
            // nothing found; falls back to an empty list below
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (following != null) response = following;
        else {
            try {
                response = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
