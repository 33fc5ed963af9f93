/*
 * Robolectric tests that drive the vocabulary part of the app: the language tiles, the pack list
 * with downloads and removal, and the learn, quiz and word-list screens. Each test composes the
 * helper steps: english() opens the Englisch tile and calls download() per pack, and open() then
 * picks a screen from the pack's choice dialog and returns the started intent. The reading helpers
 * inspect views, and the text-to-speech checks all read Robolectric's last TextToSpeech instance.
 * Because of that, spoken() and releasesItsEngines() must run right after the tap that created the
 * engine.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The course vocabulary packs and the screens to study them. */
public class VocabJobsTest extends AppTest {

    /**
     * Expected German-to-English words of the packs. Map.of has no fixed iteration order, so the
     * tests compare keys and values only as sets.
     */
    static final Map<String, String> UNIT1 = Map.of("Hund", "dog", "Katze", "cat", "Haus", "house", "Schule", "school");
    static final Map<String, String> UNIT2 = Map.of("laufen", "run", "schwimmen", "swim", "lesen", "read");
    /**
     * Card background colours expected for a right (GREEN) and a wrong (RED) answer, compared as
     * colour ints against color().
     */
    static final int GREEN = Color.parseColor("#018e42"), RED = Color.parseColor("#d7263d");
    /**
     * CARDS and ANSWERS are parallel: the index of a text in answers() is the index of the card to
     * tap in CARDS and to read in color().
     */
    static final int[] CARDS = {R.id.answerCard1, R.id.answerCard2, R.id.answerCard3, R.id.answerCard4};
    static final int[] ANSWERS = {R.id.answerText1, R.id.answerText2, R.id.answerText3, R.id.answerText4};

    @Before
    public void started() {
        // The arguments are course ids: later asserts show course 1 as Englisch and course 3 as
        // Französisch.
        fetchContent("1", "3");
    }

    @Test
    public void aLanguageTileOpensItsPacksAndEigeneOpensMyPacks() throws Exception {
        logIn("anna");
        RecyclerView tiles = tiles();

        row(tiles, "Französisch").performClick();
        Intent french = waitForStartedActivity();
        assertEquals(VocabListDetail.class.getName(), french.getComponent().getClassName());
        assertEquals(3, french.getIntExtra("kursID", 0));
        assertEquals("Französisch", french.getStringExtra("subject"));
        assertEquals("fra", french.getStringExtra("locale"));
        assertEquals("https://app.example/api/vokabeln/fr.jpg", french.getStringExtra("picUrl"));
        assertEquals("#ffffff", french.getStringExtra("textColor"));
        assertEquals("#1e5aa8", french.getStringExtra("backupColor"));

        // A RecyclerView lays out only the children in view, so the row is scrolled a full width
        // before the later "Eigene" tile is looked up.
        tiles.scrollBy(tiles.getWidth(), 0);
        row(tiles, "Eigene").performClick();
        Intent own = waitForStartedActivity();
        assertEquals(VocabOwnListDetail.class.getName(), own.getComponent().getClassName());
        // Own packs carry kursID -1. This differs from the default 0 passed to getIntExtra, so a
        // missing extra would fail the assert.
        assertEquals(-1, own.getIntExtra("kursID", 0));
    }

    @Test
    public void aTapDownloadsACoursePackAndALongPressRemovesIt() throws Exception {
        RecyclerView packs = english().findViewById(R.id.vocDetailList);
        row(packs, "Unit 2");
        assertEquals(2, packs.getAdapter().getItemCount());
        // imageView6 marks a pack that is not downloaded and imageView8 one that is; this test
        // shows the icon switching both ways.
        assertTrue(marked(packs, "Unit 1", R.id.imageView6));

        row(packs, "Unit 1").performClick();
        assertEquals("Download wird gestartet...", ShadowToast.getTextOfLatestToast());
        // The download finishes only when the test completes it, and the icon then changes
        // asynchronously, hence the polling waitFor.
        completeLatestDownload();
        waitFor(() -> marked(packs, "Unit 1", R.id.imageView8));
        // Path pattern: LIBROVOCAB/<kursID>/<subject>/<pack name> - <packID>.json, here kursID 1,
        // Englisch, Unit 1 and packID 1.
        File file = new File(app.getExternalFilesDir(null), "LIBROVOCAB/1/Englisch/Unit 1 - 1.json");
        assertTrue(file.exists());

        row(packs, "Unit 1").performLongClick();
        // confirm() also idles the main looper, so the removal has run before the file is checked.
        confirm("Willst du wirklich Unit 1 entfernen?");
        assertFalse(file.exists());
        waitFor(() -> marked(packs, "Unit 1", R.id.imageView6));
    }

    @Test
    public void aSubjectGoneFromTheContentShowsNoPacks() throws Exception {
        row(tiles(), "Englisch").performClick();
        // Built from the intent, rather than launched, so the test keeps the controller and can
        // pause and resume the screen.
        ActivityController<VocabListDetail> screen = Robolectric.buildActivity(VocabListDetail.class, waitForStartedActivity()).setup();
        fetchContent("3"); // meanwhile course 1 was left
        // After the content is refetched without course 1, resuming must leave the Englisch screen
        // with the empty message.
        screen.pause().resume();
        assertTrue(showsText(screen.get().getWindow().getDecorView(), "Keine Vokabelpakete vorhanden"));
    }

    @Test
    public void aDownloadedPackOffersItsThreeScreens() throws Exception {
        VocabListDetail screen = english("Unit 1");
        Class<?>[] screens = {VocabLearn.class, VocabCheck.class, VocabList.class};
        String[] items = {"Lernen", "Abfragen", "Vokabelliste"};
        for (int i = 0; i < 3; i++) {
            // All three items start their screen with the same pack extras; the locale is the ISO
            // 639-2 code "eng".
            Intent intent = open(screen, "Unit 1", items[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("Unit 1", intent.getStringExtra("packName"));
            assertEquals(1, intent.getIntExtra("packID", 0));
            assertEquals("Englisch", intent.getStringExtra("subject"));
            assertEquals("eng", intent.getStringExtra("locale"));
            assertEquals(1, intent.getIntExtra("kursID", 0));
        }
    }

    @Test
    public void theLearnPagerShowsEveryWordEndlesslyAndSpeaksIt() throws Exception {
        VocabListDetail screen = english("Unit 1");
        ActivityController<VocabLearn> learn = Robolectric.buildActivity(VocabLearn.class, open(screen, "Unit 1", "Lernen")).setup();
        ViewPager pager = learn.get().findViewById(R.id.learnPager);
        View speak = null;

        List<String> seen = new ArrayList<>();
        // Five steps over four words. The first four must show every word, and the fifth must
        // equal the first, which shows the pager wrapping around.
        for (int i = 0; i < 5; i++) {
            View page = currentPage(pager);
            String german = text(page, R.id.deText);
            seen.add(german);
            assertEquals(UNIT1.get(german), text(page, R.id.vocText));
            if (german.equals("Haus")) {
                assertEquals("auch: home", text(page, R.id.notesText));
                speak = page.findViewById(R.id.voclearnspeak);
                speak.performClick();
                // spoken() returns text/ISO3 language, so "house/eng" means the English word was
                // spoken in English.
                assertEquals("house/eng", spoken());
            }
            // Without smooth scrolling the pager jumps straight to the next item, so currentPage
            // finds it at rest.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        }
        assertTrue(seen.subList(0, 4).containsAll(UNIT1.keySet()));
        assertEquals(seen.get(0), seen.get(4));
        // Haus is among the first four pages, so speak is set by now.
        releasesItsEngines(speak, learn);
    }

    @Test
    public void theQuizAsksUntilEveryWordIsRightThenRewards() throws Exception {
        // The quiz reward is booked to the logged-in user, whose balance is read at the end.
        logIn("anna");
        VocabListDetail screen = english("Unit 1");
        ActivityController<VocabCheck> check = Robolectric.buildActivity(VocabCheck.class, open(screen, "Unit 1", "Abfragen")).setup();
        VocabCheck quiz = check.get();

        shadowOf(quiz).clickMenuItem(R.id.action_volume_off);
        assertFalse(prefs.getBoolean("VOC_TONE", true));
        // The menu swaps the off item for the on item after the toggle, so the test waits until
        // the on item exists.
        waitFor(() -> shadowOf(quiz).getOptionsMenu().findItem(R.id.action_volume_on) != null);
        shadowOf(quiz).clickMenuItem(R.id.action_volume_on);
        assertTrue(prefs.getBoolean("VOC_TONE", false));

        List<String> answers = answers(quiz);
        String right = UNIT1.get(text(quiz, R.id.questionText));
        assertTrue(UNIT1.values().containsAll(answers) && answers.contains(right));
        int wrong = 0;
        while (answers.get(wrong).equals(right)) wrong++;
        quiz.findViewById(CARDS[wrong]).performClick();
        assertEquals(RED, color(quiz, wrong));
        assertEquals(GREEN, color(quiz, answers.indexOf(right)));
        next(quiz);

        // Only right taps are counted. Four right answers, after one wrong answer, means the
        // missed word came back until it was answered right.
        int asked = 0;
        TextToSpeech before = null;
        while (!quiz.isFinishing()) {
            right = UNIT1.get(text(quiz, R.id.questionText));
            int card = answers(quiz).indexOf(right);
            quiz.findViewById(CARDS[card]).performClick();
            assertEquals(GREEN, color(quiz, card));
            assertEquals(right + "/eng", spoken());
            // A new engine speaks each right answer, and the previous one must be shut down by
            // then.
            assertTrue(before == null || shadowOf(before).isShutdown());
            before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            asked++;
            next(quiz);
        }
        assertEquals(4, asked);
        check.destroy();
        assertTrue(shadowOf(before).isShutdown());
        assertTrue(ShadowToast.showedToast("Alle Vokabeln im Paket abgefragt."));
        waitFor(() -> ShadowToast.showedToast("+10 L-Bucks"));
        // The balance on the server must read 60 after the "+10 L-Bucks" toast.
        assertEquals(60, ((JSONObject) OwnVocabJobsTest.ask("userCards.php?u=anna&p=anna")).getInt("bucks"));
    }

    @Test
    public void wrongAnswersComeFromEveryDownloadedPackOfTheSubjectAndSoundOffSaysNothing() throws Exception {
        VocabListDetail screen = english("Unit 1", "Unit 2");
        VocabCheck quiz = (VocabCheck) launch(open(screen, "Unit 2", "Abfragen"));
        shadowOf(quiz).clickMenuItem(R.id.action_volume_off);

        while (!quiz.isFinishing()) {
            List<String> answers = answers(quiz);
            // Unit 2 has 3 words but there are 4 cards, so at least one choice comes from another
            // pack; it must be a Unit 1 word.
            answers.retainAll(UNIT1.values());
            assertFalse(answers.isEmpty());
            quiz.findViewById(CARDS[answers(quiz).indexOf(UNIT2.get(text(quiz, R.id.questionText)))]).performClick();
            // With sound off, no TextToSpeech engine is created at all.
            assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
            next(quiz);
        }
    }

    @Test
    public void theWordListShowsEveryWordAndATapSpeaksIt() throws Exception {
        VocabListDetail screen = english("Unit 1");
        ActivityController<VocabList> list = Robolectric.buildActivity(VocabList.class, open(screen, "Unit 1", "Vokabelliste")).setup();
        RecyclerView rows = list.get().findViewById(R.id.vocabList);

        View house = row(rows, "house");
        assertEquals("Haus", text(house, R.id.de));
        assertEquals("auch: home", text(house, R.id.notes));
        // Looked up by its English text; the list must hold all 4 Unit 1 words.
        assertEquals(4, rows.getAdapter().getItemCount());
        house.performClick();
        assertEquals("house/eng", spoken());
        releasesItsEngines(house, list);
    }

    // ---- the user's steps ----

    /** SubjectSelection's row of vocabulary languages. */
    static RecyclerView tiles() {
        SubjectSelection selection = Robolectric.buildActivity(SubjectSelection.class).setup().get();
        RecyclerView[] tiles = new RecyclerView[1];
        // The row is filled asynchronously. The one-element array lets the lambda hand the view
        // out, as lambdas capture only effectively final locals.
        waitFor(() -> (tiles[0] = selection.findViewById(R.id.subj_voc_rec)) != null);
        return tiles[0];
    }

    /** The Englisch packs, opened from its tile, with these packs downloaded. */
    VocabListDetail english(String... packs) throws Exception {
        row(tiles(), "Englisch").performClick();
        VocabListDetail screen = (VocabListDetail) launch(waitForStartedActivity());
        // Packs are downloaded one after another, each waiting for its icon before the next tap.
        for (String pack : packs) download(screen, pack);
        return screen;
    }

    /** A tap on the pack, the system DownloadManager's part, and the pack shown as downloaded. */
    void download(VocabListDetail screen, String pack) throws Exception {
        RecyclerView packs = screen.findViewById(R.id.vocDetailList);
        row(packs, pack).performClick();
        completeLatestDownload();
        waitFor(() -> marked(packs, pack, R.id.imageView8));
    }

    /** A tap on the downloaded pack, the count the choice dialog tells, and the screen the item starts. */
    Intent open(VocabListDetail screen, String pack, String item) {
        row(screen.findViewById(R.id.vocDetailList), pack).performClick();
        // The dialog's count is 4 for Unit 1 and 3 otherwise, matching UNIT1 and UNIT2.
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Dieses Paket umfasst " + (pack.equals("Unit 1") ? 4 : 3) + " Vokabeln."));
        choose(item);
        return waitForStartedActivity();
    }

    /** Taps the item of the open choice dialog. */
    static void choose(String item) {
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).equals(item)) {
                // The position is passed as both position and id; no row view is passed.
                items.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** Confirms the open alert dialog, which asks the question. */
    static void confirm(String question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(), question));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, such as the removal, before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the question card for the next word and lets the card turn. */
    static void next(VocabCheck quiz) {
        quiz.findViewById(R.id.questionCard).performClick();
        // Runs the main-looper work due within one second, so the next question is shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The host's engine reports it is ready; what the app then said, and in which language. */
    static String spoken() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric does not initialise the engine itself. The test reports SUCCESS, and the app
        // then speaks with the engine.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getLastSpokenText() + "/" + tts.getCurrentLanguage().getISO3Language();
    }

    /** A second tap ends the speech engine of the first; leaving the screen ends the last one. */
    static void releasesItsEngines(View speak, ActivityController<?> screen) {
        // The engine of the first tap is kept, because the second tap makes a new one.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        speak.performClick();
        assertTrue(shadowOf(first).isShutdown());
        screen.destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    // ---- reading the screen ----

    static List<String> answers(VocabCheck quiz) {
        List<String> answers = new ArrayList<>();
        // Texts in card order, so the indices match CARDS.
        for (int id : ANSWERS) answers.add(text(quiz, id));
        return answers;
    }

    static int color(VocabCheck quiz, int card) {
        // A CardView background is a ColorStateList; its default colour is the one compared with
        // GREEN and RED.
        return quiz.<CardView>findViewById(CARDS[card]).getCardBackgroundColor().getDefaultColor();
    }

    static String text(Object in, int id) {
        // Takes a View or an Activity, which share findViewById without a common type; anything
        // else fails the cast.
        View view = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The page the pager shows. */
    static View currentPage(ViewPager pager) {
        // The pager keeps neighbouring pages as children too, so the shown one is the child whose
        // left edge equals the scroll position. For example, with pages 480 wide and scrollX 960,
        // that is the child at left 960. Children of width 0 are not yet laid out and are skipped.
        View[] page = new View[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++)
                if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i).getWidth() > 0) page[0] = pager.getChildAt(i);
            return page[0] != null;
        });
        return page[0];
    }

    /** Whether the row holding the text shows the icon. */
    static boolean marked(RecyclerView list, String text, int icon) {
        View row = child(list, text);
        // A missing row gives false, so waitFor keeps polling until the row is bound.
        return row != null && row.findViewById(icon).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first in child order: returns the first view of the type, or null if the tree has
     * none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
