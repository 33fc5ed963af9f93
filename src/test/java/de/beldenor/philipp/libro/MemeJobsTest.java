/*
 * Robolectric tests of the meme section, driven through the Memes activity against a server that
 * is also reached by plain HTTP requests. open logs a user in, builds Memes, and stores both the
 * activity and its decor view in the two fields that every later helper reads. It must therefore
 * run before the helpers, and again to switch users. The helpers act as a user's hands: tab taps
 * bottom-navigation items, row and grid wait for list children, peek/lift/release drive the
 * long-press preview, and choose/pickImage/pickVideo/upload drive the upload dialog and pickers.
 * call sets server state and reads it back for assertions.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The meme section and its ads, run from the Memes screen the drawer opens. A tall
 * device shows whole lists; native graphics decode and encode the pictures as a device does.
 */
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemeJobsTest extends AppTest {

    /**
     * Set by open and replaced on each later open; the helpers always act on the latest screen.
     */
    private Memes memes;
    /**
     * The whole window, so that texts in dialogs, overlays and fragments all count for see and
     * showsText.
     */
    private View root;

    @Test
    public void sectionSwapsItsScreensByBarAndMenuAndLeavesOnLogout() {
        open("anna");
        see("Montagmorgen");
        tab(1);
        waitFor(() -> memes.fragment instanceof MemeTopFragment && memes.findViewById(R.id.meme_top_recycler) != null);
        tab(2);
        // Item 2 opens no screen of its own, so the latest grid stays in place.
        assertTrue(memes.fragment instanceof MemeTopFragment);
        tab(4);
        waitFor(() -> memes.findViewById(R.id.meme_profile_username) != null);
        assertEquals("anna", ((TextView) memes.findViewById(R.id.meme_profile_username)).getText().toString());
        tab(3);
        waitFor(() -> memes.findViewById(R.id.meme_search_et) != null);
        tab(0);
        see("Montagmorgen");

        Toolbar bar = memes.findViewById(R.id.toolbar);
        waitFor(() -> bar.getMenu().findItem(R.id.memes_search) != null && bar.getMenu().findItem(R.id.memes_upload) != null);
        bar.getMenu().performIdentifierAction(R.id.memes_upload, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the upload dialog must leave no upload form behind.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> memes.findViewById(R.id.meme_upload_button) == null);
        bar.getMenu().performIdentifierAction(R.id.memes_search, 0);
        waitFor(() -> memes.findViewById(R.id.meme_search_et) != null);

        // Losing the stored login while Memes is open sends the user to SubjectSelection and
        // finishes the section.
        prefs.edit().remove("LOGIN_NAME").commit();
        assertEquals(SubjectSelection.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(memes.isFinishing());
    }

    @Test
    public void feedShowsTheFollowedNewestFirstWithTheirDetailsAndPages() throws Exception {
        // Uploads are made with the server clock two hours behind, so the feed shows them as "vor
        // 2 Stunden".
        Backend.setClockOffset(-2 * 3600_000);
        for (int i = 0; i < 10; i++) call("uploadMeme.php?u=ben&p=ben&d=Witz+" + i);
        Backend.setClockOffset(0);
        open("anna");
        RecyclerView feed = memes.findViewById(R.id.meme_feed_rec);
        View newest = row(R.id.meme_feed_rec, "Witz 9");
        // Newest first: Witz 9, the last of ben's ten uploads, is at position 0.
        assertEquals(0, feed.getChildAdapterPosition(newest));
        assertTrue(showsText(newest, "ben") && showsText(newest, "vor 2 Stunden"));

        feed.scrollToPosition(9);
        // Scrolling to the end of the first page loads the next one: ten uploads plus the two
        // older seeded memes give 12 items.
        waitFor(() -> feed.getAdapter().getItemCount() == 12);
        feed.scrollToPosition(11);
        View gif = row(R.id.meme_feed_rec, "Montagmorgen"), jpg = row(R.id.meme_feed_rec, "Wenn der Vokabeltest morgen ist");
        // The gif meme 2 follows the ten uploads at 10, and the older jpg meme 1 is at 11.
        assertEquals(10, feed.getChildAdapterPosition(gif));
        waitFor(() -> ((ImageView) gif.findViewById(R.id.meme_content)).getDrawable() instanceof GifDrawable);
        assertTrue(showsText(jpg, "1 Like") && showsText(jpg, "Kommentar ansehen") && showsText(jpg, "02.03.2025"));
        assertEquals(2, ((RecyclerView) jpg.findViewById(R.id.meme_badges)).getAdapter().getItemCount());
        // Passes once the jpg's real picture has replaced the loading placeholder.
        waitFor(() -> shadowOf(((ImageView) jpg.findViewById(R.id.meme_content)).getDrawable()).getCreatedFromResId() != R.drawable.meme_loading);
    }

    @Test
    public void latestGridShowsEveryPageAndOpensOneMemeWithItsInformation() throws Exception {
        for (int i = 0; i < 10; i++) call("uploadMeme.php?u=ben&p=ben&d=Witz+" + i);
        open("anna");
        tab(1);
        waitFor(() -> memes.findViewById(R.id.meme_top_recycler) != null);
        RecyclerView grid = memes.findViewById(R.id.meme_top_recycler);
        // Ten uploads plus the three seeded memes give 13 cells in the latest grid.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 13);
        grid.scrollBy(0, 5000);
        see("Wer hat die Hausaufgaben?");

        // Position 12 is the oldest cell, meme 1 by anna.
        grid.findViewHolderForAdapterPosition(12).itemView.performClick();
        waitFor(() -> memes.fragment instanceof MemeViewFragment && memes.findViewById(R.id.meme_badges) != null);
        see("anna Wenn der Vokabeltest morgen ist");
        assertTrue(showsText(root, "1 Like") && showsText(root, "Kommentar ansehen") && showsText(root, "Hochgeladen am 02.03.2025"));
        waitFor(() -> ((RecyclerView) memes.findViewById(R.id.meme_badges)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void peekReleasedOverAnActionDoesIt() throws Exception {
        open("anna");
        tab(1);
        // Newest first, the three seeded cells are 3, 2 and 1, so child 1 is meme 2 and child 2 is
        // meme 1.
        RecyclerView grid = grid(R.id.meme_top_recycler, 3);
        release(grid.getChildAt(1), R.id.meme_like);
        // The like goes straight to the server; the test reads it back from there.
        waitFor(() -> call("usersLiked.php?pid=2").contains("anna"));
        release(grid.getChildAt(1), R.id.meme_share);
        assertShared("https://app.example/m.php?i=2");
        release(grid.getChildAt(1), R.id.meme_username);
        waitFor(() -> memes.fragment instanceof MemeUserFragment && memes.findViewById(R.id.meme_profile_username) != null);
        assertEquals("ben", ((TextView) memes.findViewById(R.id.meme_profile_username)).getText().toString());
        // Returning from ben's profile rebuilds the grid, so it is looked up again before the next
        // peek.
        memes.onBackPressed();
        release(grid(R.id.meme_top_recycler, 3).getChildAt(2), R.id.meme_comment);
        row(R.id.meme_comment_recycler, "ben Immer!");
    }

    @Test
    public void heartAndDoubleTapLikeWithTheServersCountWhoLikedItAndShare() throws Exception {
        open("anna");
        View gif = row(R.id.meme_feed_rec, "Montagmorgen");
        gif.findViewById(R.id.meme_like).performClick();
        waitFor(() -> showsText(gif, "1 Like"));
        // The liked-users list on the server must hold anna after one tap and be empty after the
        // second.
        assertEquals("[{\"name\":\"anna\"}]", call("usersLiked.php?pid=2"));
        gif.findViewById(R.id.meme_like).performClick();
        // With zero likes the count view is hidden rather than showing "0".
        waitFor(() -> gif.findViewById(R.id.meme_likes).getVisibility() == View.GONE);
        assertEquals("[]", call("usersLiked.php?pid=2"));
        // Two taps on the picture count as a double tap and like the meme again.
        gif.findViewById(R.id.meme_content).performClick();
        gif.findViewById(R.id.meme_content).performClick();
        waitFor(() -> showsText(gif, "1 Like"));
        assertEquals(R.drawable.ic_liked, shadowOf(((ImageView) gif.findViewById(R.id.meme_like)).getDrawable()).getCreatedFromResId());

        gif.findViewById(R.id.meme_share).performClick();
        assertShared("https://memes-app.example/m.php?i=2");
        gif.findViewById(R.id.meme_likes).performClick();
        row(R.id.meme_user_list_recycler, "anna");
    }

    @Test
    public void commentsListSendIgnoreEmptyAndDeleteMine() throws Exception {
        open("anna");
        View jpg = row(R.id.meme_feed_rec, "Wenn der Vokabeltest morgen ist");
        // Counts the listeners before the comments open, to check afterwards that closing them
        // removes each one again.
        int listeners = backStackListeners();
        jpg.findViewById(R.id.meme_comment_hint).performClick();
        View ben = row(R.id.meme_comment_recycler, "ben Immer!");
        assertTrue(showsText(ben, "02.03.2025"));
        // The delete button is hidden for ben's comment because only anna's own comments may be
        // deleted.
        assertEquals(View.GONE, ben.findViewById(R.id.meme_comment_item_delete).getVisibility());
        TextView text = memes.findViewById(R.id.meme_comment_text_et);
        // Whitespace only is ignored: the server's count below stays at ben's comment plus
        // "Super", which makes two.
        text.setText("   ");
        memes.findViewById(R.id.meme_comment_send).performClick();
        text.setText("Super");
        memes.findViewById(R.id.meme_comment_send).performClick();
        View mine = row(R.id.meme_comment_recycler, "anna Super");
        // A sent comment shows a relative time, and the input field is cleared.
        assertTrue(showsText(mine, "vor ") && text.getText().length() == 0);
        assertEquals(2, count(call("memeComments.php?pid=1"), "cid"));

        memes.onBackPressed();
        waitFor(() -> memes.findViewById(R.id.meme_comment_recycler) == null);
        // Equal counts mean the comment screen removed every back-stack listener it added.
        assertEquals(listeners, backStackListeners());
        // only meme 1 has two comments; its row is looked up again, as the feed rebinds its rows
        waitFor(() -> showsText(memes.findViewById(R.id.meme_feed_rec), "Alle 2 Kommentare ansehen"));
        row(R.id.meme_feed_rec, "Wenn der Vokabeltest morgen ist").findViewById(R.id.meme_comment).performClick();
        row(R.id.meme_comment_recycler, "anna Super").findViewById(R.id.meme_comment_item_delete).performClick();
        waitFor(() -> !showsText(root, "anna Super"));
        // After the delete only ben's comment is left on the server.
        assertEquals(1, count(call("memeComments.php?pid=1"), "cid"));
    }

    @Test
    public void commentWithUmlautsShowsAsWritten() {
        open("anna");
        row(R.id.meme_feed_rec, "Wenn der Vokabeltest morgen ist").findViewById(R.id.meme_comment_hint).performClick();
        waitFor(() -> memes.findViewById(R.id.meme_comment_send) != null);
        ((TextView) memes.findViewById(R.id.meme_comment_text_et)).setText("Schöne Grüße an alle");
        memes.findViewById(R.id.meme_comment_send).performClick();
        row(R.id.meme_comment_recycler, "anna Schöne Grüße an alle");
    }

    @Test
    public void myMemeIsDeletedFromTheFeedAndFromItsOwnView() throws Exception {
        // anna's upload "Zweites" becomes meme 4 and sits ahead of meme 1 in the latest grid.
        call("uploadMeme.php?u=anna&p=anna&d=Zweites");
        open("anna");
        // The options of ben's gif are invisible rather than gone, so the row keeps its layout.
        assertEquals(View.INVISIBLE, row(R.id.meme_feed_rec, "Montagmorgen").findViewById(R.id.meme_options).getVisibility());
        delete(row(R.id.meme_feed_rec, "Wenn der Vokabeltest morgen ist").findViewById(R.id.meme_options));
        waitFor(() -> ShadowToast.showedToast("Meme gelöscht!") && !showsText(root, "Wenn der Vokabeltest"));
        // The server no longer knows meme 1 once the feed's delete is confirmed.
        assertTrue(call("memeInformation.php?pid=1&u=anna").contains("FAIL"));

        tab(1);
        // With meme 1 gone, child 0 of the grid is the newest meme, anna's meme 4.
        grid(R.id.meme_top_recycler, 3).getChildAt(0).performClick();
        waitFor(() -> memes.fragment instanceof MemeViewFragment && showsText(root, "Hochgeladen vor"));
        delete(memes.findViewById(R.id.meme_options));
        // Deleting from a meme's own view returns to the latest grid.
        waitFor(() -> memes.findViewById(R.id.meme_top_recycler) != null);
        assertTrue(call("memeInformation.php?pid=4&u=anna").contains("FAIL"));
    }

    @Test
    public void uploadsAnImageOrATextAndEarnsLBucks() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40×30 JPEG, encoded by native graphics, so that the picker and the upload get a
        // decodable image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(photo.toPath(), jpeg.toByteArray());
        open("anna");
        pickImage(photo);
        ((TextView) memes.findViewById(R.id.meme_upload_desc)).setText("Mein Bild");
        upload();
        waitFor(() -> ShadowToast.showedToast("+10 L-Bucks"));
        // The +10 bonus is reflected in the server's card for anna, at 60 bucks.
        assertTrue(call("userCards.php?u=anna&p=anna").contains("\"bucks\":60"));
        // The first upload becomes meme 4 and keeps its jpg extension.
        assertTrue(call("memeInformation.php?pid=4&u=anna").contains("4.jpg"));

        choose(2);
        View button = memes.findViewById(R.id.meme_upload_button);
        // Kind 2 is a text meme: its upload button stays disabled until a description is entered.
        assertFalse(button.isEnabled());
        ((TextView) memes.findViewById(R.id.meme_upload_desc)).setText("Nur Text");
        upload();
        // The text meme becomes meme 5, stored as text.
        assertTrue(call("memeInformation.php?pid=5&u=anna").contains("5.text"));
        tab(0);
        see("Nur Text");
        see("Mein Bild");
        tab(1);
        row(R.id.meme_top_recycler, "Nur Text");
    }

    @Test
    public void textMemeWithUmlautsAndQuotesShowsAsWrittenInTheLatestAndProfileGrids() {
        // Umlauts and double quotes together check that the text survives the upload and both
        // grids unchanged.
        String text = "Grüße vom Schulhof: \"Wer hat Kreide?\"";
        open("anna");
        choose(2);
        ((TextView) memes.findViewById(R.id.meme_upload_desc)).setText(text);
        upload();
        tab(1);
        row(R.id.meme_top_recycler, text);
        tab(4);
        row(R.id.meme_profile_recycler, text);
    }

    @Test
    public void feedTappedAgainWhileItsRowsLayOutShowsTheNewFeed() {
        open("anna");
        View old = row(R.id.meme_feed_rec, "Montagmorgen");
        ((ViewGroup) memes.findViewById(R.id.bottom_navigation)).getChildAt(0).performClick();
        // before the new feed has its view, an old row is laid out a pixel lower (as when an image above it arrives)
        old.layout(old.getLeft(), old.getTop() + 1, old.getRight(), old.getBottom() + 1);
        waitFor(() -> memes.fragment.isResumed() && memes.fragment.getView() != null);
        // The new feed must still fill in, despite the old row's late layout.
        see("Montagmorgen");
    }

    @Test
    public void uploadedVideoPlaysInTheFeedAndItsViewAndMutes() throws Exception {
        open("anna");
        pickVideo(getClass().getResourceAsStream("/clip.mp4").readAllBytes());
        ((TextView) memes.findViewById(R.id.meme_upload_desc)).setText("Clip");
        upload();
        assertTrue(call("memeInformation.php?pid=4&u=anna").contains("4.mp4"));

        tab(0);
        View clip = row(R.id.meme_feed_rec, "Clip");
        // Casts the feed's holder to its video type to reach the player and the mute icon
        // directly.
        MemeFeedAdapter.VideoViewHolder video = (MemeFeedAdapter.VideoViewHolder) ((RecyclerView) clip.getParent()).getChildViewHolder(clip);
        waitFor(() -> video.contentVideo.getPlayer() != null && video.contentVideo.getPlayer().getPlayWhenReady());
        // Two taps, so both the muted and the unmuted state are checked against Memes.audioMuted.
        for (int i = 0; i < 2; i++) {
            video.audioView.performClick();
            assertMute(video.audioView, (SimpleExoPlayer) video.contentVideo.getPlayer());
        }

        tab(1);
        // Newest first, child 0 is the uploaded clip, meme 4.
        grid(R.id.meme_top_recycler, 4).getChildAt(0).performClick();
        waitFor(() -> memes.fragment instanceof MemeViewFragment && ((MemeViewFragment) memes.fragment).player != null);
        MemeViewFragment view = (MemeViewFragment) memes.fragment;
        assertTrue(view.contentVideo.getPlayer() == view.player && view.player.getPlayWhenReady());
        view.audioView.performClick();
        assertMute(view.audioView, view.player);
        // its comments replace the view: no player is left to play behind them
        view.commentView.performClick();
        waitFor(() -> memes.findViewById(R.id.meme_comment_recycler) != null);
        // Opening the comments releases the view's player and empties the section's shared player
        // list.
        assertTrue(view.player == null && Memes.players.isEmpty());
    }

    @Test
    public void videoAFileAppAnswersWithIsUploaded() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), getClass().getResourceAsStream("/clip.mp4").readAllBytes());
        open("anna");
        choose(1);
        // the file app answers with the file itself, which the media store has no entry for
        shadowOf(memes).receiveResult(shadowOf(memes).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        upload();
        assertTrue(call("memeInformation.php?pid=4&u=anna").contains("4.mp4"));
    }

    @Test
    public void gridCellBoundAgainShowsOnlyItsLastMeme() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), getClass().getResourceAsStream("/clip.mp4").readAllBytes());
        // Two video uploads by ben become memes 4 and 5; only meme 4 gets a preview frame.
        for (int i = 0; i < 2; i++) Utils.postFile("https://app.example/api/service/uploadMeme.php?u=ben&p=ben&d=Clip", clip.getPath());
        ShadowMediaMetadataRetriever.addFrame("https://app.example/api/memes/4.mp4", 1, Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        open("anna");
        tab(1);
        RecyclerView grid = grid(R.id.meme_top_recycler, 5);
        MemePreviewAdapter adapter = (MemePreviewAdapter) grid.getAdapter();
        // Drops meme 1's picture from Picasso's memory cache, so that its load finishes only after
        // the binds below.
        Picasso.get().invalidate("https://app.example/api/memes/1.jpg"); // so 1's picture is on its way, not in memory
        // newest first, 5 and 4 are the videos (only 4 has a frame) and 1 the picture: a cell is bound from 1 over 4 to 5
        // before 1's picture and 4's frame arrive, as on scrolling; two more cells wait for them
        MemePreviewAdapter.ViewHolder cell = bound(adapter, grid, 4, 1, 0), jpg = bound(adapter, grid, 4), frame = bound(adapter, grid, 1);
        // An extra second lets batched results for memes 1 and 4 arrive after both waiting cells
        // are done.
        long settled = System.currentTimeMillis() + 1000; // Picasso hands its images over in batches
        waitFor(() -> shadowOf(jpg.image.getDrawable()).getCreatedFromResId() != R.drawable.meme_loading
                && shadowOf(frame.image.getDrawable()).getCreatedFromResId() != R.drawable.meme_loading && System.currentTimeMillis() > settled);
        // The cell's last meme, 5, has no frame, so it must still show the placeholder and not a
        // late result meant for memes 1 or 4.
        assertEquals(R.drawable.meme_loading, shadowOf(cell.image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchedProfileShowsMyLikesFollowsAndListsFollowersAndFollowing() throws Exception {
        open("anna");
        tab(3);
        RecyclerView results = grid(R.id.meme_search_recycler, 3);
        ((TextView) memes.findViewById(R.id.meme_search_et)).setText("cla");
        // Only clara's name contains "cla".
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        row(R.id.meme_search_recycler, "clara").performClick();
        waitFor(() -> memes.findViewById(R.id.meme_profile_follow_button) != null);
        TextView followers = memes.findViewById(R.id.meme_profile_followers);
        waitFor(() -> "0".contentEquals(followers.getText()));
        // clara has one upload (meme 3) and follows one user, anna, shown in the following list
        // below.
        assertEquals("1 1", text(R.id.meme_profile_uploads) + " " + text(R.id.meme_profile_following));
        assertEquals(1, ((RecyclerView) memes.findViewById(R.id.meme_profile_badges)).getAdapter().getItemCount());

        View text = row(R.id.meme_profile_recycler, "Wer hat die Hausaufgaben?");
        ImageView heart = peek(text).findViewById(R.id.meme_like);
        // anna already likes meme 3, so the peek's heart starts filled.
        assertEquals(R.drawable.ic_liked, shadowOf(heart.getDrawable()).getCreatedFromResId());
        lift(text, heart);
        // Lifting over the filled heart removes anna's like, leaving only ben on the server.
        waitFor(() -> call("usersLiked.php?pid=3").equals("[{\"name\":\"ben\"}]"));

        memes.findViewById(R.id.meme_profile_follow_button).performClick();
        // After following, clara has one follower, and the second follow button appears in place
        // of the first.
        waitFor(() -> "1".contentEquals(followers.getText()) && memes.findViewById(R.id.meme_profile_follow_button2).isShown());
        assertTrue(call("userFollowing.php?u=anna").contains("clara"));
        followers.performClick();
        row(R.id.meme_user_list_recycler, "anna");
        memes.onBackPressed();
        waitFor(() -> memes.findViewById(R.id.meme_profile_following) != null);
        memes.findViewById(R.id.meme_profile_following).performClick();
        row(R.id.meme_user_list_recycler, "anna");
        memes.onBackPressed();
        waitFor(() -> memes.findViewById(R.id.meme_profile_follow_button2) != null && memes.findViewById(R.id.meme_profile_follow_button2).isShown());
        memes.findViewById(R.id.meme_profile_follow_button2).performClick();
        waitFor(() -> memes.findViewById(R.id.meme_profile_follow_button).isShown());
        // The second button unfollows clara on the server.
        assertFalse(call("userFollowing.php?u=anna").contains("clara"));

        tab(4);
        waitFor(() -> memes.fragment instanceof MemeUserFragment && memes.findViewById(R.id.meme_profile_recycler) != null);
        RecyclerView mine = grid(R.id.meme_profile_recycler, 1);
        assertEquals(1, mine.getAdapter().getItemCount());
        // anna's own profile shows her one meme and neither follow button.
        assertFalse(memes.findViewById(R.id.meme_profile_follow_button).isShown() || memes.findViewById(R.id.meme_profile_follow_button2).isShown());
    }

    @Test
    public void adsFlagOfTheServerDecidesBannersAndNativeSlots() throws Exception {
        // Ten uploads make the feed long enough for several ad slots.
        for (int i = 0; i < 10; i++) call("uploadMeme.php?u=anna&p=anna&d=Witz+" + i);
        call("enableAds.php?u=anna&p=anna");
        open("anna");
        // Waits until the server's ads flag is stored locally before the feed and grid are
        // checked.
        waitFor(() -> prefs.getBoolean("adsEnabled", false));
        tab(0);
        waitFor(() -> adSlots(memes.findViewById(R.id.meme_feed_rec)) > 0);
        tab(1);
        grid(R.id.meme_top_recycler, 9).getChildAt(0).performClick();
        waitFor(() -> memes.findViewById(R.id.adViewMemeItem) != null);
        assertNotNull(((AdView) memes.findViewById(R.id.adViewMemeItem)).getAdListener());
        memes.onBackPressed();
        waitFor(() -> memes.findViewById(R.id.adViewMemeHot) != null);
        assertNotNull(((AdView) memes.findViewById(R.id.adViewMemeHot)).getAdListener());

        // The flag is turned off on the server and read again by a fresh open.
        call("disableAds.php?u=anna&p=anna");
        open("anna");
        see("Witz 9");
        RecyclerView plain = memes.findViewById(R.id.meme_feed_rec);
        plain.scrollToPosition(9);
        waitFor(() -> true);
        assertEquals(0, adSlots(plain));
        tab(1);
        grid(R.id.meme_top_recycler, 9);
        AdView banner = memes.findViewById(R.id.adViewMemeHot);
        // Without ads the banner is hidden and never gets a listener.
        assertTrue(banner.getVisibility() == View.GONE && banner.getAdListener() == null);
    }

    @Test
    public void refusalsAndFailuresShowTheirMessagesAndAnEmptyFeedSaysSo() throws Exception {
        // dora is new and follows nobody, so her feed is empty.
        call("register.php?u=dora&p=dora");
        open("dora");
        see("Noch keine Memes");

        open("anna");
        View jpg = row(R.id.meme_feed_rec, "Wenn der Vokabeltest morgen ist");
        // Meme 1 is deleted on the server behind the open feed, so the comment and delete below
        // are refused.
        call("deleteMeme.php?u=anna&p=anna&pid=1");
        jpg.findViewById(R.id.meme_comment).performClick();
        waitFor(() -> memes.findViewById(R.id.meme_comment_send) != null);
        ((TextView) memes.findViewById(R.id.meme_comment_text_et)).setText("Hallo");
        memes.findViewById(R.id.meme_comment_send).performClick();
        waitFor(() -> ShadowToast.showedToast("Kommentar konnte nicht gesendet werden"));
        memes.onBackPressed();
        delete(row(R.id.meme_feed_rec, "Wenn der Vokabeltest morgen ist").findViewById(R.id.meme_options));
        waitFor(() -> ShadowToast.showedToast("Meme konnte nicht gelöscht werden"));

        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "kein Bild".getBytes());
        // A text file picked as an image cannot be decoded; the upload form closes with a message.
        pickImage(notes);
        waitFor(() -> ShadowToast.showedToast("Bild konnte nicht geladen werden!") && memes.findViewById(R.id.meme_upload_button) == null);
        // Bytes that are not a video are accepted by the picker but fail during the upload's
        // processing.
        pickVideo("kein Video".getBytes());
        memes.findViewById(R.id.meme_upload_button).performClick();
        waitFor(() -> ShadowToast.showedToast("Fehler bei Verarbeitung des Memes!"));
    }

    // ---- the user's hands ----

    private void open(String user) {
        // Stores the login before the build, since the activity reads it at start.
        logIn(user);
        memes = Robolectric.buildActivity(Memes.class, new Intent(app, Memes.class)).setup().get();
        root = memes.getWindow().getDecorView();
    }

    private void tab(int item) {
        ((ViewGroup) memes.findViewById(R.id.bottom_navigation)).getChildAt(item).performClick();
        // A tap only swaps the fragment later; the helper waits until the new one is resumed with
        // a view, so later lookups find its views.
        waitFor(() -> memes.fragment.isResumed() && memes.fragment.getView() != null);
    }

    private void see(String text) {
        waitFor(() -> showsText(root, text));
    }

    private String text(int id) {
        return ((TextView) memes.findViewById(id)).getText().toString();
    }

    /** The shown list with that id, once it holds at least n rows. */
    private RecyclerView grid(int id, int n) {
        waitFor(() -> memes.findViewById(id) != null && ((RecyclerView) memes.findViewById(id)).getChildCount() >= n);
        return memes.findViewById(id);
    }

    /** The row of the list that shows the text. */
    private View row(int listId, String text) {
        // A one-slot array lets the lambda hand back the matching row.
        View[] found = new View[1];
        waitFor(() -> {
            ViewGroup list = memes.findViewById(listId);
            // Scans only the children laid out now; rows off screen are not found until scrolled
            // in.
            for (int i = 0; list != null && i < list.getChildCount(); i++) if (showsText(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** The native ad slots of the feed; each follows three memes. */
    private static int adSlots(RecyclerView feed) {
        // Walks the items in adapter order; memes counts the items since the last ad.
        int slots = 0, memes = 0;
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++, memes++)
            if (feed.getAdapter().getItemViewType(i) == 1) {
                // Each ad must come after exactly three memes. Example: types M M M A M M M A
                // pass, with the first ad at index 3.
                assertEquals(3, memes);
                slots++;
                // The loop's increment brings −1 to 0 at the next item, so the ad itself is not
                // counted.
                memes = -1;
            }
        return slots;
    }

    /** A long press on the cell shows the peek. */
    private View peek(View cell) {
        cell.performLongClick();
        ViewGroup content = memes.findViewById(android.R.id.content);
        waitFor(() -> true);
        // The peek overlay is added last to the content frame, so it is the last child.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The finger, still on the cell, is lifted over the peek's view. */
    private void lift(View cell, View over) {
        int[] at = new int[2];
        over.getLocationOnScreen(at);
        // The finger went down on the cell, so the release goes to the cell, at the centre of the
        // target view's on-screen position.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + over.getWidth() / 2f, at[1] + over.getHeight() / 2f, 0));
        waitFor(() -> true);
    }

    private void release(View cell, int target) {
        // Peeks and lifts in one move, which acts on whichever peek view the finger ends over.
        lift(cell, peek(cell).findViewById(target));
    }

    private void assertShared(String link) {
        Intent chooser = waitForStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The options button's delete, confirmed. */
    private void delete(View options) {
        options.performClick();
        // Item 0 of the options popup is delete.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The click asks for confirmation; the positive button carries it out.
        menu.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The upload button opens the dialog; one of its kinds is chosen. */
    private void choose(int kind) {
        memes.findViewById(R.id.bottom_navigation_upload).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Kinds, as the tests use them: 0 image, 1 video, 2 text.
        find(dialog.getWindow().getDecorView()).performItemClick(null, kind, kind);
        waitFor(() -> true);
    }

    private static ListView find(View view) {
        // A depth-first search for the first ListView in the dialog; null if there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = find(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    private void upload() {
        View button = memes.findViewById(R.id.meme_upload_button);
        // Guards against calling upload before the form is ready, such as a text meme without a
        // description.
        assertTrue(button.isEnabled());
        button.performClick();
        // Done when the success toast has shown and the upload form has closed.
        waitFor(() -> ShadowToast.showedToast("Meme wurde hochgeladen!") && memes.findViewById(R.id.meme_upload_button) == null);
    }

    /** The gallery (through the picker's own activity) answers with the file. */
    private void pickImage(File file) {
        choose(0);
        Intent toPicker = shadowOf(memes).getNextStartedActivityForResult().intent;
        // The picker activity is built from the intent Memes started, and it starts the gallery
        // itself.
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The picker's own result is passed back to Memes under the original request.
        shadowOf(memes).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The system picker answers with a video the device's media store holds. */
    private void pickVideo(byte[] content) throws Exception {
        ContentValues video = new ContentValues();
        video.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        video.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The video becomes a real media-store entry, so the picked URI can be opened like a
        // device's.
        Uri picked = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            out.write(content);
        }
        choose(1);
        Intent pick = shadowOf(memes).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick request with the media-store URI.
        shadowOf(memes).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** A new cell of the grid, bound to the positions in turn as the grid does on scrolling. */
    private static MemePreviewAdapter.ViewHolder bound(MemePreviewAdapter adapter, RecyclerView grid, int... positions) {
        // View type 0, a fresh holder not attached to the grid.
        MemePreviewAdapter.ViewHolder cell = adapter.createViewHolder(grid, 0);
        // Binding in order mimics a recycled cell reused on scrolling.
        for (int position : positions) adapter.bindViewHolder(cell, position);
        return cell;
    }

    /** The back-stack listeners the section's fragments left with its fragment manager. */
    private int backStackListeners() throws Exception {
        // The listener list is private to FragmentManager, so it is read by reflection from the
        // section's manager.
        Field listeners = FragmentManager.class.getDeclaredField("mBackStackChangeListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(memes.fragments)).size();
    }

    private static void assertMute(ImageView icon, SimpleExoPlayer player) {
        assertEquals(Memes.audioMuted ? R.drawable.ic_volume_off_black_24dp : R.drawable.ic_volume_up_black_24dp,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The icon and the player volume must both follow the shared muted flag: volume 0 when
        // muted, 1 when not.
        assertEquals(Memes.audioMuted ? 0f : 1f, player.getVolume(), 0f);
    }

    private static int count(String text, String key) {
        // The -1 limit keeps trailing empty parts, so the part count minus one equals the number
        // of times the key occurs. Example: [{"cid":1},{"cid":2}] splits into 3 parts, giving 2.
        return text.split("\"" + key + "\"", -1).length - 1;
    }

    /** A request to the server, as another device or the test's setup makes it. */
    private static String call(String request) {
        try {
            // Every request goes to the service base path of the same server the app uses.
            return fetch("https://app.example/api/service/" + request);
        } catch (java.io.IOException e) {
            // Rethrows unchecked, so that lambdas passed to waitFor can call the server.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
