/*
 * Lets the user unbox a trading card paid for with in-app currency. onCreate sends the stored
 * login through RedeemBucksAsync, and its futurerun callback reads the JSON reply. On "OK" it
 * takes the card id "cid", shows the cached card image, or caches it first, then swaps the spinner
 * for the image and the finish button and calls doKonfetti for confetti and applause. Any other
 * "msg" shows a toast and closes the screen, and so does a malformed reply.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.beldenor.philipp.libro.async.RedeemBucksAsync;
import de.beldenor.philipp.libro.utils.TradingCardUtils;

import java.io.IOException;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONException;
import org.json.JSONObject;

public class CardRedeemActivity extends AppCompatActivity
{
    ProgressBar loadingBar;
    TextView loadingText;
    ImageView cardView;
    KonfettiView kV;
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_redeem);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The "Splash" preferences hold LOGIN_NAME and LOGIN_PASS, which the chat screens read as
        // well; missing keys are sent as empty strings.
        sp = getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sp.edit();

        setTitle("Karten unboxing");

        kV = findViewById(R.id.viewKonfetti);

        loadingBar = findViewById(R.id.redeem_loading);
        loadingText = findViewById(R.id.redeem_loading_text);
        cardView = findViewById(R.id.redeem_cardimg);
        finishButton = findViewById(R.id.redeem_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // name, password and futurerun must all be set before execute(), because the callback
        // reads async.response once the request is done.
        final RedeemBucksAsync async = new RedeemBucksAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = async.response;
                try {
                    // getString throws JSONException when "msg" is absent, which falls to the
                    // outer catch and finishes the activity without a toast.
                    if(response.getString("msg").equals("OK")) {
                        final int cid = response.getInt("cid");
                        // Cached path: the bitmap already exists, so the reveal runs at once; the
                        // else branch runs the same reveal only after cacheCard reports
                        // completion.
                        if(TradingCardUtils.getTradingCardById(cid).getCachedCard() != null) {
                            // View changes are posted with runOnUiThread because futurerun gives
                            // no promise about which thread it runs on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cardView.setImageBitmap(TradingCardUtils.getTradingCardById(cid).getCachedCard());
                                    loadingBar.setVisibility(View.GONE);
                                    loadingText.setVisibility(View.GONE);
                                    cardView.setVisibility(View.VISIBLE);
                                    finishButton.setVisibility(View.VISIBLE);
                                    doKonfetti();
                                }
                            });
                        }else{
                            // cacheCard takes this activity as context and calls the runnable when
                            // caching ends; getCachedCard is read again inside, after that point.
                            TradingCardUtils.getTradingCardById(cid).cacheCard(CardRedeemActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cardView.setImageBitmap(TradingCardUtils.getTradingCardById(cid).getCachedCard());
                                            loadingBar.setVisibility(View.GONE);
                                            loadingText.setVisibility(View.GONE);
                                            cardView.setVisibility(View.VISIBLE);
                                            finishButton.setVisibility(View.VISIBLE);
                                            doKonfetti();
                                        }
                                    });
                                }
                            });
                        }
                    }else{
                        // The toast and finish() are posted to the UI thread together, so the
                        // message is queued before the screen closes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // "CNACC" gets the not-enough-L-Bucks text; every other non-OK
                                    // "msg" gets the generic failure text.
                                    if (response.getString("msg").equals("CNACC"))
                                        Toast.makeText(CardRedeemActivity.this, "Du hast nicht genug L-Bucks um die Karte zu unboxen!", Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(CardRedeemActivity.this, "Diese Aktion konnte leider nicht ausgeführt werden...", Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reached on every non-OK path, including a JSONException inside
                                // this runnable, so the user is never left on the spinner.
                                finish();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }

            }
        };
        async.execute();

    }

    /**
     * Streams rectangles and circles from a band 50px above the top edge and 50px wider than the
     * view on each side. It emits 300 particles a second for 10 s, each living 2 s with fade-out.
     * kV.getWidth() is read here, so the view must already be laid out; the callers run it after
     * the reveal.
     */
    public void doKonfetti() {
        kV.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, kV.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 10000L);

        // The applause asset sits inside the APK, so the player needs the descriptor's start
        // offset and length rather than the whole file. openFd throws IOException for a compressed
        // asset, and then only the sound is lost.
        try {
            AssetFileDescriptor descriptor = getAssets().openFd("applause.mp3");
            MediaPlayer player = new MediaPlayer();
            // The player is kept in no field, so releasing it in the completion listener is the
            // one place it gets freed.
            player.setOnCompletionListener(MediaPlayer::release);
            player.setDataSource(descriptor.getFileDescriptor(),descriptor.getStartOffset(),descriptor.getLength());
            descriptor.close();
            // prepare() blocks until the file is ready, so start() can follow at once.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
