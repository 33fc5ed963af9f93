/*
 * Fetches a JSON array from one fixed URL, with no parameters, on an AsyncTask worker thread and
 * stores it in the public response field. doInBackground runs the request and then calls
 * futurerun, if set, on that worker thread. Every caught failure falls through, so response ends
 * up as either the fetched array or an empty one.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTVEPGAsync extends AsyncTask<Void, Void, Void> {

    public JSONArray response = null;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runGetEPG();
        // Runs only after response has been assigned, so the callback can read it directly.
        if (futurerun != null) futurerun.run();
        return null;
    }

    public void runGetEPG() {
        JSONArray tvEPG = null;
        try {
            tvEPG = Utils.readJsonArrayFromUrl("https://app.example/api/service/tvEPG.php");
        } catch (FileNotFoundException e) {
            // nothing found; falls back to an empty list below
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (tvEPG != null) response = tvEPG;
        else {
            try {
                response = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
