/*
 * Drives the own-vocabulary screens as a logged-in user would, while the helpers at the bottom
 * call the test server directly to create packs and words and to read back what it holds. Each
 * test creates packs on the server, opens the list through the subject tiles, taps or long-presses
 * rows, and then compares toasts, row markers and the preferences the app writes under
 * VOCAB_OWN_<id>_CONTENT and VOCAB_OWN_<id>_UPDATE with the server's answers. The picking helpers
 * choose, confirm, find, marked and text come from VocabJobsTest. The offline helper swaps the
 * default HTTPS socket factory for the length of a block, so the same screen can be checked with
 * and without the server.
 */
package de.beldenor.philipp.libro;

import static de.beldenor.philipp.libro.VocabJobsTest.choose;
import static de.beldenor.philipp.libro.VocabJobsTest.confirm;
import static de.beldenor.philipp.libro.VocabJobsTest.find;
import static de.beldenor.philipp.libro.VocabJobsTest.marked;
import static de.beldenor.philipp.libro.VocabJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.tiper.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Anna's own vocabulary packs. */
public class OwnVocabJobsTest extends AppTest {

    /**
     * Runs before every test: it fetches content with the argument "1" and logs in, so each test
     * starts from a logged-in app.
     */
    @Before
    public void startedAndLoggedIn() {
        fetchContent("1");
        logIn("anna");
    }

    @Test
    public void myPacksShowLanguageAndStateFromTheCacheThenFromTheServer() throws Exception {
        // Before any pack exists, the screen shows its empty-list text.
        assertTrue(showsText(ownPacks().getWindow().getDecorView(), "Keine eigenen Vokabeln eingegeben!"));
        pack("Reise", "fra");
        int sport = pack("Sport", "eng");
        pack("Tiere", "eng");
        // The screen is opened again after the three packs exist, and each row shows the language
        // name for its code: fra as Französisch, eng as Englisch.
        RecyclerView list = list(ownPacks());
        assertEquals("Französisch", text(row(list, "Reise"), R.id.lang));
        assertEquals("Englisch", text(row(list, "Sport"), R.id.lang));
        // Only Reise and Sport are downloaded, so Tiere keeps the not-downloaded marker for the
        // checks below.
        download(list, "Reise");
        download(list, "Sport");
        // Moves the backend clock one minute (60000 ms) ahead, so the word added to Sport next
        // leaves a server stamp later than the one stored at download. The test expects this to
        // turn Sport stale once the list is online again.
        Backend.setClockOffset(60000);
        word(sport, "Ball", "ball");

        // With no connection the list can only come from its cache: Sport still shows the
        // downloaded marker (imageView8) because the newer stamp cannot be seen, and Tiere shows
        // the not-downloaded one (imageView6).
        offline(() -> {
            RecyclerView cached = list(ownPacks());
            waitFor(() -> marked(cached, "Sport", R.id.imageView8) && marked(cached, "Tiere", R.id.imageView6));
        });
        // Back online, the server's answer replaces the cache. Sport turns to the stale marker
        // (imageView10), while the unchanged Reise keeps imageView8.
        RecyclerView fresh = list(ownPacks());
        waitFor(() -> marked(fresh, "Sport", R.id.imageView10));
        assertTrue(marked(fresh, "Reise", R.id.imageView8));
        assertTrue(marked(fresh, "Tiere", R.id.imageView6));
    }

    @Test
    public void aTapDownloadsMyPackWithItsUpdateStamp() throws Exception {
        int reise = pack("Reise", "fra");
        word(reise, "Zug", "train");
        RecyclerView list = list(ownPacks());
        row(list, "Reise").performClick();
        // The start toast is already the latest toast right after the click; the done toast and
        // the marker only appear once the request has finished, hence the wait.
        assertEquals("Download wird gestartet...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowToast.showedToast("Vokabelpaket heruntergeladen!") && marked(list, "Reise", R.id.imageView8));
        // CONTENT must equal the server's word array as text, and UPDATE the pack's lastupdated
        // value as the server lists it (see stamp).
        assertEquals(words(reise).toString(), stored(reise, "CONTENT"));
        assertEquals(stamp(reise), stored(reise, "UPDATE"));
    }

    @Test
    public void aFailedDownloadIsReportedAndStoresNothing() throws Exception {
        int reise = pack("Reise", "fra");
        word(reise, "Zug", "train");
        RecyclerView list = list(ownPacks());
        View row = row(list, "Reise");
        // The click happens inside offline, so the download request cannot connect and fails.
        offline(() -> {
            row.performClick();
            waitFor(() -> ShadowToast.showedToast("Download fehlgeschlagen!"));
        });
        // Neither preference key may exist after the failure, and the row keeps the not-downloaded
        // marker.
        assertFalse(stored(reise, "CONTENT") != null || stored(reise, "UPDATE") != null);
        assertTrue(marked(list, "Reise", R.id.imageView6));
    }

    @Test
    public void aLongPressRemovesTheLocalCopyOnly() throws Exception {
        int reise = pack("Reise", "fra");
        word(reise, "Zug", "train");
        RecyclerView list = list(ownPacks());
        download(list, "Reise");
        // A long press on a downloaded pack asks about deleting it from the device. Confirming
        // removes both stored keys, while the server still holds the pack's one word.
        row(list, "Reise").performLongClick();
        confirm("Willst du wirklich Reise vom Gerät löschen?");
        assertFalse(stored(reise, "CONTENT") != null || stored(reise, "UPDATE") != null);
        waitFor(() -> marked(list, "Reise", R.id.imageView6));
        assertEquals(1, words(reise).length());
    }

    @Test
    public void aLongPressOnAPackNotDownloadedDeletesItOnTheServer() throws Exception {
        pack("Reise", "fra");
        int sport = pack("Sport", "eng");
        RecyclerView list = list(ownPacks());
        // A long press on a pack that was never downloaded asks about deleting it from the server
        // instead, with a warning that it can't be downloaded again.
        row(list, "Reise").performLongClick();
        confirm("Willst du wirklich Reise vom Server löschen? Das Vokabelpaket kann dann nicht mehr heruntergeladen werden!");
        waitFor(() -> ShadowToast.showedToast("Vokabelpaket gelöscht!") && child(list, "Reise") == null);
        // Sport must still be found in the list, and the server must list only Sport for the user.
        row(list, "Sport");
        JSONArray left = (JSONArray) ask("userVocPacks.php?u=anna");
        assertEquals(1, left.length());
        assertEquals(sport, left.getJSONObject(0).getInt("id"));
    }

    @Test
    public void deletingMyLastPackEmptiesTheListAndItsCache() throws Exception {
        pack("Reise", "fra");
        pack("Sport", "eng");
        VocabOwnListDetail screen = ownPacks();
        RecyclerView list = list(screen);
        // Each deletion waits until its row is gone before the next long press, so each confirm
        // answers the dialog of its own pack.
        for (String pack : new String[]{"Reise", "Sport"}) {
            row(list, pack).performLongClick();
            confirm("Willst du wirklich " + pack + " vom Server löschen?");
            waitFor(() -> child(list, pack) == null);
        }
        assertTrue(showsText(screen.getWindow().getDecorView(), "Keine eigenen Vokabeln eingegeben!"));
        // After the last deletion the cache key holds an empty JSON array rather than being
        // removed.
        assertEquals("[]", prefs.getString("VOCAB_OWN_LIST_CACHE", null));
    }

    @Test
    public void myPackIsStudiedWithItsStoredWordsAndUpdatedWhenStale() throws Exception {
        int reise = pack("Reise", "fra");
        word(reise, "Zug", "train");
        word(reise, "Brot", "pain");
        RecyclerView list = list(ownPacks());
        download(list, "Reise");
        String stored = stored(reise, "CONTENT");
        // The two arrays are paired by index: dialog item i must start screens[i].
        Class<?>[] screens = {VocabLearn.class, VocabCheck.class, VocabList.class};
        String[] items = {"Lernen", "Abfragen", "Vokabelliste"};
        for (int i = 0; i < 3; i++) {
            row(list, "Reise").performClick();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The choice dialog counts the two words added above.
            assertTrue(showsText(dialog, "Dieses Paket umfasst 2 Vokabeln."));
            // Position 3, after the three study items, is the edit entry.
            assertEquals("Paket bearbeiten", find(dialog, ListView.class).getItemAtPosition(3));
            choose(items[i]);
            Intent intent = waitForStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each study screen receives the stored CONTENT text as predefinedJson, so it works
            // from the device copy.
            assertEquals(stored, intent.getStringExtra("predefinedJson"));
            View shown = launch(intent).getWindow().getDecorView();
            // Either word is enough, since a study screen need not show both at once.
            waitFor(() -> showsText(shown, "Zug") || showsText(shown, "Brot"));
        }

        // A third word added a minute later makes the server stamp newer than the stored UPDATE,
        // which the test expects to show as the stale marker.
        Backend.setClockOffset(60000);
        word(reise, "Wasser", "eau");
        RecyclerView fresh = list(ownPacks());
        waitFor(() -> marked(fresh, "Reise", R.id.imageView10));
        row(fresh, "Reise").performClick();
        // The update entry in the choice dialog downloads the pack again. Afterwards the stored
        // array holds all 3 words and the row is back to the downloaded marker.
        choose("Paket aktualisieren");
        waitFor(() -> marked(fresh, "Reise", R.id.imageView8));
        assertEquals(3, new JSONArray(stored(reise, "CONTENT")).length());
    }

    @Test
    public void theQuizOnAOneWordPackAsksItsWord() throws Exception {
        // The pack holds a single word, so every quiz question must be built from it.
        word(pack("Reise", "fra"), "Zug", "train");
        RecyclerView list = list(ownPacks());
        download(list, "Reise");
        row(list, "Reise").performClick();
        choose("Abfragen");
        Intent quiz = waitForStartedActivity();
        // the right answer takes one of the four cards at random: a few opens meet every card
        for (int i = 0; i < 12; i++) assertEquals("Zug", text(launch(quiz), R.id.questionText));
    }

    @Test
    public void theFabCreatesAPackThatIsThenListed() throws Exception {
        VocabOwnListDetail screen = ownPacks();
        // The FAB opens the create dialog on the same screen; field waits until its views exist.
        screen.findViewById(R.id.fab).performClick();
        EditText name = field(screen, R.id.vocpack_edit_name_et);
        assertTrue(showsText(screen.getWindow().getDecorView(), "Vokabelpaket erstellen"));
        name.setText("Reise");
        // The explicit type witness is needed because the result of field is used directly as a
        // call receiver, where Java cannot infer T. Spinner position 1 gives Französisch, which
        // the server must store as fra.
        this.<MaterialSpinner>field(screen, R.id.vocpack_edit_lang).setSelection(1);
        field(screen, R.id.vocpack_edit_button).performClick();

        waitFor(() -> ShadowToast.showedToast("Vokabelpaket erstellt!"));
        assertEquals("Französisch", text(row(list(screen), "Reise"), R.id.lang));
        // The user has no other pack, so the new one is entry 0 of the server's list.
        JSONObject created = ((JSONArray) ask("userVocPacks.php?u=anna")).getJSONObject(0);
        assertEquals("Reise", created.getString("name"));
        assertEquals("fra", created.getString("lang"));
    }

    @Test
    public void wordsAreAddedEditedAndDeletedAndTheStoredPackFollows() throws Exception {
        int reise = pack("Reise", "fra");
        // edit downloads the pack first and then opens its word list through the choice dialog.
        VocabOwnList words = edit(ownPacks(), "Reise");
        assertTrue(showsText(words.getWindow().getDecorView(), "Keine eigenen Vokabeln eingegeben!"));
        RecyclerView list = words.findViewById(R.id.vocabList);

        words.findViewById(R.id.vocab_own_list_fab).performClick();
        View save = field(words, R.id.vocpackvoc_edit_button);
        save.performClick();
        // Saving an empty foreign word sets the field error, and the button stays enabled so the
        // user can correct the entry and try again.
        assertEquals("Darf nicht leer sein!", this.<EditText>field(words, R.id.vocpackvoc_edit_voc_et).getError());
        assertTrue(save.isEnabled());
        this.<EditText>field(words, R.id.vocpackvoc_edit_voc_et).setText("train");
        this.<EditText>field(words, R.id.vocpackvoc_edit_de_et).setText("Zug");
        this.<EditText>field(words, R.id.vocpackvoc_edit_note_et).setText("m.");
        // The clock moves a minute ahead before the save, so the server's new stamp differs from
        // the stored one. The assert below then proves the app rewrote UPDATE after adding the
        // word.
        Backend.setClockOffset(60000);
        save.performClick();
        waitFor(() -> ShadowToast.showedToast("Vokabel erstellt!") && child(list, "Zug") != null);
        assertEquals(stamp(reise), stored(reise, "UPDATE"));

        row(list, "Zug").performClick();
        EditText german = field(words, R.id.vocpackvoc_edit_de_et);
        assertEquals("Zug", german.getText().toString());
        german.setText("Eisenbahn");
        // Another minute ahead (120000 ms) gives the edit a stamp that differs from the one after
        // the add.
        Backend.setClockOffset(120000);
        field(words, R.id.vocpackvoc_edit_button).performClick();
        waitFor(() -> ShadowToast.showedToast("Vokabel geändert!") && child(list, "Eisenbahn") != null);
        // The server holds the edited German text as the only word.
        assertEquals("Eisenbahn", words(reise).getJSONObject(0).getString("de"));
        assertEquals(stamp(reise), stored(reise, "UPDATE"));

        row(list, "Eisenbahn").performClick();
        // Tapping a word reopens its dialog, which has a remove button that deletes the word on
        // the server.
        field(words, R.id.vocpackvoc_remove_button).performClick();
        waitFor(() -> ShadowToast.showedToast("Vokabel gelöscht!") && child(list, "Eisenbahn") == null);
        assertEquals(0, words(reise).length());
    }

    @Test
    public void closingTheWordDialogWhileItSavesKeepsTheWord() throws Exception {
        int reise = pack("Reise", "fra");
        VocabOwnList words = edit(ownPacks(), "Reise");
        words.findViewById(R.id.vocab_own_list_fab).performClick();
        this.<EditText>field(words, R.id.vocpackvoc_edit_voc_et).setText("train");
        this.<EditText>field(words, R.id.vocpackvoc_edit_de_et).setText("Zug");
        List<Runnable> requests = new ArrayList<>();
        // AsyncTasks started from here are queued in requests instead of running, so the dialog
        // can be closed before the save request is sent.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        field(words, R.id.vocpackvoc_edit_button).performClick();
        words.onBackPressed();
        requests.forEach(Runnable::run); // the answer comes after the dialog was closed
        // The word must still reach the server although its dialog was gone when the request ran.
        assertEquals(1, words(reise).length());
    }

    @Test
    public void theEditMenuRenamesMyPackAndChangesItsLanguage() throws Exception {
        int reise = pack("Reise", "fra");
        VocabOwnListDetail screen = ownPacks();
        VocabOwnList words = edit(screen, "Reise");
        // The edit menu item opens the pack dialog filled with the current name and language.
        shadowOf(words).clickMenuItem(R.id.action_edit);
        EditText name = field(words, R.id.vocpack_edit_name_et);
        MaterialSpinner lang = field(words, R.id.vocpack_edit_lang);
        assertEquals("Reise", name.getText().toString());
        assertEquals("Französisch", lang.getSelectedItem());
        name.setText("Urlaub");
        // Position 2 is Spanisch, which the server must store as spa under the same pack id.
        lang.setSelection(2);
        field(words, R.id.vocpack_edit_button).performClick();

        waitFor(() -> ShadowToast.showedToast("Vokabelpaket geändert!"));
        JSONObject changed = ((JSONArray) ask("userVocPacks.php?u=anna")).getJSONObject(0);
        assertEquals(reise, changed.getInt("id"));
        assertEquals("Urlaub", changed.getString("name"));
        assertEquals("spa", changed.getString("lang"));
        // The list screen still open below shows the new name and language.
        assertEquals("Spanisch", text(row(list(screen), "Urlaub"), R.id.lang));
    }

    @Test
    public void aSecondEditStartsFromTheNewNameAndLanguage() throws Exception {
        pack("Reise", "fra");
        VocabOwnList words = edit(ownPacks(), "Reise");
        shadowOf(words).clickMenuItem(R.id.action_edit);
        this.<EditText>field(words, R.id.vocpack_edit_name_et).setText("Urlaub");
        this.<MaterialSpinner>field(words, R.id.vocpack_edit_lang).setSelection(2);
        field(words, R.id.vocpack_edit_button).performClick();
        // The wait also covers the dialog being gone, so the second menu click below opens a new
        // dialog rather than finding the old one.
        waitFor(() -> ShadowToast.showedToast("Vokabelpaket geändert!") && words.findViewById(R.id.vocpack_edit_name_et) == null);
        assertEquals("Vokabelpaket 'Urlaub'", words.getTitle().toString());

        // The second edit must start from the changed values, not from those the screen was opened
        // with.
        shadowOf(words).clickMenuItem(R.id.action_edit);
        assertEquals("Urlaub", this.<EditText>field(words, R.id.vocpack_edit_name_et).getText().toString());
        assertEquals("Spanisch", this.<MaterialSpinner>field(words, R.id.vocpack_edit_lang).getSelectedItem());
    }

    // ---- the user's steps ----

    /** "Eigene" in SubjectSelection's row of languages. */
    VocabOwnListDetail ownPacks() throws Exception {
        // The tiles are scrolled right by their full width so that the Eigene tile gets laid out
        // as a child before row searches for it.
        RecyclerView tiles = VocabJobsTest.tiles();
        tiles.scrollBy(tiles.getWidth(), 0);
        row(tiles, "Eigene").performClick();
        return (VocabOwnListDetail) launch(waitForStartedActivity());
    }

    static RecyclerView list(VocabOwnListDetail screen) {
        // The pack list of the own-packs screen.
        return screen.findViewById(R.id.vocDetailList);
    }

    String stored(int pack, String key) {
        // Builds the preference key from the pack id and suffix; for example, pack 7 with
        // "CONTENT" reads VOCAB_OWN_7_CONTENT. The result is null when the key is absent.
        return prefs.getString("VOCAB_OWN_" + pack + "_" + key, null);
    }

    /**
     * Taps the row and waits until it shows the downloaded marker (imageView8).
     */
    static void download(RecyclerView list, String pack) {
        row(list, pack).performClick();
        waitFor(() -> marked(list, pack, R.id.imageView8));
    }

    /** The pack downloaded, then "Paket bearbeiten" in its choice dialog. */
    VocabOwnList edit(VocabOwnListDetail screen, String pack) throws Exception {
        // The pack must be downloaded first, since the test then expects the choice dialog to
        // offer the edit entry.
        RecyclerView list = list(screen);
        download(list, pack);
        row(list, pack).performClick();
        choose("Paket bearbeiten");
        return (VocabOwnList) launch(waitForStartedActivity());
    }

    /** The view of the dialog once the dialog is open. */
    @SuppressWarnings("unchecked")
    <T extends View> T field(Activity screen, int id) {
        // A one-element array, because a lambda cannot assign a local variable. It keeps the view
        // found by the last poll.
        View[] view = new View[1];
        // Polls until the dialog is inflated and the id resolves.
        waitFor(() -> (view[0] = screen.findViewById(id)) != null);
        return (T) view[0];
    }

    /**
     * Unlike Runnable, a step may throw checked exceptions, so offline can wrap the test code
     * directly.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while no connection to the server can be made, as on a device that lost its network. */
    static void offline(Steps steps) throws Exception {
        // The current default factory is kept so it can be put back.
        SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        // A context set up with an empty array of trust managers accepts no server certificate, so
        // every HTTPS handshake made through it fails.
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            steps.run();
        } finally {
            // Restored in finally, so even a failing step leaves later steps and helpers able to
            // reach the server.
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
    }

    // ---- the server, asked directly as anna's other devices would ----

    static Object ask(String request) throws Exception {
        // nextValue returns a JSONObject or a JSONArray, depending on the answer's first
        // character, so each caller casts to what its request returns.
        return new JSONTokener(fetch("https://vocab-service.example/api/service/" + request)).nextValue();
    }

    static int pack(String name, String lang) throws Exception {
        // Creates the pack as the user and returns the id from the server's answer.
        return ((JSONObject) ask("createUserVocPack.php?u=anna&p=anna&lang=" + lang + "&name=" + name)).getInt("id");
    }

    static void word(int pack, String german, String voc) throws Exception {
        // Adds one word to the pack; the server's answer is not used.
        ask("createUserVocPackVoc.php?u=anna&p=anna&n=&pid=" + pack + "&de=" + german + "&voc=" + voc);
    }

    /**
     * The pack's words as the server holds them.
     */
    static JSONArray words(int pack) throws Exception {
        return (JSONArray) ask("userVocPack.php?pid=" + pack);
    }

    /**
     * Searches the user's pack list for the id and returns its lastupdated string, or null when
     * the pack is not listed.
     */
    static String stamp(int pack) throws Exception {
        JSONArray packs = (JSONArray) ask("userVocPacks.php?u=anna");
        for (int i = 0; i < packs.length(); i++)
            if (packs.getJSONObject(i).getInt("id") == pack) return packs.getJSONObject(i).getString("lastupdated");
        return null;
    }
}
