/*
 * Shows one battle for the logged-in player, picked by the gameID intent extra from the battle
 * list the server returns. Depending on the battle's turn flags, it either replays the previous
 * round as typed text with sound and shake effects and then shows attack selection, or shows
 * attack selection straight away. Each server request object gets the stored login name and
 * password and a futurerun callback that reads its response JSON, then uses runOnUiThread before
 * changing views. battle, the two card bitmaps and buffCards are shared between these steps. Calls
 * run in the order setup, setup2, animateLastRound, animate, animateStep2 (once per replay stage),
 * letDoTurn, selectAttack, and the activity finishes once a turn is accepted.
 */
package de.beldenor.philipp.libro;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import com.hanks.htextview.base.AnimationListener;
import com.hanks.htextview.base.HTextView;
import com.hanks.htextview.typer.TyperTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.beldenor.philipp.libro.async.BattleCardsUsedAsync;
import de.beldenor.philipp.libro.async.BattleDoTurnAsync;
import de.beldenor.philipp.libro.async.BattleListAsync;
import de.beldenor.philipp.libro.async.BattleRoundInfoAsync;
import de.beldenor.philipp.libro.obj.Battle;
import de.beldenor.philipp.libro.obj.TradingCard;
import de.beldenor.philipp.libro.utils.TradingCardUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In every layout, user1 of the battle is drawn on the "opp" side (arena_opp_*) and user2 on the
 * "usr" side, whichever of them is logged in.
 */
public class BattleFieldActivity extends AppCompatActivity {

    /**
     * Created on first use by getHandlerThreadHandler, backed by the "fonts" HandlerThread; font
     * callbacks are delivered on it and onDestroy quits its looper.
     */
    private Handler mHandler;

    /**
     * Holds LOGIN_NAME, LOGIN_PASS and the USERCARDS JSON read throughout this activity; each
     * lookup falls back to "" or "[]".
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    /**
     * -1 when the intent carries no "gameID" extra; setup only goes on when a listed battle has
     * exactly this ID.
     */
    int gameID;

    /**
     * Stays null until setup finds the matching battle; setup2 and every later step read it
     * without a null check.
     */
    Battle battle = null;

    /**
     * Picasso holds Target objects only through weak references, so keeping them in fields stops
     * the callbacks from being garbage-collected before the load completes.
     */
    Target opponentTarget;
    Target userTarget;

    /**
     * Cached so that each later setContentView, which creates fresh ImageViews, can apply the
     * pictures again; a value stays null while loading or after a failed load.
     */
    Bitmap u1bitmap = null;
    Bitmap u2bitmap = null;

    /**
     * Buff cards (type 5) the player owns at least one of; spinner position p (p >= 1) maps to
     * buffCards.get(p - 1), because position 0 is the "no selection" entry.
     */
    ArrayList<TradingCard> buffCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle_field);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Battle spielen");

        // Same preferences file that holds the login data stored under "Splash".
        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        gameID = getIntent().getIntExtra("gameID", -1);
        // The initial layout stays on screen until setup2 replaces it, or for good when it is not
        // the player's turn.
        setup();
    }

    /**
     * Looks up both cards synchronously, then starts two independent picture loads; Picasso's
     * into() must be called on the main thread, so the loads are posted there whatever thread
     * calls this method.
     */
    public void startImageLoading(int u1cid, int u2cid) {
        final TradingCard user1card = TradingCardUtils.getTradingCardById(u1cid);
        final TradingCard user2card = TradingCardUtils.getTradingCardById(u2cid);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // user1's card picture goes to the opponent image; u1bitmap is stored before the
                // view update so that a layout swapped in later still gets the picture.
                Picasso.get().load(user1card.getPicUrl()).into(opponentTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        u1bitmap = bitmap;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Any exception while setting the view, for example when the
                                // current layout has no arena_opp_img, is ignored; letDoTurn,
                                // animateLastRound and animate apply u1bitmap again after their
                                // own layout swap.
                                try {
                                    ImageView oppImg = findViewById(R.id.arena_opp_img);
                                    oppImg.setImageBitmap(bitmap);
                                }catch (Exception e) {
                                }
                            }
                        });
                    }
                    // On failure nothing is stored, so u1bitmap stays null and the image views
                    // keep their layout default.
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

                // Same as the load above, but for user2's card, the user-side image and u2bitmap.
                Picasso.get().load(user2card.getPicUrl()).into(userTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        u2bitmap = bitmap;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ImageView usrImg = findViewById(R.id.arena_usr_img);
                                    usrImg.setImageBitmap(bitmap);
                                }catch (Exception e) {
                                }
                            }
                        });
                    }
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            }
        });
    }

    /**
     * Fetches every battle of the logged-in user and rebuilds the one whose ID matches gameID;
     * network work runs in BattleListAsync and the parsing happens in its futurerun.
     */
    public void setup() {
        //Battle laden, um Daten zu haben
        final BattleListAsync async = new BattleListAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject object = async.response;
                try {
                    // A msg other than "OK" ends the callback with nothing shown; a missing or
                    // mistyped key throws JSONException, which is only printed.
                    String msg = object.getString("msg");
                    if (msg.equals("OK")) {
                        JSONArray arr = object.getJSONArray("battles");
                        for (int i = 0; i < arr.length(); i++){
                            JSONObject obj = arr.getJSONObject(i);
                            int id = obj.getInt("ID");
                            // Entries for other games are skipped, so an empty list or one with no
                            // match leaves battle null.
                            if (id != gameID)
                                continue;
                            String user1 = obj.getString("USER1");
                            String user2 = obj.getString("USER2");
                            int u1cid = obj.getInt("USER1CID");
                            int u2cid = obj.getInt("USER2CID");
                            // Picture loading starts before the remaining fields are parsed, so
                            // the pictures still load if a later key is missing and battle stays
                            // null.
                            startImageLoading(u1cid, u2cid);
                            int u1p = obj.getInt("USER1P");
                            int u2p = obj.getInt("USER2P");
                            int round = obj.getInt("ROUND");
                            String winner = obj.getString("WINNER");
                            // The server sends STARTED as an integer: only 1 counts as started,
                            // and any other value as not started.
                            boolean started = obj.getInt("STARTED") == 1;
                            String last = obj.getString("LAST");
                            // TURN and OTHERTURN are read as JSON booleans; setup2 decides what to
                            // show from these two flags.
                            boolean turn = obj.getBoolean("TURN");
                            boolean otherturn = obj.getBoolean("OTHERTURN");
                            battle = new Battle(id, user1, user2, u1cid, u2cid, u1p, u2p, round, winner, started, last, turn, otherturn);
                            break;
                        }
                        // setup2 runs once after the scan, and only when msg is OK and an entry's
                        // ID equals gameID. battle holds the first such entry.
                        if (battle != null)
                            setup2();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        async.execute();
    }

    /**
     * TURN true and OTHERTURN true: replay last round, then select an attack. TURN true and
     * OTHERTURN false: select an attack only. TURN false: nothing changes. Both branches swap
     * layouts, so they run through runOnUiThread.
     */
    public void setup2() {
        if (battle.isOtherturn() && battle.isTurn()) {
            //Animieren, dann Attacke wählen
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animateLastRound();
                }
            });
        }else if (!battle.isOtherturn() && battle.isTurn()) {
            //Nur Attacke wählen
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    letDoTurn();
                }
            });
        }
    }

    /**
     * Swaps to the attack-selection layout, applies pictures, font, names and IQ, labels four
     * attack buttons from the player's own card, enables the unused ones after a server check, and
     * fills the buff spinner from stored cards.
     */
    public void letDoTurn() {
        setContentView(R.layout.battle_arena_sel);

        TextView oppName = findViewById(R.id.arena_opp_name);
        TextView usrName = findViewById(R.id.arena_usr_name);
        TextView oppIQ = findViewById(R.id.arena_opp_iq);
        TextView usrIQ = findViewById(R.id.arena_usr_iq);
        ImageView oppImg = findViewById(R.id.arena_opp_img);
        ImageView usrImg = findViewById(R.id.arena_usr_img);
        TyperTextView infoBoxText = findViewById(R.id.arena_text);
        ConstraintLayout infoBox = findViewById(R.id.arena_infoBox);
        Spinner buffSel = findViewById(R.id.arena_sel_buff_sel);


        // setContentView has just created new ImageViews, so the cached bitmaps must be set again;
        // a null bitmap means its load has not finished and the view keeps its default.
        if (u1bitmap != null)
            oppImg.setImageBitmap(u1bitmap);
        if (u2bitmap != null)
            usrImg.setImageBitmap(u2bitmap);

        Button sel1 = findViewById(R.id.arena_sel_1);
        Button sel2 = findViewById(R.id.arena_sel_2);
        Button sel3 = findViewById(R.id.arena_sel_3);
        Button sel4 = findViewById(R.id.arena_sel_4);

        // Asynchronous VT323 font request; the callback runs on the "fonts" handler thread and
        // sets the font on views captured from this layout.
        FontsContractCompat.requestFont(this, new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", "name=VT323&weight=400&italic=0", R.array.com_google_android_gms_fonts_certs), new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                //Buttons unten
                sel1.setTypeface(typeface);
                sel2.setTypeface(typeface);
                sel3.setTypeface(typeface);
                sel4.setTypeface(typeface);


                TextView vs = findViewById(R.id.arena_vs);
                vs.setTypeface(typeface);
                TextView textBuff = findViewById(R.id.arena_sel_buff_text);
                textBuff.setTypeface(typeface);

                //Namen
                oppName.setTypeface(typeface);
                usrName.setTypeface(typeface);

                //IQ
                oppIQ.setTypeface(typeface);
                usrIQ.setTypeface(typeface);
            }
        }, getHandlerThreadHandler());

        //Namen + IQ
        oppName.setText(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getCardName()+" ("+battle.getUser1()+")");
        usrName.setText(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getCardName()+" ("+battle.getUser2()+")");

        // Total card power with "IQ" appended, e.g. a total power of 120 shows "120IQ".
        oppIQ.setText(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getTotalPower()+"IQ");
        usrIQ.setText(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getTotalPower()+"IQ");

        // The login name is compared to user1 case-insensitively: a match labels the buttons with
        // user1's card abilities, otherwise with user2's. Button n shows ability n-1 and its
        // power, e.g. "Name (40IQ)", so the card needs at least four entries in both lists, or get
        // throws IndexOutOfBoundsException.
        if (battle.getUser1().equalsIgnoreCase(sp.getString("LOGIN_NAME", ""))) {
            sel1.setText(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilities().get(0) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilitypowers().get(0))+"IQ)");
            sel2.setText(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilities().get(1) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilitypowers().get(1))+"IQ)");
            sel3.setText(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilities().get(2) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilitypowers().get(2))+"IQ)");
            sel4.setText(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilities().get(3) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser1cid()).getAbilitypowers().get(3))+"IQ)");
        }else {
            sel1.setText(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilities().get(0) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilitypowers().get(0))+"IQ)");
            sel2.setText(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilities().get(1) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilitypowers().get(1))+"IQ)");
            sel3.setText(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilities().get(2) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilitypowers().get(2))+"IQ)");
            sel4.setText(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilities().get(3) + " ("+String.valueOf(TradingCardUtils.getTradingCardById(battle.getUser2cid()).getAbilitypowers().get(3))+"IQ)");
        }
        // All four stay disabled and without listeners until the used-attacks response arrives;
        // with a failed or non-"OK" response they never become usable.
        sel1.setEnabled(false);
        sel2.setEnabled(false);
        sel3.setEnabled(false);
        sel4.setEnabled(false);

        // Asks the server which attacks the player already used in this battle; each entry's
        // ATTACKID is 1-based, matching button order.
        final BattleCardsUsedAsync cardAsync = new BattleCardsUsedAsync();
        cardAsync.name = sp.getString("LOGIN_NAME", "");
        cardAsync.password = sp.getString("LOGIN_PASS", "");
        cardAsync.gameID = gameID;
        cardAsync.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject obj = cardAsync.response;
                ArrayList<Integer> usedAttacks = new ArrayList();

                try {
                    String msg = obj.getString("msg");
                    // Only an "OK" response enables anything; otherwise the buttons stay disabled.
                    if (msg.equals("OK")) {
                        JSONArray array = obj.getJSONArray("cards");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            usedAttacks.add(o.getInt("ATTACKID"));
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Only enable attacks that have not been used yet
                                if (!usedAttacks.contains(1)) {
                                    // Each button sends its own 1-based id; e.g. usedAttacks [2,
                                    // 4] enables only buttons 1 and 3.
                                    sel1.setEnabled(true);
                                    sel1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            selectAttack(1);
                                        }
                                    });
                                }
                                if (!usedAttacks.contains(2)) {
                                    sel2.setEnabled(true);
                                    sel2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            selectAttack(2);
                                        }
                                    });
                                }
                                if (!usedAttacks.contains(3)) {
                                    sel3.setEnabled(true);
                                    sel3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            selectAttack(3);
                                        }
                                    });
                                }
                                if (!usedAttacks.contains(4)) {
                                    sel4.setEnabled(true);
                                    sel4.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            selectAttack(4);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        cardAsync.execute();

        //BuffSel
        buffCards = new ArrayList<>();

        // USERCARDS is a JSON array of objects with "cardID" and "amount"; the default "[]" leaves
        // buffCards empty. Cards with amount > 0 and type 5 are kept in stored order, and a parse
        // error keeps whatever was added before it.
        String jsonString = sp.getString("USERCARDS", "[]");
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getInt("amount") > 0) {
                    TradingCard card = TradingCardUtils.getTradingCardById(obj.getInt("cardID"));
                    if (card.getType() == 5) {
                        buffCards.add(card);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The spinner lists the placeholder at index 0, then one entry per buff card in buffCards
        // order, e.g. "Card (+30IQ)"; this order is what selectAttack relies on for its p - 1
        // lookup.
        if (!buffCards.isEmpty()) {
            ArrayList<String> buffNames = new ArrayList<>();
            buffNames.add("KEINE AUSWAHL");
            for (TradingCard card : buffCards) {
                buffNames.add(card.getCardName() +" (+"+card.getTotalPower() +"IQ)");
            }
            // spinner_battle_sel draws the closed spinner, while the open list uses the platform's
            // simple dropdown item.
            ArrayAdapter<String> strArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_battle_sel, buffNames);
            strArrayAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            buffSel.setAdapter(strArrayAdapter);
            buffSel.setSelection(0);
        }else {
            // With no buff cards, the spinner and its label are hidden; selectAttack then sets no
            // buff.
            buffSel.setVisibility(View.GONE);
            findViewById(R.id.arena_sel_buff_text).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the chosen attack (1 to 4) and an optional buff card to the server, and finishes the
     * activity once the server answers "OK".
     */
    public void selectAttack(int id) {
        Spinner buffSel = findViewById(R.id.arena_sel_buff_sel);

        final BattleDoTurnAsync turnAsync = new BattleDoTurnAsync();
        turnAsync.name = sp.getString("LOGIN_NAME", "");
        turnAsync.password = sp.getString("LOGIN_PASS", "");
        turnAsync.gameID = gameID;
        turnAsync.attackID = id;
        // buffID is set only when buff cards exist, the spinner is visible and its position is not
        // 0; e.g. position 2 sends buffCards.get(1).getId(). Otherwise buffID keeps the request
        // object's default.
        if (!buffCards.isEmpty()) {
            if (buffSel.getVisibility() == View.VISIBLE) {
                if (buffSel.getSelectedItemPosition() != 0) {
                    turnAsync.buffID = buffCards.get(buffSel.getSelectedItemPosition() - 1).getId();
                }
            }
        }
        turnAsync.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject obj = turnAsync.response;
                try {
                    String msg = obj.getString("msg");
                    // Only "OK" closes the screen; any other msg or any exception, including a
                    // null response, leaves the selection layout as it is.
                    if (msg.equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }catch (Exception e) {
                }
            }
        };
        turnAsync.execute();
    }

    /**
     * Swaps to the replay layout, fetches the cards both players used in the previous round, and
     * hands the parsed moves to animate with letDoTurn as the continuation.
     */
    public void animateLastRound() {
        setContentView(R.layout.battle_arena);

        ImageView oppImg = findViewById(R.id.arena_opp_img);
        ImageView usrImg = findViewById(R.id.arena_usr_img);

        if (u1bitmap != null)
            oppImg.setImageBitmap(u1bitmap);
        if (u2bitmap != null)
            usrImg.setImageBitmap(u2bitmap);

        final BattleRoundInfoAsync infoAsync = new BattleRoundInfoAsync();
        infoAsync.name = sp.getString("LOGIN_NAME", "");
        infoAsync.password = sp.getString("LOGIN_PASS", "");
        infoAsync.gameID = gameID;
        // The replay covers the round before the current one, e.g. ROUND 3 asks for round 2.
        infoAsync.round = battle.getRound()-1;
        infoAsync.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject obj = infoAsync.response;
                Log.d("CARDCARD", obj.toString());
                try {
                    String msg = obj.getString("msg");
                    if (msg.equals("OK")) {
                        JSONArray arr = obj.getJSONArray("cards");
                        // -1 marks "not found"; animateStep2 treats a buff of -1 as no buff to
                        // show or add.
                        String user1 = null;
                        int user1card = -1;
                        int user1attack = -1;
                        int user1buff = -1;
                        String user2 = null;
                        int user2card = -1;
                        int user2attack = -1;
                        int user2buff = -1;
                        for (int i = 0; i < arr.length(); i++){
                            JSONObject o = arr.getJSONObject(i);

                            int cardID = o.getInt("CARDID");
                            String userName = o.getString("USERNAME");
                            // Names are compared case-insensitively against the two slots, and an
                            // empty slot compares as the text "null". A name seen for the first
                            // time fills user1, then user2, and any third distinct name fills no
                            // slot and matches neither branch below.
                            if (!userName.equalsIgnoreCase(""+user1) && !userName.equalsIgnoreCase(""+user2)) {
                                if (user1 == null) {
                                    user1 = userName;
                                }else {
                                    if (user2 == null) {
                                        user2 = userName;
                                    }
                                }
                            }
                            TradingCard card = TradingCardUtils.getTradingCardById(cardID);

                            // Type 5 cards fill the buff slot of their user; any other card sets
                            // the user's card and its ATTACKID. A later entry for the same user
                            // and kind overwrites an earlier one.
                            if (card.getType() == 5) {
                                //Buff
                                if (user1.equalsIgnoreCase(userName)) {
                                    user1buff = card.getId();
                                }else {
                                    if (user2.equalsIgnoreCase(userName)) {
                                        user2buff = card.getId();
                                    }
                                }
                            }else {
                                //Normale Karte
                                if (user1.equalsIgnoreCase(userName)) {
                                    user1card = card.getId();
                                    user1attack = o.getInt("ATTACKID");
                                }else {
                                    if (user2.equalsIgnoreCase(userName)) {
                                        user2card = card.getId();
                                        user2attack = o.getInt("ATTACKID");
                                    }
                                }
                            }
                        }
                        // The loop variables are reassigned, so they are not effectively final;
                        // these copies are what lets the anonymous Runnable capture them.
                        String _user1NAME = user1;
                        int _user1CARDID = user1card;
                        int _user1ATTACKID = user1attack;
                        int _user1BUFFCARDID = user1buff;
                        String _user2NAME = user2;
                        int _user2CARDID = user2card;
                        int _user2ATTACKID = user2attack;
                        int _user2BUFFCARDID = user2buff;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // animate shows the replay and calls letDoTurn after the last tap,
                                // which swaps the replay layout for attack selection.
                                animate(_user1NAME, _user1CARDID, _user1ATTACKID, _user1BUFFCARDID, _user2NAME, _user2CARDID, _user2ATTACKID, _user2BUFFCARDID, new Runnable() {
                                    @Override
                                    public void run() {
                                        letDoTurn();
                                    }
                                });
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        infoAsync.execute();
    }

    /**
     * Creates the "fonts" thread once and reuses it; start() must come before getLooper(), which
     * returns null for a thread that was never started.
     */
    private Handler getHandlerThreadHandler() {
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
        return mHandler;
    }
    /**
     * Tapping the info box while text is typing sets the TyperTextView's progress to 1, the end of
     * its range; animate and animateStep2 install this listener while text is being typed.
     */
    public View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView skip = findViewById(R.id.arena_text_skip);
            TyperTextView textView = findViewById(R.id.arena_text);
            textView.setProgress(1);
        }
    };
    /**
     * First replay stage: types user1's attack with a sound and a shake of the user-side image.
     * When that typing ends, the next tap types user2's attack and shakes the opponent image. When
     * that ends, the next tap starts animateStep2.
     */
    public void animate(String username1, int user1card, int user1attack, int user1buff, String username2, int user2card, int user2attack, int user2buff, Runnable finished) {
        TextView oppName = findViewById(R.id.arena_opp_name);
        TextView usrName = findViewById(R.id.arena_usr_name);
        TextView oppIQ = findViewById(R.id.arena_opp_iq);
        TextView usrIQ = findViewById(R.id.arena_usr_iq);
        ImageView oppImg = findViewById(R.id.arena_opp_img);
        ImageView usrImg = findViewById(R.id.arena_usr_img);
        TyperTextView infoBoxText = findViewById(R.id.arena_text);
        ConstraintLayout infoBox = findViewById(R.id.arena_infoBox);
        TextView skip = findViewById(R.id.arena_text_skip);

        if (u1bitmap != null)
            oppImg.setImageBitmap(u1bitmap);
        if (u2bitmap != null)
            usrImg.setImageBitmap(u2bitmap);

        FontsContractCompat.requestFont(this, new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", "name=VT323&weight=400&italic=0", R.array.com_google_android_gms_fonts_certs), new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                //InfoBox
                infoBoxText.setTypeface(typeface);

                TextView rewind = findViewById(R.id.arena_rewind);
                rewind.setTypeface(typeface);

                TextView vs = findViewById(R.id.arena_vs);
                vs.setTypeface(typeface);

                //Namen
                oppName.setTypeface(typeface);
                usrName.setTypeface(typeface);

                //IQ
                oppIQ.setTypeface(typeface);
                usrIQ.setTypeface(typeface);
            }
        }, getHandlerThreadHandler());

        //Namen + IQ
        oppName.setText(TradingCardUtils.getTradingCardById(user1card).getCardName()+" ("+battle.getUser1()+")");
        usrName.setText(TradingCardUtils.getTradingCardById(user2card).getCardName()+" ("+battle.getUser2()+")");

        oppIQ.setText(TradingCardUtils.getTradingCardById(user1card).getTotalPower()+"IQ");
        usrIQ.setText(TradingCardUtils.getTradingCardById(user2card).getTotalPower()+"IQ");

        infoBox.setOnClickListener(skipListener);
        // After the first attack text, a tap shows the second attack; after that, a tap continues with step 2
        infoBoxText.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(HTextView hTextView) {
                BattleFieldActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() { infoBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // skipListener is restored before the second text starts, so taps
                            // during its typing skip instead of starting the text again.
                            infoBox.setOnClickListener(skipListener);
                            infoBoxText.setAnimationListener(new AnimationListener() {
                                @Override
                                public void onAnimationEnd(HTextView hTextView) {
                                    infoBox.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            BattleFieldActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    infoBox.setOnClickListener(skipListener);
                                                    // Each buff is passed twice: the first copy is set
                                                    // to -1 once its text has been shown, and the second
                                                    // copy is kept for the final score in the result
                                                    // stage; resumee true requests that result stage.
                                                    animateStep2(username1, user1card, user1attack, user1buff, user1buff, username2, user2card, user2attack, user2buff, user2buff, finished, true);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            skip.setVisibility(View.VISIBLE);
                            // Attack ids are 1-based, so ability and power lists are read at
                            // attack - 1; e.g. attack 3 reads index 2.
                            infoBoxText.animateText(username2+"("+ TradingCardUtils.getTradingCardById(user2card).getCardName()+")"+" greift mit '"+TradingCardUtils.getTradingCardById(user2card).getAbilities().get(user2attack-1)+"' an. Er nutzt daf\u00fcr "+TradingCardUtils.getTradingCardById(user2card).getAbilitypowers().get(user2attack-1)+"IQ.");
                            playOOF();
                            shakeView(oppImg);
                        }
                    }); } });
            }
        });
        skip.setVisibility(View.VISIBLE);
        // user1's attack is typed first; this call returns right away, and everything after it is
        // driven by the animation-end listener and taps.
        infoBoxText.animateText(username1+"("+ TradingCardUtils.getTradingCardById(user1card).getCardName()+")"+" greift mit '"+TradingCardUtils.getTradingCardById(user1card).getAbilities().get(user1attack-1)+"' an. Er nutzt daf\u00fcr "+TradingCardUtils.getTradingCardById(user1card).getAbilitypowers().get(user1attack-1)+"IQ.");
        playOOF();
        shakeView(usrImg);
    }

    /**
     * Plays the bundled oof.mp3 on a new MediaPlayer each call; the player releases itself when
     * playback completes, and the asset descriptor can be closed once setDataSource has returned.
     * prepare() blocks the calling thread, and an IOException only prints, so no sound plays.
     */
    public void playOOF() {
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = getAssets().openFd("oof.mp3");
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call shows at most one text and, once its typing ends, arranges for the next tap to
     * call this method again with one stage used up. Stages run as user1's buff, then user2's
     * buff, then the result (resumee true), then finished (resumee false). E.g. buff1 -1, buff2 7:
     * the buff2 text, then the result, then finished.run().
     */
    public void animateStep2(String username1, int user1card, int user1attack, int buff1, int user1buffBACKUP, String username2, int user2card, int user2attack, int buff2, int user2buffBACKUP, Runnable finished, boolean resumee) {
        TextView oppName = findViewById(R.id.arena_opp_name);
        TextView usrName = findViewById(R.id.arena_usr_name);
        TextView oppIQ = findViewById(R.id.arena_opp_iq);
        TextView usrIQ = findViewById(R.id.arena_usr_iq);
        ImageView oppImg = findViewById(R.id.arena_opp_img);
        ImageView usrImg = findViewById(R.id.arena_usr_img);
        TyperTextView infoBoxText = findViewById(R.id.arena_text);
        ConstraintLayout infoBox = findViewById(R.id.arena_infoBox);
        TextView skip = findViewById(R.id.arena_text_skip);

        // After this text, the tap repeats the call with buff1 set to -1, so the next call moves
        // on to buff2 or the result.
        if (buff1 != -1) {
            infoBoxText.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(HTextView hTextView) {
                    BattleFieldActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BattleFieldActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            animateStep2(username1, user1card, user1attack, -1, user1buffBACKUP, username2, user2card, user2attack, buff2, user2buffBACKUP, finished, resumee);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            skip.setVisibility(View.VISIBLE);
            // This branch plays no sound and shakes no image, unlike the buff2 branch below.
            infoBoxText.animateText(username1+" greift zus\u00e4tzlich mit '"+TradingCardUtils.getTradingCardById(buff1).getCardName()+"' an. Seine Attacke macht "+TradingCardUtils.getTradingCardById(buff1).getTotalPower()+"IQ extra Schaden!");
            // Returning here keeps the later stages for the next tap.
            return;
        }else if (buff2 != -1) {
            infoBoxText.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(HTextView hTextView) {
                    BattleFieldActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BattleFieldActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // buff2 is now -1, so the next call goes to the result
                                            // stage, or straight to finished when resumee is
                                            // false.
                                            animateStep2(username1, user1card, user1attack, buff1, user1buffBACKUP, username2, user2card, user2attack, -1, user2buffBACKUP, finished, resumee);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            skip.setVisibility(View.VISIBLE);
            infoBoxText.animateText(username2+" greift zus\u00e4tzlich mit '"+TradingCardUtils.getTradingCardById(buff2).getCardName()+"' an. Seine Attacke macht "+TradingCardUtils.getTradingCardById(buff2).getTotalPower()+"IQ extra Schaden!");

            playOOF();
            shakeView(oppImg);
            return;
        }

        // The result stage passes resumee false on its tap, so the call after it only runs
        // finished.
        if (resumee) {
            infoBoxText.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(HTextView hTextView) {
                    BattleFieldActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BattleFieldActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            animateStep2(username1, user1card, user1attack, buff1, user1buffBACKUP, username2, user2card, user2attack, buff2, user2buffBACKUP, finished, false);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });

            // Round score is the chosen ability's power plus the backup buff's total power; e.g.
            // ability 40 + buff 30 = 70 against 55 makes user1 the winner. The backup copies are
            // used because buff1 and buff2 have already been set to -1 by now.
            int user1end = TradingCardUtils.getTradingCardById(user1card).getAbilitypowers().get(user1attack-1);
            int user2end = TradingCardUtils.getTradingCardById(user2card).getAbilitypowers().get(user2attack-1);

            if (user1buffBACKUP != -1)
                user1end += TradingCardUtils.getTradingCardById(user1buffBACKUP).getTotalPower();
            if (user2buffBACKUP != -1)
                user2end += TradingCardUtils.getTradingCardById(user2buffBACKUP).getTotalPower();

            // Same playback steps as playOOF, but with applause.mp3.
            AssetFileDescriptor descriptor = null;
            try {
                descriptor = getAssets().openFd("applause.mp3");
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String text = "";
            // These three comparisons cover every case and exclude each other, so exactly one of
            // them sets text.
            if (user1end > user2end) {
                text = username1+" gewinnt diese Runde mit "+user1end+"IQ. "+username2+" hat nur "+user2end+"IQ gesetzt!";
            }
            if (user2end > user1end) {
                text = username2+" gewinnt diese Runde mit "+user2end+"IQ. "+username1+" hat nur "+user1end+"IQ gesetzt!";
            }
            if (user1end == user2end) {
                text = "Diese Runde endet unentschieden! Beide epischen Gamer haben "+user1end+"IQ gesetzt!";
            }

            skip.setVisibility(View.VISIBLE);
            infoBoxText.animateText(text);
        }else {
            // finished runs on the current thread, which is the UI thread after the runOnUiThread
            // hop from the tap handler.
            finished.run();
        }
    }

    @Override
    protected void onDestroy() {
        // The "fonts" thread of getHandlerThreadHandler ends with the activity.
        if (mHandler != null)
            mHandler.getLooper().quit();
        super.onDestroy();
    }

    public void shakeView(View v) {
        // The animation resource is loaded anew each call and replaces any animation already
        // running on v.
        Animation shake = AnimationUtils.loadAnimation(BattleFieldActivity.this, R.anim.shake_animation);
        v.startAnimation(shake);
    }
}
