package de.beldenor.philipp.libro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import backend.Backend;

import de.beldenor.philipp.libro.async.FetchContentAsync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Base of the app's tests: the replacement backend at its seed, the app's "Splash" preferences, and waiting for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        // as Android does when the app starts (Robolectric leaves it out): the manifest's content providers, in a new
        // process (FileProvider would still name an earlier test's folders in its static cache)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        prefs = app.getSharedPreferences("Splash", Context.MODE_PRIVATE);
        // the device's media player plays whatever it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Lets the main looper run until the condition holds; the app's AsyncTasks run on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the host's clock goes on as the real one does, so delayed work (Picasso's delivery) runs too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, and returns its intent. */
    protected Intent waitForStartedActivity() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Launches the activity the intent names, as the host does. */
    protected static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Whether a shown TextView below the view holds the text. */
    protected static boolean showsText(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The shown row of the list that holds the text, once there is one. */
    protected static View row(ViewGroup list, String text) {
        View[] row = new View[1];
        waitFor(() -> (row[0] = child(list, text)) != null);
        return row[0];
    }

    /** The shown row of the list that holds the text, or null. */
    protected static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /** The stored login, as the login dialog leaves it (seed users: anna, ben, clara, each with its name as password). */
    protected void logIn(String name) {
        prefs.edit().putString("LOGIN_NAME", name).putString("LOGIN_PASS", name).commit();
    }

    /** Subscribes to the courses and fetches the content documents as Splash does. */
    protected FetchContentAsync fetchContent(String... courses) {
        prefs.edit().putStringSet("kurseSubscribed", new HashSet<>(Arrays.asList(courses))).commit();
        FetchContentAsync task = new FetchContentAsync();
        task.sp = prefs;
        task.editor = prefs.edit();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task;
    }

    /** The body of a GET of the URL (the replacement backend's answer), as text. */
    protected static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Does the system DownloadManager's part for the latest request: fetches its URI into its destination and broadcasts the completion. */
    protected void completeLatestDownload() throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = manager.getRequestCount() - 1; // ids count from 0
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> true);
    }
}
