/*
 * Drives the app's account features from the side drawer under Robolectric, against the backend
 * that AppTest resets before each test: login, registration, the account manager, profile picture,
 * password change, deletion, logout and ads. Most tests build a screen, open its drawer, and lay
 * out the drawer's list so the login row exists. They then tap through dialogs and type into their
 * fields, idling the main looper after each tap. Results are read from the latest toast, the
 * "Splash" preferences, the drawer items and direct server queries. tapHeld and closeDialog
 * together let a test finish a request only after its dialog is gone.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.google.android.material.textfield.TextInputLayout;

import de.beldenor.philipp.libro.async.EnableAdsAsync;
import de.beldenor.philipp.libro.mod.ModeratorHome;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTest {

    /**
     * The activity built by the last loginRow(type) call; tap and closeDialog act on it, so
     * loginRow(type) has to run before either.
     */
    private AppCompatActivity screen;

    /** Starts the screen as the app does, opens its side drawer and returns the drawer's login row. */
    private TextView loginRow(Class<? extends AppCompatActivity> type) {
        screen = Robolectric.buildActivity(type).setup().get();
        // Opening without animation makes the drawer open at once, so its list can be laid out
        // right away.
        Drawer.result.getDrawerLayout().openDrawer(GravityCompat.START, false);
        return loginRow();
    }

    /**
     * Runs the content fetch for course "1" and waits for it, so the dashboard starts with a
     * subscribed course and stored content.
     */
    private TextView dashboardLoginRow() {
        fetchContent("1");
        return loginRow(DashboardActivity.class);
    }

    /**
     * Reads the row from the current Drawer.result each time, so a call after a login or logout
     * returns the row as the drawer now shows it.
     */
    private TextView loginRow() {
        RecyclerView list = Drawer.result.getRecyclerView();
        // A RecyclerView creates its child views only when measured and laid out; the fixed 800 by
        // 2000 size leaves room for the login row, and without it findViewById would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        // Lets posted adapter work run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(R.id.drawer_login_button);
    }

    /** Taps the view and returns the screen as it then looks. */
    private View tap(View view) {
        view.performClick();
        // Idling runs what the click posted, such as showing a dialog, before the caller looks for
        // its fields.
        shadowOf(Looper.getMainLooper()).idle();
        // Returning the window's decor view rather than the tapped view lets callers find views
        // the tap has just added to the screen.
        return screen.getWindow().getDecorView();
    }

    /**
     * An id that is missing gives a NullPointerException, and one naming a non-TextView gives a
     * ClassCastException.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void toast(String text) {
        // Only the latest toast is compared, so an earlier toast with other text never satisfies
        // the wait; waitFor fails after 15 seconds.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static CharSequence error(View root, int id) {
        // Some form errors sit on the TextInputLayout wrapper, such as register_name, and others
        // on the EditText itself, such as change_new_pass_et, so the view's type decides which
        // getError is read.
        View field = root.findViewById(id);
        return field instanceof TextInputLayout ? ((TextInputLayout) field).getError() : ((TextView) field).getError();
    }

    /** Taps the button while the app's requests wait, and returns the one it started, not yet sent. */
    private Runnable tapHeld(View button) {
        List<Runnable> held = new ArrayList<>();
        // Every task the app hands to the AsyncTask executor during the tap is stored instead of
        // run, so the request exists but has not reached the server.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            tap(button);
        } finally {
            // Restored in finally so that a failing tap still leaves the normal executor for what
            // follows.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Throws IndexOutOfBoundsException if the tap started no task; only the first held task is
        // returned.
        return held.get(0);
    }

    /** The user closes the dialog with the back button. */
    private void closeDialog() {
        screen.onBackPressed();
        // Idling lets the dialog's removal finish before a held request is run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the replacement server directly. */
    private static String server(String request) throws Exception {
        // The "msg" field is what the tests compare with "OK" or "FAIL" to learn whether a name
        // and password pair logs in.
        return new JSONObject(fetch("https://app.example/api/service/" + request)).getString("msg");
    }

    @Test
    public void logsInFromTheDrawer() {
        TextView row = dashboardLoginRow();
        assertEquals("Bei Libro anmelden", row.getText().toString());
        View root = tap(row);
        // The name and password are typed capitalised, but both are expected stored in lower case,
        // so a login lowercases them before storing.
        type(root, R.id.login_name_et, "Anna");
        type(root, R.id.login_pass_et, "Anna");
        tap(root.findViewById(R.id.login_button));
        toast("Erfolgreich angemeldet!");

        assertEquals("anna", prefs.getString("LOGIN_NAME", null));
        assertEquals("anna", prefs.getString("LOGIN_PASS", null));
        assertEquals("Accountmanager", loginRow().getText().toString());
        assertTrue(showsText(root, "anna"));
        // All four drawer items need a login to be enabled.
        assertTrue(Drawer.memes.isEnabled() && Drawer.stundenplan.isEnabled() && Drawer.tradingcards.isEnabled() && Drawer.mod.isEnabled());
        assertFalse(showsText(root, "Einloggen"));
    }

    @Test
    public void cardDataOfAVersionTheAppDoesNotSupportKeepTheCardsClosedAfterTheLoginAndTheAccountManager() {
        fetchContent("1");
        // Card data with version "2", which the app does not support, so the trading cards stay
        // disabled while memes become enabled.
        prefs.edit().putString("tc", "{\"version\":\"2\",\"cards\":[]}").commit();
        View root = tap(loginRow(DashboardActivity.class));
        type(root, R.id.login_name_et, "anna");
        type(root, R.id.login_pass_et, "anna");
        tap(root.findViewById(R.id.login_button));
        toast("Erfolgreich angemeldet!");
        assertTrue(Drawer.memes.isEnabled());
        assertFalse(Drawer.tradingcards.isEnabled());

        // the account manager, opened and closed by its toolbar's button
        tap(loginRow());
        ViewGroup page = screen.findViewById(android.R.id.content);
        // The account manager page is taken as the last child of the content view; its toolbar's
        // ImageButton, found by type since it has no id here, is the button that closes the page.
        Toolbar bar = page.getChildAt(page.getChildCount() - 1).findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) tap(bar.getChildAt(i));
        assertEquals("Accountmanager", loginRow().getText().toString());
        assertFalse(Drawer.tradingcards.isEnabled());
    }

    @Test
    public void loginTellsAWrongPasswordFromNoAnswer() throws Exception {
        View root = tap(dashboardLoginRow());
        type(root, R.id.login_name_et, "anna");
        type(root, R.id.login_pass_et, "falsch");
        tap(root.findViewById(R.id.login_button));
        toast("Name oder Passwort falsch!");

        type(root, R.id.login_pass_et, "anna");
        // Kept so that the JVM-wide default can be restored.
        ProxySelector network = ProxySelector.getDefault();
        // the host's only route out leads nowhere
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.3", 1)));
        try {
            tap(root.findViewById(R.id.login_button));
            toast("Ein Fehler ist aufgetreten!");
        } finally {
            // Restored in finally because the default selector is JVM-wide and later tests reach
            // the backend through it.
            ProxySelector.setDefault(network);
        }
        // Neither the refused nor the failed login stores anything.
        assertFalse(prefs.contains("LOGIN_NAME"));
        assertEquals("Bei Libro anmelden", loginRow().getText().toString());
    }

    @Test
    public void aLoginAnsweredAfterTheDialogClosedStoresNothing() {
        View root = tap(dashboardLoginRow());
        type(root, R.id.login_name_et, "anna");
        type(root, R.id.login_pass_et, "anna");
        Runnable login = tapHeld(root.findViewById(R.id.login_button));
        closeDialog();
        // The held login runs on this thread after the dialog is gone, and its answer must not be
        // stored.
        login.run();
        assertFalse(prefs.contains("LOGIN_NAME"));
    }

    @Test
    public void registersANewAccount() throws Exception {
        View root = tap(dashboardLoginRow());
        tap(root.findViewById(R.id.login_toregister));
        // The terms link starts a VIEW intent, and its URL has to answer 200 from the backend.
        tap(root.findViewById(R.id.tos));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(200, ((HttpURLConnection) new URL(browser.getDataString()).openConnection()).getResponseCode());

        type(root, R.id.register_name_et, "Dora");
        type(root, R.id.register_pass_et, "Geheim1");
        type(root, R.id.register_pass_2_et, "Geheim1");
        tap(root.findViewById(R.id.register_button));
        toast("Erfolgreich registriert!");

        // "Dora" and "Geheim1" are stored lowercased, and the server accepts exactly that pair.
        assertEquals("dora", prefs.getString("LOGIN_NAME", null));
        assertEquals("geheim1", prefs.getString("LOGIN_PASS", null));
        assertEquals("OK", server("login.php?u=dora&p=geheim1"));
        assertEquals("Accountmanager", loginRow().getText().toString());
    }

    @Test
    public void registerRefusesWhatTheFormChecksAndATakenName() throws Exception {
        View root = tap(dashboardLoginRow());
        tap(root.findViewById(R.id.login_toregister));
        // Each row holds a name, a password, its repeat and the expected error; fields[i] is the
        // field that must carry row i's error, so row 0's mismatch shows on register_pass_2.
        String[][] refused = {{"dora", "geheim1", "geheim2", "Passwörter unterschiedlich!"},
                {"eve", "geheim1", "geheim1", "Name muss mindestens 4 Zeichen beinhalten!"},
                {"dora", "kurz1", "kurz1", "Passwort muss mindestens 6 Zeichen beinhalten!"}};
        int[] fields = {R.id.register_pass_2, R.id.register_name, R.id.register_pass};
        for (int i = 0; i < refused.length; i++) {
            type(root, R.id.register_name_et, refused[i][0]);
            type(root, R.id.register_pass_et, refused[i][1]);
            type(root, R.id.register_pass_2_et, refused[i][2]);
            tap(root.findViewById(R.id.register_button));
            assertEquals(refused[i][3], String.valueOf(error(root, fields[i])));
            assertEquals("Registrieren", ((TextView) root.findViewById(R.id.register_button)).getText().toString());
        }

        // "Anna" lowercases to the seed user anna, so the server refuses the name; anna's account
        // stays as it was and no dora is created.
        type(root, R.id.register_name_et, "Anna");
        type(root, R.id.register_pass_et, "geheim1");
        type(root, R.id.register_pass_2_et, "geheim1");
        tap(root.findViewById(R.id.register_button));
        toast("Der Name existiert bereits!");
        assertFalse(prefs.contains("LOGIN_NAME"));
        assertEquals("OK", server("login.php?u=anna&p=anna"));
        assertEquals("FAIL", server("login.php?u=dora&p=geheim1"));
    }

    @Test
    public void theAccountRowOpensTheAccountManager() {
        // The login is stored directly, so the drawer row already reads "Accountmanager" when the
        // dashboard starts.
        logIn("anna");
        TextView row = dashboardLoginRow();
        assertEquals("Accountmanager", row.getText().toString());
        View root = tap(row);
        for (String entry : new String[]{"Libro Account", "Profilbild ändern", "Passwort ändern", "Account löschen", "Abmelden"})
            assertTrue(entry, showsText(root, entry));
    }

    @Test
    public void changesTheProfilePictureToAPickedImage() throws Exception {
        // ben has no picture at first, so the later download shows that the upload happened.
        assertEquals(404, ((HttpURLConnection) new URL("https://app.example/api/profilepics/ben.png").openConnection()).getResponseCode());
        logIn("ben");
        View root = tap(dashboardLoginRow());
        tap(root.findViewById(R.id.pref_pb));
        Intent pick = shadowOf(app).getNextStartedActivity();
        // The picker is built from the app's intent and starts the gallery itself, which the next
        // line collects.
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        Intent gallery = shadowOf(app).getNextStartedActivity();
        // the gallery answers with the photo the user chose
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the bytes of a JPEG file from the stubs folder for the
        // chosen URI.
        shadowOf(app.getContentResolver()).registerInputStream(photo,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/server/data/www/api/memes/1.jpg"))));
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        Intent picked = shadowOf(picker).getResultIntent();
        // The picker's result code and intent are handed to the screen, as the system does when
        // the picker finishes.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), picked);
        toast("Profilbild geändert!");

        try (InputStream in = new URL("https://app.example/api/profilepics/ben.png").openStream()) {
            // The server's file must equal, byte for byte, the file whose path the picker put in
            // its result.
            assertArrayEquals(Files.readAllBytes(Paths.get(picked.getData().getPath())), in.readAllBytes());
        }
    }

    @Test
    public void changesThePasswordAndLogsInWithTheNewOne() throws Exception {
        logIn("anna");
        View root = tap(dashboardLoginRow());
        tap(root.findViewById(R.id.pref_password));
        type(root, R.id.change_old_pass_et, "anna");
        type(root, R.id.change_new_pass_et, "NeuesPass1");
        type(root, R.id.change_new_pass_2_et, "NeuesPass1");
        tap(root.findViewById(R.id.change_pass_button));
        toast("Passwort erfolgreich geändert!");
        // Right after the change, the new password is stored as typed, with its case kept.
        assertEquals("NeuesPass1", prefs.getString("LOGIN_PASS", null));
        assertEquals("FAIL", server("login.php?u=anna&p=anna"));

        // the next login, with the new password as the user typed it
        tap(root.findViewById(R.id.pref_logout));
        root = tap(loginRow());
        type(root, R.id.login_name_et, "anna");
        type(root, R.id.login_pass_et, "NeuesPass1");
        tap(root.findViewById(R.id.login_button));
        toast("Erfolgreich angemeldet!");
        // After a fresh login the same password is stored lowercased, as every login stores it.
        assertEquals("neuespass1", prefs.getString("LOGIN_PASS", null));
    }

    @Test
    public void passwordChangeRefusesMismatchedShortAndWrongOldPasswords() throws Exception {
        logIn("anna");
        View root = tap(dashboardLoginRow());
        tap(root.findViewById(R.id.pref_password));
        type(root, R.id.change_old_pass_et, "anna");
        type(root, R.id.change_new_pass_et, "geheim1");
        type(root, R.id.change_new_pass_2_et, "geheim2");
        tap(root.findViewById(R.id.change_pass_button));
        // The mismatch error sits on the EditText itself rather than on a wrapper layout.
        assertEquals("Passwörter unterschiedlich!", String.valueOf(error(root, R.id.change_new_pass_2_et)));
        type(root, R.id.change_new_pass_et, "kurz1");
        type(root, R.id.change_new_pass_2_et, "kurz1");
        tap(root.findViewById(R.id.change_pass_button));
        assertEquals("Passwort muss mindestens 6 Zeichen beinhalten!", String.valueOf(error(root, R.id.change_new_pass_et)));
        assertEquals("Passwort ändern", ((TextView) root.findViewById(R.id.change_pass_button)).getText().toString());

        // A wrong old password passes the form checks and reaches the server, which refuses it, so
        // neither the stored nor the server password changes.
        type(root, R.id.change_old_pass_et, "falsch");
        type(root, R.id.change_new_pass_et, "geheim1");
        type(root, R.id.change_new_pass_2_et, "geheim1");
        tap(root.findViewById(R.id.change_pass_button));
        toast("Passwortänderung fehlgeschlagen!");
        assertEquals("anna", prefs.getString("LOGIN_PASS", null));
        assertEquals("OK", server("login.php?u=anna&p=anna"));
    }

    @Test
    public void aPasswordChangeOrDeletionAnsweredAfterTheDialogClosedStillCounts() throws Exception {
        logIn("anna");
        TextView row = dashboardLoginRow();
        View root = tap(row);
        tap(root.findViewById(R.id.pref_password));
        type(root, R.id.change_old_pass_et, "anna");
        type(root, R.id.change_new_pass_et, "geheim1");
        type(root, R.id.change_new_pass_2_et, "geheim1");
        Runnable change = tapHeld(root.findViewById(R.id.change_pass_button));
        closeDialog();
        // Unlike the login, the held change still updates the stored password when it is run after
        // the dialog has closed.
        change.run();
        assertEquals("geheim1", prefs.getString("LOGIN_PASS", null));

        // The same drawer row reopens the account manager for the deletion.
        root = tap(row);
        tap(root.findViewById(R.id.pref_delete_acc));
        type(root, R.id.delete_pass_et, "geheim1");
        Runnable delete = tapHeld(root.findViewById(R.id.delete_account_button));
        closeDialog();
        delete.run();
        assertFalse(prefs.contains("LOGIN_NAME"));
        assertEquals("FAIL", server("login.php?u=anna&p=geheim1"));
    }

    @Test
    public void deletesTheAccountOnlyWithItsPassword() throws Exception {
        logIn("ben");
        View root = tap(dashboardLoginRow());
        tap(root.findViewById(R.id.pref_delete_acc));
        type(root, R.id.delete_pass_et, "falsch");
        tap(root.findViewById(R.id.delete_account_button));
        toast("Accountlöschung fehlgeschlagen!");
        // A refused deletion keeps both the stored login and the server account.
        assertEquals("ben", prefs.getString("LOGIN_NAME", null));
        assertEquals("OK", server("login.php?u=ben&p=ben"));

        type(root, R.id.delete_pass_et, "ben");
        tap(root.findViewById(R.id.delete_account_button));
        toast("Account gelöscht!");
        assertFalse(prefs.contains("LOGIN_NAME"));
        assertEquals("FAIL", server("login.php?u=ben&p=ben"));
        assertEquals("Bei Libro anmelden", loginRow().getText().toString());
    }

    @Test
    public void logoutForgetsTheUserAndSendsWatchingScreensToTheSubjects() {
        logIn("anna");
        // The fetched content is stored under "content", which logout must keep.
        fetchContent("1");
        // as the meme and vocabulary screens leave their caches
        prefs.edit().putString("meme_user_cache_anna", "[]").putString("meme_user_info_cache_anna", "{}")
                .putString("VOCAB_OWN_LIST_CACHE", "[]").commit();
        // Three further screens are built and left open; logout must finish each of them and start
        // SubjectSelection.
        Activity[] watching = {Robolectric.buildActivity(TimeTable.class).setup().get(),
                Robolectric.buildActivity(ChatOverviewActivity.class).setup().get(),
                Robolectric.buildActivity(ModeratorHome.class).setup().get()};
        // The Memes screen provides the drawer; it fetches its feed, and the wait lets the feed
        // cache exist before logout has to clear it.
        TextView row = loginRow(Memes.class);
        waitFor(() -> prefs.contains("meme_feed_cache"));
        // Drains the started activities so that later reads see only what logout starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the screens started on their own
        }

        // Opens the account manager and taps its logout entry; root is the screen afterwards.
        View root = tap(tap(row).findViewById(R.id.pref_logout));

        for (String key : new String[]{"LOGIN_NAME", "LOGIN_PASS", "meme_feed_cache", "meme_feed_dash_cache", "adsEnabled",
                "meme_user_cache_anna", "meme_user_info_cache_anna", "VOCAB_OWN_LIST_CACHE"})
            assertFalse(key, prefs.contains(key));
        assertTrue(prefs.contains("content"));
        assertEquals("Bei Libro anmelden", loginRow().getText().toString());
        assertTrue(showsText(root, "Kein Libro Pass"));
        assertFalse(Drawer.memes.isEnabled() || Drawer.mod.isEnabled());
        // Each pass checks one activity for finishing and takes one started intent, so four
        // SubjectSelection starts are needed in all.
        for (Activity activity : new Activity[]{watching[0], watching[1], watching[2], screen}) {
            assertTrue(activity.isFinishing());
            assertEquals(SubjectSelection.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Switches ads on or off for the stored user, as the app's EnableAdsAsync is meant to be called. */
    private EnableAdsAsync switchAds(boolean on) {
        EnableAdsAsync task = new EnableAdsAsync();
        // The fields are set directly before execution; with no stored login they are empty
        // strings.
        task.name = prefs.getString("LOGIN_NAME", "");
        task.password = prefs.getString("LOGIN_PASS", "");
        task.ads = on;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Waiting until FINISHED ensures response is set before the caller reads it.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task;
    }

    @Test
    public void adsFollowTheUsersChoiceOnTheServer() throws Exception {
        logIn("clara");
        assertEquals("OK", switchAds(true).response.getString("msg"));
        // The Memes screen reads the user's information from the server and stores adsEnabled as
        // true.
        Robolectric.buildActivity(Memes.class).setup();
        waitFor(() -> prefs.getBoolean("adsEnabled", false));

        assertEquals("OK", switchAds(false).response.getString("msg"));
        // After switching off, the server's user information for clara reports ads as 0.
        assertEquals(0, new JSONObject(fetch("https://app.example/api/service/userInformation.php?u=clara&ul=clara")).getInt("ads"));
    }
}
