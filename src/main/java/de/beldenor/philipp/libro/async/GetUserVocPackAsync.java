/*
 * Downloads one pack, chosen by packID, as a JSON array on an AsyncTask worker thread. There is no
 * fallback: response is set only when the fetch yields an array and otherwise stays null.
 * futurerun runs afterwards on the same thread and can see either case.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetUserVocPackAsync extends AsyncTask<Void, Void, Void> {

    public JSONArray response = null;
    public Runnable futurerun;
    /**
     * Left unset, the int defaults to 0 and is sent as pid=0.
     */
    public int packID;

    @Override
    protected Void doInBackground(Void... voids) {
        runPackDownload();
        if (futurerun != null) futurerun.run();
        return null;
    }

    public void runPackDownload() {
        JSONArray pack = null;
        try {
            pack = Utils.readJsonArrayFromUrl(
                    "https://app.example/api/service/userVocPack.php?" +
                            "pid=" +
                            packID);
        } catch (FileNotFoundException e) {
            // nothing found; the response stays null
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (pack != null) response = pack;
    }
}
