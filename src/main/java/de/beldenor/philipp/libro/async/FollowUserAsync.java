/*
 * Follows or unfollows the user userFollow for the account given by name and password and keeps
 * the JSON reply in response. runFollow picks the script from the follow flag, and futurerun then
 * runs on the worker thread.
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

public class FollowUserAsync extends AsyncTask<Void, Void, Void> {

    public String name;
    public String password;
    public String userFollow;
    /**
     * Defaults to true; set it to false to unfollow instead.
     */
    public boolean follow = true;
    public JSONObject response;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runFollow();
        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runFollow() {
        JSONObject json;
        try{
            // With follow false the prefix "un" gives unfollowUser.php, and with true the script
            // is followUser.php. The target name is encoded like the credentials.
            json = Utils.readJsonFromUrl("https://vocab-service.example/api/service/" + (!follow ? "un" : "") + "followUser.php?u=" + enc(name) + "&p=" + enc(password) + "&uf=" + enc(userFollow));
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

        // A caught failure leaves json null, and response then gets a msg of FAIL instead.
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
