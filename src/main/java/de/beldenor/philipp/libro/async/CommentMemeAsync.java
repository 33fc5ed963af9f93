/*
 * Posts a comment on a meme, sending the credentials, the meme id pid and the comment text to the
 * comment service. The parsed reply is stored in response and futurerun is run on the worker
 * thread once the request is done. comment must be set before execute, as it is URL-encoded along
 * with name and password.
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

public class CommentMemeAsync extends AsyncTask<Void, Void, Void> {

    public JSONObject response;

    @Override
    protected Void doInBackground(Void... unused) {
        runComment();

        if(futurerun != null) {
            futurerun.run();
        }

        return null;
    }

    public Runnable futurerun;
    public String name;
    public String password;
    public int pid;
    /**
     * comment is free text, so it is URL-encoded as c, while pid goes in as a raw int.
     */
    public String comment;

    public void runComment(){
        JSONObject json = null;

        try {
            json = Utils.readJsonFromUrl("https://vocab-server.example/api/service/commentOnMeme.php?u="+ URLEncoder.encode(name, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8") + "&pid=" + pid + "&c=" + URLEncoder.encode(comment, "UTF-8"));
        } catch (FileNotFoundException e){

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each caught exception leaves json null, and the FAIL fallback keeps response usable by
        // the callback.
        if(json != null){
            response = json;
        }else{
            try {
                response = new JSONObject("{\"msg\": \"FAIL\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
