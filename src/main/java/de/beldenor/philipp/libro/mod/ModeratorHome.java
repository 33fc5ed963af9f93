/*
 * Shows the moderator screen and signs the user out of it when the stored login name is removed.
 * onCreate opens the "Splash" preferences and registers a listener that moves to SubjectSelection
 * once LOGIN_NAME is gone. It then calls showNewHome, which loads a web page with the stored login
 * name and password, and shows an error text instead if loading fails. showHome is a native
 * dashboard: initList installs an adapter with an empty list, then refreshList fetches subjects
 * with GetSubjectsModAsync, flattens them into one mixed row list and swaps it into that adapter
 * on the UI thread, so initList must run first.
 */
package de.beldenor.philipp.libro.mod;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.Drawer;
import de.beldenor.philipp.libro.R;
import de.beldenor.philipp.libro.SubjectSelection;
import de.beldenor.philipp.libro.async.GetSubjectsModAsync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModeratorHome extends AppCompatActivity {

    ModeratorHomeAdapter adapter;
    RecyclerView rView;
    /**
     * Both fields are set in onCreate and read later by the listener, showNewHome and refreshList,
     * so those must not run before onCreate.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = prefs.edit();
        // SharedPreferences keeps its listeners weakly, so the field below is what keeps this one
        // alive while the activity exists.
        prefs.registerOnSharedPreferenceChangeListener(listener);

        showNewHome();
    }

    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            if (key.equalsIgnoreCase("LOGIN_NAME")) {
                // Only a removal counts, not a new value: when a logout deletes LOGIN_NAME,
                // contains() is false and the screen switches, but writing a new name does
                // nothing.
                if (!prefs.contains(key)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), SubjectSelection.class));
                            // finish() drops this activity from the back stack, so Back from
                            // SubjectSelection does not return to the moderator view.
                            finish();
                        }
                    });
                }
            }
        }
    };

    public void showNewHome() {
        // setContentView replaces the whole layout, so the toolbar and drawer are looked up and
        // attached again after each switch.
        setContentView(R.layout.activity_moderator_home_new);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Moderator");
        Drawer.addDrawer(this, toolbar, 5);

        final TextView oops = findViewById(R.id.moderator_home_new_oops);
        final WebView wv = findViewById(R.id.moderator_home_new_wv);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // When the client reports an error, the WebView is hidden and the oops text is shown in
        // its place, and nothing restores them. The swap is posted through runOnUiThread before it
        // touches the views.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wv.setVisibility(View.GONE);
                        oops.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        wv.setWebChromeClient(new WebChromeClient());
        // Lets the page start audio or video without the user tapping first.
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Uri.encode percent-escapes each value, so a name such as "a b&c" is sent as "a%20b%26c"
        // and cannot break the query. Missing keys are sent as empty parameters.
        wv.loadUrl("https://libro.example/libro/web/moderate_iframe.php?u="+Uri.encode(prefs.getString("LOGIN_NAME", ""))+"&p="+Uri.encode(prefs.getString("LOGIN_PASS", "")));
    }

    public void showHome() {
        setContentView(R.layout.activity_moderator_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Moderator | Dashboard");
        Drawer.addDrawer(this, toolbar, 5);
        // Asks the activity to rebuild its options menu for the newly set dashboard layout.
        invalidateOptionsMenu();

        initList();
        refreshList();
    }

    public void initList() {
        // Starts empty, so the list shows no rows until refreshList's callback supplies data.
        List<Object> subjects = new ArrayList<>();
        rView = findViewById(R.id.moderator_home_rView);
        adapter = new ModeratorHomeAdapter(this, subjects);
        rView.setAdapter(adapter);
        rView.setLayoutManager(new LinearLayoutManager(this));
    }

    public void refreshList() {
        // A fresh list is built on each refresh and only handed to the adapter once complete, so
        // the old rows stay visible while the fetch runs.
        final List<Object> modObjects = new ArrayList<>();

        final GetSubjectsModAsync async = new GetSubjectsModAsync();
        async.username = prefs.getString("LOGIN_NAME", "");
        // futurerun is called by the async task once its response is set, and reads async.response
        // from there.
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray subjects = async.response;
                // Each subject adds rows in a fixed order: a header string "name (teacher)", one
                // VocList, then one Subject per entry in "subjects". For example, a subject with 2
                // entries adds 4 rows.
                for (int i = 0; i < subjects.length(); i++) {
                    // A missing key or a wrong type throws inside the try. Rows already added for
                    // that subject stay in the list, and the loop goes on with the next subject.
                    try {
                        JSONObject subject = subjects.getJSONObject(i);
                        int kID = subject.getInt("kursID");
                        String sName = subject.getString("name");
                        String sTeacher = subject.getString("teacher");

                        modObjects.add(sName + " (" + sTeacher + ")");

                        JSONArray vocabs = subject.getJSONArray("vokabeln");
                        // The six lists are parallel, so index j is the same vocab entry in each.
                        // kIDs repeats the parent's kursID once per entry so it matches the others
                        // in length.
                        List<Integer> kIDs = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        List<String> picURLs = new ArrayList<>();
                        List<String> colors = new ArrayList<>();
                        List<String> backcolors = new ArrayList<>();
                        List<String> locales = new ArrayList<>();
                        for (int j = 0; j < vocabs.length(); j++) {
                            JSONObject item = vocabs.getJSONObject(j);

                            names.add(item.getString("subjName"));
                            kIDs.add(kID);
                            picURLs.add(item.getString("imgURL"));
                            colors.add(item.getString("textColor"));
                            backcolors.add(item.getString("backupColor"));
                            locales.add(item.getString("locale"));
                        }
                        ModeratorHomeVocAdapter vocAdapter = new ModeratorHomeVocAdapter(ModeratorHome.this, kIDs, names, picURLs, colors, backcolors, locales);
                        modObjects.add(new VocList(vocAdapter));

                        JSONArray items = subject.getJSONArray("subjects");
                        List<Subject> subjs = new ArrayList<>();
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.getJSONObject(j);
                            Subject subj = new Subject();
                            subj.name = item.getString("name");
                            subj.kursID = kID;
                            subj.textColor = item.getString("textColor");
                            subj.backColor = item.getString("backColor");
                            // Each Subject row takes kursID from its parent course. nextType and
                            // nextDate keep their empty defaults.
                            modObjects.add(subj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the adapter's whole list reference, and notifyDataSetChanged
                        // then rebinds every row. Both steps run on the main thread.
                        adapter.subjects = modObjects;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        async.execute();
    }

    /**
     * A plain row model for one course entry. Unset fields default to empty strings and a kursID
     * of -1.
     */
    public static class Subject {
        public String name = "";
        public int kursID = -1;
        public String textColor = "";
        public String backColor = "";
        public String nextType = "";
        public String nextDate = "";

        public Subject() {
        }

        public Subject(String name, String textColor, String backColor) {
            this.name = name;
            this.textColor = textColor;
            this.backColor = backColor;
            this.nextType = nextType;
            this.nextDate = nextDate;
        }
    }

    /**
     * Wraps a ModeratorHomeVocAdapter so the mixed row list can tell this row apart by its class.
     * As an inner class, each instance holds a reference to its ModeratorHome.
     */
    public class VocList {
        public ModeratorHomeVocAdapter vocAdapter;

        public VocList(ModeratorHomeVocAdapter vocAdapter) {
            this.vocAdapter = vocAdapter;
        }
    }
}
