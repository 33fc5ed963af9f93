/*
 * Drives the trading-card screens end to end under Robolectric against the same server the app
 * calls, and checks both what the screens show and what the server then holds. The helpers log in,
 * walk from the dashboard's drawer to the deck, and launch each screen the deck starts while
 * pausing the deck beneath it. They also read the server's record of a user's L-Bucks and card
 * counts into a sorted string, so each test can compare exact totals before and after an action.
 * Every test begins by emptying the static card definitions, so loading takes the path of a new
 * process. Camera scans are simulated by calling the QR reader's listener directly.
 */
package de.beldenor.philipp.libro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.beldenor.philipp.libro.utils.TradingCardUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nl.dionsegijn.konfetti.KonfettiView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics gives bitmaps real pixels, which the frame and picture colour checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest extends AppTest {

    /**
     * Set by openDeck; row, open and backToDeck all use it, so openDeck must run first in a test.
     */
    ActivityController<CardOverview> deck;

    @Before
    public void newProcess() {
        // the card definitions live in a static list, which a new process starts without
        TradingCardUtils.getTradingCards().clear();
    }

    /**
     * Returns the whole response body for a path under the trading API; scripts, card pictures and
     * the card definitions are all fetched this way.
     */
    static byte[] get(String path) throws Exception {
        try (InputStream in = new URL("https://app.example/api/trading/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A request of another device (or one to read what the server holds). */
    static JSONObject server(String script) throws Exception {
        // The body is decoded as UTF-8 and must be one JSON object, or the constructor throws.
        return new JSONObject(new String(get("scripts/" + script), UTF_8));
    }

    /** What the server holds for the user: L-Bucks and cards by id, e.g. "50 {1=1, 2=2}". */
    static String holds(String user) throws Exception {
        // The user name is passed as both user and password.
        JSONObject r = server("userCards.php?u=" + user + "&p=" + user);
        // A TreeMap orders the cards by id, so the printed map is stable and can be compared with
        // literal strings such as "10 {1=1, 5=2, 6=1}".
        Map<Integer, Integer> cards = new TreeMap<>();
        JSONArray a = r.getJSONArray("cards");
        // Each entry adds its cardID with its amount; if an id came twice, the later amount would
        // replace the earlier one.
        for (int i = 0; i < a.length(); i++) cards.put(a.getJSONObject(i).getInt("cardID"), a.getJSONObject(i).getInt("amount"));
        return r.getInt("bucks") + " " + cards;
    }

    /** The bitmap an image view shows. */
    static Bitmap shown(View image) {
        // The view must be an ImageView showing a BitmapDrawable, or a cast fails.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    /** Logged in, with the content Splash fetched: dashboard → drawer → "Sammelkarten", until the deck has loaded. */
    CardOverview openDeck(String user) throws Exception {
        logIn(user);
        fetchContent("1");
        // The dashboard is built so that its drawer exists; the drawer's items are then reached
        // through the static Drawer.result.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        Drawer.result.getDrawerLayout().openDrawer(GravityCompat.START, false);
        waitFor(() -> true);
        RecyclerView list = Drawer.result.getRecyclerView();
        // Every row showing the text is clicked, and the click is expected to finish the
        // dashboard, which the next line asserts.
        for (int i = 0; i < list.getChildCount(); i++)
            if (showsText(list.getChildAt(i), "Sammelkarten")) list.getChildAt(i).performClick();
        assertTrue(dashboard.get().isFinishing());
        // The finished dashboard is taken through pause, stop and destroy before the deck is built
        // from the intent it started.
        dashboard.pause().stop().destroy();
        deck = Robolectric.buildActivity(CardOverview.class, waitForStartedActivity()).setup();
        // The deck counts as loaded once its progress view has gone.
        waitFor(() -> deck.get().findViewById(R.id.card_overview_progress).getVisibility() == View.GONE);
        return deck.get();
    }

    /** The row of the deck's stack at that position (0 is on top). */
    View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // asking for such a row throws a NullPointerException.
        return ((RecyclerView) deck.get().findViewById(R.id.card_overview_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Does what the user does on the deck, and launches the screen the app starts from it while the deck waits below. */
    Activity open(Runnable tap) throws Exception {
        tap.run();
        Intent next = waitForStartedActivity();
        // The deck is paused and stopped after the tap and before the next screen launches, as
        // happens when a new screen covers it.
        deck.pause().stop();
        return launch(next);
    }

    /** The user comes back to the deck, which reloads. */
    void backToDeck() {
        // Restarting runs the deck's restart, start and resume steps, and then the test waits for
        // the reload to hide the progress view again.
        deck.restart().start().resume();
        waitFor(() -> deck.get().findViewById(R.id.card_overview_progress).getVisibility() == View.GONE);
    }

    /** The camera has decoded the text: the reader hands it to its listener. */
    static void scan(Activity activity, String text) {
        QRCodeReaderView reader = activity.findViewById(R.id.qrdecoderview);
        // The private listener field is read by reflection and called with an empty point array,
        // so no camera frames are needed.
        ReflectionHelpers.<QRCodeReaderView.OnQRCodeReadListener>getField(reader, "mOnQRCodeReadListener").onQRCodeRead(text, new PointF[0]);
    }

    @Test
    public void deckShowsTheCardsAndBucksAndASwipeRotatesIt() throws Exception {
        CardOverview overview = openDeck("anna");
        RecyclerView stack = overview.findViewById(R.id.card_overview_list);
        // The fixture user has four distinct cards, so the stack holds four rows; only the top row
        // shows the L-Bucks and the key button.
        assertEquals(4, stack.getChildCount());
        assertTrue(showsText(row(0), "1 mal\n50 L-Bucks"));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.card_overview_usekey).getVisibility());
        assertTrue(showsText(row(1), "2 mal"));

        // the user drags the top card off to the right
        long t = SystemClock.uptimeMillis();
        // The drag starts at the stack's horizontal centre and a third of the way down.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 3f;
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth of the width each carry the finger one full width to the right
        // within 100 ms, and the release comes 10 ms later.
        for (int i = 1; i <= 10; i++)
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * stack.getWidth() / 10f, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + stack.getWidth(), y, 0));
        // After the swipe the former second card is on top and the former top card is last at
        // position 3, so the stack has rotated by one.
        waitFor(() -> showsText(row(0), "2 mal") && showsText(row(3), "1 mal\n50 L-Bucks"));
    }

    @Test
    public void deckWithoutCardsSaysSoAndAnUnknownCardAsksToRestart() throws Exception {
        // A freshly registered user owns no cards, so the deck shows its empty text instead of a
        // stack.
        assertEquals("OK", server("register.php?u=dora&p=dora").getString("msg"));
        CardOverview overview = openDeck("dora");
        assertTrue(showsText(overview.findViewById(R.id.carddeck), "Du besitzt keine Karten."));

        // the card definitions a new process loads were stored before card 7 came out
        logIn("clara");
        JSONObject tc = new JSONObject(prefs.getString("tc", null));
        // Index 6 is the seventh entry in the stored definitions, which the comment above calls
        // card 7.
        tc.getJSONArray("cards").remove(6);
        prefs.edit().putString("tc", tc.toString()).commit();
        // Clearing the static list makes the next deck load its definitions from the edited copy
        // in preferences.
        newProcess();
        overview = Robolectric.buildActivity(CardOverview.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && showsText(dialog.getWindow().getDecorView(), "Kritischer Fehler!"));
        // The error dialog cannot be dismissed; its positive button must start Splash and finish
        // the deck.
        assertFalse(shadowOf(dialog).isCancelable());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Splash.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(overview.isFinishing());
    }

    @Test
    public void deckShowsEachCardRenderedWithItsPictureFromTheServer() throws Exception {
        openDeck("anna");
        byte[] png = get("pics/3.png");
        // The server's picture is decoded so that its pixels can be compared with the rendered
        // card.
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // row 2 is card 3: its picture fills the picture area, its border colour the frame
        waitFor(() -> shown(row(2).findViewById(R.id.card_o_image)).getPixel(450, 100) == picture.getPixel(62, 14));
        // A point near the left edge lies on the frame and must carry the card's border colour.
        assertEquals(Color.parseColor("#4169e1"), shown(row(2).findViewById(R.id.card_o_image)).getPixel(5, 350));
    }

    @Test
    public void keyUnboxesACardForThirtyBucksWithConfettiAndApplause() throws Exception {
        // the device's player plays the sound for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each player the app creates is collected, and the test requires exactly one that is
        // actually playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openDeck("anna");
        Activity redeem = open(() -> row(0).findViewById(R.id.card_overview_usekey).performClick());
        waitFor(() -> redeem.findViewById(R.id.redeem_finish).getVisibility() == View.VISIBLE);
        assertTrue(((KonfettiView) redeem.findViewById(R.id.viewKonfetti)).isActive());
        assertTrue(players.size() == 1 && players.get(0).isReallyPlaying());

        // the server took 30 L-Bucks and gave the card shown, known by its frame
        int frame = shown(redeem.findViewById(R.id.redeem_cardimg)).getPixel(5, 350);
        // Starting from the user's holdings before the unboxing, each definition whose border
        // colour matches the frame gets one more copy; L-Bucks must fall from 50 to 20, a cost of
        // 30.
        Map<Integer, Integer> cards = new TreeMap<>(Map.of(1, 1, 2, 2, 3, 1, 4, 1));
        JSONArray definitions = new JSONObject(new String(get("cards.json"), UTF_8)).getJSONArray("cards");
        for (int i = 0; i < definitions.length(); i++)
            if (Color.parseColor(definitions.getJSONObject(i).getString("borderColor")) == frame) cards.merge(definitions.getJSONObject(i).getInt("id"), 1, Integer::sum);
        assertEquals("20 " + cards, holds("anna"));
        redeem.findViewById(R.id.redeem_finish).performClick();
        assertTrue(redeem.isFinishing());
        backToDeck();
        assertTrue(showsText(row(0), "1 mal\n20 L-Bucks"));
    }

    @Test
    public void unboxingWithTooFewBucksOrAFailedRequestClosesWithAToast() throws Exception {
        // This user holds only 10 L-Bucks, less than the 30 an unboxing costs, so the screen
        // closes at once with a toast and the holdings stay as they were.
        logIn("ben");
        fetchContent("1");
        Activity redeem = Robolectric.buildActivity(CardRedeemActivity.class).setup().get();
        waitFor(redeem::isFinishing);
        assertEquals("Du hast nicht genug L-Bucks um die Karte zu unboxen!", ShadowToast.getTextOfLatestToast());
        assertEquals("10 {1=1, 5=2, 6=1}", holds("ben"));

        // A wrong stored password makes the request fail, which gives a different toast.
        prefs.edit().putString("LOGIN_PASS", "falsch").commit();
        Activity failed = Robolectric.buildActivity(CardRedeemActivity.class).setup().get();
        waitFor(failed::isFinishing);
        assertEquals("Diese Aktion konnte leider nicht ausgeführt werden...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareGivesTheChosenCardsThroughAQrCodeAnotherUserRedeems() throws Exception {
        openDeck("anna");
        row(1).findViewById(R.id.card_overview_share).performClick();
        ViewGroup picker = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.number_picker);
        // the picker starts at 1 and goes no higher than the 2 copies anna has
        for (int i = 0; i < 3; i++) picker.getChildAt(2).performClick();
        Activity send = open(() -> shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.card_popup_ok).performClick());
        // The send screen receives the chosen count as the "amount" extra.
        assertEquals(2, send.getIntent().getIntExtra("amount", 0));

        waitFor(() -> showsText(send.findViewById(R.id.qrInfoText), "Zum Übertragen mit anderer Libro-App scannen!"));
        Bitmap qr = shown(send.findViewById(R.id.qrCodeView));
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The QR bitmap's pixels are copied into an array and decoded with ZXing to recover the
        // transaction id it encodes.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String id = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();

        // ben's device scans the code
        assertEquals("OK", server("redeemTransaction.php?u=ben&p=ben&tid=" + id).getString("msg"));
        waitFor(send::isFinishing);
        assertEquals("Transaktion mit ben abgeschlossen!", ShadowToast.getTextOfLatestToast());
        // Both copies of card 2 have moved from the sender's holdings to the receiver's, and
        // neither user's L-Bucks changed.
        assertEquals("50 {1=1, 3=1, 4=1}", holds("anna"));
        assertEquals("10 {1=1, 2=2, 5=2, 6=1}", holds("ben"));
    }

    @Test
    public void scanningAnotherUsersCodeReceivesTheCards() throws Exception {
        // anna's device shows the code of a transaction giving card 3
        String id = server("newTransaction.php?u=anna&p=anna&ids=3&amounts=1").getString("id");
        // The scanner needs a camera, so the feature is switched on before the menu item is used.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CardOverview overview = openDeck("ben");
        Activity scanner = open(() -> shadowOf(overview).clickMenuItem(R.id.action_qr_scan));
        scan(scanner, id);
        waitFor(scanner::isFinishing);
        assertEquals("Transaktion abgeschlossen!", ShadowToast.getTextOfLatestToast());
        // Card 3 moved from the creator of the transaction to the user who scanned it.
        assertEquals("50 {1=1, 2=2, 4=1}", holds("anna"));
        assertEquals("10 {1=1, 3=1, 5=2, 6=1}", holds("ben"));
    }

    @Test
    public void scanningAForeignOrBadCodeSaysSoAndScansOn() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        logIn("ben");
        Activity scanner = Robolectric.buildActivity(TradeReceiveActivity.class).setup().get();
        // Text that is not an app code is rejected at once, with no request.
        scan(scanner, "https://example.org");
        assertEquals("Kein Libro-Code!", ShadowToast.getTextOfLatestToast());
        // "42" passes the first check but fails on the server, so its toast arrives later; the
        // scanner stays open and keeps scanning.
        scan(scanner, "42");
        waitFor(() -> "Transaktion fehlerhaft!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(scanner.isFinishing());

        String id = server("newTransaction.php?u=anna&p=anna&ids=4&amounts=1").getString("id");
        scan(scanner, id);
        waitFor(scanner::isFinishing);
        // A valid id afterwards is still accepted: card 4 is added and the scanner closes.
        assertEquals("10 {1=1, 4=1, 5=2, 6=1}", holds("ben"));
    }

    @Test
    public void freeCardGivesTheKeyCardWhichTheDeckThenHas() throws Exception {
        CardOverview overview = openDeck("clara");
        Activity reward = open(() -> shadowOf(overview).clickMenuItem(R.id.action_free_card));
        waitFor(() -> reward.findViewById(R.id.redeem_finish).getVisibility() == View.VISIBLE);
        // the key card's frame
        assertEquals(Color.parseColor("#d4a017"), shown(reward.findViewById(R.id.redeem_cardimg)).getPixel(5, 350));
        // The free card is card 7, and this user's L-Bucks stay at 0.
        assertEquals("0 {1=1, 7=1}", holds("clara"));

        reward.findViewById(R.id.redeem_finish).performClick();
        assertTrue(reward.isFinishing());
        backToDeck();
        // Back on the deck, the top row now shows the count and the 0 L-Bucks.
        assertTrue(showsText(overview.findViewById(R.id.card_overview_list), "1 mal\n0 L-Bucks"));
    }
}
