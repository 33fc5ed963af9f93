/*
 * Shows the signed-in user's own vocabulary packs and lets each be studied, edited, downloaded or
 * deleted. Six parallel lists hold one pack per index; onCreate fills them first from the JSON
 * cached under VOCAB_OWN_LIST_CACHE and then from the server via refreshData, which overwrites
 * that cache. A pack counts as downloaded when VOCAB_OWN_<id>_CONTENT exists and as current when
 * VOCAB_OWN_<id>_UPDATE equals its server lastupdated value, so downloadPack and removePack write
 * or delete those keys and then reload the cache. refreshList pushes the lists into
 * VocabOwnListDetailAdapter and toggles the empty-state views.
 */
package de.beldenor.philipp.libro;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.franmontiel.fullscreendialog.FullScreenDialogFragment;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import de.beldenor.philipp.libro.async.DeleteOwnVocabPackAsync;
import de.beldenor.philipp.libro.async.GetUserVocPackAsync;
import de.beldenor.philipp.libro.async.GetUserVocPacksAsync;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabOwnListDetail extends AppCompatActivity {

    CollapsingToolbarLayout ctl;
    RecyclerView vocabDetailList;
    FloatingActionButton addFab;
    /**
     * Set to the current activity in onCreate; being static, it keeps pointing at the last created
     * one.
     */
    public static VocabOwnListDetail instance;
    String subject;
    String backupColor;
    String textColor;
    String picUrl;
    int kursID;
    /**
     * Parallel lists, one pack per index. loadCache and refreshData clear all six together and
     * append to each in the same loop iteration, so the indexes stay aligned.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> langs = new ArrayList<>();
    ArrayList<String> lastUpdates = new ArrayList<>();
    ArrayList<Integer> ids = new ArrayList<>();
    ArrayList<Boolean> isDownloadeds = new ArrayList<>();
    ArrayList<Boolean> isLatests = new ArrayList<>();

    /**
     * Download ids the completion receiver reacts to; a broadcast whose id is not in this list is
     * ignored.
     */
    ArrayList<Long> downloadIDs = new ArrayList<>();

    VocabOwnListDetailAdapter adapter;
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    /**
     * Receives DownloadManager completion broadcasts while the activity is resumed; it is
     * registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Falls back to -1 when the intent has no download id; that value matches only if -1
            // was stored in downloadIDs.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadIDs.contains(referenceId)) {
                refreshList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        setContentView(R.layout.activity_own_vocab_list_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // kursID defaults to -1 when the intent lacks it and is only forwarded to the study
        // screens in openPack.
        kursID = getIntent().getIntExtra("kursID",-1);
        subject = "Eigene Vokabeln";
        picUrl = getIntent().getStringExtra("picUrl");
        backupColor = getIntent().getStringExtra("backupColor");
        textColor = getIntent().getStringExtra("textColor");

        vocabDetailList = findViewById(R.id.vocDetailList);
        ctl = findViewById(R.id.toolbar_layout);
        addFab = findViewById(R.id.fab);

        setTitle(subject);
        // textColor and backupColor come from the intent and must be strings Color.parseColor
        // accepts, such as "#3150b9"; a missing extra or a bad format throws here and the screen
        // fails to open.
        ctl.setCollapsedTitleTextColor(Color.parseColor(textColor));
        ctl.setExpandedTitleColor(Color.parseColor(textColor));
        ctl.setContentScrimColor(Color.parseColor(backupColor));

        findViewById(R.id.backdrop).setBackgroundColor(Color.parseColor(backupColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(backupColor));
            // The status bar gets dark icons only when the text color is exactly black, "#000000"
            // in any letter case; other dark colors keep light icons.
            if (textColor.equalsIgnoreCase("#000000")) {
                int flags = toolbar.getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                toolbar.setSystemUiVisibility(flags);
            }
        }

        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreationDialog();
            }
        });

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Blurry.with(VocabOwnListDetail.this).from(bitmap).into((ImageView) findViewById(R.id.backdrop));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Picasso keeps only a weak reference to a Target, so storing it as the backdrop's tag
        // holds it alive until the bitmap arrives and is blurred into the backdrop.
        findViewById(R.id.backdrop).setTag(target);

        Picasso.get().load(picUrl).into(target);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.backdrop).setTransitionName("vocBack");
        }

        // The "Splash" preferences hold the login, the pack-list cache and per-pack content; one
        // editor is reused by every write in this class.
        sp = getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sp.edit();

        // Order matters: initList creates the adapter that refreshList writes to, loadCache shows
        // the cached list at once, and refreshData later replaces it with the server's list.
        initList();

        loadCache();

        refreshData();
    }

    public void initList() {
        adapter = new VocabOwnListDetailAdapter(this,names,langs,lastUpdates,ids,isDownloadeds,isLatests);
        vocabDetailList.setAdapter(adapter);
        vocabDetailList.setLayoutManager(new LinearLayoutManager(this));
        vocabDetailList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Opens VocPackEditDialog with no arguments, so it starts as an empty creation form.
     */
    public void openCreationDialog() {
        new FullScreenDialogFragment.Builder(this)
                .setTitle("Vokabelpaket erstellen")
                .setContent(VocPackEditDialog.class, null)
                .build()
                .show(getSupportFragmentManager().beginTransaction(), TimeTableEditDialog.TAG);
    }

    /**
     * Rebuilds the lists from the cached JSON array. Without the cache key the lists keep their
     * contents and only refreshList runs; if the cached string fails to parse, array stays null
     * and the lists end up empty.
     */
    public void loadCache() {
        if (sp.contains("VOCAB_OWN_LIST_CACHE")) {
            names.clear();
            langs.clear();
            lastUpdates.clear();
            ids.clear();
            isDownloadeds.clear();
            isLatests.clear();

            JSONArray array = null;
            try {
                array = new JSONArray(sp.getString("VOCAB_OWN_LIST_CACHE", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c;
                    try {
                        c = array.getJSONObject(i);
                        // All four fields are read before anything is added, so an element missing
                        // any of them is skipped whole by the catch and the lists stay aligned.
                        String lang = c.getString("lang");
                        int id = c.getInt("id");
                        String name = c.getString("name");
                        String lastUpdated = c.getString("lastupdated");
                        this.names.add(name);
                        this.langs.add(lang);
                        this.ids.add(id);
                        this.lastUpdates.add(lastUpdated);

                        // Example: cached lastupdated "b" with stored VOCAB_OWN_7_UPDATE "a" for
                        // pack 7 gives false, and isLatests keeps holding false for it until
                        // downloadPack stores "b".
                        if (sp.contains("VOCAB_OWN_" + id + "_UPDATE") && sp.getString("VOCAB_OWN_" + id + "_UPDATE", "").equals(lastUpdated)) {
                            isLatests.add(true);
                        } else {
                            isLatests.add(false);
                        }

                        // Only the key's presence counts; empty or unparsable stored content still
                        // marks the pack downloaded.
                        if (sp.contains("VOCAB_OWN_" + id + "_CONTENT")) {
                            isDownloadeds.add(true);
                        } else {
                            isDownloadeds.add(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        refreshList();
    }

    /**
     * Fetches the user's pack list with the stored LOGIN_NAME (empty if never logged in) on the
     * thread pool and, in its callback, caches the raw response before rebuilding the lists.
     */
    public void refreshData() {
        final GetUserVocPacksAsync async = new GetUserVocPacksAsync();
        async.username = sp.getString("LOGIN_NAME","");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray array = async.response;

                // A null response returns early. The stored cache and the displayed lists are then
                // left exactly as they were; an empty one clears them like any other.
                if (array == null) {
                    return;
                }

                // commit writes synchronously, so the cache is stored before the lists are
                // rebuilt; loadCache on a later start reads this exact string.
                editor.putString("VOCAB_OWN_LIST_CACHE", array.toString());
                editor.commit();

                names.clear();
                langs.clear();
                lastUpdates.clear();
                ids.clear();
                isDownloadeds.clear();
                isLatests.clear();

                // Same per-element parsing as loadCache; a malformed element is skipped and leaves
                // the other lists aligned.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c;
                    try {
                        c = array.getJSONObject(i);
                        String lang = c.getString("lang");
                        int id = c.getInt("id");
                        String name = c.getString("name");
                        String lastUpdated = c.getString("lastupdated");
                        names.add(name);
                        langs.add(lang);
                        ids.add(id);
                        lastUpdates.add(lastUpdated);

                        if (sp.contains("VOCAB_OWN_" + id + "_UPDATE") && sp.getString("VOCAB_OWN_" + id + "_UPDATE", "").equals(lastUpdated)) {
                            isLatests.add(true);
                        } else {
                            isLatests.add(false);
                        }

                        if (sp.contains("VOCAB_OWN_" + id + "_CONTENT")) {
                            isDownloadeds.add(true);
                        } else {
                            isDownloadeds.add(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The adapter and the empty-state views are touched on the UI thread through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands names, langs, ids and isDownloadeds to the adapter and redraws it, then shows the "no
     * vocabulary" text and image only when there is no pack.
     */
    public void refreshList() {
        adapter.names = names;
        adapter.langs = langs;
        adapter.ids = ids;
        adapter.isDownloadeds = isDownloadeds;
        adapter.notifyDataSetChanged();

        if (names.isEmpty()) {
            ((TextView) findViewById(R.id.no_voc_text)).setText("Keine eigenen Vokabeln eingegeben!");
            findViewById(R.id.no_voc_text).setVisibility(View.VISIBLE);
            findViewById(R.id.no_voc_img).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_voc_text).setVisibility(View.GONE);
            findViewById(R.id.no_voc_img).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // In the usual lifecycle onPause has already unregistered the receiver, so unregistering
        // again throws IllegalArgumentException, which is swallowed here.
        try {
            unregisterReceiver(onComplete);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume; the catch ignores the exception thrown when the
        // receiver is not registered.
        try {
            unregisterReceiver(onComplete);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Redraws from the in-memory lists on every return to the screen; it does not reload the
        // cache or the server list.
        refreshList();
    }

    /**
     * Fetches one pack's vocabulary by id. lastUpdate is the server timestamp passed in as
     * openPack's lastEdit and is stored as-is, so afterwards loadCache finds VOCAB_OWN_<id>_UPDATE
     * equal to that pack's lastupdated and marks it current.
     */
    public void downloadPack(final Integer packID, final String lastUpdate) {
        Toast.makeText(this, "Download wird gestartet...", Toast.LENGTH_SHORT).show();
        final GetUserVocPackAsync async = new GetUserVocPackAsync();
        async.packID = packID;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray response = async.response;
                // A null response writes nothing, so earlier content and update stamp stay in
                // place and only a failure toast appears.
                if (response != null) {
                    editor.putString("VOCAB_OWN_" + packID + "_CONTENT", response.toString());
                    editor.putString("VOCAB_OWN_" + packID + "_UPDATE", lastUpdate);
                    editor.commit();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VocabOwnListDetail.this, "Vokabelpaket heruntergeladen!", Toast.LENGTH_SHORT).show();
                            loadCache();
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VocabOwnListDetail.this, "Download fehlgeschlagen!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes only the local copy of a pack. The server list and the cache entry stay, so the pack
     * remains listed, but loadCache now flags it neither downloaded nor current.
     */
    public void removePack(Integer packId) {
        editor.remove("VOCAB_OWN_" + packId + "_CONTENT");
        editor.remove("VOCAB_OWN_" + packId + "_UPDATE");
        editor.commit();

        loadCache();
    }

    /**
     * Asks the server to delete a pack using the stored LOGIN_NAME and LOGIN_PASS. Only a JSON
     * answer whose msg equals "OK" in any letter case counts as success and triggers refreshData;
     * a null answer, a missing msg or any other msg shows the failure toast. The local
     * VOCAB_OWN_<id> keys are not removed here.
     */
    public void removePackFromServer(Integer packId) {
        final DeleteOwnVocabPackAsync async = new DeleteOwnVocabPackAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.packID = packId;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject jo = async.response;
                try {
                    if (jo != null) {
                        if (jo.has("msg")) {
                            if (jo.getString("msg").equalsIgnoreCase("OK")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VocabOwnListDetail.this, "Vokabelpaket gelöscht!", Toast.LENGTH_LONG).show();
                                    }
                                });

                                // refreshData starts its own background fetch, so the list updates
                                // only after that second request returns.
                                refreshData();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VocabOwnListDetail.this, "Vokabelpaket konnte nicht gelöscht werden!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(VocabOwnListDetail.this, "Vokabelpaket konnte nicht gelöscht werden!", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(VocabOwnListDetail.this, "Vokabelpaket konnte nicht gelöscht werden!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a four-item choice dialog for one pack. The vocabulary JSON comes from
     * VOCAB_OWN_<id>_CONTENT, or "[]" when the pack is not downloaded, and the same string is
     * passed to the study screens, so they open with no entries for an undownloaded pack. editable
     * switches the fourth item between editing and updating.
     */
    public void openPack(final String name, final Integer id, final String locale, final String lastEdit, final boolean editable) {
        final String json;
        if (sp.contains("VOCAB_OWN_" + id + "_CONTENT")) {
            json = sp.getString("VOCAB_OWN_" + id + "_CONTENT", "[]");
        } else {
            json = "[]";
        }

        // Stays -1 only when the stored content is not a JSON array, so the message reads "-1
        // Vokabeln"; a pack with 3 stored entries reads "Dieses Paket umfasst 3 Vokabeln."
        int entries = -1;

        try {
            entries = new JSONArray(json).length();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter;

        if (editable) {
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Lernen", "Abfragen", "Vokabelliste", "Paket bearbeiten"});
        } else {
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Lernen", "Abfragen", "Vokabelliste", "Paket aktualisieren"});
        }

        new LovelyChoiceDialog(this)
                .setTopColor(Color.parseColor("#3150b9"))
                .setIconTintColor(Color.WHITE)
                .setTitle(name)
                .setIcon(R.drawable.ic_record_voice_over_black_24dp)
                .setMessage("Dieses Paket umfasst " + entries + " Vokabeln.")
                .setItems(adapter, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        // Positions follow the item arrays above: 0 learn, 1 quiz, 2 list view, 3
                        // edit or update.
                        if (position == 0) {
                            Intent intent = new Intent(VocabOwnListDetail.this, VocabLearn.class);
                            intent.putExtra("subject", subject);
                            intent.putExtra("packName", name);
                            intent.putExtra("packID", id);
                            intent.putExtra("locale", locale);
                            intent.putExtra("kursID", kursID);
                            intent.putExtra("predefinedJson", json);

                            startActivity(intent);
                        } else if (position == 1) {
                            Intent intent = new Intent(VocabOwnListDetail.this, VocabCheck.class);
                            intent.putExtra("subject", subject);
                            intent.putExtra("packName", name);
                            intent.putExtra("packID", id);
                            intent.putExtra("locale", locale);
                            intent.putExtra("kursID", kursID);
                            intent.putExtra("predefinedJson", json);

                            startActivity(intent);
                        } else if (position == 2) {
                            Intent intent = new Intent(VocabOwnListDetail.this, VocabList.class);
                            intent.putExtra("subject", subject);
                            intent.putExtra("packName", name);
                            intent.putExtra("packID", id);
                            intent.putExtra("locale", locale);
                            intent.putExtra("kursID", kursID);
                            intent.putExtra("predefinedJson", json);

                            startActivity(intent);
                        } else if (position == 3) {
                            // Editing opens VocabOwnList with name, id and locale only; the
                            // non-editable case downloads the pack and records lastEdit as its
                            // update stamp.
                            if (editable) {
                                //edit pack
                                Intent myIntent = new Intent(VocabOwnListDetail.this, VocabOwnList.class);
                                myIntent.putExtra("packName", name);
                                myIntent.putExtra("packID", id);
                                myIntent.putExtra("locale", locale);

                                startActivity(myIntent);
                            } else {
                                //download pack
                                downloadPack(id, lastEdit);
                            }
                        }
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
