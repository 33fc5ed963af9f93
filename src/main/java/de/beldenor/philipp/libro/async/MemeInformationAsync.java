/*
 * Fetches information on meme pid, with username and pid as query parameters, on a background
 * thread. The JSON answer is kept in response before futurerun runs there. A failure of any kind
 * gives a {"msg": "FAIL"} object instead of null.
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

public class MemeInformationAsync extends AsyncTask<Void, Void, Void> {

    public int pid;
    /**
     * Only a name is sent, no password, unlike the like request.
     */
    public String username;
    public JSONObject response;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runMemeInformation();
        // Runs on the background thread once response is set. View updates must be posted to the
        // UI thread.
        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runMemeInformation() {
        JSONObject json;
        try{
            // username is URL-encoded. pid is an int and needs no encoding.
            json = Utils.readJsonFromUrl("https://app.example/api/service/memeInformation.php?u=" + enc(username) + "&pid=" + pid);
        } catch (FileNotFoundException ffe) {
            json = null;
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            json = null;
        } catch (IOException e) {
            e.printStackTrace();
            json = null;
        }

        if(json != null) {
            response = json;
        } else {
            try {
                // A constant, valid literal, so this parse does not fail in practice. The catch
                // only satisfies the checked exception.
                response = new JSONObject("{\"msg\": \"FAIL\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
