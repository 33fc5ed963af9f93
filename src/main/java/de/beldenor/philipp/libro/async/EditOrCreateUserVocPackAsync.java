/*
 * Creates a new vocabulary pack or changes the name and language of an existing one, depending on
 * packID, and stores the service reply in response. The caller sets the credentials, packName and
 * langCode, plus packID only for an edit, and then executes the task. runCreation picks the script
 * to call, and futurerun runs afterwards on the worker thread.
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

public class EditOrCreateUserVocPackAsync extends AsyncTask<Void, Void, Void> {

    /**
     * The -1 default marks a new pack; any other value is treated as the id of the pack to edit.
     */
    public int packID = -1;
    public String name;
    public String password;
    public String packName;
    public String langCode;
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
            // Example: packID left at -1 calls the create script with no pid, while packID 7 calls
            // the edit script with pid=7. Both send lang and name encoded, and a null one is sent
            // as "null".
            if(packID == -1) {
                json = Utils.readJsonFromUrl("https://vocab-service.example/api/service/createUserVocPack.php?u=" + enc(name) + "&p=" + enc(password) + "&lang=" + enc(langCode) + "&name=" + enc(packName));
            } else {
                json = Utils.readJsonFromUrl("https://vocab-service.example/api/service/editUserVocPack.php?u=" + enc(name) + "&p=" + enc(password) + "&lang=" + enc(langCode) + "&name=" + enc(packName) + "&pid=" + packID);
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
