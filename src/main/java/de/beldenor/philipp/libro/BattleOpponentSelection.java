/*
 * Walks the player through starting a battle in four screens inside one activity: choose an
 * opponent from a live name search, choose one of four attacks of the card given by the "cardID"
 * extra, optionally choose a buff card from the stored inventory, then send the invite and close.
 * Each step method sets the same base layout again, inflates its own layout into the ViewStub and
 * records its number in step, which onBackPressed uses to go back a screen. The selections are
 * kept in fields (opponent, attackID, buffcard, usebuffcard) until finishStep reads them. Network
 * calls go through async helpers whose futurerun callback hands the parsed response back to this
 * class.
 */
package de.beldenor.philipp.libro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import de.beldenor.philipp.libro.async.BattleInviteAsync;
import de.beldenor.philipp.libro.async.GetUsernamesAsync;
import de.beldenor.philipp.libro.obj.TradingCard;
import de.beldenor.philipp.libro.utils.TradingCardUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BattleOpponentSelection extends AppCompatActivity {


    TextInputEditText searchET;
    RecyclerView searchRV;

    /**
     * Preferences file "Splash"; read here for LOGIN_NAME, LOGIN_PASS and the USERCARDS inventory
     * JSON.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    BattleOpponentSelectionSearchAdapter searchAdapter;

    /**
     * Card the battle is started with, from the intent extra; -1 when the extra is missing.
     */
    int cardID;
    /**
     * Chosen attack, 1-based (1 to 4), matching the index + 1 of the ability list shown in step2.
     */
    int attackID;
    TradingCard buffcard = null;
    /**
     * Only when true is buffcard's id sent with the invite; choosing the first, placeholder entry
     * in step3 leaves it unchanged.
     */
    boolean usebuffcard = false;

    String opponent = "";

    /**
     * Current screen: 0 before step1 ran, 1 to 3 for the selection screens, 4 while the invite is
     * being sent.
     */
    int step = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("Splash",MODE_PRIVATE);
        editor = sp.edit();

        cardID = getIntent().getIntExtra("cardID",-1);


       step1();
    }

    public void step1(){
        step = 1;
        // Each step replaces the whole content view, so the toolbar and the ViewStub are new
        // objects and must be set up again here.
        setContentView(R.layout.activity_battle_opponent_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Battle starten | Gegner w\u00E4hlen");

        ViewStub placeholder = (ViewStub) findViewById(R.id.battle_sel_placeholder);
        placeholder.setLayoutResource(R.layout.battle_opponent_select_search);
        View inflated = placeholder.inflate();

        searchRV = (RecyclerView) inflated.findViewById(R.id.battle_opponent_search_recycler);
        searchET = (TextInputEditText) inflated.findViewById(R.id.battle_opponent_search_inputET);

        // With no opponent yet, a single space is searched so the list is filled before the user
        // types; otherwise the earlier name is put back into the field and searched again.
        if(opponent.isEmpty()) {
            loadResults(" ");
        }
        else{
            searchET.setText(opponent);
            loadResults(opponent);
        }

        // Runs a new search after every edit, so typing "abc" starts three requests, one per
        // character.
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               loadResults(searchET.getText().toString());
            }
        });
    }

    /**
     * Starts a username search on the server; when it completes, futurerun reads the JSON array
     * from the async object and passes it to parseNames, and a null response leaves the list as it
     * was.
     */
    public void loadResults(String userToSearch){
        final GetUsernamesAsync async = new GetUsernamesAsync();
        async.userToSearch = userToSearch;

        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray response = async.response;
                if(response != null){
                    parseNames(response);
                }
            }
        };

        async.execute();
    }

    /**
     * Reads the "name" of each object in the array and hands the collected list to
     * refreshRecycler; an entry without a string "name" is skipped without dropping the others.
     */
    public void parseNames(JSONArray response){
        ArrayList<String> names = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            try{
                JSONObject current = response.getJSONObject(i);
                String name = current.getString("name");

                //Own name should not be shown
                if(name.equalsIgnoreCase(sp.getString("LOGIN_NAME",""))) continue;

                names.add(name);
            }
            catch (JSONException e){
                e.printStackTrace();
            }

        }
        refreshRecycler(names);
    }

    /**
     * Can be called off the UI thread, so view work and the swap of results are posted with
     * runOnUiThread. The adapter is created once and afterwards only has its results swapped.
     */
    public void refreshRecycler(ArrayList<String> names){
        // On later calls the names argument reaches the adapter only through the results swap
        // below.
        if(searchAdapter == null) searchAdapter = new BattleOpponentSelectionSearchAdapter(this,names);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Attached again on every call because step1 inflates a new RecyclerView when the
                // user comes back, while the adapter object is kept.
                searchRV.setAdapter(searchAdapter);
                searchRV.setLayoutManager(new LinearLayoutManager(BattleOpponentSelection.this));
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchAdapter.results = names;
                searchAdapter.notifyDataSetChanged();
            }
        });



    }



    /**
     * Shows the card's first four abilities with their power values and waits for one to be
     * tapped; the card must have at least four abilities and four powers, otherwise get(3) throws.
     */
    public void step2(){
        step = 2;
        setContentView(R.layout.activity_battle_opponent_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Battle starten | Attacke w\u00E4hlen");

        ViewStub placeholder = (ViewStub) findViewById(R.id.battle_sel_placeholder);
        placeholder.setLayoutResource(R.layout.battle_opponent_selection_attack);
        placeholder.inflate();

        ArrayList<String> abilities = TradingCardUtils.getTradingCardById(cardID).getAbilities();

        TextView attack1 = (TextView) findViewById(R.id.cardAttackText1);
        TextView attack2 = (TextView) findViewById(R.id.cardAttackText2);
        TextView attack3 = (TextView) findViewById(R.id.cardAttackText3);
        TextView attack4 = (TextView) findViewById(R.id.cardAttackText4);

        ImageView card = (ImageView) findViewById(R.id.battle_opponent_attack_card);


        // Each line reads "ability (powerIQ)", e.g. an ability with power 30 shows as "name
        // (30IQ)".
        attack1.setText(abilities.get(0) + " (" + TradingCardUtils.getTradingCardById(cardID).getAbilitypowers().get(0) + "IQ)");
        attack2.setText(abilities.get(1) + " (" + TradingCardUtils.getTradingCardById(cardID).getAbilitypowers().get(1) + "IQ)");
        attack3.setText(abilities.get(2) + " (" + TradingCardUtils.getTradingCardById(cardID).getAbilitypowers().get(2) + "IQ)");
        attack4.setText(abilities.get(3) +  " (" + TradingCardUtils.getTradingCardById(cardID).getAbilitypowers().get(3) + "IQ)");

        card.setImageBitmap(TradingCardUtils.getTradingCardById(cardID).getCachedCard());

        CardView cV1 = (CardView) findViewById(R.id.cardAttack1v);
        CardView cV2 = (CardView) findViewById(R.id.cardAttack2v);
        CardView cV3 = (CardView) findViewById(R.id.cardAttack3v);
        CardView cV4 = (CardView) findViewById(R.id.cardAttack4v);

        // Each tap stores its 1-based attack number, greys that card and moves straight on to
        // step3.
        cV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attackID = 1;
                cV1.setBackgroundColor(Color.LTGRAY);
                step3();
            }
        });
        cV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attackID = 2;
                cV2.setBackgroundColor(Color.LTGRAY);
                step3();
            }
        });
        cV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attackID = 3;
                cV3.setBackgroundColor(Color.LTGRAY);
                step3();
            }
        });
        cV4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attackID = 4;
                cV4.setBackgroundColor(Color.LTGRAY);
                step3();
            }
        });


    }

    /**
     * Lists the buff cards the player owns, with a fixed "continue without" entry first; tapping
     * any entry calls finishStep.
     */
    public void step3(){
        step = 3;
        setContentView(R.layout.activity_battle_opponent_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Battle starten | Buffkarte w\u00E4hlen");

        ViewStub placeholder = (ViewStub) findViewById(R.id.battle_sel_placeholder);
        placeholder.setLayoutResource(R.layout.battle_opponent_selection_buffcard_sel);
        placeholder.inflate();

        // The buff card list; the field searchRV still points at the opponent search list.
        RecyclerView buffRV = findViewById(R.id.battle_opponent_buffcard_recycler);

        // Holds mixed types: a String at index 0, TradingCard objects after it, so position 0 must
        // never be cast.
        ArrayList<Object> cards = new ArrayList<>();

        cards.add("Ohne Buffkarte fortfahren");

        // Expected to be an array of objects with "cardID" and "amount"; the default "[]" leaves
        // only the placeholder entry.
        String inventory = sp.getString("USERCARDS","[]");

        try {
            JSONArray ownedIDs = new JSONArray(inventory);

            for (int i = 0; i < ownedIDs.length(); i++) {
                JSONObject card = ownedIDs.getJSONObject(i);

                // Only cards with a positive amount and type 5 are offered, e.g.
                // {"cardID":7,"amount":0} is skipped.
                if(card.getInt("amount") > 0 && TradingCardUtils.getTradingCardById(card.getInt("cardID")).getType() == 5)
                    cards.add(TradingCardUtils.getTradingCardById(card.getInt("cardID")));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        CardOverviewPreviewAdapter adapter = new CardOverviewPreviewAdapter(this, cards, new CardOverviewPreviewAdapter.OnItemClicked() {
            @Override
            public void onItemClick(int position) {
                Object target = cards.get(position);
                if(position == 0) finishStep();
                else {
                    usebuffcard = true;
                    buffcard = (TradingCard) target;
                    finishStep();
                }
            }
        });

        buffRV.setAdapter(adapter);

        // Two columns, scrolling vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2,RecyclerView.VERTICAL, false);
        buffRV.setLayoutManager(layoutManager);


    }

    /**
     * Shows the loading layout and sends the invite with the stored credentials and all choices;
     * step 4 makes back presses do nothing while it runs, and every result closes the activity.
     */
    public void finishStep(){
        step = 4;
        setContentView(R.layout.activity_battle_opponent_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Battle starten | Verbinde..");

        ViewStub placeholder = (ViewStub) findViewById(R.id.battle_sel_placeholder);
        placeholder.setLayoutResource(R.layout.battle_opponent_selection_loading);
        placeholder.inflate();

        final BattleInviteAsync async = new BattleInviteAsync();
        async.name = sp.getString("LOGIN_NAME","");
        async.password = sp.getString("LOGIN_PASS","");
        async.invite = opponent;
        async.cardID = cardID;
        async.attackID = attackID;
        // Without a buff card, buffID is not set at all on the request object.
        if(usebuffcard) async.buffID = buffcard.getId();

        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = async.response;

                try {
                    // Only a "msg" of exactly "OK" counts as success. Any other message is logged
                    // and shown as an error, as is a response without "msg", and every outcome
                    // closes the activity.
                    if(response.getString("msg").equals("OK")){
                        // The toast is posted to the UI thread since the callback may run
                        // elsewhere, while finish() is called directly.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BattleOpponentSelection.this,"Herausforderung gesendet!",Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();

                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("ERRORRRRR",response.getString("msg"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(BattleOpponentSelection.this,"Beim Senden der Herausforderung ist etwas schief gelaufen..",Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(BattleOpponentSelection.this,"Beim Senden der Herausforderung ist etwas schief gelaufen..",Toast.LENGTH_LONG).show());
                    finish();
                }
            }
        };


        async.execute();

    }

    /**
     * Shows a non-cancelable alert whose only button starts the Splash activity and closes this
     * one.
     */
    public void showCardUnsupportedError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kritischer Fehler!").setMessage("Du hast eine Karte im Deck, die nicht bekannt ist. Versuche die App neuzustarten oder Jonas zu kontaktieren.").setPositiveButton("Neustarten", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //HARD RESTART
                Intent mStartActivity = new Intent(BattleOpponentSelection.this, Splash.class);
                startActivity(mStartActivity);
                finish();

            }


        }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the whole activity from any step, unlike the back key.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes one screen back from steps 2 and 3, leaves the activity from 0 or 1, and is
        // swallowed in step 4.
        if(step == 0 || step == 1) super.onBackPressed();
        else if(step == 2) step1();
        else if(step == 3) step2();
        else if(step == 4) return;
    }
}
