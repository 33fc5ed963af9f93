/*
 * Redeems a trade by scanning a QR code whose text is a transaction number. The activity listens
 * to a QRCodeReaderView; a numeric code pauses scanning by swapping in a no-op listener and then
 * sends a RedeemTransactionAsync with the stored login. An OK reply shows a success toast and
 * closes the screen. Any other msg shows an error and makes the activity the listener again, so
 * the next scan is handled.
 */
package de.beldenor.philipp.libro;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import de.beldenor.philipp.libro.async.RedeemTransactionAsync;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeReceiveActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener
{
    QRCodeReaderView qrreader;


    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_receive);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Sammelkarte scannen");

        // Same "Splash" preferences that supply LOGIN_NAME and LOGIN_PASS on the other screens.
        preferences = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = preferences.edit();

        qrreader = findViewById(R.id.qrdecoderview);
        qrreader.setOnQRCodeReadListener(this);
    }


    @Override
    public void onQRCodeRead(String text, PointF[] points)
    {

        // -1 marks a non-numeric code, so a scanned "-1" is rejected as well. For example, "42"
        // gives 42, while "abc" or "4.2" gives -1.
        int id = -1;

        try{
            id = Integer.parseInt(text);
        }catch(Exception ex){
            id = -1;
        }

        if(id != -1){

            // Swaps in an empty listener, so further frames of the same code do not start more
            // redemptions while this one is pending.
            qrreader.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener()
            {
                @Override
                public void onQRCodeRead(String s, PointF[] pointFS)
                {

                }
            });

            final RedeemTransactionAsync async = new RedeemTransactionAsync();
            async.name = preferences.getString("LOGIN_NAME", "");
            async.password = preferences.getString("LOGIN_PASS", "");
            async.id = id;
            async.futurerun = new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject response = async.response;

                    try
                    {
                        // The callback may run off the main thread, so the toasts, finish() and
                        // re-registering the listener are posted with runOnUiThread.
                        if(response.getString("msg").equals("OK")){
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(TradeReceiveActivity.this, "Transaktion abgeschlossen!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });



                        }else{
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(TradeReceiveActivity.this, "Transaktion fehlerhaft!", Toast.LENGTH_LONG).show();
                                    qrreader.setOnQRCodeReadListener(TradeReceiveActivity.this);
                                }
                            });

                        }

                    }catch(JSONException ex){
                        ex.printStackTrace();
                    }

                }
            };

            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Toast.makeText(this, "Kein Libro-Code!", Toast.LENGTH_LONG).show();
            // The activity stays the listener, so scanning goes on after an invalid code.
            qrreader.setOnQRCodeReadListener(TradeReceiveActivity.this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true without inflating any items, so the menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }



}
