/*
 * Checks name and password against the login endpoint on a background thread, stores the JSON
 * answer and then runs futurerun on that same thread.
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

/**
 * response stays null when the server can't be reached, so LoginDialog tells that apart from wrong credentials.
 */
public class LoginAsync extends AsyncTask<Void, Void, Void> {

    public String name;
    public String password;
    public JSONObject response;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        // futurerun runs only after runLogin returns, so response is final when it is read. The
        // thread is still the background one.
        runLogin();
        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        // A null name or password is sent as the text "null".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runLogin() {
        JSONObject json;
        try{
            json = Utils.readJsonFromUrl("https://vocab-service.example/api/service/login.php?u=" + enc(name) + "&p=" + enc(password));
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

        // Unlike the like and meme information tasks, no FAIL object is substituted here, so every
        // failure above leaves response null.
        response = json;
    }
}
