/*
 * Shows the user's own vocabulary for one pack, read from a JSON array cached in the "Splash"
 * preferences. It also opens full-screen dialogs for adding a word or editing the pack. load
 * parses the cached array into four parallel lists held by VocabOwnListAdapter and toggles the
 * empty-state views. redownloadPack fetches the pack with GetUserVocPackAsync, writes the result
 * and its update stamp back to the same preferences, then reloads. The static instance field
 * refers to the most recently created screen.
 */
package de.beldenor.philipp.libro;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.franmontiel.fullscreendialog.FullScreenDialogFragment;

import de.beldenor.philipp.libro.async.GetUserVocPackAsync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabOwnList extends AppCompatActivity {
    RecyclerView vocabRecycler;
    VocabOwnListAdapter adapter;
    /**
     * Pack id from the intent, -1 when missing. It forms the preference keys
     * VOCAB_OWN_<packID>_CONTENT and VOCAB_OWN_<packID>_UPDATE.
     */
    public int packID;
    public String packName;
    public String locale;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    public static VocabOwnList instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_own_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        instance = this;
        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        packName = getIntent().getStringExtra("packName");
        locale = getIntent().getStringExtra("locale");
        packID = getIntent().getIntExtra("packID", -1);


        setTitle("Vokabelpaket '"+packName+"'");

        vocabRecycler = findViewById(R.id.vocabList);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        // The add-word dialog receives only the pack id in its bundle.
        findViewById(R.id.vocab_own_list_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt("packID", packID);
                new FullScreenDialogFragment.Builder(VocabOwnList.this)
                        .setTitle("Vokabel hinzufügen")
                        .setContent(VocPackVocEditDialog.class, b)
                        .build()
                        .show(getSupportFragmentManager().beginTransaction(), VocPackVocEditDialog.TAG);
            }
        });

        load();
    }

    /**
     * Downloads the pack again and, only on success, replaces the cached content and stores
     * lastUpdate beside it. On failure the old cache is kept and a toast is shown. The task runs
     * on AsyncTask's thread pool rather than the default serial executor, so it does not wait
     * behind other AsyncTasks.
     */
    public void redownloadPack(final String lastUpdate) {
        final GetUserVocPackAsync async = new GetUserVocPackAsync();
        async.packID = packID;
        // Runs after the task has set response; a null response counts as failure. UI work goes
        // through runOnUiThread, which works whichever thread invokes this runnable.
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                if (async.response != null) {
                    JSONArray response = async.response;
                    VocabOwnList.this.editor.putString("VOCAB_OWN_" + packID + "_CONTENT", response.toString());
                    VocabOwnList.this.editor.putString("VOCAB_OWN_" + packID + "_UPDATE", lastUpdate);
                    // commit writes synchronously, so the new content is stored before load reads
                    // it back.
                    VocabOwnList.this.editor.commit();
                    VocabOwnList.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    });
                } else {
                    VocabOwnList.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VocabOwnList.this, "Aktualisierung fehlgeschlagen!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the list from VOCAB_OWN_<packID>_CONTENT, e.g. key VOCAB_OWN_7_CONTENT for pack 7.
     * Without a stored value it parses "[]" and shows the empty state. Each element needs string
     * keys de, voc and notes and an int id; a missing key throws, ending the parse with earlier
     * words kept.
     */
    public void load() {
        ArrayList<String> des = new ArrayList();
        ArrayList<String> vocs = new ArrayList();
        ArrayList<String> notess = new ArrayList();
        ArrayList<Integer> ids = new ArrayList();
        // Once an adapter exists, its own lists are cleared and refilled in place, so the adapter
        // sees the new data without being replaced. The casts hold because those lists were
        // created as ArrayLists by the first call of this method.
        if (adapter != null) {
            des = (ArrayList<String>) adapter.des;
            vocs = (ArrayList<String>) adapter.vocs;
            notess = (ArrayList<String>) adapter.notess;
            ids = (ArrayList<Integer>) adapter.ids;
            des.clear();
            vocs.clear();
            notess.clear();
            ids.clear();
        }
        try {
            JSONArray content = new JSONArray(sp.getString("VOCAB_OWN_" + packID + "_CONTENT", "[]"));
            for (int i = 0; i < content.length(); i++) {
                JSONObject obj = content.getJSONObject(i);
                String de = obj.getString("de");
                String voc = obj.getString("voc");
                String notes = obj.getString("notes");
                int id = obj.getInt("id");
                des.add(de);
                vocs.add(voc);
                notess.add(notes);
                ids.add(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On the first call the freshly filled lists become the adapter's lists.
        if (adapter == null) {
            adapter = new VocabOwnListAdapter(this, des, vocs, notess, ids);
        }
        // The layout manager and divider are attached only when the adapter is first set, so
        // repeated loads do not stack dividers.
        if (vocabRecycler.getAdapter() != null && vocabRecycler.getAdapter() instanceof VocabOwnListAdapter) {
            adapter.notifyDataSetChanged();
        } else {
            vocabRecycler.setAdapter(adapter);
            vocabRecycler.setLayoutManager(new LinearLayoutManager(this));
            vocabRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }
        // runOnUiThread runs this at once when already on the UI thread. Both branches set
        // visibility, so the placeholder disappears again once words exist.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter.vocs.isEmpty()) {
                    ((TextView) findViewById(R.id.no_voc_text)).setText("Keine eigenen Vokabeln eingegeben!");
                    findViewById(R.id.no_voc_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.no_voc_img).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.no_voc_text).setVisibility(View.GONE);
                    findViewById(R.id.no_voc_img).setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_voc_edit, menu);
        MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_edit:
                // Opens the pack editor with the language code, name and id taken from the intent
                // extras.
                Bundle b = new Bundle();
                b.putString("langCode", locale);
                b.putString("name", packName);
                b.putInt("packID", packID);
                new FullScreenDialogFragment.Builder(this)
                        .setTitle("Vokabelpaket bearbeiten")
                        .setContent(VocPackEditDialog.class, b)
                        .build()
                        .show(getSupportFragmentManager().beginTransaction(), TimeTableEditDialog.TAG);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
