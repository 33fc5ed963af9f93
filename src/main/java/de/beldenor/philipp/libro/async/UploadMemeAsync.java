package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Uploads a meme: the picked file as the part "uploaded_file", or no file for a text meme
 * (sourceFileUri null). response is the server's JSON text, never null.
 */
public class UploadMemeAsync extends AsyncTask<Void, Void, Void> {

    public String name;
    public String password;
    public String description;
    public String sourceFileUri;
    public String response;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runUpload();
        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void runUpload() {
        try {
            response = Utils.postFile("https://vocab-service.example/api/service/uploadMeme.php?u=" + enc(name) + "&p=" + enc(password) + "&d=" + enc(description), sourceFileUri);
        } catch (IOException e) {
            e.printStackTrace();
            response = "{\"msg\": \"FAIL\"}";
        }
    }
}
