/*
 * Drives the chat screens under Robolectric: reaching the chat list from the dashboard's drawer,
 * opening a conversation from its row, and showing cached and then fetched chats. Further tests
 * send a message while switching the emoji popup on and off, and keep the caches, the messages and
 * the typed text when every request fails. What the server stored is read back through a request
 * made as another member of the chat. fromDrawer is static and takes the test as an argument, so
 * it can run for any AppTest.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.utils.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatJobsTest extends AppTest {

    /** Opens the dashboard, taps the drawer item with that identifier as the user does, and launches the screen it starts. */
    static Activity fromDrawer(AppTest test, long identifier) throws Exception {
        // getPosition turns the drawer identifier into an adapter position; the list is scrolled
        // there and the test waits, because a row that is not laid out has no view holder to
        // click.
        test.fetchContent("1");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        Drawer.result.getDrawerLayout().openDrawer(Gravity.START, false);
        RecyclerView list = Drawer.result.getRecyclerView();
        int position = Drawer.result.getPosition(identifier);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return launch(test.waitForStartedActivity());
    }

    /** The chat list as the drawer starts it, and the conversation its row opens. */
    private Activity openChat(String name) throws Exception {
        // The chat list is launched from the same intent the drawer would start, without going
        // through the dashboard.
        Activity chats = launch(new Intent(app, ChatOverviewActivity.class));
        waitFor(() -> showsText(chats.getWindow().getDecorView(), name));
        row(chats.findViewById(R.id.chatListRecycler), name).performClick();
        Intent intent = waitForStartedActivity();
        // The row opens chat 1; a missing extra would give the default of -1 and fail here.
        assertEquals(1, intent.getLongExtra("chatID", -1));
        return launch(intent);
    }

    @Test
    public void myChatsShowTheCacheThenTheServersChatsAndLeaveOnLogout() throws Exception {
        logIn("ben");
        // The cached chat list holds a group the server does not return, so it can be seen first
        // and then replaced by the server's chats.
        prefs.edit().putString("chats_cache", "[{\"id\":9,\"name\":\"Alte Gruppe\",\"isGroup\":true,\"hasAdmin\":false}]").commit();
        Activity chats = fromDrawer(this, 7);
        View root = chats.getWindow().getDecorView();
        assertTrue(showsText(root, "Alte Gruppe"));
        waitFor(() -> showsText(root, "Englisch LK") && showsText(root, "Unbenannte Gruppe"));
        assertTrue(prefs.getString("chats_cache", "").contains("Englisch LK"));

        // Removing the stored login name while the list is open sends the user to SubjectSelection
        // and finishes the list.
        prefs.edit().remove("LOGIN_NAME").commit();
        assertEquals(SubjectSelection.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(chats.isFinishing());
    }

    @Test
    public void aConversationShowsMineAndOthersMessagesNewestAtTheBottom() throws Exception {
        logIn("anna");
        Activity conversation = openChat("Englisch LK");
        View root = conversation.getWindow().getDecorView();
        waitFor(() -> showsText(root, "Hat jemand Unit 2?") && showsText(root, "Ja, kommt gleich."));
        assertEquals("Englisch LK", ((TextView) conversation.findViewById(R.id.chatNameView)).getText().toString());
        RecyclerView list = conversation.findViewById(R.id.chatConversationList);
        View mine = row(list, "Hat jemand Unit 2?").findViewById(R.id.bubbleCard), others = row(list, "Ja, kommt gleich.").findViewById(R.id.bubbleCard);
        // Own messages sit further right than other members' messages, and newer messages sit
        // lower.
        assertTrue("mine on the right", mine.getLeft() > others.getLeft());
        assertTrue("newest below", row(list, "Ja, kommt gleich.").getTop() > row(list, "Hat jemand Unit 2?").getTop());

        // the host ended the process while the screen was away, and brings it back from its intent
        ChatOverviewActivity.lastSelectedChat = null;
        assertEquals("Englisch LK", ((TextView) launch(conversation.getIntent()).findViewById(R.id.chatNameView)).getText().toString());
    }

    @Test
    public void sendAMessageWithTheEmojiKeyboard() throws Exception {
        logIn("anna");
        Activity conversation = openChat("Englisch LK");
        View root = conversation.getWindow().getDecorView();
        RecyclerView list = conversation.findViewById(R.id.chatConversationList);
        EditText input = conversation.findViewById(R.id.chatMessageInput);
        View send = conversation.findViewById(R.id.voicerecordButton);
        waitFor(() -> showsText(root, "Ja, kommt gleich."));

        ImageView emoji = conversation.findViewById(R.id.emojiButton);
        emoji.performClick();
        // the host opens the soft keyboard the popup asked for: the window's bottom inset grows
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, 600)).build());
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        // While the popup shows, the button offers the keyboard icon; hiding the popup brings back
        // the emoticon icon.
        assertEquals(R.drawable.ic_keyboard_black_24dp, shadowOf(emoji.getDrawable()).getCreatedFromResId());
        emoji.performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(R.drawable.ic_insert_emoticon_black_24dp, shadowOf(emoji.getDrawable()).getCreatedFromResId());

        send.performClick();
        // Sending empty text does nothing, so the input stays enabled; sending real text disables
        // it until the request has finished.
        assertTrue("an empty text is not sent", input.isEnabled());
        // The escape is a surrogate pair outside the Basic Multilingual Plane, so the round trip
        // covers more than ASCII.
        String text = "Schöne Grüße \uD83D\uDE00";
        input.setText(text);
        send.performClick();
        assertFalse(input.isEnabled());
        waitFor(() -> input.isEnabled() && input.getText().length() == 0 && showsText(list, text));
        assertTrue("sent, at the bottom", row(list, text).findViewById(R.id.bubbleCard).getLeft() > row(list, "Ja, kommt gleich.").findViewById(R.id.bubbleCard).getLeft()
                && row(list, text).getTop() > row(list, "Ja, kommt gleich.").getTop());
        // The server returns the newest message first, so index 0 is the one just sent, and it
        // stores the text escaped, which unescapeJava reverses.
        JSONArray held = Utils.readJsonArrayFromUrl("https://app.example/api/service/chatMessages.php?u=ben&p=ben&c=1");
        assertEquals(3, held.length());
        assertEquals("anna", held.getJSONObject(0).getString("username"));
        assertEquals(text, StringEscapeUtils.unescapeJava(held.getJSONObject(0).getString("msg")));
    }

    @Test
    public void failedRequestsKeepTheCachedChatsAndMessagesAndTheTypedText() throws Exception {
        logIn("anna");
        // The wrong password makes every request fail, while the cached chat list and the
        // conversation cache for chat 1 give the screens something to show.
        prefs.edit().putString("LOGIN_PASS", "falsch")
                .putString("chats_cache", "[{\"id\":1,\"name\":\"Englisch LK\",\"isGroup\":true,\"hasAdmin\":true}]")
                .putString("ccon_1", "[{\"msgid\":1,\"username\":\"anna\",\"type\":\"text\",\"msg\":\"Hat jemand Unit 2?\",\"date\":\"03.03.2025 16:00:00\"}]").commit();
        Activity conversation = openChat("Englisch LK");
        EditText input = conversation.findViewById(R.id.chatMessageInput);
        input.setText("Hallo");
        conversation.findViewById(R.id.voicerecordButton).performClick();
        // the app's requests run one after another: this one runs once they are done
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one after another, so this task only counts down
        // after the app's queued requests; the test waits up to 15 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        waitFor(() -> true);
        // The failed requests left both caches as they were; the cached message is still shown,
        // and the typed text stays in an enabled input.
        assertTrue(prefs.getString("chats_cache", "").contains("Englisch LK") && prefs.getString("ccon_1", "").contains("Unit 2"));
        assertTrue(showsText(conversation.getWindow().getDecorView(), "Hat jemand Unit 2?"));
        assertTrue(input.isEnabled());
        assertEquals("Hallo", input.getText().toString());
        assertEquals(1, ((RecyclerView) conversation.findViewById(R.id.chatConversationList)).getAdapter().getItemCount());
        // The server still has only its two messages, so nothing was sent.
        assertEquals(2, Utils.readJsonArrayFromUrl("https://app.example/api/service/chatMessages.php?u=ben&p=ben&c=1").length());
    }
}
