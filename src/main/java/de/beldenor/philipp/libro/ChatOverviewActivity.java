/*
 * Shows the user's chat list, first from a JSON cache in the "Splash" preferences and then from a
 * fresh server fetch. The fetch reply replaces the cache and both sources go through parseChats,
 * which merges entries by id into the shared chats list. refreshChatRecycler then attaches the
 * adapter on first use and redraws the list. A preference listener sends the user to
 * SubjectSelection and closes this screen once the stored login name is removed.
 */
package de.beldenor.philipp.libro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import de.beldenor.philipp.libro.async.GetChatListAsync;
import de.beldenor.philipp.libro.obj.Chat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatOverviewActivity extends AppCompatActivity {

    private RecyclerView rV;
    public static Chat lastSelectedChat;
    ChatListAdapter adapter;
    /**
     * The single list backing the adapter; parseChats updates it in place, so entries persist
     * across cache load and fetch.
     */
    ArrayList<Chat> chats = new ArrayList<>();
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an
     * anonymous listener passed directly could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reacts only when LOGIN_NAME is deleted, not when it is changed to a new value.
            if (key.equalsIgnoreCase("LOGIN_NAME") && !sp.contains(key)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getApplicationContext(), SubjectSelection.class));
                        finish();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_overview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawer.addDrawer(this,toolbar,7);
        sp = getSharedPreferences("Splash",MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(listener);
        editor = sp.edit();
        rV = findViewById(R.id.chatListRecycler);
        setTitle("Chats");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        try {
            // The "[]" default makes a first launch parse nothing; a malformed cache is only
            // logged, and the network fetch below still runs.
            parseChats(new JSONArray(sp.getString("chats_cache","[]")));
            refreshChatRecycler();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GetChatListAsync async = new GetChatListAsync();
        async.username = sp.getString("LOGIN_NAME","");
        async.password = sp.getString("LOGIN_PASS","");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                // An empty or missing reply neither overwrites the cache nor touches the list, so
                // the cached chats stay on screen.
                if (async.response != null && async.response.length() != 0) {
                    editor.putString("chats_cache",async.response.toString());
                    editor.commit();
                    parseChats(async.response);
                    refreshChatRecycler();
                }
            }
        };
        async.execute();

    }

    @Override
    protected void onDestroy() {
        // Stops logout callbacks from starting activities after this one is gone.
        sp.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    public void refreshChatRecycler(){
        if (adapter == null) {
            adapter = new ChatListAdapter(this, chats);
        }
        // The layout manager is set together with the adapter, so both are attached once, on the
        // first refresh.
        if (rV.getAdapter() == null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rV.setAdapter(adapter);
                    rV.setLayoutManager(new LinearLayoutManager(ChatOverviewActivity.this));
                }
            });

        }
        // Points the adapter at the activity's own list, so later merges show up after
        // notifyDataSetChanged.
        adapter.chats = chats;
        // Posted to the UI thread so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // An empty list hides the recycler entirely instead of showing a blank view.
                if (chats.isEmpty()){
                    rV.setVisibility(View.GONE);
                } else {
                    rV.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Merges by id and never removes chats missing from the array. Example: the list holds id 3
     * "A" and the array holds id 3 "B" plus id 5; chat 3 is renamed "B", chat 5 is appended, and
     * the size becomes 2.
     */
    public void parseChats(JSONArray chats){
        for (int i = 0; i < chats.length(); i++) {
            // All four fields are read before any setter runs, so an entry missing a key is
            // skipped whole and leaves an existing chat unchanged.
            try {
                JSONObject obj = chats.getJSONObject(i);
                String name = obj.getString("name");
                int id = obj.getInt("id");
                boolean isGroup = obj.getBoolean("isGroup");
                boolean hasAdmin = obj.getBoolean("hasAdmin");
                boolean already = false;
                Chat chat = new Chat();
                for (Chat chat1 : this.chats){
                    if (chat1.getId() == id){
                        already = true;
                        chat = chat1;
                        break;
                    }
                }
                chat.setId(id);
                chat.setName(name);
                chat.setAdmin(hasAdmin);
                chat.setGroup(isGroup);
                // Only new ids are appended; matched chats were already updated in place.
                if (!already){
                    this.chats.add(chat);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
