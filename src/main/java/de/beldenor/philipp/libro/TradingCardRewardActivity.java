/*
 * Runs the claim request when the screen is created. On success it looks up the awarded card and
 * makes sure its image is rendered, then swaps the loading views for the card and the finish
 * button and plays confetti and applause. The request's callback runs on the task's background
 * thread, so every view change is posted to the UI thread. A JSON error is only logged, and the
 * loading views stay as they are.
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

import de.beldenor.philipp.libro.async.AddLootcardAsync;
import de.beldenor.philipp.libro.obj.TradingCard;
import de.beldenor.philipp.libro.utils.TradingCardUtils;

import java.io.IOException;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Claims the free card through AddLootcardAsync with the stored login and reveals the card with id
 * "cid" as CardRedeemActivity does. Any answer but "OK" shows a toast and closes.
 */
public class TradingCardRewardActivity extends AppCompatActivity {

    ProgressBar loadingBar;
    TextView loadingText;
    ImageView cardView;
    KonfettiView kV;
    /**
     * The "Splash" preferences, from which the stored login name and password are read.
     */
    SharedPreferences sp;

    Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reveal below hides this layout's loading bar and text and makes the card image and
        // finish button visible.
        setContentView(R.layout.activity_card_redeem);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        sp = getSharedPreferences("Splash", Context.MODE_PRIVATE);

        setTitle("Gratis-Karte");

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

        final AddLootcardAsync async = new AddLootcardAsync();
        // Empty strings are sent when no login is stored.
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        // Runs on the task's background thread after the request. The card lookup and the
        // cacheCard call start from there.
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = async.response;
                try {
                    // A missing "msg" or "cid" key throws JSONException into the catch below. No
                    // toast is shown then, and the screen stays on loading.
                    if (response.getString("msg").equals("OK")) {
                        final TradingCard card = TradingCardUtils.getTradingCardById(response.getInt("cid"));
                        // reveal may run on the task's thread or on whatever thread cacheCard
                        // calls back on, so it posts all its view work to the UI thread.
                        final Runnable reveal = new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // getCachedCard is read when reveal runs, after caching,
                                        // not when reveal was built.
                                        cardView.setImageBitmap(card.getCachedCard());
                                        loadingBar.setVisibility(View.GONE);
                                        loadingText.setVisibility(View.GONE);
                                        cardView.setVisibility(View.VISIBLE);
                                        finishButton.setVisibility(View.VISIBLE);
                                        // Runs after the views change. doKonfetti reads kV's width
                                        // to place the emitter.
                                        doKonfetti();
                                    }
                                });
                            }
                        };
                        // cacheCard runs its callback only when it loads the picture, so a card
                        // that is cached already is shown at once.
                        if (card.getCachedCard() != null) {
                            reveal.run();
                        } else {
                            card.cacheCard(TradingCardRewardActivity.this, reveal);
                        }
                    } else {
                        // Any "msg" other than "OK" ends here. The toast and finish both run on
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TradingCardRewardActivity.this, "Diese Aktion konnte leider nicht ausgeführt werden...", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Uses AsyncTask's default serial executor.
        async.execute();
    }

    /**
     * The same confetti and applause as CardRedeemActivity's reveal.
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

        try {
            // openFd works only on an asset stored uncompressed. If it throws, the IOException
            // catch logs it and the applause is skipped.
            AssetFileDescriptor descriptor = getAssets().openFd("applause.mp3");
            MediaPlayer player = new MediaPlayer();
            // Offset and length select the asset's span inside the larger file that openFd
            // describes.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // Synchronous prepare. The data is a local asset, so no network wait is involved.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
