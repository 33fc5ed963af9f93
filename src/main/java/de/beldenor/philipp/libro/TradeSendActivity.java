/*
 * Hands over a collectible card by showing a QR code for a new server transaction and waiting for
 * another device to redeem it. onCreate reads cardID and amount from the intent, starts polling
 * and sends a NewTransactionAsync, whose reply supplies transactionID; that number is drawn as a
 * 500 by 500 QR bitmap. A Timer ticks every two seconds and, once transactionID is set, sends a
 * CheckTransactionAsync. A reply with msg OK and a non-empty useracc shows who received the card
 * and closes the screen. onResume starts polling, and onPause and onStop cancel it, so it runs
 * only while the screen is in front.
 */
package de.beldenor.philipp.libro;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import de.beldenor.philipp.libro.async.CheckTransactionAsync;
import de.beldenor.philipp.libro.async.NewTransactionAsync;
import de.beldenor.philipp.libro.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeSendActivity extends AppCompatActivity
{
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Holds -1 until the create request replies with an id; the polling task skips each tick while
     * it is -1.
     */
    int transactionID = -1;

    /**
     * Null whenever polling is off; startCheck and stopCheck use it as their on/off flag.
     */
    Timer timer = null;

    TextView tView;
    ImageView qrView;

    /**
     * Intent extras, -1 when absent; they are sent unchanged as strings, so a missing extra goes
     * out as "-1".
     */
    int cardID;
    int amount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_send);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Keeps the display on while the code is shown, so the other device can still scan it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle("Sammelkarte abgeben");

        tView = findViewById(R.id.qrInfoText);
        qrView = findViewById(R.id.qrCodeView);

        preferences = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = preferences.edit();


        cardID = getIntent().getIntExtra("cardID", -1);
        amount = getIntent().getIntExtra("amount", -1);

        // Polling starts before the transaction exists; its ticks do nothing until the callback
        // below fills in transactionID.
        startCheck();

        final NewTransactionAsync async = new NewTransactionAsync();

        async.name = preferences.getString("LOGIN_NAME", "");
        async.password = preferences.getString("LOGIN_PASS", "");
        async.futurerun = new Runnable()
        {
            @Override
            public void run()
            {
                JSONObject response = async.response;

                try
                {
                    // Any msg other than OK leaves transactionID at -1, so no code is shown and
                    // polling keeps skipping.
                    if(response.getString("msg").equals("OK")){
                        transactionID = response.getInt("id");

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                tView.setText("Generiere Libro-Code...");
                            }
                        });


                        //Generate QR Code
                        try
                        {
                            Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
                            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

                            // The QR content is the bare transaction number, which the receiving
                            // screen parses back with Integer.parseInt.
                            final Bitmap bitmap = Utils.textToImage("" + transactionID,  500, 500);

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    qrView.setImageBitmap(bitmap);
                                    tView.setText("Zum Übertragen mit anderer Libro-App scannen!");
                                }
                            });

                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }catch(JSONException ex){
                    ex.printStackTrace();
                }

            }
        };

        // Card and amount go as single-value strings; card 7 with amount 2 becomes "7" and "2".
        async.ids = "" + cardID;
        async.amounts = "" + amount;

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startCheck(){
        // This guard keeps onCreate and the onResume that follows it from each starting a Timer.
        if(timer == null){
            timer = new Timer();
            // The first tick runs at once, then one every 2000 ms; each tick sends a new request
            // whether or not the previous one has answered.
            timer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {

                    if(transactionID == -1){
                        return;
                    }

                    final CheckTransactionAsync async = new CheckTransactionAsync();
                    async.name = preferences.getString("LOGIN_NAME", "");
                    async.password = preferences.getString("LOGIN_PASS", "");
                    async.id = transactionID;

                    async.futurerun = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JSONObject response = async.response;

                            try
                            {
                                Log.d("asdasdasd", response.getString("msg"));

                                if(response.getString("msg").equals("OK")){

                                    Log.d("asdasdasd", response.getString("useracc"));

                                    // An OK reply with an empty useracc changes nothing, so the
                                    // next tick checks again.
                                    if(!response.getString("useracc").isEmpty()){

                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    // useracc is read again inside the UI runnable, so
                                                    // its JSONException has to be caught here as well.
                                                    Toast.makeText(TradeSendActivity.this, "Transaktion mit " + response.getString("useracc") + " abgeschlossen!", Toast.LENGTH_LONG).show();
                                                }catch(JSONException ex){
                                                    ex.printStackTrace();
                                                }
                                                finish();
                                            }
                                        });


                                    }

                                }


                            }catch(JSONException ex){
                                ex.printStackTrace();
                            }

                        }
                    };

                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                }
            }, 0, 2000L);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so it is dropped and the next startCheck creates a
     * fresh one.
     */
    public void stopCheck(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        // Restarts polling after onPause cancelled it; right after onCreate, the guard in
        // startCheck turns this call into a no-op.
        startCheck();
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        stopCheck();
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        stopCheck();
        super.onPause();
    }
}
