/*
 * Lets the user accept a battle whose game ID comes from the launching intent, in two steps. step1
 * lists usable owned cards from the cached "USERCARDS" JSON in a two-column grid; tapping one
 * calls finishStep. finishStep switches to a loading layout and sends the game ID, the card ID and
 * the stored login through BattleAcceptAsync. The activity finishes when the server answers OK, or
 * at once when no usable card is owned.
 */
package de.beldenor.philipp.libro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.async.BattleAcceptAsync;
import de.beldenor.philipp.libro.obj.TradingCard;
import de.beldenor.philipp.libro.utils.TradingCardUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BattleAcceptActivity extends AppCompatActivity {

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    /**
     * Is -1 when the intent carries no gameID extra.
     */
    int gameID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        gameID = getIntent().getIntExtra("gameID", -1);

        step1();

    }

    public void step1() {
        // Each step sets the layout again because a ViewStub can be inflated only once; a fresh
        // layout gives a new stub to fill.
        setContentView(R.layout.activity_battle_accept);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Battle annehmen | Karte wählen");

        ViewStub stub = (ViewStub) findViewById(R.id.battle_accept_placeholder);
        stub.setLayoutResource(R.layout.battle_opponent_selection_buffcard_sel);
        View inflated = stub.inflate();

        final RecyclerView recycler = (RecyclerView) inflated.findViewById(R.id.battle_opponent_buffcard_recycler);

        final ArrayList<TradingCard> list = new ArrayList<TradingCard>();
        // The default "[]" makes a missing cache produce an empty list and so the early finish
        // below. Malformed JSON stops parsing at the bad entry and keeps the cards added before
        // it.
        String cache = sp.getString("USERCARDS", "[]");
        try {
            JSONArray array = new JSONArray(cache);
            for (int i=0; i < array.length(); i++) {
                JSONObject card = array.getJSONObject(i);
                // Only cards the user still holds at least one of are offered.
                if(card.getInt("amount") > 0) {
                    TradingCard tradingCard = TradingCardUtils.getTradingCardById(card.getInt("cardID"));
                    // cards of type 5 and 0 cannot be used to accept a battle
                    if(tradingCard.getType() != 5 && tradingCard.getType() != 0)
                        list.add(TradingCardUtils.getTradingCardById(card.getInt("cardID")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(list.isEmpty()) {
            Toast.makeText(this, "Du hast keine Karten um die Herausforderung anzunehmen!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The adapter gets a copy in the same order, so a clicked position indexes the same card
        // in list.
        recycler.setAdapter(new CardOverviewPreviewAdapter(this, new ArrayList<Object>(list), new CardOverviewPreviewAdapter.OnItemClicked() {
            @Override
            public void onItemClick(final int position) {
                TradingCard card = list.get(position);
                finishStep(card);
            }
        }));

        recycler.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
    }

    public void finishStep(TradingCard card) {
        setContentView(R.layout.activity_battle_accept);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Battle starten | Verbinde..");

        ViewStub stub = (ViewStub) findViewById(R.id.battle_accept_placeholder);
        stub.setLayoutResource(R.layout.battle_opponent_selection_loading);
        stub.inflate();

        final BattleAcceptAsync async = new BattleAcceptAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.gameID = gameID;
        async.cardID = card.getId();
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = async.response;
                try {
                    // Only an exact OK finishes the activity; any other msg leaves the loading
                    // screen shown. The toast is posted to the UI thread.
                    if(response.getString("msg").equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BattleAcceptActivity.this, "Herausforderung angenommen!", Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Runs on AsyncTask's default executor rather than the thread pool used elsewhere.
        async.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the activity without accepting the battle.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
