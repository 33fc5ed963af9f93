/*
 * Adds a vocabulary entry to pack packID, or edits entry vocID in that pack, and stores the reply
 * in response. Each request sends the German text, voc and a note. runCreation chooses create or
 * edit from vocID alone, and futurerun follows on the worker thread once response is set.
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

public class EditOrCreateUserVocPackVocAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Sent as pid in both branches, so a caller that leaves it at -1 sends pid=-1.
     */
    public int packID = -1;
    /**
     * -1 means the entry does not exist yet and must be created.
     */
    public int vocID = -1;
    public String name;
    public String password;
    public String germanText;
    public String voc;
    public String note;
    public JSONObject response;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runCreation();
        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runCreation() {
        JSONObject json;
        try{
            // Only vocID selects the branch: -1 creates a new entry and any other value edits that
            // entry. A null germanText, voc or note is sent as the word "null" because enc calls
            // String.valueOf.
            if(vocID == -1) {
                json = Utils.readJsonFromUrl("https://vocab-service.example/api/service/createUserVocPackVoc.php?u=" + enc(name) + "&p=" + enc(password) + "&de=" + enc(germanText) + "&voc=" + enc(voc) + "&n=" + enc(note) + "&pid=" + packID);
            } else {
                json = Utils.readJsonFromUrl("https://vocab-service.example/api/service/editUserVocPackVoc.php?u=" + enc(name) + "&p=" + enc(password) + "&de=" + enc(germanText) + "&voc=" + enc(voc) + "&n=" + enc(note) + "&pid=" + packID + "&vid=" + vocID);
            }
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
                response = new JSONObject("{\"msg\": \"FAIL\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
