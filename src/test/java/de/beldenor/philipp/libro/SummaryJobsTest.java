/*
 * Checks the subject screens and the summary PDFs from the base test's fetched content and login.
 * Most tests build SubjectSelection, lay out its RecyclerView by hand through rowTexts and open a
 * subject's SubjectDetail by clicking its row. Download, read and delete all use the one file
 * summary() names, and download() puts it in place ahead of time by copying the PDF the stub
 * server serves. The download test instead waits for completeLatestDownload and compares that file
 * byte for byte with the served one.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Subjects, a subject's summaries, and downloading, reading and deleting a summary PDF. */
public class SummaryJobsTest extends AppTest {

    /** The texts of the rows the list shows, in order (rows holding a nested list left out). */
    private static List<String> rowTexts(RecyclerView list, int id) {
        // A RecyclerView creates row views only when laid out, so the list is measured and laid
        // out at a fixed 1080 by 5000 px to bring every row into existence before its children are
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // findViewById also searches nested views, so a row holding the nested language list
            // would report that list's first entry; such rows are skipped.
            if (text != null && list.getChildAt(i).findViewById(R.id.subj_voc_rec) == null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    static final File SERVED_PDF = new File("stubs/server/data/www/api/zsm/1.pdf");

    /** Where the summary "Unit 1/2" of Englisch (course 1) is kept once downloaded. */
    private File summary() {
        // The stored name is the title with "/" turned into "_", then " - " and the author, kept
        // under LIBRO, the course id and the subject.
        return new File(app.getExternalFilesDir(null), "LIBRO/1/Englisch/Unit 1_2 - Meier.pdf");
    }

    /** A summary downloaded before. */
    private void download() throws Exception {
        // Files.copy without REPLACE_EXISTING throws if the file already exists, and it needs the
        // parent folders, which are made first.
        summary().getParentFile().mkdirs();
        Files.copy(SERVED_PDF.toPath(), summary().toPath());
    }

    @Test
    public void subjectsShowTheVocabularyRowAndTheSubjectsByNextTestAndFollowTheLogin() throws Exception {
        // before any content is cached only the vocabulary heading shows
        RecyclerView empty = Robolectric.buildActivity(SubjectSelection.class).setup().get().findViewById(R.id.subject_listView);
        // Only one header and no subject rows are expected before fetchContent stores any content.
        assertEquals(List.of("Vokabeln"), rowTexts(empty, R.id.subj_header_text));
        fetchContent("1", "2", "3");
        // the content lists the subjects in the opposite order of their next tests
        JSONObject content = new JSONObject(prefs.getString("content", ""));
        // Reversing the stored subjects means the order asserted below must come from the screen's
        // own sorting by next test, not from the stored order.
        JSONArray subjects = content.getJSONArray("subjects"), reversed = new JSONArray();
        for (int i = subjects.length() - 1; i >= 0; i--) reversed.put(subjects.get(i));
        // commit() writes at once, so the next activity built reads the changed content.
        prefs.edit().putString("content", content.put("subjects", reversed).toString()).commit();
        logIn("anna");

        SubjectSelection screen = Robolectric.buildActivity(SubjectSelection.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.subject_listView);
        // Once logged in, a second header, Zusammenfassungen, appears after Vokabeln.
        assertEquals(List.of("Vokabeln", "Zusammenfassungen"), rowTexts(list, R.id.subj_header_text));
        assertEquals(List.of("Englisch", "Mathe", "Französisch"), rowTexts(list, R.id.subjName));
        // Französisch has no next test, so its line is empty and it sorts last.
        assertEquals(List.of("Nächste Klausur am 12.03.30!", "Nächste Klausur am 20.03.30!", ""), rowTexts(list, R.id.subjTest));
        // Row 1, right after the Vokabeln header, holds the nested language list; logged in, it
        // ends with Eigene.
        RecyclerView languages = list.getChildAt(1).findViewById(R.id.subj_voc_rec);
        assertEquals(List.of("Französisch", "Englisch", "Eigene"), rowTexts(languages, R.id.subjName));

        // The same list is read again without rebuilding the screen, so Eigene must vanish only
        // because the login was removed.
        prefs.edit().remove("LOGIN_NAME").remove("LOGIN_PASS").commit();
        waitFor(() -> true);
        languages = list.getChildAt(1).findViewById(R.id.subj_voc_rec);
        assertEquals(List.of("Französisch", "Englisch"), rowTexts(languages, R.id.subjName));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void subjectRowsScrolledBackShowTheirNextTest() throws Exception {
        fetchContent("1", "2", "3");
        // a longer list: the same three subjects for three more courses
        JSONObject content = new JSONObject(prefs.getString("content", ""));
        JSONArray subjects = content.getJSONArray("subjects");
        // Each copy goes through toString to get a separate object, so giving it kursID 4, 5 or 6
        // leaves the first three subjects untouched.
        for (int i = 0; i < 3; i++) subjects.put(new JSONObject(subjects.getJSONObject(i).toString()).put("kursID", 4 + i));
        prefs.edit().putString("content", content.toString()).commit();

        RecyclerView list = Robolectric.buildActivity(SubjectSelection.class).setup().get().findViewById(R.id.subject_listView);
        // Thirty steps of 60 px scroll 1800 px down and the same back up; after every step each
        // row's next-test line must be shown exactly when its subject is not Französisch, with the
        // name as the failure message.
        for (int dy : new int[]{60, -60})
            for (int step = 0; step < 30; step++) {
                list.scrollBy(0, dy);
                waitFor(() -> true);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView name = list.getChildAt(i).findViewById(R.id.subjName), test = list.getChildAt(i).findViewById(R.id.subjTest);
                    if (test != null)
                        assertEquals(name.getText().toString(), !name.getText().toString().equals("Französisch"), test.isShown());
                }
            }
    }

    /** Opens the subject's card in "Deine Fächer", as the user does. */
    private SubjectDetail openSubject(String name) throws Exception {
        SubjectSelection screen = Robolectric.buildActivity(SubjectSelection.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.subject_listView);
        // Called only for its layout, so that the rows exist before one is clicked.
        rowTexts(list, R.id.subjName);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.subjName);
            // The nested language row is skipped because its entries can carry the same names as
            // the subjects.
            if (text != null && text.getText().toString().equals(name) && list.getChildAt(i).findViewById(R.id.subj_voc_rec) == null)
                list.getChildAt(i).performClick();
        }
        // The click only records the start of SubjectDetail; the test launches it and casts the
        // result.
        return (SubjectDetail) launch(waitForStartedActivity());
    }

    private static boolean markedDownloaded(SubjectDetail screen, int row) {
        RecyclerView list = screen.findViewById(R.id.subjectDetailList);
        rowTexts(list, R.id.txt);
        // imageView8 being visible is what marks a row as downloaded; rowTexts runs first only to
        // lay the rows out.
        return list.getChildAt(row).findViewById(R.id.imageView8).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aSubjectListsItsSummariesOrSaysThereIsNone() throws Exception {
        fetchContent("1", "2", "3");
        SubjectDetail mathe = openSubject("Mathe");
        assertEquals("Mathe", mathe.getTitle().toString());
        RecyclerView list = mathe.findViewById(R.id.subjectDetailList);
        assertEquals(List.of("Analysis"), rowTexts(list, R.id.txt));
        assertEquals(List.of("von Schulz"), rowTexts(list, R.id.author));
        assertFalse(markedDownloaded(mathe, 0));
        // no_zsm_text stays hidden while the subject has at least one summary.
        assertFalse(mathe.findViewById(R.id.no_zsm_text).isShown());

        SubjectDetail french = openSubject("Französisch");
        assertEquals(List.of(), rowTexts(french.findViewById(R.id.subjectDetailList), R.id.txt));
        // With no summaries the list has no rows and no_zsm_text is shown instead.
        assertTrue(french.findViewById(R.id.no_zsm_text).isShown());
    }

    @Test
    public void downloadingASummaryMarksItDownloadedWhenTheDownloadCompletes() throws Exception {
        fetchContent("1");
        SubjectDetail screen = openSubject("Englisch");
        RecyclerView list = screen.findViewById(R.id.subjectDetailList);
        list.getChildAt(0).performClick();
        // The toast comes as soon as the row is clicked, but the mark must wait for the download
        // to finish.
        assertEquals("Download wird gestartet...", ShadowToast.getTextOfLatestToast());
        assertFalse(markedDownloaded(screen, 0));

        completeLatestDownload();
        // After completeLatestDownload the mark shows and the stored file matches the served PDF
        // byte for byte.
        assertTrue(markedDownloaded(screen, 0));
        assertArrayEquals(Files.readAllBytes(SERVED_PDF.toPath()), Files.readAllBytes(summary().toPath()));
    }

    @Test
    public void readingASummaryShowsItAndHandsItToAnotherApp() throws Exception {
        fetchContent("1");
        download();
        SubjectDetail screen = openSubject("Englisch");
        RecyclerView list = screen.findViewById(R.id.subjectDetailList);
        rowTexts(list, R.id.txt);
        list.getChildAt(0).performClick();
        Activity pdf = launch(waitForStartedActivity());
        // The reader is checked only after PDFView has logged something, since its title is
        // asserted and its logged error is read next.
        waitFor(() -> !ShadowLog.getLogsForTag("PDFView").isEmpty());
        assertEquals("Englisch - Unit 1/2", pdf.getTitle().toString());
        // the file was opened and handed to pdfium, whose native part the host does not have
        Throwable error = ShadowLog.getLogsForTag("PDFView").get(0).throwable;
        assertTrue(String.valueOf(error), error instanceof UnsatisfiedLinkError && error.getMessage().contains("nativeOpenDocument"));

        // the menu's "Öffnen": another app gets the file through the app's FileProvider
        ((Toolbar) pdf.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_open, 0);
        Intent view = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The FileProvider content URI is queried as the receiving app would; its display name and
        // size must match the stored file.
        try (Cursor file = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("Unit 1_2 - Meier.pdf", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(SERVED_PDF.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // the file is gone after the list was shown
        assertTrue(summary().delete());
        // Clicking the same row again launches the reader, which reports the missing file and
        // finishes itself.
        list.getChildAt(0).performClick();
        pdf = launch(waitForStartedActivity());
        assertEquals("Kann Datei nicht finden...", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
    }

    @Test
    public void deletingASummaryAsksFirstThenRemovesTheFile() throws Exception {
        fetchContent("1");
        download();
        SubjectDetail screen = openSubject("Englisch");
        RecyclerView list = screen.findViewById(R.id.subjectDetailList);
        assertTrue(markedDownloaded(screen, 0));

        list.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Willst du wirklich Unit 1/2 entfernen?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button must leave the file in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertTrue(summary().exists());

        list.getChildAt(0).performLongClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertFalse(summary().exists());
        // After the positive button the file is gone and the row's mark is cleared.
        assertFalse(markedDownloaded(screen, 0));

        // a summary that is not downloaded offers no deleting
        list.getChildAt(0).performLongClick();
        // The latest dialog is still the earlier one, which shows that the long click created no
        // new dialog.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void aLongPressByTouchOnlyAsksToDeleteAndOpensNothing() throws Exception {
        fetchContent("1");
        download();
        SubjectDetail screen = openSubject("Englisch");
        RecyclerView list = screen.findViewById(R.id.subjectDetailList);
        rowTexts(list, R.id.txt);
        // the finger goes down, is held past the long-press timeout, and is lifted
        View row = list.getChildAt(0);
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state; the
        // touch lands at 10, 10 inside the row.
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling the main looper for twice the long-press timeout lets the pending long-press
        // callback run before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> true);

        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Willst du wirklich Unit 1/2 entfernen?"));
        // The lift after the long press must not count as a click, so no reader activity is
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
