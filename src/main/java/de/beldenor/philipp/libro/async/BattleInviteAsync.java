/*
 * Sends a battle invitation to the player named in invite, naming the card, the attack and an
 * optional buff the inviter will use. The request runs in doInBackground, its JSON reply is stored
 * in response, and futurerun then runs on the worker thread. name, password and invite must all be
 * set before execute since each is URL-encoded.
 */
package de.beldenor.philipp.libro.async;

import android.os.AsyncTask;
import android.util.Log;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BattleInviteAsync extends AsyncTask<Void, Void, Void> {

    public JSONObject response;

    @Override
    protected Void doInBackground(Void... unused) {
        runInvite();

        if(futurerun != null) {
            futurerun.run();
        }

        return null;
    }

    public Runnable futurerun;
    public String name;
    public String password;
    public String invite;
    public int cardID;
    public int attackID;
    /**
     * Left at -1, the buid parameter is omitted from both the logged and the sent query.
     */
    public int buffID = -1;

    public void runInvite(){
        JSONObject json = null;

        try {

            // Debug log of the query built from the raw, unencoded values; it carries the user
            // name and invitee but not the password.
            Log.d("ERRORRRRR", "https://vocab-server.example/api/trading/scripts/battleInvite.php?u="+ name + "&i=" + invite
                    + "&cid=" + cardID + "&aid=" + attackID  + "" + (buffID == -1?"":"&buid="+buffID));

            // The text fields are URL-encoded as UTF-8 here, so spaces or ampersands in a name
            // cannot split the query; the numeric ids go in as decimal text.
            json = Utils.readJsonFromUrl("https://vocab-server.example/api/trading/scripts/battleInvite.php?u="+ URLEncoder.encode(name, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8") + "&i=" + URLEncoder.encode(invite, "UTF-8")
                    + "&cid=" + cardID + "&aid=" + attackID  + "" + (buffID == -1?"":"&buid="+buffID));
        } catch (FileNotFoundException e){

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any caught failure leaves json null, which selects the FAIL fallback reply.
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
