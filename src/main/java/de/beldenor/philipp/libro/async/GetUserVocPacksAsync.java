/*
 * Fetches a user's list of packs as a JSON array on an AsyncTask worker thread and stores it in
 * the public response field. The caller sets username and executes the task. doInBackground
 * fetches, then runs the optional futurerun on that thread. A missing result or an encoding
 * failure gives an empty array, while JSON or other I/O errors return early and leave response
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

public class GetUserVocPacksAsync extends AsyncTask<Void, Void, Void> {

    public String username = null;
    public JSONArray response = null;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runPackListDownload();
        if (futurerun != null) futurerun.run();
        return null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // String.valueOf sends a null username as the text "null".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runPackListDownload() {
        JSONArray packs = null;
        try {
            packs = Utils.readJsonArrayFromUrl(
                    "https://app.example/api/service/userVocPacks.php?" +
                            "u=" +
                            encode(username));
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

        if (packs != null) response = packs;
        else {
            try {
                response = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
