/*
 * Shows the user's trading cards as a swipeable stack and their battles as a list, each on its own
 * tab, and loads both from the server with async tasks. Every request uses the LOGIN_NAME and
 * LOGIN_PASS stored in the "Splash" preferences. onCreate builds the layout through cardView,
 * which creates the adapters before the first loads. While the activity is resumed, a Timer
 * reloads the battles quietly every few seconds; it is started in onResume and stopped in onPause
 * and onStop. Menu items and adapter clicks set hasLeft before opening another screen, so onResume
 * reloads both lists on return. A card reload also registers the FCM token and stores the raw card
 * array back into the preferences.
 */
package de.beldenor.philipp.libro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import de.beldenor.philipp.libro.async.BattleListAsync;
import de.beldenor.philipp.libro.async.FCMRemoveTokenAsync;
import de.beldenor.philipp.libro.async.FCMSetTokenAsync;
import de.beldenor.philipp.libro.async.GetCardBackAsync;
import de.beldenor.philipp.libro.async.GetUserCards;
import de.beldenor.philipp.libro.obj.Battle;
import de.beldenor.philipp.libro.obj.TradingCard;
import de.beldenor.philipp.libro.utils.TradingCardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipeable.com.layoutmanager.OnItemSwiped;
import swipeable.com.layoutmanager.SwipeableLayoutManager;
import swipeable.com.layoutmanager.SwipeableTouchHelperCallback;
import swipeable.com.layoutmanager.touchelper.ItemTouchHelper;

public class CardOverview extends AppCompatActivity {

    /**
     * Both adapters start empty; the refresh methods swap in new lists, and the swipe callback
     * rotates cAdapter's lists in place.
     */
    CardOverviewAdapter cAdapter;
    BattleOverviewAdapter bAdapter;

    // Um zu erkennen ob die activity gestartet wurde weil der nutzer
    // aus einer anderen activity zurückgekommen ist
    // oder weil er neu started
    boolean hasLeft = false;

    /**
     * Set from the "bucks" field of a successful card response, and 0 until then;
     * CardOverviewAdapter reads it when it binds a type 0 card.
     */
    int bucks = 0;

    /**
     * Preferences opened in onCreate; they hold the login keys read by every request, and editor
     * writes USERCARDS back into them.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * Null whenever no auto refresh is running; autoRefreshStart assigns a new Timer and
     * autoRefreshStop clears it.
     */
    Timer t = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before cardView runs, because the refresh calls inside it read the login
        // from sp.
        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        cardView();
    }

    /**
     * Builds the card catalogue only when the static list in TradingCardUtils is empty, so later
     * calls reuse it, then inflates the layout and wires the toolbar and drawer.
     */
    public void cardView() {
        if(TradingCardUtils.getTradingCards().isEmpty()){
            TradingCardUtils.initTradingCards(sp);
        }

        this.setContentView(R.layout.activity_card_overview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setTitle("Sammelkarten");
        Drawer.addDrawer(this, toolbar, 6);
        invalidateOptionsMenu();

        // The init calls must come before the refreshes, because the refresh callbacks write into
        // cAdapter and bAdapter and would find them null.
        initCardList();
        refreshCardList();
        initNavigation();

        initBattlesList();
        refreshBattlesList(false);
    }

    /**
     * Picks the panel by the tab's label text, so any tab not labelled "Kartendeck" shows the
     * battles. The hidden panel becomes INVISIBLE rather than GONE, so both keep their layout
     * space.
     */
    public void initNavigation() {
        TabLayout tabLayout = findViewById(R.id.card_tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getText().toString().equals("Kartendeck")) {
                    findViewById(R.id.carddeck).setVisibility(View.VISIBLE);
                    findViewById(R.id.battles).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.battles).setVisibility(View.VISIBLE);
                    findViewById(R.id.carddeck).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Starts with an empty list; refreshBattlesList later replaces bAdapter.battles as a whole.
     */
    public void initBattlesList(){
        RecyclerView rV = findViewById(R.id.battles_list);
        List<Battle> battles = new ArrayList<>();
        bAdapter = new BattleOverviewAdapter(this, battles);
        rV.setAdapter(bAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rV.setLayoutManager(layoutManager);
        rV.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Only onItemSwiped acts. It rotates both lists by -1, so the top card moves to the end:
     * [A,B,C] becomes [B,C,A]. The amounts list is rotated the same way, so each index still pairs
     * a card with its count.
     */
    public void initCardList() {
        RecyclerView rV = findViewById(R.id.card_overview_list);

        SwipeableTouchHelperCallback swipeableTouchHelperCallback = new SwipeableTouchHelperCallback(new OnItemSwiped() {
            @Override
            public void onItemSwipedLeft() {

            }

            @Override
            public void onItemSwipedRight() {

            }

            @Override
            public void onItemSwipedUp() {

            }

            @Override
            public void onItemSwipedDown() {

            }

            @Override
            public void onItemSwiped() {
                Collections.rotate(cAdapter.cards, -1);
                Collections.rotate(cAdapter.amounts, -1);
                cAdapter.notifyDataSetChanged();
            }
        });

        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeableTouchHelperCallback);
        touchHelper.attachToRecyclerView(rV);

        SwipeableLayoutManager swipeableLayoutManager = new SwipeableLayoutManager()
                .setAngle(10)
                .setAnimationDuratuion(100)
                .setMaxShowCount(10)
                .setScaleGap(0.1f)
                .setTransYGap(0);

        rV.setLayoutManager(swipeableLayoutManager);

        // Empty until refreshCardList fills the adapter.
        List<TradingCard> cardsShow = new ArrayList<>();
        List<Integer> amounts = new ArrayList<>();
        cAdapter = new CardOverviewAdapter(this, cardsShow, amounts);
        rV.setAdapter(cAdapter);

    }

    /**
     * Fires first after 2000 ms and then every 3000 ms on the Timer's own thread. The work is
     * posted with runOnUiThread because refreshBattlesList touches views. It only refreshes when
     * both login keys exist, and it uses silent mode so the visible list does not flicker to a
     * spinner. Each call makes a new Timer, so the stop in onPause must come before the next
     * onResume.
     */
    public void autoRefreshStart() {
        t = new java.util.Timer();
        t.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(sp.contains("LOGIN_NAME") && sp.contains("LOGIN_PASS"))
                                    refreshBattlesList(true);
                            }
                        });
                    }
                },
                2000,
                3000
        );
    }

    /**
     * Cancels and nulls the Timer, so the second call in the onPause and onStop sequence does
     * nothing.
     */
    public void autoRefreshStop(){
        if(t != null){
            t.cancel();
            t = null;
        }
    }

    @Override
    protected void onPause() {
        autoRefreshStop();

        super.onPause();
    }

    @Override
    protected void onStop() {
        autoRefreshStop();

        super.onStop();
    }

    /**
     * A silent call keeps the current list on screen; otherwise it hides the list behind a spinner
     * and text. The parsed battles replace the adapter list on the UI thread. A reply whose msg is
     * not "OK" still reaches the UI step with an empty list, so the "no battles" text appears. A
     * JSONException only logs, which leaves any spinner showing.
     */
    public void refreshBattlesList(boolean silent){
        final RecyclerView rV = findViewById(R.id.battles_list);
        final ProgressBar pB = findViewById(R.id.battles_overview_progress);
        final TextView tV = findViewById(R.id.battles_overview_info_text);
        if(silent){
            rV.setVisibility(View.VISIBLE);
            pB.setVisibility(View.INVISIBLE);
            tV.setVisibility(View.INVISIBLE);
        } else {
            rV.setVisibility(View.INVISIBLE);
            pB.setVisibility(View.VISIBLE);
            tV.setText("Lade deine Karten vom Server...");
            tV.setVisibility(View.VISIBLE);
        }

        final List<Battle> battlesShow = new ArrayList<>();
        final BattleListAsync async = new BattleListAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = async.response;
                try {
                    if (response.getString("msg").equals("OK")) {
                        JSONArray array = response.getJSONArray("battles");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject b = array.getJSONObject(i);
                            final int id = b.getInt("ID");
                            final String user1 = b.getString("USER1");
                            final String user2 = b.getString("USER2");
                            final int user1CID = b.getInt("USER1CID");
                            final int user2CID = b.getInt("USER2CID");
                            final int user1Points = b.getInt("USER1P");
                            final int user2Points = b.getInt("USER2P");
                            final int round = b.getInt("ROUND");
                            final String winner = b.getString("WINNER");
                            // Only the integer 1 counts as started; any other value gives false.
                            final boolean started = b.getInt("STARTED") == 1;
                            final String last = b.getString("LAST");
                            final boolean turn = b.getBoolean("TURN");
                            final boolean otherTurn = b.getBoolean("OTHERTURN");

                            Battle battle = new Battle(id, user1, user2, user1CID, user2CID, user1Points, user2Points, round, winner, started, last, turn, otherTurn);
                            battlesShow.add(battle);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pB.setVisibility(View.GONE);
                            if (battlesShow.isEmpty()) {
                                rV.setVisibility(View.INVISIBLE);
                                tV.setText("Du hast keine Battles.\nUm ein Battle zu starten, tippe bei einer Karte auf das Schwertsymbol.");
                                tV.setVisibility(View.VISIBLE);
                            } else {
                                rV.setVisibility(View.VISIBLE);
                                tV.setVisibility(View.GONE);
                            }

                            // Sorted by Battle's own ordering before it is handed to the adapter,
                            // so the list keeps a stable order from one poll to the next.
                            Collections.sort(battlesShow);

                            bAdapter.battles = battlesShow;
                            bAdapter.notifyDataSetChanged();

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        async.execute();
    }

    /**
     * Registers the FCM token on each call, then hides the stack behind a spinner while the cards
     * load. Unlike the battles reload, the UI is only updated when msg is "OK", so a failed reply
     * or a JSONException leaves the spinner visible.
     */
    public void refreshCardList() {
        connectFCMToken();

        RecyclerView rV = findViewById(R.id.card_overview_list);
        rV.setVisibility(View.INVISIBLE);

        final ProgressBar pB = findViewById(R.id.card_overview_progress);
        pB.setVisibility(View.VISIBLE);

        final TextView tV = findViewById(R.id.card_overview_info_text);
        tV.setText("Lade deine Karten vom Server...");
        tV.setVisibility(View.VISIBLE);

        final List<TradingCard> cardsShow = new ArrayList<>();
        final List<Integer> amounts = new ArrayList<>();
        GetUserCards guc = new GetUserCards();
        guc.name = sp.getString("LOGIN_NAME", "");
        guc.password = sp.getString("LOGIN_PASS", "");
        guc.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = guc.response;
                try {
                    if (response.getString("msg").equals("OK")) {
                        // Stored before the UI runnable is posted, so the adapter's rebind already
                        // sees the new value.
                        bucks = response.getInt("bucks");

                        JSONArray array = response.getJSONArray("cards");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject card = array.getJSONObject(i);
                            // Entries with an amount of 0 or less are skipped. The card and its
                            // amount are appended together, so the two lists stay index-aligned.
                            if (card.getInt("amount") > 0) {
                                // The looked-up card is added as returned; CardOverviewAdapter
                                // catches any exception from its getId and shows
                                // showCardUnsupportedError.
                                cardsShow.add(TradingCardUtils.getTradingCardById(card.getInt("cardID")));
                                amounts.add(card.getInt("amount"));
                            }
                        }
                        // Stores the whole raw array, including zero-amount entries, under
                        // USERCARDS, also when no entry has an amount above 0.
                        editor.putString("USERCARDS", array.toString());
                        // commit writes synchronously on the callback's thread, before the UI
                        // update is posted.
                        editor.commit();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pB.setVisibility(View.GONE);
                                if(cardsShow.isEmpty()){
                                    rV.setVisibility(View.INVISIBLE);
                                    tV.setText("Du besitzt keine Karten.");
                                    tV.setVisibility(View.VISIBLE);
                                } else {
                                    rV.setVisibility(View.VISIBLE);
                                    tV.setVisibility(View.GONE);
                                }

                                cAdapter.cards = cardsShow;
                                cAdapter.amounts = amounts;
                                cAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        guc.execute();
    }

    /**
     * Starts the poll Timer on every resume. Both lists are only reloaded when hasLeft is set,
     * because on the first start cardView has already loaded them.
     */
    @Override
    protected void onResume() {
        autoRefreshStart();
        if(hasLeft) {
            refreshCardList();
            refreshBattlesList(false);
        }
        super.onResume();
    }

    /**
     * Sends the current FCM token together with the stored login so the server can tie pushes to
     * this user.
     */
    public void connectFCMToken(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        FCMSetTokenAsync fcm = new FCMSetTokenAsync();
        fcm.name = sp.getString("LOGIN_NAME", "");
        fcm.password = sp.getString("LOGIN_PASS", "");
        fcm.token = refreshedToken;
        fcm.execute();
    }

    /**
     * Sends only the token, without login data, to remove it on the server.
     */
    public void disconnectFCMToken(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        FCMRemoveTokenAsync fcm = new FCMRemoveTokenAsync();
        fcm.token = refreshedToken;
        fcm.execute();
    }

    /**
     * Asks the server to return the card held in game gameID. On "OK" it reloads the card stack
     * and shows a success toast; any other msg shows an error toast, and a JSONException only
     * logs.
     */
    public void getBackCard(int gameID) {
        final GetCardBackAsync async = new GetCardBackAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.gameID = gameID;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = async.response;
                try {
                    if (response.getString("msg").equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshCardList();
                                Toast.makeText(CardOverview.this, "Karte zur\u00fcckgeholt!", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CardOverview.this, "Ein Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        async.execute();
    }

    /**
     * Both actions set hasLeft before starting the next screen, so onResume reloads cards and
     * battles when the user comes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_qr_scan:
                hasLeft=true;
                Intent qr = new Intent(CardOverview.this, TradeReceiveActivity.class);
                startActivity(qr);
                return true;
            case R.id.action_free_card:
                hasLeft = true;
                Intent reward = new Intent(CardOverview.this, TradingCardRewardActivity.class);
                startActivity(reward);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu items on to the menu, then tint them all, then
        // return
        // true to display the menu.
        getMenuInflater().inflate(R.menu.menu_trading, menu);
        MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        return true;

    }

    /**
     * Called by CardOverviewAdapter when a card cannot be bound. The dialog cannot be dismissed;
     * its single button opens Splash and finishes this activity.
     */
    public void showCardUnsupportedError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Kritischer Fehler!")
                .setMessage("Du hast eine Karte im Deck, die nicht bekannt ist. Versuche die App neuzustarten oder Max zu kontaktieren.")
                .setPositiveButton("Neustarten", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(CardOverview.this, Splash.class);
                        CardOverview.this.startActivity(i);
                        CardOverview.this.finish();
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = builder.show();
    }
}
