/*
 * Shows the vocabulary packs of one subject within one course and lets the user download, open or
 * delete each pack. The subject, course id, colours, picture and locale come in as intent extras
 * in onCreate. onCreate uses them to colour the collapsing toolbar and status bar, load a blurred
 * header image and build the list. refreshList reads the cached subject data from the "Splash"
 * preferences and marks a pack as downloaded when its JSON file exists under the app's external
 * files directory. The adapter calls back into downloadPack, openPack and removePack, and a
 * download-complete receiver registered between onResume and onPause refreshes the list.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import de.beldenor.philipp.libro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabListDetail extends AppCompatActivity {

    RecyclerView vocabDetailList;
    VocabListDetailAdapter adapter;
    CollapsingToolbarLayout collapsingToolbar;
    String subject;
    /**
     * textColor and backupColor go to Color.parseColor, so they must be valid colour strings such
     * as "#000000". A malformed or absent extra throws during onCreate.
     */
    String textColor;
    String backupColor;
    String picUrl;
    /**
     * Course id from the intent, -1 when the extra is missing. Together with subject it selects
     * the subject entry and forms part of every pack's storage path.
     */
    int kursID;
    String locale;
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    /**
     * Holds the ids returned by DownloadManager.enqueue for downloads started here, so the
     * receiver can ignore unrelated completed downloads. They live only in memory and are lost
     * when the activity is recreated.
     */
    ArrayList<Long> downloadIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_list_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        kursID = getIntent().getIntExtra("kursID", -1);
        subject = getIntent().getStringExtra("subject");
        picUrl = getIntent().getStringExtra("picUrl");
        backupColor = getIntent().getStringExtra("backupColor");
        textColor = getIntent().getStringExtra("textColor");
        locale = getIntent().getStringExtra("locale");

        vocabDetailList = findViewById(R.id.vocDetailList);
        collapsingToolbar = findViewById(R.id.toolbar_layout);

        setTitle(subject);

        collapsingToolbar.setCollapsedTitleTextColor(Color.parseColor(textColor));
        collapsingToolbar.setExpandedTitleColor(Color.parseColor(textColor));
        collapsingToolbar.setContentScrimColor(Color.parseColor(backupColor));

        findViewById(R.id.backdrop).setBackgroundColor(Color.parseColor(backupColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(backupColor));
            // Black title text implies a light background, so the status bar switches to dark
            // icons. The comparison is exact, so "#000" or "#ff000000" would not trigger it.
            if (textColor.equalsIgnoreCase("#000000")) {
                toolbar.setSystemUiVisibility(toolbar.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        // Loads the picture into a Target so the bitmap can be blurred before it reaches the
        // backdrop. On failure nothing changes and the plain backupColor background set above
        // stays visible.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Blurry.with(VocabListDetail.this).from(bitmap).into((ImageView) findViewById(R.id.backdrop));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // Picasso holds targets only weakly, so tagging the backdrop with the Target keeps it from
        // being garbage collected before the image arrives.
        findViewById(R.id.backdrop).setTag(target);
        Picasso.get().load(picUrl).into(target);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared-element transition name for the backdrop; it must match the name used on the
            // other side of the transition for the animation to connect.
            findViewById(R.id.backdrop).setTransitionName("vocBack");
        }

        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        // initList must run first because refreshList writes into the adapter that initList
        // creates.
        initList();
        refreshList();

    }

    /**
     * Attaches an adapter with four empty parallel lists; refreshList fills the data afterwards.
     * Calling this again would add a second divider decoration.
     */
    public void initList() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<Boolean> isDownloadeds = new ArrayList<>();
        adapter = new VocabListDetailAdapter(this, names, ids, urls, isDownloadeds);

        vocabDetailList.setAdapter(adapter);
        vocabDetailList.setLayoutManager(new LinearLayoutManager(this));
        vocabDetailList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Rebuilds the four parallel lists from cached JSON shaped like
     * {"subjects":[{"name","kursID","vokabeln":{"packs":[{"name","url","id"}]}}]}. A missing
     * "content" key parses as {}, then getJSONArray throws and all lists stay empty. Any
     * JSONException stops parsing, so packs read before the error still appear.
     */
    public void refreshList() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<Boolean> isDownloadeds = new ArrayList<>();
        try {
            JSONArray content = new JSONObject(sp.getString("content", "{}")).getJSONArray("subjects");
            JSONObject subObj = null;
            // Matches on both name and kursID. If several entries match, the last one wins because
            // the loop keeps overwriting subObj.
            for (int i = 0; i < content.length(); i++) {
                JSONObject subject = content.getJSONObject(i);
                if (subject.getString("name").equals(this.subject) && subject.getInt("kursID") == this.kursID) {
                    subObj = subject;
                }
            }
            // No matching subject (e.g. its course was left since) lists no packs.
            JSONArray vocabs = subObj == null ? new JSONArray() : subObj.getJSONObject("vokabeln").getJSONArray("packs");
            for (int i = 0; i < vocabs.length(); i++) {
                JSONObject pack = vocabs.getJSONObject(i);
                String name = pack.getString("name");
                String url = pack.getString("url");
                Integer id = pack.getInt("id");
                names.add(name);
                urls.add(url);
                ids.add(id);

                // Path pattern shared with downloadPack, removePack and openPack: <external
                // files>/LIBROVOCAB/<kursID>/<subject>. Changing it in one place hides already
                // downloaded packs from the other methods.
                File directory = new File(getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // Slashes in the pack name are replaced so the name cannot add directory levels.
                // For example, "Unit 3/4" with id 12 becomes "Unit 3_4 - 12.json", and the id
                // keeps packs with equal names apart.
                File file = new File(directory, name.replace("/", "_") + " - " + id + ".json");
                if (file.exists()) {
                    isDownloadeds.add(true);
                } else {
                    isDownloadeds.add(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Swapping in fresh lists keeps each index in names, ids, urls and isDownloadeds pointing
        // at the same pack.
        adapter.names = names;
        adapter.ids = ids;
        adapter.urls = urls;
        adapter.isDownloadeds = isDownloadeds;
        adapter.notifyDataSetChanged();

        if (names.isEmpty()) {
            findViewById(R.id.no_voc_text).setVisibility(View.VISIBLE);
            findViewById(R.id.no_voc_img).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is normal here after onPause has already removed it, so the
            // exception is swallowed.
            this.unregisterReceiver(onComplete);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops listening while in the background. Completions missed during that time are
            // picked up by the refreshList call in onResume.
            this.unregisterReceiver(onComplete);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Refreshes on every return, so packs downloaded or deleted while paused show the right
        // icon.
        refreshList();
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            // -1 stands for a broadcast without an id and matches no enqueued download.
            long completedDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadIDs.contains(completedDownloadId)) {
                refreshList();
            }
        }
    };

    /**
     * Enqueues the pack URL with the system DownloadManager and writes straight to the file path
     * refreshList checks, so the row flips to downloaded once the file exists. The method returns
     * at once and completion arrives through onComplete; a bad URL or other setup error only shows
     * a failure toast.
     */
    public void downloadPack(final String name, String url, final Integer id) {
        File directory = new File(getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Must stay identical to the file name built in refreshList, removePack and openPack.
        File file = new File(directory, name.replace("/", "_") + " - " + id + ".json");

        try {
            DownloadManager.Request request =
                    new DownloadManager.Request(
                            Uri.parse(url));
            request.setDescription("Libro - Vokabelpaket");
            request.setTitle(name);

            request.allowScanningByMediaScanner();

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setDestinationUri(Uri.fromFile(file));

            DownloadManager manager =
                    (DownloadManager) getSystemService(
                            Context.DOWNLOAD_SERVICE);

            long downid = manager.enqueue(request);
            // Remembered so onComplete can tell this activity's downloads from others.
            downloadIDs.add(downid);
            Toast.makeText(this, "Download wird gestartet...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Herunterladen eines Vokabelpaketes fehlgeschlagen!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Deletes the pack's local file if present, then refreshes so the row shows the not-downloaded
     * icon again. A missing file is simply skipped.
     */
    public void removePack(String name, Integer id) {
        File directory = new File(getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory, name.replace("/", "_") + " - " + id + ".json");
        if (file.exists()) {
            file.delete();
        }
        refreshList();
    }

    /**
     * Counts the words in the downloaded pack and offers three actions. The file is read as a
     * top-level JSON array with one element per word; if the file is missing or fails to parse,
     * size stays -1 and the message shows -1.
     */
    public void openPack(final String name, final Integer id) {
        File directory = new File(getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File file = new File(directory, name.replace("/", "_") + " - " + id + ".json");

        int size = -1;
        try {
            if (file.exists()) {
                String str = Utils.readStringFromFile(file);

                JSONArray array = new JSONArray(str);
                size = array.length();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Order matters because onItemSelected maps position 0 to VocabLearn, 1 to VocabCheck and
        // 2 to VocabList.
        List<String> list = new ArrayList<>();
        list.add("Lernen");
        list.add("Abfragen");
        list.add("Vokabelliste");

        new LovelyChoiceDialog(this)
                .setTopColor(Color.parseColor("#3150b9"))
                .setIconTintColor(Color.WHITE)
                .setTitle(name)
                .setIcon(R.drawable.ic_record_voice_over_black_24dp)
                .setMessage("Dieses Paket umfasst " + size + " Vokabeln.")
                .setItems(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list), new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        if (position == 0) {
                            // All three branches pass the same five extras; only the target
                            // activity differs.
                            Intent intent = new Intent(VocabListDetail.this, VocabLearn.class);
                            intent.putExtra("subject", subject);
                            intent.putExtra("packName", name);
                            intent.putExtra("packID", id);
                            intent.putExtra("locale", locale);
                            intent.putExtra("kursID", kursID);
                            startActivity(intent);
                        } else if (position == 1) {
                            Intent intent = new Intent(VocabListDetail.this, VocabCheck.class);
                            intent.putExtra("subject", subject);
                            intent.putExtra("packName", name);
                            intent.putExtra("packID", id);
                            intent.putExtra("locale", locale);
                            intent.putExtra("kursID", kursID);
                            startActivity(intent);
                        } else if (position == 2) {
                            Intent intent = new Intent(VocabListDetail.this, VocabList.class);
                            intent.putExtra("subject", subject);
                            intent.putExtra("packName", name);
                            intent.putExtra("packID", id);
                            intent.putExtra("locale", locale);
                            intent.putExtra("kursID", kursID);
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
