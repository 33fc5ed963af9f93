/*
 * Shows one chat's messages and sends new text messages. onCreate takes the chat id and name,
 * wires the send and emoji buttons, then fills the list from the "ccon_<chatID>" cache in
 * preferences before fetching fresh messages from the server. Both sources pass through
 * parseMessages, which merges entries into the shared messages list by id and sorts it.
 * refreshChatRecycler then hands that list to ChatConversationAdapter. Outgoing text is
 * Java-escaped, the input is locked while the request runs, and on "OK" a local SENT message with
 * the server's id is appended.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;

import de.beldenor.philipp.libro.async.GetChatMessagesAsync;
import de.beldenor.philipp.libro.async.SendChatStringMessageAsync;
import de.beldenor.philipp.libro.obj.Chat;
import de.beldenor.philipp.libro.obj.ChatMessage;
import de.beldenor.philipp.libro.utils.OnBottomReachedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationActivity extends AppCompatActivity
{
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    /**
     * -1 when the intent lacks "chatID"; it is used both as the cache key suffix and in every
     * request.
     */
    long chatID;
    Chat chatObj;

    TextView chatNameView,subChatNameView;
    RecyclerView chat;
    EmojiEditText chatMessageInput;
    ImageView emojiButton,attachmentButton,voicerecordButton;
    EmojiPopup emojiPopup;

    ProgressBar sendProgressBar;

    ChatConversationAdapter adapter;

    /**
     * This is the one list the adapter also holds by reference; parseMessages and sendTextMessage
     * add to it and re-sort it in place.
     */
    ArrayList<ChatMessage> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_conversation);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setTitle("");

        // chatID is -1 when the intent has no "chatID" extra. The Chat object comes from the
        // static lastSelectedChat, which ChatListAdapter.openChat sets just before starting this
        // screen. A screen brought back after the process was ended takes it from the intent.
        chatID = getIntent().getLongExtra("chatID",-1);
        chatObj = ChatOverviewActivity.lastSelectedChat;
        if (chatObj == null) {
            // The fallback Chat carries only the name from the intent, which is all this screen
            // reads from it.
            chatObj = new Chat();
            chatObj.setName(getIntent().getStringExtra("chatName"));
        }

        sp = getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sp.edit();

        chat = findViewById(R.id.chatConversationList);
        emojiButton = findViewById(R.id.emojiButton);
        attachmentButton = findViewById(R.id.attachmentButton);
        voicerecordButton = findViewById(R.id.voicerecordButton);

        chatMessageInput = findViewById(R.id.chatMessageInput);

        chatNameView = findViewById(R.id.chatNameView);
        subChatNameView = findViewById(R.id.subChatNameView);

        sendProgressBar = findViewById(R.id.chatSendProgress);

        final Drawable emojiIcon = getResources().getDrawable(R.drawable.ic_insert_emoticon_black_24dp);
        final Drawable keyboardIcon = getResources().getDrawable(R.drawable.ic_keyboard_black_24dp);
        Drawable microIcon = getResources().getDrawable(R.drawable.ic_send_black_24dp);
        Drawable attachIcon = getResources().getDrawable(R.drawable.ic_attach_file_black_24dp);

        emojiButton.setImageDrawable(emojiIcon);

        // An empty chat name shows as "Unbenannte Gruppe", the same fallback ChatListAdapter uses.
        chatNameView.setText(chatObj.getName().isEmpty() ? "Unbenannte Gruppe" : chatObj.getName());

        // This button sends the typed text; an empty input is ignored and nothing is requested.
        voicerecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = chatMessageInput.getText().toString();
                if(!content.isEmpty()){
                    content = StringEscapeUtils.escapeJava(content);
                    sendTextMessage(content);
                }
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap, anchored to cont_chat_layout and typing
                // into chatMessageInput. Its dismiss listener restores the emoji icon when it
                // closes by other means.
                if(emojiPopup == null)
                {
                    emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.cont_chat_layout)).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                        @Override
                        public void onEmojiPopupDismiss()
                        {
                            emojiButton.setImageDrawable(emojiIcon);
                        }
                    }).build(chatMessageInput);
                }
                // The icon is chosen from the state before toggle(): hidden means it is about to
                // open, so the keyboard icon is shown.
                if(!emojiPopup.isShowing())
                    emojiButton.setImageDrawable(keyboardIcon);
                else
                    emojiButton.setImageDrawable(emojiIcon);
                emojiPopup.toggle();
            }
        });

        // The cache is read first so stored messages appear before the network answers;
        // loadNewMessages then merges fresh entries by msgid.
        loadCachedMessages();

        loadNewMessages();
    }

    public void sendTextMessage(String content)
    {
        // Input stays disabled until the send callback runs; it is re-enabled whatever the
        // outcome.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessageInput.setEnabled(false);
            }
        });
        final SendChatStringMessageAsync async = new SendChatStringMessageAsync();
        async.username = sp.getString("LOGIN_NAME","");
        async.password = sp.getString("LOGIN_PASS","");
        async.chatID = chatID;
        async.message = content;
        async.type = ChatMessage.MessageType.TEXT.getProtocolName();
        async.futurerun = new Runnable() {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatMessageInput.setEnabled(true);
                    }
                });
                // A null response, a non-OK "msg" or a JSON error leaves the typed text in the
                // field and the list unchanged.
                JSONObject response = async.response;
                if(response != null)
                {
                    try {
                        if(response.getString("msg").equalsIgnoreCase("OK"))
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chatMessageInput.setText("");
                                }
                            });
                            // The local copy uses the server's "id", the current time and the
                            // still-escaped text. parseMessages matches by msgid, so a later fetch
                            // that returns the same id updates this entry instead of adding a
                            // second one.
                            ChatMessage message = new ChatMessage(async.username,ChatMessage.MessageType.byProtocolName(async.type),async.message,new Date(),response.getLong("id"),chatID,ChatMessage.MessageState.SENT);
                            ChatConversationActivity.this.messages.add(message);
                            Collections.sort(ChatConversationActivity.this.messages);
                            refreshChatRecycler();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        async.execute();
    }


    public void loadCachedMessages()
    {
        // With no cache the default "[]" parses to an empty array and nothing is drawn; an
        // unparsable string leaves jsonMessages null and is skipped the same way.
        String msgStrings = sp.getString("ccon_"+chatID,"[]");
        JSONArray jsonMessages = null;
        try {
            jsonMessages = new JSONArray(msgStrings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonMessages != null && jsonMessages.length() != 0)
        {
            parseMessages(jsonMessages);
            refreshChatRecycler();
        }
    }

    public void loadNewMessages()
    {
        final GetChatMessagesAsync async = new GetChatMessagesAsync();
        async.username = sp.getString("LOGIN_NAME","");
        async.password = sp.getString("LOGIN_PASS","");
        async.chatID = chatID;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray jsonMessages = async.response;
                // A null or empty reply changes neither the cache nor the list. Otherwise the raw
                // array replaces the whole cache entry, and commit() writes it synchronously
                // before parsing.
                if(jsonMessages != null && jsonMessages.length() != 0)
                {
                    editor.putString("ccon_"+chatID,jsonMessages.toString());
                    editor.commit();
                    parseMessages(jsonMessages);
                    refreshChatRecycler();
                }
            }
        };
        async.execute();
    }

    /**
     * Each entry needs username, msgid, type, msg and date. A missing field throws inside the
     * per-item try, so only that entry is skipped. Existing messages are found by a linear scan on
     * msgid and updated in place, while new ones are appended. Example: the list holds msgid 5 and
     * the input is [5, 6], so 5 is overwritten, 6 is added and the size becomes 2.
     */
    public void parseMessages(JSONArray jsonMessages)
    {
        for(int i = 0; i < jsonMessages.length(); i++)
        {
            try
            {
                JSONObject jsonMessage = jsonMessages.getJSONObject(i);

                String user = jsonMessage.getString("username");
                int msgID = jsonMessage.getInt("msgid");
                String type = jsonMessage.getString("type");
                String msgStr = jsonMessage.getString("msg");
                String msgDate = jsonMessage.getString("date");

                ChatMessage msgObj = new ChatMessage();
                boolean messageExists = false;
                for(ChatMessage cm : messages)
                {
                    if(cm.getMsgID() == msgID)
                    {
                        messageExists = true;
                        msgObj = cm;
                        break;
                    }
                }
                msgObj.setMsgID(msgID);
                msgObj.setDate(msgDate);
                msgObj.setChatID(chatID);
                msgObj.setContent(msgStr);
                msgObj.setUsername(user);
                // A message counts as SENT when its sender matches the stored login name, ignoring
                // case, and as RECEIVED otherwise. The adapter picks the bubble layout from this
                // state.
                if(sp.getString("LOGIN_NAME",null).equalsIgnoreCase(msgObj.getUsername()))
                    msgObj.setState(ChatMessage.MessageState.SENT);
                else
                    msgObj.setState(ChatMessage.MessageState.RECEIVED);
                msgObj.setType(ChatMessage.MessageType.byProtocolName(type));

                if(!messageExists)
                    messages.add(msgObj);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sorting once after the loop keeps the order given by ChatMessage's natural ordering,
        // whatever order the server returns.
        Collections.sort(messages);
    }

    /**
     * The adapter is created once, on the first call. The adapter and a reversed
     * LinearLayoutManager are attached only while the RecyclerView has none. With the reversed
     * layout, position 0 is drawn at the bottom of the screen.
     */
    public void refreshChatRecycler()
    {
        if(adapter == null)
        {
            adapter = new ChatConversationAdapter(ChatConversationActivity.this,messages);
            adapter.setOnBottomReachedListener(new OnBottomReachedListener() {
                @Override
                public void onBottomReached(int position) {
                }
            });
        }
        if(chat.getAdapter() == null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chat.setAdapter(adapter);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(ChatConversationActivity.this);
                    mLayoutManager.setReverseLayout(true);
                    chat.setLayoutManager(mLayoutManager);
                }
            });
        }
        // The same list reference is assigned again, and notifyDataSetChanged redraws every row
        // because the merge gives no record of which rows changed.
        adapter.messages = messages;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
