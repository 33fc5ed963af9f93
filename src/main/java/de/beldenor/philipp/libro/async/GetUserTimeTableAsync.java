/*
 * Fetches a timetable for a user as a JSON array on an AsyncTask worker thread. Instead of an
 * empty-array fallback, any failed fetch sets the public error flag and leaves response null.
 * doInBackground runs the request and then futurerun, if set, on that same thread, so the callback
 * should check error first.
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

public class GetUserTimeTableAsync extends AsyncTask<Void, Void, Void> {

    /**
     * After one run on a fresh task, exactly one holds: error is true, or response is non-null.
     */
    public boolean error = false;
    public String name = null;
    public JSONArray response = null;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runTTFetch();
        if (futurerun != null) futurerun.run();
        return null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // A null name becomes the text "null" through String.valueOf.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runTTFetch() {
        JSONArray tt = null;
        try {
            tt = Utils.readJsonArrayFromUrl("https://app.example/api/service/timetable.php?u=" + encode(name));
        } catch (FileNotFoundException e) {
            // nothing found; reported through the error flag below
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (tt != null) response = tt;
        else error = true;
    }
}
