/*
 * Registers token for the user given by name and password and keeps the reply in response, or a
 * FAIL message when the call fails. futurerun runs on the worker thread after runSetToken.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMSetTokenAsync extends AsyncTask<Void, Void, Void> {

    public String name, password, token;
    public JSONObject response;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runSetToken();

        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runSetToken() {
        // Starts as null, so a failure inside the try leaves it null and the FAIL fallback below
        // applies.
        JSONObject json = null;

        // IOException also covers file-not-found and encoding errors, so each failure of this
        // request ends in one of the two catches below, which print nothing.
        try {
            json = Utils.readJsonFromUrl("https://vocab-service.example/api/trading/scripts/fcmTokenSet.php?u=" + enc(name) + "&p=" + enc(password) + "&t=" + enc(token));
        } catch (JSONException e) {

        } catch (IOException e) {

        }

        if(json != null) {
            response = json;
        } else {
            try {
                response = new JSONObject("{\"msg\": \"FAIL\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }
}
