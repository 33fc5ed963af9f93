/*
 * Robolectric tests of card battles between seed users, driven from two sides. The other user's
 * moves go straight to the replacement backend through ask, fight and turn, while the user under
 * test opens the card screen with cards() and reads its battles tab as sorted text rows with
 * rows(). The battles counter mirrors the server's battle ids, so turn() acts on the latest battle
 * that fight() created. The server clock offset, set in cardData and moved by some tests, decides
 * which battles read as running or expired.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.android.material.tabs.TabLayout;

import de.beldenor.philipp.libro.utils.TradingCardUtils;
import de.beldenor.philipp.libro.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Card battles between two users, each logged in on the card screen (one device, the login switched). */
@Config(qualifiers = "h2000dp")
public class BattleJobsTest extends AppTest {

    /**
     * One hour in milliseconds, for moving the server clock a day past a battle's deadline (25 *
     * HOUR).
     */
    private static final long HOUR = 3600_000L;
    /**
     * Controllers of every card screen opened through cards(), so leaveScreens can pause each one
     * after the test.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /** The id of the latest battle: the server numbers them from 1 after its reset. */
    private int battles;

    @Before
    public void cardData() {
        // No course names, so the subscribed set is stored empty before the content documents are
        // fetched.
        fetchContent();
        // what the server does from now on is a minute old, so a running battle reads "Läuft in 23h ab"
        Backend.setClockOffset(-60_000);
    }

    /**
     * Pauses each card screen the test opened via cards(), in the order they were opened.
     */
    @After
    public void leaveScreens() {
        for (ActivityController<?> c : open) c.pause();
    }

    @Test
    public void myBattlesShowEveryStateWithItsButtonAndRefreshWhileShown() throws Exception {
        // Anna's screen is opened before any battle exists and stays open; the six rows appear
        // later only because the shown screen refreshes itself, which the waitFor below waits for.
        CardOverview anna = cards("anna");
        assertEquals(Collections.emptyList(), rows(anna));
        assertTrue(showsText(anna.getWindow().getDecorView(), "Du hast keine Battles.\nUm ein Battle zu starten, tippe bei einer Karte auf das Schwertsymbol."));

        // Trace of fight: anna invites with attack 1; ben accepts, then ben 1, anna 2, ben 2, anna
        // 3, ben 3, anna 4, ben 4, so anna wins all four rounds.
        fight("anna", 4, "ben", 5, "1234", "1234");            // 15,25,30,40 against 10,20,25,35
        fight("ben", 5, "anna", 4, "2431", "1234");            // 20,35,25,10 against 15,25,30,40: two each
        // An empty a2 makes fight accept without any turn, so the accepting anna moves first and
        // gets a "Spielen" button.
        fight("ben", 5, "anna", 4, "1", "");                    // accepted, anna's turn
        fight("anna", 3, "clara", 0, "1", null);
        fight("clara", 7, "anna", 0, "1", null);
        // Moving the server clock back 25 hours makes the next invite already expired by the time
        // rows are read.
        Backend.setClockOffset(-25 * HOUR);
        fight("ben", 5, "anna", 0, "2", null);
        // rows() sorts its lines, so the expected list is alphabetical rather than in the order
        // the battles were made.
        waitFor(() -> rows(anna).size() == 6);
        assertEquals(Arrays.asList(
                "anna 0 - 0 clara: Runde 1 - Läuft in 23h ab [Gegner muss annehmen...] off",
                "anna 4 - 0 ben: Gewinner: anna - Battle beendet",
                "ben 0 - 0 anna: Battle abgelaufen [Karten zurückholen]",
                "ben 0 - 0 anna: Runde 1 - Läuft in 23h ab [Spielen]",
                "ben 2 - 2 anna: GLEICHSTAND - Battle beendet",
                "clara 0 - 0 anna: Runde 1 - Läuft in 23h ab [Herausforderung annehmen]"), rows(anna));
    }

    @Test
    public void inviteFromACardsSwordSendsAttackAndBuffAndTheOpponentSeesTheChallenge() throws Exception {
        CardOverview deck = cards("anna");
        RecyclerView list = deck.findViewById(R.id.card_overview_list);
        // The card's position in the adapter's list, not its id, locates the row whose sword
        // button starts the invite.
        int herrMeier = deck.cAdapter.cards.indexOf(TradingCardUtils.getTradingCardById(3));
        list.findViewHolderForAdapterPosition(herrMeier).itemView.findViewById(R.id.card_overview_battle).performClick();
        Activity invite = launch(waitForStartedActivity());
        View root = invite.getWindow().getDecorView();
        // The opponent search lists the other seed users but never the logged-in one.
        waitFor(() -> showsText(root, "ben") && showsText(root, "clara"));
        assertFalse(showsText(root, "anna"));

        // Typing "be" filters the list down to ben, so child 0 is his row.
        invite.<TextView>findViewById(R.id.battle_opponent_search_inputET).setText("be");
        waitFor(() -> !showsText(root, "clara"));
        invite.<RecyclerView>findViewById(R.id.battle_opponent_search_recycler).getChildAt(0).performClick();
        assertTrue(showsText(root, "Klausur (40IQ)"));
        invite.findViewById(R.id.cardAttack4v).performClick();
        RecyclerView buffs = invite.findViewById(R.id.battle_opponent_buffcard_recycler);
        // The buff list has two rows, one being the "continue without buff" entry; position 1 is
        // tapped as the buff choice.
        waitFor(() -> buffs.getChildCount() == 2 && showsText(root, "Ohne Buffkarte fortfahren"));
        buffs.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> "Herausforderung gesendet!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(invite.isFinishing());
        // the battle holds the card, the buff is used up
        assertEquals("[{\"cardID\":1,\"amount\":1},{\"cardID\":2,\"amount\":1},{\"cardID\":4,\"amount\":1}]",
                ask("anna", "userCards", "").getJSONArray("cards").toString());

        assertEquals(Collections.singletonList("anna 0 - 0 ben: Runde 1 - Läuft in 23h ab [Herausforderung annehmen]"), rows(cards("ben")));
    }

    @Test
    public void acceptWithABattleCardStartsTheBattle() throws Exception {
        // Anna challenges ben with card 3 and attack 1; a null a2 leaves the battle unaccepted.
        fight("anna", 3, "ben", 0, "1", null);
        button(cards("ben"), "Herausforderung annehmen").performClick();
        Activity accept = launch(waitForStartedActivity());
        RecyclerView mine = accept.findViewById(R.id.battle_opponent_buffcard_recycler);
        waitFor(() -> mine.getChildCount() == 2);
        // Ben's accept screen offers his cards 5 and 6, in that order.
        assertEquals(Arrays.asList(TradingCardUtils.getTradingCardById(5), TradingCardUtils.getTradingCardById(6)),
                ((CardOverviewPreviewAdapter) mine.getAdapter()).cards);
        // Position 1 is card 6, which the later server check shows has left ben's cards.
        mine.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> "Herausforderung angenommen!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(accept.isFinishing());

        assertEquals(Collections.singletonList("anna 0 - 0 ben: Runde 1 - Läuft in 23h ab [Spielen]"), rows(cards("ben")));
        assertFalse(ask("ben", "userCards", "").getJSONArray("cards").toString().contains("\"cardID\":6"));
        // From the inviter's side the same battle shows a disabled "Auf Gegner warten..." button.
        assertEquals(Collections.singletonList("anna 0 - 0 ben: Runde 1 - Läuft in 23h ab [Auf Gegner warten...] off"), rows(cards("anna")));
    }

    @Test
    public void acceptWithoutABattleCardIsRefused() throws Exception {
        // Anna puts both of her cards 3 and 4 into battles, so she has none left when ben's
        // challenge comes.
        fight("anna", 3, "ben", 0, "1", null);
        fight("anna", 4, "clara", 0, "1", null);
        fight("ben", 5, "anna", 0, "1", null);
        button(cards("anna"), "Herausforderung annehmen").performClick();
        Activity accept = launch(waitForStartedActivity());
        // Checked right after launch with no waiting, so the refusal must happen while the screen
        // is being set up.
        assertTrue(accept.isFinishing());
        assertEquals("Du hast keine Karten um die Herausforderung anzunehmen!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptAfterTheLastCardWentIntoABattleIsRefused() throws Exception {
        cards("clara");                                         // her one card, 7, is stored
        fight("clara", 7, "ben", 0, "1", null);
        fight("anna", 3, "clara", 0, "1", null);
        button(cards("clara"), "Herausforderung annehmen").performClick();
        Activity accept = launch(waitForStartedActivity());
        assertTrue(accept.isFinishing());
        assertEquals("Du hast keine Karten um die Herausforderung anzunehmen!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playATurnInTheArenaThenTheNextOpeningReplaysTheRound() throws Exception {
        // Invites through ask directly, so the battles counter stays at 0; this test uses no
        // turn() calls.
        ask("anna", "battleInvite", "&i=ben&cid=3&aid=1&buid=2");   // Vokabeltest 20IQ with Energy-Drink +15
        ask("ben", "battleAccept", "&baid=1&cid=6");
        button(cards("ben"), "Spielen").performClick();
        Activity field = launch(waitForStartedActivity());
        // Waits for attack button 3 to be enabled and for both portraits to hold a bitmap, since
        // pixel() returns 0 until one is loaded.
        waitFor(() -> field.findViewById(R.id.arena_sel_3) != null && field.findViewById(R.id.arena_sel_3).isEnabled() && pixel(field, R.id.arena_opp_img) != 0 && pixel(field, R.id.arena_usr_img) != 0);
        // user 1's slot: Herr Meier's name, IQ and picture; user 2's slot: Streber's
        assertEquals("Herr Meier (anna) 120IQ", text(field, R.id.arena_opp_name) + " " + text(field, R.id.arena_opp_iq));
        assertEquals("Streber (ben) 100IQ", text(field, R.id.arena_usr_name) + " " + text(field, R.id.arena_usr_iq));
        assertEquals(Color.parseColor("#4169e1"), pixel(field, R.id.arena_opp_img));
        assertEquals(Color.parseColor("#ff8c00"), pixel(field, R.id.arena_usr_img));
        Button referat = field.findViewById(R.id.arena_sel_3);
        assertEquals("Referat (30IQ)", referat.getText().toString());
        // Ben's arena hides the buff spinner for this turn.
        assertEquals(View.GONE, field.findViewById(R.id.arena_sel_buff_sel).getVisibility());
        referat.performClick();
        waitFor(field::isFinishing);

        CardOverview anna = cards("anna");
        // Anna's 35IQ beat ben's 30 in round 1, so she leads 1-0 and round 2 opens with her
        // button.
        assertEquals(Collections.singletonList("anna 1 - 0 ben: Runde 2 - Läuft in 23h ab [Spielen]"), rows(anna));
        button(anna, "Spielen").performClick();
        Activity replay = launch(waitForStartedActivity());
        waitFor(() -> replay.findViewById(R.id.arena_text) != null && text(replay, R.id.arena_text).length() > 0);
        // The first line is already typed without a tap; each later tap advances the info box by
        // one message.
        assertEquals("anna(Herr Meier) greift mit 'Vokabeltest' an. Er nutzt dafür 20IQ.", typed(replay, false));
        assertEquals("ben(Streber) greift mit 'Referat' an. Er nutzt dafür 30IQ.", typed(replay, true));
        assertEquals("anna greift zusätzlich mit 'Energy-Drink' an. Seine Attacke macht 15IQ extra Schaden!", typed(replay, true));
        assertEquals("anna gewinnt diese Runde mit 35IQ. ben hat nur 30IQ gesetzt!", typed(replay, true));
        replay.findViewById(R.id.arena_infoBox).performClick();
        waitFor(() -> replay.findViewById(R.id.arena_sel_4) != null && replay.findViewById(R.id.arena_sel_4).isEnabled());
        Button klausur = replay.findViewById(R.id.arena_sel_4);
        // Attack 1, used in round 1, stays disabled for the rest of the battle.
        assertFalse(replay.findViewById(R.id.arena_sel_1).isEnabled());
        Spinner buff = replay.findViewById(R.id.arena_sel_buff_sel);
        // Item 0 of the buff spinner is the "no choice" entry; item 1 is the one buff card anna
        // still holds.
        assertEquals("KEINE AUSWAHL | Energy-Drink (+15IQ)", buff.getAdapter().getItem(0) + " | " + buff.getAdapter().getItem(1));
        buff.setSelection(1);
        klausur.performClick();
        waitFor(replay::isFinishing);
        // the buff went with the turn and is used up
        assertFalse(ask("anna", "userCards", "").getJSONArray("cards").toString().contains("\"cardID\":2"));
        // Anna has played round 2, yet the row still reads round 2 with a "Spielen" button for
        // ben, whose move is still to come.
        assertEquals(Collections.singletonList("anna 1 - 0 ben: Runde 2 - Läuft in 23h ab [Spielen]"), rows(cards("ben")));
    }

    @Test
    public void aDrawnRoundGivesNoPointAndTheUsedAttacksStayUsedToTheEndWhereTheCardsComeBack() throws Exception {
        // Anna's attack 3 against ben's attack 4, each 35IQ; a2 has one turn and a1 nothing more,
        // so fight stops after round 1.
        fight("anna", 3, "ben", 6, "3", "4");                   // 35 against 35
        button(cards("ben"), "Spielen").performClick();
        Activity replay = launch(waitForStartedActivity());
        waitFor(() -> replay.findViewById(R.id.arena_text) != null && text(replay, R.id.arena_text).length() > 0);
        typed(replay, false);
        typed(replay, true);
        assertEquals("Diese Runde endet unentschieden! Beide epischen Gamer haben 35IQ gesetzt!", typed(replay, true));
        replay.findViewById(R.id.arena_infoBox).performClick();
        waitFor(() -> replay.findViewById(R.id.arena_sel_1) != null && replay.findViewById(R.id.arena_sel_1).isEnabled());
        Button melden = replay.findViewById(R.id.arena_sel_1);
        assertFalse(replay.findViewById(R.id.arena_sel_4).isEnabled());
        // Ben's attack 1 opens round 2; anna answers with 20 through turn() below.
        melden.performClick();                                  // 15 against anna's 20 next
        waitFor(replay::isFinishing);

        // The server refuses ben's second turn in round 2 and anna's reuse of her round-1 attack
        // 3.
        assertEquals("FAIL", ask("ben", "battleDoTurn", "&baid=1&aid=2").getString("msg"));   // not twice in a round
        assertEquals("FAIL", ask("anna", "battleDoTurn", "&baid=1&aid=3").getString("msg"));  // nor an attack twice
        turn("anna", 1);
        turn("anna", 2);
        turn("ben", 2);                                         // 25 against 20
        turn("anna", 4);
        turn("ben", 3);                                         // 40 against 30
        // Three rounds won and the draw scoring nothing give 3 - 0; the cards return to both
        // owners once the battle ends.
        assertEquals(Collections.singletonList("anna 3 - 0 ben: Gewinner: anna - Battle beendet"), rows(cards("ben")));
        assertTrue(ask("anna", "userCards", "").getJSONArray("cards").toString().contains("{\"cardID\":3,\"amount\":1}"));
        assertTrue(ask("ben", "userCards", "").getJSONArray("cards").toString().contains("{\"cardID\":6,\"amount\":1}"));
    }

    @Test
    public void getTheCardsBackFromAnExpiredBattle() throws Exception {
        // Invite and accept both happen 25 hours back, so resetting the offset to 0 leaves ben's
        // turn past its deadline.
        Backend.setClockOffset(-25 * HOUR);
        fight("anna", 3, "ben", 6, "1", null);
        ask("ben", "battleAccept", "&baid=1&cid=6");
        Backend.setClockOffset(0);
        // ben's turn has run out: he has no button, the waiting anna gets the cards back
        assertEquals(Collections.singletonList("anna 0 - 0 ben: Battle abgelaufen"), rows(cards("ben")));
        CardOverview anna = cards("anna");
        // Card 3 is still held by the expired battle, so it is missing from anna's deck.
        assertFalse(anna.cAdapter.cards.contains(TradingCardUtils.getTradingCardById(3)));
        assertEquals(Collections.singletonList("anna 0 - 0 ben: Battle abgelaufen [Karten zurückholen]"), rows(anna));
        Button back = button(anna, "Karten zurückholen");
        back.performClick();
        waitFor(() -> anna.cAdapter.cards.contains(TradingCardUtils.getTradingCardById(3)));
        assertEquals("Karte zurückgeholt!", ShadowToast.getTextOfLatestToast());
        // Taking the cards back returns ben's card 6 too, not only anna's.
        assertTrue(ask("ben", "userCards", "").getJSONArray("cards").toString().contains("{\"cardID\":6,\"amount\":1}"));

        // The same button is tapped again; the battle has been removed, so the server's failure
        // shows the error toast.
        back.performClick();                                    // the battle is gone
        waitFor(() -> "Ein Fehler ist aufgetreten!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBattleTakenBackBeforeItsPlayButtonIsTappedLeavesTheArenaLoading() throws Exception {
        fight("anna", 3, "ben", 6, "1", "");                    // accepted, ben's turn
        // Ben's play button is taken from the list before the clock moves, so it still opens the
        // battle that anna then ends.
        Button play = button(cards("ben"), "Spielen");
        Backend.setClockOffset(25 * HOUR);                      // a day on, the waiting anna takes her card back
        assertEquals("OK", ask("anna", "battleGetCardBack", "&baid=1").getString("msg"));
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the arena's background threads would otherwise go to the host
        // handler; they are caught here so the test can assert that none occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        play.performClick();
        Activity field = launch(waitForStartedActivity());
        // runs after the arena's battle list, as AsyncTasks run one after another
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        // Put back before the asserts, so a failing assert still leaves the host's handler in
        // place.
        Thread.setDefaultUncaughtExceptionHandler(host);
        assertNull(crash[0]);
        // The toolbar is shown but no attack buttons were ever added, so the arena stays in its
        // loading state.
        assertTrue(field.findViewById(R.id.toolbar).isShown() && field.findViewById(R.id.arena_sel_1) == null);
    }

    // ---- helpers ----

    /** A request of the other user's device (or a look at what the server holds), through the app's request helper. */
    private static JSONObject ask(String user, String script, String params) throws Exception {
        // Each seed user's password is the user's own name, so u and p get the same value.
        return Utils.readJsonFromUrl("https://app.example/api/trading/scripts/" + script + ".php?u=" + user + "&p=" + user + params);
    }

    /**
     * Acts on the battle whose id is in battles, that is, the one the latest fight() created.
     */
    private void turn(String user, int attack) throws Exception {
        assertEquals("OK", ask(user, "battleDoTurn", "&baid=" + battles + "&aid=" + attack).getString("msg"));
    }

    /** u1 challenges u2 with card c1 and the first attack of a1; unless a2 is null, u2 accepts with c2 and they take turns with the attacks of a2 and the rest of a1. */
    private void fight(String u1, int c1, String u2, int c2, String a1, String a2) throws Exception {
        // a1.charAt(0) is a digit character, appended as is to become the attack id.
        assertEquals("OK", ask(u1, "battleInvite", "&i=" + u2 + "&cid=" + c1 + "&aid=" + a1.charAt(0)).getString("msg"));
        // Counted only after the server answered OK, so the count matches the server's numbering
        // from 1.
        battles++;
        if (a2 == null) return;
        assertEquals("OK", ask(u2, "battleAccept", "&baid=" + battles + "&cid=" + c2).getString("msg"));
        // Round r is u2's attack a2[r] followed by u1's a1[r+1]; u1's first attack went with the
        // invite, so for "12" and "3" the order is u1 1, u2 3, u1 2.
        for (int r = 0; r < a2.length(); r++) {
            // Subtracting '0' turns the digit character into its number, so '3' gives 3.
            turn(u2, a2.charAt(r) - '0');
            if (r + 1 < a1.length()) turn(u1, a1.charAt(r + 1) - '0');
        }
    }

    /** The card screen of the user, once its deck and battles are loaded. */
    private CardOverview cards(String user) {
        // The login goes into the preferences before the screen is built, so it loads that user's
        // deck and battles.
        logIn(user);
        ActivityController<CardOverview> c = Robolectric.buildActivity(CardOverview.class).setup();
        open.add(c);
        CardOverview a = c.get();
        // Deck and battles load separately, each with its own progress view, so both must be gone.
        waitFor(() -> a.findViewById(R.id.card_overview_progress).getVisibility() == View.GONE
                && a.findViewById(R.id.battles_overview_progress).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    /** The battles tab as the user reads it, one line a row: "user1 score user2: info [button]". */
    private static List<String> rows(CardOverview a) {
        ((TabLayout) a.findViewById(R.id.card_tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = a.findViewById(R.id.battles_list);
        List<String> rows = new ArrayList<>();
        // A hidden list yields no rows, as when the user has no battles and only the hint text is
        // shown.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            Button b = r.findViewById(R.id.b_play);
            rows.add(text(r, R.id.b_user1) + " " + text(r, R.id.b_user_p) + " " + text(r, R.id.b_user2) + ": " + text(r, R.id.b_info)
                    + (b.isShown() ? " [" + b.getText() + "]" + (b.isEnabled() ? "" : " off") : ""));
        }
        // Sorting makes the comparison independent of the order the server returns battles in.
        Collections.sort(rows);
        return rows;
    }

    private static Button button(CardOverview a, String label) {
        // Called for its side effect of selecting and settling the battles tab; the rows it
        // returns are ignored.
        rows(a);
        RecyclerView list = a.findViewById(R.id.battles_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.b_play).equals(label)) return list.getChildAt(i).findViewById(R.id.b_play);
        // Fails the test when no row has that label.
        throw new AssertionError("no button " + label);
    }

    /** The text the arena's info box has typed out, after a tap on it (as the user waits for it). */
    private static String typed(Activity a, boolean tap) {
        // A tap advances the info box to its next message.
        if (tap) a.findViewById(R.id.arena_infoBox).performClick();
        // Ten seconds of main-looper time let the delayed typing steps run to the end of the
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return text(a, R.id.arena_text);
    }

    private static String text(Activity a, int id) {
        // Searches the whole window from its decor view.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // Throws if the id is missing below the view or is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The colour in the middle of the left edge of the picture an image view shows (0 for none). */
    private static int pixel(Activity a, int id) {
        ImageView img = a.findViewById(id);
        // Only a BitmapDrawable counts as a loaded picture; any other drawable, or none, gives 0,
        // which the waits treat as not yet loaded.
        return img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(0, 32) : 0;
    }
}
