/*
 * Checks the soundboard and the moderation screen against the test server. The first soundboard
 * test follows one clip from listed to downloaded, played and deleted, and records every media
 * player through a create listener. The second puts a clip list straight into the preferences to
 * reach the failure path. The moderation tests read the URL the web view loaded and fetch it
 * themselves, to see what the server renders for that login, and they trigger a load error through
 * the view's client.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.mod.ModeratorHome;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SoundboardModerationJobsTest extends AppTest {

    @Test
    public void soundboardDownloadsPlaysAndDeletesAClip() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from now on hands its shadow to the list, so the player made
        // by the tap can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Opens the screen through drawer entry 1.
        Activity board = ChatJobsTest.fromDrawer(this, 1);
        RecyclerView list = board.findViewById(R.id.soundboardList);
        // Waits until the clip list has loaded from the server.
        waitFor(() -> showsText(list, "Ruhe bitte") && showsText(list, "Schulz"));
        View clip = row(list, "Guten Morgen");
        // A clip not yet on the device shows its author and the not-downloaded marker, with the
        // downloaded marker hidden.
        assertTrue(showsText(clip, "Meier") && clip.findViewById(R.id.imageView6).isShown() && !clip.findViewById(R.id.imageView8).isShown());

        clip.performClick();
        assertEquals("Download wird gestartet...", ShadowToast.getTextOfLatestToast());
        completeLatestDownload();
        // The file is saved under the external files directory, in a folder named after the
        // author, as the clip name plus .mp3.
        File file = new File(board.getExternalFilesDir(null), "LIBROSOUND/Meier/Guten Morgen.mp3");
        assertTrue(file.length() > 0);
        View downloaded = row(list, "Guten Morgen");
        assertTrue(downloaded.findViewById(R.id.imageView8).isShown());

        downloaded.performClick();
        // The tap on a downloaded clip creates exactly one player, which is started on the
        // downloaded file.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(file)), players.get(0).getDataSource());
        // Advancing the main looper one second lets the clip finish, after which the player must
        // be released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the clip has played: its player is released
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        downloaded.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Willst du wirklich Guten Morgen entfernen?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition, used only to give the pending deletion its turn before the
        // file check.
        waitFor(() -> true);
        assertFalse(file.exists());
        assertTrue(row(list, "Guten Morgen").findViewById(R.id.imageView6).isShown());
    }

    @Test
    public void aClipThatCannotBeDownloadedSaysSoAndOneNotDownloadedOffersNoDeletion() throws Exception {
        // The clip list is stored directly as JSON, mapping an author to name/url entries. The ftp
        // URL is one the test expects the download to fail on.
        prefs.edit().putString("soundboard", "{\"Meier\":[{\"name\":\"Kaputt\",\"url\":\"ftp://vocab-service.example/kaputt.mp3\"}]}").commit();
        Activity board = launch(new Intent(app, Soundboard.class));
        View clip = row(board.findViewById(R.id.soundboardList), "Kaputt");
        clip.performClick();
        assertEquals("Herunterladen einer Soundboard Datei fehlgeschlagen!", ShadowToast.getTextOfLatestToast());
        clip.performLongClick();
        // A long press on a clip that was never downloaded opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void moderationLoadsTheUsersPanelAndShowsOopsOnALoadError() throws Exception {
        logIn("anna");
        // Opens the screen through drawer entry 5 after logging in.
        Activity mod = ChatJobsTest.fromDrawer(this, 5);
        WebView web = mod.findViewById(R.id.moderator_home_new_wv);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL carries the user name and password as query parameters.
        assertEquals("https://libro.example/libro/web/moderate_iframe.php?u=anna&p=anna", url);
        // Fetching the same URL shows that the server renders the user's panel, which lists the
        // course.
        assertTrue(fetch(url).contains("Englisch LK"));
        View oops = mod.findViewById(R.id.moderator_home_new_oops);
        assertFalse(oops.isShown());

        // the host's part: the WebView reports that the page could not be loaded
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        // Gives the screen its turn to react to the error before the checks.
        waitFor(() -> true);
        assertTrue(oops.isShown());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void moderationPassesALoginThatHoldsUrlCharacters() throws Exception {
        // The password contains '&', so the registration request encodes it. The app must encode
        // it too, or the query would split at '&' and the server would get only part of it.
        fetch("https://vocab-service.example/api/service/register.php?u=Konrad&p=" + Uri.encode("kaffee&kuchen"));
        prefs.edit().putString("LOGIN_NAME", "konrad").putString("LOGIN_PASS", "kaffee&kuchen").commit();
        WebView web = launch(new Intent(app, ModeratorHome.class)).findViewById(R.id.moderator_home_new_wv);
        // The rendered page names the user, showing that the full login reached the server.
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("Moderation: konrad"));
    }
}
