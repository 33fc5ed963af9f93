package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Uploads the picture at sourceFileUri as the user's profile picture (part "uploaded_file").
 */
public class UploadPBAsync extends AsyncTask<Void, Void, Void> {

    public String name;
    public String password;
    public String sourceFileUri;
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
            Utils.postFile("https://vocab-service.example/api/service/uploadPB.php?u=" + enc(name) + "&p=" + enc(password), sourceFileUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
