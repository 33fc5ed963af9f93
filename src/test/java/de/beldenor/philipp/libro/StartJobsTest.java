/*
 * Covers the app's start screen, the push token it sends, the side drawer and the update offer,
 * each checked against the test server and the preferences. The start tests call the permission
 * callback by hand with request code 1001 and read which screen is started next. The drawer test
 * draws the dashboard onto a bitmap until the drawer reports it is open, then finds rows by their
 * text through the static Drawer.result. The account helper reads the server's user record to see
 * whether a push token is stored.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the push token, the side drawer and the update check. */
public class StartJobsTest extends AppTest {

    /**
     * The three permissions, in the order the start screen requests them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Test
    public void theStartAsksForThreePermissionsAndClosesWhenOneIsDenied() throws Exception {
        Splash denied = Robolectric.buildActivity(Splash.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        // Only the third permission is denied, which is enough for the toast and for the screen to
        // finish.
        denied.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Du musst der App Rechte zum Speichern geben!", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        Splash granted = Robolectric.buildActivity(Splash.class).setup().get();
        // Drops activities queued by earlier starts, so the activity read below comes from this
        // grant.
        shadowOf(app).clearNextStartedActivities();
        // The shadow app holds the permissions as granted too, as a real grant would leave them.
        shadowOf(app).grantPermissions(PERMISSIONS);
        granted.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(KursSelection.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // After the granted start, the content, card (tc) and course preferences are all filled.
        assertTrue(prefs.contains("content") && prefs.contains("tc") && prefs.contains("kurse"));
    }

    @Test
    public void withoutNetworkTheStartNeedsTheWholeCache() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // No active network stands in for a device without a connection; with an empty cache the
        // start shows a toast, finishes and starts nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Splash offline = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("Bitte stelle eine Internetverbindung her!", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        fetchContent("1");
        // The offline toast is cleared, so the null check below proves the cached start showed
        // none.
        ShadowToast.reset();
        Robolectric.buildActivity(Splash.class).setup();
        Intent next = waitForStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStartSetsThePushTokenWithALoginAndRemovesItWithout() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        logIn("anna");
        fetchContent("1");
        // The start must store this device's token on the user's server account, and remove it
        // again when no login is stored.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> token.equals(account("anna").optString("token")));

        prefs.edit().remove("LOGIN_NAME").remove("LOGIN_PASS").commit();
        Robolectric.buildActivity(Splash.class).setup();
        waitFor(() -> !account("anna").has("token"));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void theDrawerShowsTheLoginGatesItsItemsAndOpensEachScreen() throws Exception {
        fetchContent("1");
        View drawer = openDrawer(Robolectric.buildActivity(DashboardActivity.class).setup().get());
        assertTrue(showsText(drawer, "Kein Libro Pass\u2122"));
        // Without a login, only Dashboard and Soundboard are enabled.
        for (String item : new String[]{"Dashboard", "Soundboard"}) assertTrue(item, item(item).isEnabled());
        for (String item : new String[]{"Stundenplan", "Sammelkarten", "Memes", "Chats", "Moderieren"}) assertFalse(item, item(item).isEnabled());

        // card data of a version the app does not support keep the cards closed after the login too
        logIn("anna");
        // Card data with version "2" keeps Sammelkarten disabled even after login, while Memes is
        // enabled.
        prefs.edit().putString("tc", "{\"version\":\"2\",\"cards\":[]}").commit();
        openDrawer(Robolectric.buildActivity(DashboardActivity.class).setup().get());
        assertTrue(item("Memes").isEnabled());
        assertFalse(item("Sammelkarten").isEnabled());

        // Fetching again restores card data the app accepts, so every item can open.
        fetchContent("1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        drawer = openDrawer(dashboard);
        assertTrue(showsText(drawer, "anna"));
        List<String> opened = new ArrayList<>();
        for (String item : new String[]{"Dashboard", "Soundboard", "Stundenplan", "Sammelkarten", "Memes", "Chats", "Moderieren"}) {
            item(item).performClick();
            // getNextStartedActivity removes what it returns, so each click adds exactly its own
            // screen to the list, in order.
            opened.add(shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".DashboardActivity", ".Soundboard", ".TimeTable", ".CardOverview", ".Memes",
                ".ChatOverviewActivity", ".mod.ModeratorHome"), opened);
        // Opening the items also finishes the dashboard.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void theDashboardOpenedFromTheStartOffersTheNewerVersion() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        fetchContent("1");
        // A dashboard built without the start comes first, so the single dialog counted at the end
        // must come from the one launched by Splash.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        Robolectric.buildActivity(Splash.class).setup();
        launch(waitForStartedActivity());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the newer version, and its positive button starts a VIEW intent for the
        // download link.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Version 1.1 ist verf\u00fcgbar."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent download = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/api/libro.apk", download.getDataString());
        // the dashboard opened without the start checked nothing
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static JSONObject account(String name) {
        try {
            // Parses the server's user record. Checked exceptions become AssertionError so the
            // helper can be used inside waitFor conditions.
            return new JSONObject(Backend.user(name));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the toolbar's menu button, as the user opens the drawer, and lets the host draw until it is open. */
    private static View openDrawer(DashboardActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child; tapping it opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the window's size, and each poll draws the whole window onto it so
        // the drawer's opening can progress.
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            decor.draw(screen);
            return Drawer.result.isDrawerOpen();
        });
        // The slider holds the drawer's header, which the test checks for login text.
        return Drawer.result.getSlider();
    }

    /** The drawer's row that shows the text. */
    private static View item(String text) {
        // Only rows currently laid out are searched. If none shows the text, the AssertionError
        // names the item that was missing.
        RecyclerView list = Drawer.result.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++)
            if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no drawer item " + text);
    }
}
