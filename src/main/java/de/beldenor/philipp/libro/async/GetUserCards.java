/*
 * Fetches a user's cards as a JSON object, not an array, on an AsyncTask worker thread and stores
 * it in the public response field. The caller sets name and password and executes the task.
 * doInBackground makes the request and then runs futurerun on that thread if it is set. Any caught
 * failure falls through to a fallback object instead of leaving response null.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserCards extends AsyncTask<Void, Void, Void>{

    public String name = null;
    public String password = null;
    public JSONObject response = null;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runCardFetch();
        if (futurerun != null) futurerun.run();
        return null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // A null name or password becomes the text "null" through String.valueOf.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runCardFetch() {
        JSONObject cards = null;
        try {
            cards = Utils.readJsonFromUrl("https://app.example/api/trading/scripts/userCards.php?u=" + encode(name) + "&p=" + encode(password));
        } catch (FileNotFoundException e) {
            // nothing found; falls back to a failure response below
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (cards != null) response = cards;
        else {
            try {
                // The fallback holds a single msg field set to FAIL, so callers can tell failure
                // by reading msg instead of checking for null.
                response = new JSONObject("{\"msg\": \"FAIL\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
