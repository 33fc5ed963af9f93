/*
 * Drives the timetable screen against the stub server with a login and content set up before each
 * test. deviceClock moves the JVM's default time zone so the screen believes it is a chosen
 * weekday and hour, and tearDown restores the zone and destroys every screen open() built. rows
 * flattens each laid-out row into one string, and served reads what the server holds, so each
 * change made through the form is checked both on screen and on the server. One test pauses
 * AsyncTask work to let the reply arrive after the dialog is closed.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The timetable, adding, editing and removing a lesson, and the way to the timetable scan. */
public class TimeTableJobsTest extends AppTest {

    /**
     * deviceClock changes the default zone for the whole JVM, so the original is kept here and put
     * back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Every screen open() builds is kept so tearDown can take it through pause, stop and destroy.
     */
    private final List<ActivityController<TimeTable>> opened = new ArrayList<>();

    /** Anna is logged in and the app has fetched its content, as Splash does. */
    @Before
    public void logInAnna() {
        logIn("anna");
        fetchContent("1");
    }

    @After
    public void tearDown() {
        // leaving the screens stops their refresh timers
        for (ActivityController<TimeTable> controller : opened) controller.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    /** The device's clock shows the weekday and time of this week (its time zone is set so). */
    private static void deviceClock(int weekday, int hour, int minute) {
        // The wanted weekday and time are set on a UTC copy of now in the same week, and the gap
        // becomes the zone's raw offset, so local time reads the wanted moment. Example: now
        // Monday 08:00 UTC and Tuesday 10:00 wanted gives an offset of 26 h, and local time then
        // reads Tuesday 10:00. Less than a week either way, so the offset fits an int.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC")), shown = (Calendar) now.clone();
        shown.set(Calendar.DAY_OF_WEEK, weekday);
        shown.set(Calendar.HOUR_OF_DAY, hour);
        shown.set(Calendar.MINUTE, minute);
        TimeZone.setDefault(new SimpleTimeZone((int) (shown.getTimeInMillis() - now.getTimeInMillis()), "device"));
    }

    /** Anna opens her timetable from the drawer. */
    private TimeTable open() {
        // setup() takes the screen to resumed, which starts its loading.
        ActivityController<TimeTable> controller = Robolectric.buildActivity(TimeTable.class, new Intent(app, TimeTable.class)).setup();
        opened.add(controller);
        return controller.get();
    }

    /** What the server answers for anna's timetable. */
    private static String served() throws Exception {
        return fetch("https://app.example/api/service/timetable.php?u=anna");
    }

    /** The rows' texts, a row's views joined by "|". */
    private static List<String> rows(TimeTable screen) {
        // As in SummaryJobsTest, the list is laid out at a fixed size so that all its rows exist.
        RecyclerView list = screen.findViewById(R.id.timetable_rec);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static String texts(View view) {
        // A TextView gives its text; a group joins its children's strings with "|", flattening
        // nested groups, and any other view gives "". That is how a row becomes "Stunde 3|9:40 -
        // 10:25|Mathe|B3|Schulz".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            s.append(i == 0 ? "" : "|").append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    private static int background(TimeTable screen, int row) {
        // Fails with ClassCastException if the row's background is not a plain ColorDrawable.
        return ((ColorDrawable) ((RecyclerView) screen.findViewById(R.id.timetable_rec)).getChildAt(row).getBackground()).getColor();
    }

    private static void type(TimeTable screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void theTimetableShowsTodaysLessonsWithTheirTimesAndMarksTheRunningOne() throws Exception {
        // a break the server holds since the content was fetched: the screen shows what it downloads
        new URL("https://vocab-service.example/api/service/editTimetable.php?u=anna&p=anna&day=2&hour=4&subject=BREAK&room=&teacher=").openStream().close();
        // Tuesday 10:00 falls inside lesson 3, 9:40 to 10:25, so that row is tinted and the break
        // after it stays white.
        deviceClock(Calendar.TUESDAY, 10, 0);
        TimeTable screen = open();
        // Spinner position 1 is Tuesday; Monday is position 0.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner_nav_timetable)).getSelectedItemPosition());
        // The rows come from a download, so the test waits for the count, not for the screen to
        // open.
        waitFor(() -> rows(screen).size() == 2);
        assertEquals(List.of("Stunde 3|9:40 - 10:25|Mathe|B3|Schulz", "Pause (10:25 - 11:10)"), rows(screen));
        assertEquals(0xFFCDC5F7, background(screen, 0));
        assertEquals(Color.WHITE, background(screen, 1));

        ((Spinner) screen.findViewById(R.id.spinner_nav_timetable)).setSelection(0);
        // The rows must change to Monday's lessons, with no tint, as 10:00 lies in neither of
        // them.
        waitFor(() -> rows(screen).size() == 2 && rows(screen).get(0).contains("Englisch"));
        assertEquals(List.of("Stunde 1|7:55 - 8:40|Englisch|A12|Meier", "Stunde 2|8:40 - 9:25|Englisch|A12|Meier"), rows(screen));
        assertEquals(Color.WHITE, background(screen, 0));

        // at the weekend Monday is shown
        deviceClock(Calendar.SATURDAY, 10, 0);
        assertEquals(0, ((Spinner) open().findViewById(R.id.spinner_nav_timetable)).getSelectedItemPosition());
    }

    @Test
    public void addingALessonStoresItAndListsIt() throws Exception {
        deviceClock(Calendar.TUESDAY, 10, 0);
        TimeTable screen = open();
        waitFor(() -> rows(screen).size() == 1);
        screen.findViewById(R.id.tt_fab).performClick();
        waitFor(() -> screen.findViewById(R.id.tt_edit_button) != null);
        assertTrue(showsText(screen.getWindow().getDecorView(), "Stunde hinzufügen"));
        // The form's day defaults to the day the screen shows, Tuesday.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.tt_edit_day)).getSelectedItemPosition());
        type(screen, R.id.tt_edit_hour_et, "5");
        type(screen, R.id.tt_edit_subj_et, "Physik");
        type(screen, R.id.tt_edit_room_et, "C1");
        type(screen, R.id.tt_edit_teacher_et, "Kurz");
        screen.findViewById(R.id.tt_edit_button).performClick();

        waitFor(() -> rows(screen).size() == 2);
        // Hour 5 is listed with its time, 11:20 to 12:05, after the existing lesson 3.
        assertEquals("Stunde 5|11:20 - 12:05|Physik|C1|Kurz", rows(screen).get(1));
        // The form closes once the save succeeds.
        assertNull(screen.findViewById(R.id.tt_edit_button));
        assertTrue(served().contains("{\"hour\":5,\"subject\":\"Physik\",\"room\":\"C1\",\"teacher\":\"Kurz\"}"));
    }

    @Test
    public void theFormsChecksStopTheRequestAndARefusalIsReported() throws Exception {
        TimeTable screen = open();
        // The server's state before the form is used proves that rejected input sent nothing.
        String before = served();
        screen.findViewById(R.id.tt_fab).performClick();
        waitFor(() -> screen.findViewById(R.id.tt_edit_button) != null);
        TextView hour = screen.findViewById(R.id.tt_edit_hour_et), subject = screen.findViewById(R.id.tt_edit_subj_et);
        View save = screen.findViewById(R.id.tt_edit_button);
        save.performClick();
        // Both required fields report an error when empty.
        assertEquals("Darf nicht leer sein!", String.valueOf(hour.getError()));
        assertEquals("Darf nicht leer sein!", String.valueOf(subject.getError()));
        type(screen, R.id.tt_edit_hour_et, "12");
        type(screen, R.id.tt_edit_subj_et, "Physik");
        save.performClick();
        // 12 is refused because hours above 11 are not allowed; the save button must stay usable.
        assertEquals("Darf nicht über 11 sein!", String.valueOf(hour.getError()));
        waitFor(() -> true);
        assertTrue(save.isEnabled());
        assertEquals(before, served());

        // the server refuses a login it does not know
        prefs.edit().putString("LOGIN_PASS", "falsch").commit();
        type(screen, R.id.tt_edit_hour_et, "11");
        save.performClick();
        waitFor(() -> "Stundenplanänderung fehlgeschlagen!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, served());
    }

    @Test
    public void editingALessonSavesTheChange() throws Exception {
        deviceClock(Calendar.TUESDAY, 10, 0);
        TimeTable screen = open();
        waitFor(() -> rows(screen).size() == 1);
        ((RecyclerView) screen.findViewById(R.id.timetable_rec)).getChildAt(0).performClick();
        waitFor(() -> screen.findViewById(R.id.tt_edit_button) != null);
        assertTrue(showsText(screen.getWindow().getDecorView(), "Stunde ändern"));
        assertEquals("3", ((TextView) screen.findViewById(R.id.tt_edit_hour_et)).getText().toString());
        // Hour and day cannot be changed while editing, so only room, subject and teacher can
        // differ.
        assertFalse(screen.findViewById(R.id.tt_edit_hour_et).isEnabled());
        assertFalse(screen.findViewById(R.id.tt_edit_day).isEnabled());
        assertEquals("Mathe", ((TextView) screen.findViewById(R.id.tt_edit_subj_et)).getText().toString());
        assertEquals("Schulz", ((TextView) screen.findViewById(R.id.tt_edit_teacher_et)).getText().toString());
        type(screen, R.id.tt_edit_room_et, "B4");
        screen.findViewById(R.id.tt_edit_button).performClick();

        waitFor(() -> rows(screen).get(0).contains("B4"));
        assertEquals(List.of("Stunde 3|9:40 - 10:25|Mathe|B4|Schulz"), rows(screen));
        // The served day then holds just the edited lesson, with the new room.
        assertTrue(served().contains("[{\"hour\":3,\"subject\":\"Mathe\",\"room\":\"B4\",\"teacher\":\"Schulz\"}]"));
    }

    @Test
    public void removingALessonDropsIt() throws Exception {
        deviceClock(Calendar.TUESDAY, 10, 0);
        TimeTable screen = open();
        waitFor(() -> rows(screen).size() == 1);
        ((RecyclerView) screen.findViewById(R.id.timetable_rec)).getChildAt(0).performClick();
        waitFor(() -> screen.findViewById(R.id.tt_remove_button) != null);
        // The remove button shows only in edit mode, which a click on a row opens.
        assertTrue(screen.findViewById(R.id.tt_remove_button).isShown());
        screen.findViewById(R.id.tt_remove_button).performClick();

        waitFor(() -> rows(screen).isEmpty() && screen.findViewById(R.id.tt_remove_button) == null);
        // Entry 1 of the served array, the day whose only lesson was removed, must be empty.
        assertEquals("[]", new JSONArray(served()).getJSONArray(1).toString());
    }

    @Test
    public void closingTheDialogBeforeItsAnswerComesLeavesTheScreenRunning() throws Exception {
        deviceClock(Calendar.TUESDAY, 10, 0);
        TimeTable screen = open();
        waitFor(() -> rows(screen).size() == 1);
        // the requests wait until the dialog is closed
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        // The edit round comes first and the remove round second; the second can open the dialog
        // only if the screen survived the first answer, and the empty day afterwards shows the
        // late remove still took effect.
        for (int button : new int[]{R.id.tt_edit_button, R.id.tt_remove_button}) {
            ((RecyclerView) screen.findViewById(R.id.timetable_rec)).getChildAt(0).performClick();
            waitFor(() -> screen.findViewById(button) != null);
            screen.findViewById(button).performClick();
            screen.onBackPressed();
            waitFor(() -> screen.findViewById(button) == null);
            network.runAll();
            waitFor(() -> true);
        }
        assertEquals("[]", new JSONArray(served()).getJSONArray(1).toString());
    }

    @Test
    public void theMenuLeadsToTheTimetableScan() throws Exception {
        TimeTable screen = open();
        waitFor(() -> true);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The scan entry must be in the toolbar menu with this title before it is used.
        assertEquals("Scannen", toolbar.getMenu().findItem(R.id.action_tt_scan).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_tt_scan, 0);
        Intent scan = waitForStartedActivity();
        assertEquals(TimeTableScan.class.getName(), scan.getComponent().getClassName());
        // Launching the scan screen must not throw.
        launch(scan);
    }
}
