package de.beldenor.philipp.libro.async;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Grabs the first frame of the video at videoPath (a URL) into bmp; success tells whether it worked.
 */
public class RetrieveVideoFrameFromVideo extends AsyncTask<Void, Void, Void> {

    public String videoPath;
    public Bitmap bmp;
    public boolean success = false;
    public Runnable futurerun;

    @Override
    protected Void doInBackground(Void... voids) {
        runRetrieve();
        if(futurerun != null) {
            futurerun.run();
        }
        return null;
    }

    public void runRetrieve() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath, new HashMap<String, String>());
            bmp = retriever.getFrameAtTime();
            success = bmp != null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
