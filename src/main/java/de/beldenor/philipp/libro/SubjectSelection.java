/*
 * Builds the subject overview screen from the JSON stored under "content" in the "Splash"
 * preferences. loadAdapter produces one mixed list: a "Vokabeln" header, a single VocList row that
 * wraps a vocabulary adapter, and, when any subjects exist, a "Zusammenfassungen" header followed
 * by the subjects sorted by their next upcoming date. A preference listener rebuilds the list
 * whenever LOGIN_NAME changes. openSubject launches SubjectDetail with the extras and the shared
 * backdrop element that SubjectDetail expects.
 */
package de.beldenor.philipp.libro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectSelection extends AppCompatActivity {

    SharedPreferences sp;
    SharedPreferences.Editor editor;
    RecyclerView subjectList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        subjectList = findViewById(R.id.subject_listView);

        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();
        // The listener is stored in a field because SharedPreferences does not keep a strong
        // reference to registered listeners.
        sp.registerOnSharedPreferenceChangeListener(listener);


        setTitle("Deine Fächer");
        loadAdapter();


    }

    /**
     * A change of the login name adds or removes the "Eigene" vocabulary entry, so the whole list
     * is rebuilt, with the rebuild posted to the UI thread.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equalsIgnoreCase("LOGIN_NAME")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAdapter();
                    }
                });
            }
        }
    };

    /**
     * If "content" is missing or invalid, the arrays stay empty. The screen then shows only the
     * vocabulary section, plus the "Eigene" row when logged in.
     */
    public void loadAdapter() {
        JSONArray subjects = new JSONArray();
        try {
            subjects = new JSONObject(sp.getString("content", "{}"))
                    .getJSONArray("subjects");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<Integer> kursIDList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> urlList = new ArrayList<>();
        ArrayList<String> textColorList = new ArrayList<>();
        ArrayList<String> backupColorList = new ArrayList<>();
        ArrayList<String> localeList = new ArrayList<>();


        for (int i = 0; i < subjects.length(); i++) {
            try {
                JSONObject o = subjects.getJSONObject(i);
                // Only subjects that have a "vokabeln" object appear in the vocabulary list. If
                // one field fails, that subject is skipped; any fields already added stay, which
                // can leave the six lists with different lengths.
                if (o.has("vokabeln")) {
                    nameList.add(o.getString("name"));
                    kursIDList.add(o.getInt("kursID"));
                    urlList.add(o.getJSONObject("vokabeln").getString("imgUrl"));
                    textColorList.add(o.getJSONObject("vokabeln").getString("textColor"));
                    backupColorList.add(o.getJSONObject("vokabeln").getString("backupColor"));
                    localeList.add(o.getJSONObject("vokabeln").getString("locale"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (sp.contains("LOGIN_NAME")) {
            nameList.add("Eigene");
            // -1 is the kursID of the user's own vocabulary entry, which belongs to no course.
            kursIDList.add(-1);
            urlList.add("https://app.example/api/vokabeln/ownVocs.jpg");
            textColorList.add("#000000");
            backupColorList.add("#cb607c");
            localeList.add("");
        }

        VocabLangSelectionAdapter vocAdapter = new VocabLangSelectionAdapter(SubjectSelection.this, kursIDList, nameList, urlList, textColorList, backupColorList, localeList);

        JSONArray subjectArray = new JSONArray();
        try {
            subjectArray = new JSONObject(sp.getString("content", "{}"))
                    .getJSONArray("subjects");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ArrayList<Subject> parsedSubjects = new ArrayList<>();
        for (int i = 0; i < subjectArray.length(); i++) {
            try {
                JSONObject o = subjectArray.getJSONObject(i);
                String name = o.getString("name");


                Subject subject = new Subject();
                subject.name = name;
                subject.kursID = o.getInt("kursID");
                subject.textColor = o.getString("textColor");
                subject.backColor = o.getString("backColor");

                // Picks the earliest appointment still in the future. Each date counts as ending
                // at 13:45 that day, so an appointment dated today is still "next" until 13:45.
                JSONArray termine = o.getJSONArray("termine");
                for (int j = 0; j < termine.length(); j++) {
                    JSONObject t = termine.getJSONObject(j);
                    SimpleDateFormat fm = new SimpleDateFormat("dd.MM.yy");
                    Date d = fm.parse(t.getString("date"));
                    d.setHours(13);
                    d.setMinutes(45);
                    if (d.after(new Date())) {
                        // An empty nextDate means no future appointment has been found yet.
                        if (subject.nextDate.isEmpty()) {
                            subject.nextDate = t.getString("date");
                            subject.nextType = t.getString("type");
                        } else {
                            if (d.before(new SimpleDateFormat("dd.MM.yy").parse(subject.nextDate))) {
                                subject.nextDate = t.getString("date");
                                subject.nextType = t.getString("type");
                            }
                        }
                    }
                }

                // An unparsable date skips the whole subject, because the exception ends this
                // iteration before the add.
                parsedSubjects.add(subject);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (ParseException e2) {
                e2.printStackTrace();
            }

        }


        try {
            JSONObject events = new JSONObject(sp.getString("content", "{}")).getJSONObject("events");
            JSONObject event;
            if (sp.contains("LOGIN_NAME") && sp.contains("LOGIN_PASS")) {
                event = events.getJSONObject("in");
            } else {
                event = events.getJSONObject("out");
            }
            String imgUrl = event.getString("imgURL");
            String clickUrl = event.getString("clickURL");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Subjects with an upcoming appointment come first, earliest first; subjects without one
        // follow.
        Collections.sort(parsedSubjects);

        ArrayList<Object> displayObjects = new ArrayList<>();
        displayObjects.addAll(parsedSubjects);

        if(!parsedSubjects.isEmpty()) {
            // Die Überschriften werden nachträglich vorne mit add(0, x) eingefügt
            displayObjects.add(0, "Zusammenfassungen");
        }
        displayObjects.add(0, new VocList(vocAdapter));
        displayObjects.add(0, "Vokabeln");


        SubjectSelectionAdapter adapter = new SubjectSelectionAdapter(SubjectSelection.this, displayObjects);
        subjectList.setAdapter(adapter);
        subjectList.setLayoutManager(new LinearLayoutManager(this));

    }

    /**
     * Holds one subject row. The empty-string defaults matter, because loadAdapter treats an empty
     * nextDate as "no upcoming appointment".
     */
    public static class Subject implements Comparable<Subject> {
        public String name = "", textColor = "", backColor = "", nextType = "", nextDate = "";
        public int kursID = -1;

        public Subject() {
        }

        public Subject(String name, String textColor, String backColor, String nextType, String nextDate) {
            this.name = name;
            this.textColor = textColor;
            this.backColor = backColor;
            this.nextType = nextType;
            this.nextDate = nextDate;

        }

        @Override
        public int compareTo(Subject o) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
            Date date1 = null, date2 = null;
            try {
                date1 = sdf.parse(nextDate);
            } catch (ParseException e) {
            }

            //comparing dates
            sdf = new SimpleDateFormat("dd.MM.yy");
            try {
                date2 = sdf.parse(o.nextDate);
            } catch (ParseException e) {
            }

            if (date2 == null && date1 == null)
                return 0;
            else if (date2 == null)
                return -1;
            else if (date1 == null)
                return 1;
            else
                return date1.compareTo(date2);
        }
    }

    /**
     * Marks the single row that carries the vocabulary adapter, so it can be told apart from
     * header strings and Subject items.
     */
    public class VocList {
        public VocabLangSelectionAdapter vocAdapter;

        public VocList(VocabLangSelectionAdapter vocAdapter) {
            this.vocAdapter = vocAdapter;
        }
    }


    /**
     * The extra keys match the ones SubjectDetail reads. The backdrop is paired with "subjBack",
     * the transition name SubjectDetail gives its own backdrop.
     */
    public void openSubject(String subjName, int kursID, String textColor, String backColor, ImageView backdrop) {
        Intent i = new Intent(SubjectSelection.this, SubjectDetail.class);
        i.putExtra("subject", subjName);
        i.putExtra("kursID", kursID);
        i.putExtra("textColor", textColor);
        i.putExtra("backColor", backColor);
        startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(SubjectSelection.this, Pair.create((View) backdrop, "subjBack")).toBundle());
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
