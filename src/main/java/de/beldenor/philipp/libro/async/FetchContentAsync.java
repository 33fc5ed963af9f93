/*
 * Downloads shared app content in four requests and caches each result as a string in
 * SharedPreferences. The four results are the data for the subscribed kurse and the login name, a
 * soundboard file, the tc file and the kurse list. The caller must set sp and editor before
 * execute. runCheck reads the subscription set from sp and writes through editor, and futurerun
 * runs afterwards on the worker thread.
 */
package de.beldenor.philipp.libro.async;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentAsync extends AsyncTask<Void, Void, Void> {

    public SharedPreferences sp;
    public SharedPreferences.Editor editor;

    public boolean running = false;
    /**
     * Set only at the end of runCheck. tc is not part of that check, so worked can be true even
     * when the tc download failed.
     */
    public boolean worked = false;

    @Override
    protected Void doInBackground(Void... voids) {
        runCheck();
        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    public Runnable futurerun;

    public void runCheck() {
        JSONObject data = null;
        JSONObject tc = null;
        JSONObject soundboard = null;
        JSONArray kurse = null;

        try {
            Set<String> subscribed = sp.getStringSet("kurseSubscribed", new HashSet<>());
            String kurseID = "";
            // HashSet order is unspecified, so the ids join in any order. For example {"3","7"}
            // gives "3,7," and the trailing comma is then cut to "3,7".
            for(String s : subscribed) { kurseID += s+","; }
            // Without this check, an empty subscription set would make substring(0, -1) throw.
            if(!kurseID.isEmpty()) { kurseID = kurseID.substring(0, kurseID.length() - 1); }

            // The four requests run one after another in a single try, so a failure in one skips
            // those after it and leaves them null. Results fetched before the failure are still
            // stored below.
            data = Utils.readJsonFromUrl("https://vocab-service.example/api/service/data.php?kid=" + URLEncoder.encode(kurseID, "UTF-8") + "&u=" + URLEncoder.encode(String.valueOf(sp.getString("LOGIN_NAME", "")), "UTF-8"));
            soundboard = Utils.readJsonFromUrl("https://vocab-service.example/api/libroaudio.json");
            tc = Utils.readJsonFromUrl("https://vocab-service.example/api/trading/cards.json");
            kurse = Utils.readJsonArrayFromUrl("https://vocab-service.example/api/service/whatKurse.php");

        } catch (FileNotFoundException ffe) {

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(data != null) {
            // Each result is committed on its own, so a partial success still updates the cache.
            // commit writes synchronously, on this background thread.
            editor.putString("content", data.toString());
            editor.commit();
        }

        if(soundboard != null) {
            editor.putString("soundboard", soundboard.toString());
            editor.commit();
        }

        if(tc != null) {
            editor.putString("tc", tc.toString());
            editor.commit();
        }

        if(kurse != null) {
            editor.putString("kurse", kurse.toString());
            editor.commit();
        }

        if(data != null && soundboard != null && kurse != null)
            worked = true;

    }
}
