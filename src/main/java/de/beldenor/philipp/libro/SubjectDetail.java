/*
 * Shows one subject's summaries as a list of PDFs, downloads them through the system
 * DownloadManager into the app's external files folder, and opens or deletes them. The subject
 * entry is looked up in the JSON kept under "content" in the "Splash" preferences, matched by the
 * subject name and kursID passed in the launch intent. onCreate calls initList, which builds the
 * adapter; refreshList later only swaps the adapter's lists, so it depends on initList having run.
 * The adapter calls back into downloadPDF, openPDF and removePDF, and a download-complete
 * receiver, registered only while resumed, triggers refreshList for downloads started here.
 */
package de.beldenor.philipp.libro;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectDetail extends AppCompatActivity {

    /**
     * subject and kursID together select the entry in the stored "subjects" array and also form
     * the folder path for this subject's PDFs.
     */
    String subject;
    int kursID;
    String backColor;
    String textColor;

    SharedPreferences sp;
    SharedPreferences.Editor editor;
    RecyclerView subjectDetailList;
    SubjectDetailAdapter adapter;
    CollapsingToolbarLayout ctl;

    /**
     * IDs returned by DownloadManager.enqueue for this activity, so that the completion receiver
     * reacts only to its own downloads and not to other apps' downloads.
     */
    ArrayList<Long> downloadIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        subject = getIntent().getStringExtra("subject");
        // -1 is the fallback when the caller supplies no kursID.
        kursID = getIntent().getIntExtra("kursID", -1);


        textColor = getIntent().getStringExtra("textColor");
        backColor = getIntent().getStringExtra("backColor");


        subjectDetailList = findViewById(R.id.subjectDetailList);
        ctl = findViewById(R.id.toolbar_layout);

        setTitle(subject);

        // The colors arrive as strings in the form Color.parseColor accepts, such as "#cb607c".
        toolbar.setBackgroundColor(Color.parseColor(backColor));
        findViewById(R.id.backdrop).setBackgroundColor(Color.parseColor(backColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The name must equal the "subjBack" used by SubjectSelection.openSubject, so the
            // shared-element transition animates the backdrop.
            findViewById(R.id.backdrop).setTransitionName("subjBack");
        }

        ctl.setCollapsedTitleTextColor(Color.parseColor(textColor));
        ctl.setExpandedTitleColor(Color.parseColor(textColor));
        ctl.setContentScrimColor(Color.parseColor(backColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(backColor));
            // A black title text implies a light background, so the status bar is switched to dark
            // icons to keep them readable.
            if (textColor.equalsIgnoreCase("#000000")) {
                toolbar.setSystemUiVisibility(toolbar.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }


        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        // Must run before onResume's refreshList, because refreshList writes into the adapter that
        // initList creates.
        initList();
    }

    /**
     * Returns the first direct TextView child of the layout, or null if there is none.
     */
    public static TextView getTextViewTitle(CollapsingToolbarLayout ctl) {
        for (int i = 0; i < ctl.getChildCount(); i++) {
            View child = ctl.getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
        }
        return null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            // When onPause has already unregistered the receiver, this second call throws; the
            // catch swallows that.
            unregisterReceiver(onComplete);
        }catch (Exception e){

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            unregisterReceiver(onComplete);
        }catch (Exception e){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while in the foreground. A download that finishes while
        // paused is still picked up, because the refreshList call that follows re-checks the files
        // on disk.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        refreshList();
    }

    /**
     * Rebuilds the four index-aligned lists by the same lookup as initList and hands them to the
     * existing adapter. Downloaded state is decided by whether the expected PDF file exists on
     * disk. On a JSONException the lists built so far are still applied, so the list can end up
     * partial or empty.
     */
    public void refreshList() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> authors = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<Boolean> isDownloadeds = new ArrayList<>();


        try {
            JSONArray subjects = new JSONObject(sp.getString("content", "{}"))
                    .getJSONArray("subjects");

            JSONObject subjectObject = null;
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject o = subjects.getJSONObject(i);
                // The loop does not stop at a match, so if several entries match, the last one
                // wins.
                if (o.getString("name").equals(subject) && (o.getInt("kursID") == kursID)) {
                    subjectObject = o;
                }
            }

            JSONArray zsm = subjectObject.getJSONArray("zsm");
            for (int i = 0; i < zsm.length(); i++) {
                JSONObject o = zsm.getJSONObject(i);
                String name = o.getString("name");
                String url = o.getString("url");
                String author = o.getString("author");
                names.add(name);
                urls.add(url);
                authors.add(author);
                File searchDir = new File(getExternalFilesDir(null) + "/LIBRO/" + kursID + "/" + subject);
                if (!searchDir.exists())
                    searchDir.mkdirs();
                // A slash in the title would create a subfolder, so it becomes "_". For example,
                // kursID 5, subject "Mathe", name "A/B" and author "X" give LIBRO/5/Mathe/A_B -
                // X.pdf. downloadPDF and removePDF must build exactly this path.
                File zsmFile = new File(searchDir, name.replace("/", "_") + " - " + author + ".pdf");
                if (zsmFile.exists())
                    isDownloadeds.add(true);
                else
                    isDownloadeds.add(false);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.names = names;
        adapter.authors = authors;
        adapter.urls = urls;
        adapter.isDownloadeds = isDownloadeds;
        // Rebinding every row also renews the click handlers, which captured the old downloaded
        // state.
        adapter.notifyDataSetChanged();
    }

    /**
     * The download ID comes from the broadcast extra, with -1 when it is missing. Only IDs this
     * activity enqueued cause a refresh.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadIDs.contains(id)) {
                refreshList();
            }
        }
    };

    /**
     * Same lookup and file check as refreshList, but it also creates the adapter and the layout
     * manager. When there are no summaries it reveals the empty-state text and image; refreshList
     * never toggles these views.
     */
    public void initList() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> authors = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<Boolean> isDownloadeds = new ArrayList<>();


        try {
            JSONArray subjects = new JSONObject(sp.getString("content", "{}"))
                    .getJSONArray("subjects");

            JSONObject subjectObject = null;
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject o = subjects.getJSONObject(i);
                if (o.getString("name").equals(subject) && (o.getInt("kursID") == kursID)) {
                    subjectObject = o;
                }
            }

            JSONArray zsm = subjectObject.getJSONArray("zsm");
            for (int i = 0; i < zsm.length(); i++) {
                JSONObject o = zsm.getJSONObject(i);
                String name = o.getString("name");
                String url = o.getString("url");
                String author = o.getString("author");
                names.add(name);
                urls.add(url);
                authors.add(author);
                File searchDir = new File(getExternalFilesDir(null) + "/LIBRO/" + kursID + "/" + subject);
                if (!searchDir.exists())
                    searchDir.mkdirs();
                File zsmFile = new File(searchDir, name.replace("/", "_") + " - " + author + ".pdf");
                if (zsmFile.exists())
                    isDownloadeds.add(true);
                else
                    isDownloadeds.add(false);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new SubjectDetailAdapter(SubjectDetail.this, names, authors, urls, isDownloadeds);
        subjectDetailList.setAdapter(adapter);
        subjectDetailList.setLayoutManager(new LinearLayoutManager(this));
        subjectDetailList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        if (names.isEmpty()) {
            findViewById(R.id.no_zsm_text).setVisibility(View.VISIBLE);
            findViewById(R.id.no_zsm_img).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sends the file to the same path refreshList checks, so once the file is written the row
     * shows as downloaded. The enqueue ID is remembered for the completion receiver. Any failure,
     * such as an unparsable URL, only shows a toast and logs the error.
     */
    public void downloadPDF(final String name, String url, final String author) {
        File searchDir = new File(getExternalFilesDir(null) + "/LIBRO/" + kursID + "/" + subject);
        if (!searchDir.exists())
            searchDir.mkdirs();
        File zsmFile = new File(searchDir, name.replace("/", "_") + " - " + author + ".pdf");
        try {

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("Libro - Zusammenfassung");
            request.setTitle(name);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            request.setDestinationUri(Uri.fromFile(zsmFile));

            // get download service and enqueue file
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            long uniqueID = manager.enqueue(request);
            downloadIDs.add(uniqueID);

            Toast.makeText(SubjectDetail.this, "Download wird gestartet...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(SubjectDetail.this, "Herunterladen einer Zusammenfassung fehlgeschlagen!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Deletes the PDF at the shared path, if it exists, and then refreshes so the row returns to
     * the not-downloaded state.
     */
    public void removePDF(final String name, final String author) {
        File searchDir = new File(getExternalFilesDir(null) + "/LIBRO/" + kursID + "/" + subject);
        if (!searchDir.exists())
            searchDir.mkdirs();
        File zsmFile = new File(searchDir, name.replace("/", "_") + " - " + author + ".pdf");
        if (zsmFile.exists())
            zsmFile.delete();
        refreshList();

    }

    /**
     * Passes the same identifying values as extras; the viewer receives no file path.
     */
    public void openPDF(final String name, final String author) {
        Intent i = new Intent(SubjectDetail.this, PDFViewActivity.class);
        i.putExtra("subject", subject);
        i.putExtra("name", name);
        i.putExtra("author", author);
        i.putExtra("kursID", kursID);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow simply closes this screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
