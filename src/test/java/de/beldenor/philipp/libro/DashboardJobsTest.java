/*
 * Robolectric tests of the dashboard screen. Each test logs in and fetches course content through
 * the shared test base, sets the device clock with deviceTime, and builds DashboardActivity. It
 * then waits until the dashboard's list shows the expected texts before tapping rows and checking
 * the intents that were started. deviceTime replaces the JVM-wide default time zone, so the
 * after-hook restores the saved zone before the next test. Course selection is followed through
 * KursSelection until the refreshed dashboard shows only the course that was kept.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The dashboard, its event link and the choice of courses. */
@Config(qualifiers = "h1000dp")
public class DashboardJobsTest extends AppTest {

    /**
     * Captured when each test instance is built, before deviceTime has replaced the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        // Without this, the shifted zone would leak into later test classes running in the same
        // JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void theDashboardShowsTheLessonTheNextTestsAndNewMemesAndOpensTheirScreens() throws Exception {
        logIn("anna");
        fetchContent("1", "2", "3");
        // anna saw her feed; then ben, whom she follows, uploads two memes
        Robolectric.buildActivity(Memes.class).setup();
        // The feed cache must exist before ben uploads, so that the dashboard has a reference
        // point and counts exactly the two uploads made afterwards.
        waitFor(() -> prefs.contains("meme_feed_dash_cache"));
        // Drops the Memes screen's own starts, so that every later getNextStartedActivity returns
        // an intent the dashboard started.
        shadowOf(app).clearNextStartedActivities();
        for (String meme : new String[]{"Eins", "Zwei"})
            new URL("https://vocab-service.example/api/service/uploadMeme.php?u=ben&p=ben&d=" + meme).openStream().close();
        // Monday 8:00 lies inside lesson 1 (7:55 - 8:40), so the lesson card reads "Aktuelle
        // Schulstunde" rather than the next lesson.
        deviceTime(Calendar.MONDAY, 8, 0);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView list = dashboard.findViewById(R.id.dashboard_recycler);
        // The upload count comes over the network, so the test waits for it before checking the
        // remaining texts at once.
        waitFor(() -> showsText(list, "Sieh dir die 2 neuen Uploads an."));
        for (String text : new String[]{"Aktuelle Schulstunde", "Stunde 1", "7:55 - 8:40", "A12", "Meier",
                "Zusammenfassungen", "N\u00e4chste Klausur am 12.03.30!", "N\u00e4chste Klausur am 20.03.30!", "Neue Memes!"})
            assertTrue(text, showsText(list, text));
        assertFalse(showsText(list, "Franz\u00f6sisch"));
        // the soonest test on top
        assertTrue(list.getChildAdapterPosition(row(list, "12.03.30")) < list.getChildAdapterPosition(row(list, "20.03.30")));

        // The test row carries the subject name and the course id (1 for Englisch) to
        // SubjectDetail.
        row(list, "12.03.30").performClick();
        Intent subject = shadowOf(app).getNextStartedActivity();
        assertEquals(SubjectDetail.class.getName(), subject.getComponent().getClassName());
        assertEquals("Englisch", subject.getStringExtra("subject"));
        assertEquals(1, subject.getIntExtra("kursID", -1));
        assertEquals(".SubjectSelection", opens(list, "Zusammenfassungen"));
        assertEquals(".TimeTable", opens(list, "Stunde 1"));
        assertEquals(".Memes", opens(list, "Memes"));
        // Opening the timetable, the course screens and Memes through their plain rows leaves the
        // dashboard alive.
        assertFalse(dashboard.isFinishing());
        assertEquals(".TimeTable", opens(list, "Aktuelle Schulstunde"));
        assertEquals(".Memes", opens(list, "Neue Memes!"));
        // By the last tap the dashboard is finishing, unlike after the plain Memes row checked
        // above.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void aPassedNextLessonLeavesTheDashboard() throws Exception {
        logIn("anna");
        fetchContent("1");
        // 7:20 is before lesson 1 starts at 7:55, so the card announces it as the next lesson.
        deviceTime(Calendar.MONDAY, 7, 20);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.dashboard_recycler);
        waitFor(() -> showsText(list, "N\u00e4chste Schulstunde") && showsText(list, "Stunde 1"));

        // after the second lesson, the last of Monday, the timer's reload shows no lesson
        deviceTime(Calendar.MONDAY, 9, 30);
        // Pausing and resuming stands in for the periodic reload that reads the clock again.
        controller.pause().resume();
        waitFor(() -> !showsText(list, "Schulstunde"));
        assertFalse(showsText(list, "Stunde 1"));
    }

    @Test
    public void aDashboardOpenedBeforeAnyContentIsCachedShowsItOnceFetched() throws Exception {
        logIn("anna");
        // No fetchContent runs here, so the dashboard starts with an empty cache and must fetch
        // the content itself.
        deviceTime(Calendar.MONDAY, 8, 0);
        RecyclerView list = Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.dashboard_recycler);
        waitFor(() -> showsText(list, "Stunde 1"));
    }

    @Test
    public void aTestEnteredSinceTheLastStartShowsWithTheRefreshedContent() throws Exception {
        fetchContent("1", "3");
        // the content cached at the last start, before Englisch's tests were entered
        JSONObject content = new JSONObject(prefs.getString("content", ""));
        content.getJSONArray("subjects").getJSONObject(0).put("termine", new JSONArray());
        prefs.edit().putString("content", content.toString()).commit();
        RecyclerView list = Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.dashboard_recycler);
        // The cached subjects appear first; the test date can only come from the refreshed content
        // fetched afterwards.
        waitFor(() -> showsText(list, "Englisch") && showsText(list, "Franz\u00f6sisch"));
        waitFor(() -> showsText(list, "N\u00e4chste Klausur am 12.03.30!"));
    }

    @Test
    public void theEventBannerOpensItsLinkWithTheLoginInACustomTab() throws Exception {
        fetchContent("1");
        RecyclerView loggedOut = Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.dashboard_recycler);
        waitFor(() -> loggedOut.getChildCount() > 0);
        // Logged out, tapping the banner starts nothing.
        loggedOut.findViewById(R.id.subj_event_image).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        logIn("anna");
        RecyclerView loggedIn = Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.dashboard_recycler);
        waitFor(() -> loggedIn.getChildCount() > 0);
        loggedIn.findViewById(R.id.subj_event_image).performClick();
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // The link gets the logged-in user's name and password as query parameters.
        assertEquals("https://app.example/api/events/fest.html?u=anna&p=anna", tab.getDataString());
        // the browser loads the page
        assertTrue(fetch(tab.getDataString()).contains("Schulfest"));
    }

    @Test
    public void coursesChosenFromTheDashboardToggleAndReplaceItsContent() throws Exception {
        // Granted up front so the screens started later do not stop at a permission prompt.
        shadowOf(app).grantPermissions(StartJobsTest.PERMISSIONS);
        fetchContent("1");
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_subscribe);
        assertTrue(controller.get().isFinishing());
        // Without this pause, the finished dashboard's reload timer would keep running during the
        // selection.
        controller.pause(); // as the host does with a finishing screen (its reload timer stops)
        KursSelection selection = (KursSelection) launch(waitForStartedActivity());
        RecyclerView courses = selection.findViewById(R.id.recyclerView);
        // Englisch LK (course 1) starts subscribed from fetchContent("1"); Französisch GK does
        // not.
        waitFor(() -> showsText(row(courses, "Englisch LK"), "GEW\u00c4HLT") && showsText(row(courses, "Franz\u00f6sisch GK"), "W\u00c4HLEN"));

        // The row's button toggles course 3 on, so the subscribed set becomes {1, 3}.
        row(courses, "Franz\u00f6sisch GK").findViewById(R.id.kursbutton).performClick();
        waitFor(() -> showsText(row(courses, "Franz\u00f6sisch GK"), "GEW\u00c4HLT"));
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), prefs.getStringSet("kurseSubscribed", null));
        // A tap on the whole row toggles as well: removing course 1 leaves {3}.
        row(courses, "Englisch LK").performClick();
        waitFor(() -> showsText(row(courses, "Englisch LK"), "W\u00c4HLEN"));
        assertEquals(new HashSet<>(Arrays.asList("3")), prefs.getStringSet("kurseSubscribed", null));

        selection.findViewById(R.id.floatingActionButton).performClick();
        // Confirming drops the cached content, so the next dashboard has to fetch it for the new
        // set.
        assertFalse(prefs.contains("content"));
        launch(waitForStartedActivity());
        // The second started screen is the dashboard, which now shows only the kept Französisch
        // course.
        View shown = launch(waitForStartedActivity()).getWindow().getDecorView();
        waitFor(() -> showsText(shown, "Franz\u00f6sisch"));
        assertFalse(showsText(shown, "Englisch"));
    }

    /** The device's clock reads the time on that day of this week, by its time zone. */
    private static void deviceTime(int day, int hour, int minute) {
        // The target is built in UTC from the real current instant, keeping its seconds and week,
        // and only the weekday, hour and minute are replaced.
        long now = System.currentTimeMillis();
        Calendar wanted = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        wanted.setTimeInMillis(now);
        wanted.set(Calendar.DAY_OF_WEEK, day);
        wanted.set(Calendar.HOUR_OF_DAY, hour);
        wanted.set(Calendar.MINUTE, minute);
        // The offset is the target minus now. Example: now is Wednesday 10:00 UTC and the target
        // is Monday 8:00, giving an offset of −50 h (−180,000,000 ms, within int range). Local
        // time then reads Monday 8:00 while System.currentTimeMillis stays real.
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted.getTimeInMillis() - now), "Device"));
    }

    /** Taps the row that shows the text and returns the short name of the screen it starts. */
    private String opens(RecyclerView list, String text) {
        // Uses the application-wide record of started activities, so it returns the intent started
        // by this tap only if nothing else was queued before it.
        row(list, text).performClick();
        return shadowOf(app).getNextStartedActivity().getComponent().getShortClassName();
    }
}
