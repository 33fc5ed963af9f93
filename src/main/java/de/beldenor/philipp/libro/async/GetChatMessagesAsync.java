/*
 * Loads the messages of one chat as a JSON array on an AsyncTask worker thread and stores them in
 * the public response field. Callers set username, password, chatID and, if wanted, offset and
 * limit, then execute the task. doInBackground fetches and afterwards runs futurerun on the same
 * thread if it is set. A missing result or an encoding failure is replaced by an empty array,
 * while JSON or other I/O errors return early with response still null.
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

public class GetChatMessagesAsync extends AsyncTask<Void, Void, Void> {

    public String username = null;
    public String password = null;
    public JSONArray response = null;
    public Runnable futurerun;
    /**
     * -1 means unset for both offset and limit, and the o or l parameter is then left out. With
     * offset 20 and limit 10 the query gains &o=20&l=10; with both defaults it gains nothing.
     */
    public int offset = -1;
    public int limit = -1;
    /**
     * Appended as a plain number, so an unset chatID is sent as c=-1.
     */
    public long chatID = -1;

    @Override
    protected Void doInBackground(Void... voids) {
        runGetChatMessages();
        if (futurerun != null) futurerun.run();
        return null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runGetChatMessages() {
        JSONArray chatMessages = null;
        try {
            chatMessages = Utils.readJsonArrayFromUrl(
                    "https://app.example/api/service/chatMessages.php?u="
                            + encode(username) +
                            "&p=" + encode(password) +
                            "&c=" + chatID +
                            (offset == -1 ? "" : "&o=" + offset) +
                            (limit == -1 ? "" : "&l=" + limit));
        } catch (FileNotFoundException e) {
            // nothing found; falls back to an empty list below
        } catch (JSONException e) {
            e.printStackTrace();
            return; // a failed answer leaves the response null
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (chatMessages != null) response = chatMessages;
        else {
            try {
                response = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
