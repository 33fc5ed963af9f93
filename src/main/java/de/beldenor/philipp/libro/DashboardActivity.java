/*
 * Builds and keeps refreshing a dashboard list from a JSON document cached in the "Splash"
 * preferences file. loadAdapter turns that JSON into a mixed list of row objects for
 * DashboardAdapter: a header image, the current or next lesson, the two subjects with the nearest
 * upcoming dates, and a meme notice. While the activity is resumed, a Timer rebuilds the list
 * every ten seconds and, when a network is up, starts background tasks that refresh the cached
 * content and the meme feed. Both tasks call loadAdapter again when they finish. onResume starts
 * the timer, and onPause and onDestroy cancel it.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import de.beldenor.philipp.libro.async.FetchContentAsync;
import de.beldenor.philipp.libro.async.GetUserMemeFeedAsync;
import de.beldenor.philipp.libro.obj.Meme;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every inner class below is a plain row model that DashboardAdapter tells apart by type when it
 * binds items from its subjects list.
 */
public class DashboardActivity extends AppCompatActivity {

    RecyclerView recycler;
    DashboardAdapter adapter;
    AppUpdater appUpdater;

    /**
     * A subject row built from one entry of the content JSON, where nextDate and nextType hold its
     * earliest upcoming appointment. They stay empty when the subject has none.
     */
    public class Subject implements Comparable<Subject>{
        public String name = "";
        public int kursID = -1;
        public String textColor = "";
        public String backColor = "";
        public String nextType = "";
        public String nextDate = "";

        public Subject(){

        }

        public Subject(String name, String textColor, String backColor, String type, String date){
            this.name = name;
            this.textColor = textColor;
            this.backColor = backColor;
            this.nextType = type;
            this.nextDate = date;
        }

        /**
         * Orders subjects by nextDate, parsed as dd.MM.yy, so the soonest appointment comes first.
         * A date that fails to parse, such as the empty string of a subject with no upcoming
         * dates, sorts after every parseable one. For example, "03.05.24" comes before "" because
         * date2 is null and -1 is returned. Two unparseable dates compare equal.
         */
        @Override
        public int compareTo(Subject subject) {
            DateFormat f = new SimpleDateFormat("dd.MM.yy");
            Date date1 = null;
            Date date2 = null;
            try {
                date1 = f.parse(this.nextDate);
            } catch (ParseException e) {
            }
            f = new SimpleDateFormat("dd.MM.yy");
            try {
                date2 = f.parse(subject.nextDate);
            } catch (ParseException e) {
            }
            if(date2 == null && date1 == null){
                return 0;
            }else if(date2 == null){
                return -1;
            }else if(date1 == null){
                return 1;
            }else{
                return date1.compareTo(date2);
            }
        }
    }

    /**
     * Row holder that wraps a language selection adapter so it can sit in the dashboard list.
     */
    public class VocList{
        public VocabLangSelectionAdapter vocAdapter;

        public VocList(VocabLangSelectionAdapter vocAdapter){
            this.vocAdapter = vocAdapter;
        }
    }

    /**
     * Top banner row: the image to show and the address to open on click. Both are empty strings
     * when the events JSON could not be read.
     */
    public class HeaderImage{
        public String url;
        public String clickURL;

        public HeaderImage(String url, String clickURL){
            this.url = url;
            this.clickURL = clickURL;
        }
    }

    /**
     * Section heading row, and run is the action taken when the heading is tapped.
     */
    public class HeaderText{
        public String text;
        public Runnable run;

        public HeaderText(String text, Runnable run){
            this.text = text;
            this.run = run;
        }
    }
    /**
     * One timetable lesson, where time is the "H:MM - H:MM" range that loadAdapter derives from
     * the hour number.
     */
    public class TimeTableHour{
        String subject, room, teacher, time;
        int hour;
        public TimeTableHour(int hour, String subject, String room, String teacher, String time){
            this.hour = hour;
            this.subject = subject;
            this.room = room;
            this.teacher = teacher;
            this.time = time;
        }
    }

    /**
     * Reset and recomputed on every loadAdapter call. The current lesson takes precedence over the
     * upcoming one when both are found.
     */
    TimeTableHour timeTableHour = null;
    TimeTableHour timeTableNextHour = null;

    public class MemeInfo{
        public String mainText, subText;
        public Runnable run;
        public MemeInfo(){

        }

        public MemeInfo(String mainText, String subText, Runnable run){
            this.mainText = mainText;
            this.subText = subText;
            this.run = run;
        }
    }

    /**
     * Unlike the timetable fields, this survives across loadAdapter calls and is set or cleared
     * only by the meme feed callback in addTimer.
     */
    MemeInfo memeInfo = null;

    /**
     * The preferences hold the cached content JSON, the login name and password keys, and the meme
     * feed caches. The same editor is handed to FetchContentAsync.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    HeaderImage headerImage;

    /**
     * Non-null only while refreshing is scheduled. addTimer and removeTimer use this null check so
     * at most one timer runs.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Dashboard");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Drawer.addDrawer(this, toolbar, 0);
        // The update check only runs when the launching intent carries fromSplash=true, so it does
        // not repeat on later visits to the dashboard. It reads a JSON update descriptor.
        if(getIntent().getBooleanExtra("fromSplash", false)){
            appUpdater = new AppUpdater(this)
                    .setUpdateFrom(UpdateFrom.JSON)
                    .setUpdateJSON("https://updates.example/api/update.json").init();
        }

        recycler = findViewById(R.id.dashboard_recycler);
        preferences = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = preferences.edit();

        // The adapter must exist before loadAdapter fills its list, which is why initAdapter comes
        // first.
        initAdapter();
        loadAdapter();
    }

    /**
     * Creates the adapter with an empty list that loadAdapter later fills in place, and attaches a
     * scroll listener that gives the first row a parallax and fade effect.
     */
    public void initAdapter(){
        ArrayList<Object> arr = new ArrayList<>();
        adapter = new DashboardAdapter(this, arr);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Calculate the scroll distance and the animation offset
                mTotalScrolled += dy;
                // Parallax and fade the first item
                View firstView = recyclerView.getChildAt(0);
                if(firstView != null){
                    int firstPos = recyclerView.getChildAdapterPosition(firstView);
                    if(firstPos == 0){
                        // getTop() and 3 are both ints, so the division truncates before the float
                        // conversion. A top of -90 gives y = -30, and the view is pushed down 30
                        // px, so it moves at two thirds of the scroll speed.
                        float y = firstView.getTop() / 3;
                        firstView.setTranslationY(-y);
                        // Opacity falls as the accumulated scroll grows. For a 600 px high first
                        // row after 120 px of scrolling, the alpha is 600 / 120 / 10 = 0.5.
                        firstView.setAlpha((float)firstView.getHeight() / mTotalScrolled / 10);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Rebuilds the whole row list from the cached JSON on each call. Every section is inserted at
     * index 0, so sections added later end up above earlier ones. The final order is header image,
     * lesson heading and lesson, "Zusammenfassungen" heading with up to two subjects, then the
     * "Memes" heading and notice.
     */
    public void loadAdapter(){
        adapter.subjects.clear();
        JSONArray subjects = new JSONArray();
        JSONObject cont = null;
        try {
            // Falls back to an empty object when no content is cached. getJSONArray then throws,
            // and subjects stays empty.
            cont = new JSONObject(preferences.getString("content", "{}"));
            subjects = cont.getJSONArray("subjects");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<Subject> list = new ArrayList<>();

        // Added first so it ends up at the bottom. The heading goes in at 0 after the notice, so
        // the heading sits directly above it.
        if(memeInfo != null){
            adapter.subjects.add(0, memeInfo);
            adapter.subjects.add(0, new HeaderText("Memes", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(DashboardActivity.this, Memes.class);
                    startActivity(intent);
                }
            }));
        }

        //Begin Zusammenfassungen /////////////////////////////////////////////////////////////////
        for(int i = 0; i < subjects.length(); i++){
            String subjName;
            try{
                // A subject missing any required key, or with a date that will not parse, is
                // logged and left out of the list entirely.
                JSONObject obj = subjects.getJSONObject(i);
                subjName = obj.getString("name");
                Subject subject = new Subject();
                subject.name = subjName;
                subject.kursID = obj.getInt("kursID");
                subject.textColor = obj.getString("textColor");
                subject.backColor = obj.getString("backColor");

                JSONArray termine = obj.getJSONArray("termine");
                for(int t = 0; t < termine.length(); t++){
                    JSONObject termin = termine.getJSONObject(t);

                    // Each appointment date is set to 13:45 that day, so it still counts as
                    // upcoming until 13:45 on the day itself. Of all future appointments, the
                    // earliest one is kept as nextDate and nextType.
                    DateFormat f = new SimpleDateFormat("dd.MM.yy");
                    Date date1 = f.parse(termin.getString("date"));
                    date1.setHours(13);
                    date1.setMinutes(45);
                    Date now = new Date();
                    if(date1.after(now)){
                        if(subject.nextDate.isEmpty()){
                            subject.nextDate = termin.getString("date");
                            subject.nextType = termin.getString("type");
                        }else{
                            f = new SimpleDateFormat("dd.MM.yy");
                            // The kept date is re-parsed at midnight, while date1 carries 13:45.
                            // Only an appointment on a strictly earlier day replaces it, so on a
                            // tie the first one listed wins.
                            Date earliest = f.parse(subject.nextDate);
                            if(date1.before(earliest)){
                                subject.nextDate = termin.getString("date");
                                subject.nextType = termin.getString("type");
                            }
                        }
                    }
                }

                list.add(subject);

            }catch (JSONException ex){
                ex.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        //End Zusammenfassungen ///////////////////////////////////////////////////////////////////
        //Begin Image Header //////////////////////////////////////////////////////////////////////
        String imageURL = "";
        String clickURL;
        try{
            JSONObject content = new JSONObject(preferences.getString("content", "{}"));
            JSONObject obj = null;
            JSONObject eventsObjs = content.getJSONObject("events");
            // Logged-in users, meaning both login keys are stored, get the "in" event banner, and
            // everyone else gets "out". Any JSON failure leaves both URLs empty.
            if(preferences.contains("LOGIN_NAME") && preferences.contains("LOGIN_PASS")){
                obj = eventsObjs.getJSONObject("in");
            }else{
                obj = eventsObjs.getJSONObject("out");
            }
            imageURL = obj.getString("imgURL");
            clickURL = obj.getString("clickURL");
        } catch (JSONException e) {
            e.printStackTrace();
            clickURL = "";
        }
        //End Image Header ////////////////////////////////////////////////////////////////////////
        //Begin Chapter Header ////////////////////////////////////////////////////////////////////
        Collections.sort(list);
        int amount = 0;
        for (Subject subject : list){
            amount++;
            adapter.subjects.add(amount - 1, subject);
            if(amount == 2){
                break;
            }
        }
        if(!list.isEmpty()){
            adapter.subjects.add(0, new HeaderText("Zusammenfassungen", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(DashboardActivity.this, SubjectSelection.class);
                    startActivity(intent);
                }
            }));
        }
        //End Chapter Header //////////////////////////////////////////////////////////////////////
        //Begin Timetable /////////////////////////////////////////////////////////////////////////
        timeTableHour = null;
        timeTableNextHour = null;
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        // Maps the weekday to an index into the timetable array, with Monday as 0 through Friday
        // as 4. On Saturday and Sunday offset stays -1, and no lesson is looked up.
        int offset = -1; //Monday = 0;
        if(day == Calendar.MONDAY){
            offset = 0;
        }else if(day == Calendar.TUESDAY){
            offset = 1;
        }else if(day == Calendar.WEDNESDAY){
            offset = 2;
        }else if(day == Calendar.THURSDAY){
            offset = 3;
        }else if(day == Calendar.FRIDAY){
            offset = 4;
        }

        JSONArray timetable = new JSONArray();
        try {
            JSONArray allTi = cont.getJSONArray("timetable");
            if(offset != -1){
                timetable = allTi.getJSONArray(offset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each entry's hour number is turned into a fixed clock range. An unknown hour, or an
        // entry whose hour cannot be read, gets "00:00 - 00:00".
        if(offset != -1){
            for(int i = 0; i < timetable.length(); i++){
                JSONObject obj = null;
                int hour = 0;
                try {
                    obj = timetable.getJSONObject(i);
                    hour = obj.getInt("hour");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                String time;
                if(hour == 1){
                    time = "7:55 - 8:40";
                }else if(hour == 2){
                    time = "8:40 - 9:25";
                }else if(hour == 3){
                    time = "9:40 - 10:25";
                }else if(hour == 4){
                    time = "10:25 - 11:10";
                }else if(hour == 5){
                    time = "11:20 - 12:05";
                }else if(hour == 6){
                    time = "12:05 - 12:50";
                }else if(hour == 7){
                    time = "13:00 - 13:45";
                }else if(hour == 8){
                    time = "13:45 - 14:30";
                }else if(hour == 9){
                    time = "14:30 - 15:15";
                }else if(hour == 10){
                    time = "15:30 - 16:15";
                }else if(hour == 11){
                    time = "16:15 - 17:00";
                }else{
                    time = "00:00 - 00:00";
                }
                // The start is moved back one minute because the check below uses strict after(),
                // so a lesson already counts at its first minute. Seconds are not reset and stay
                // those of now. At 9:40:30, hour 3 gets start 9:39:30 and end 10:25:30, so it is
                // current.
                Calendar currentHourStart = (Calendar)now.clone();
                currentHourStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(" - ")[0].split(":")[0]));
                currentHourStart.set(Calendar.MINUTE, Integer.parseInt(time.split(" - ")[0].split(":")[1]));
                currentHourStart.add(Calendar.MINUTE, -1);
                Calendar currentHourEnd = (Calendar)now.clone();
                currentHourEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(" - ")[1].split(":")[0]));
                currentHourEnd.set(Calendar.MINUTE, Integer.parseInt(time.split(" - ")[1].split(":")[1]));

                if( now.get(Calendar.DAY_OF_WEEK) == currentHourEnd.get(Calendar.DAY_OF_WEEK) ) {
                    // The end is exclusive, so at the exact end instant a lesson no longer counts.
                    // If several entries match, the last one in the array wins.
                    if (now.after(currentHourStart) && now.before(currentHourEnd)) {
                        try {
                            String subjectName = obj.getString("subject");
                            String room = obj.getString("room");
                            String teacher = obj.getString("teacher");
                            timeTableHour = new TimeTableHour(hour, subjectName, room, teacher, time);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The "next" lesson is the one that will be running 40 minutes from now. At
                    // 9:10, that is 9:50, which falls in hour 3 (9:40 - 10:25).
                    Calendar inFortyMinutes = Calendar.getInstance();
                    inFortyMinutes.add(Calendar.MINUTE, 40);
                    if(inFortyMinutes.after(currentHourStart) && inFortyMinutes.before(currentHourEnd)){
                        try {
                            String subjectName = obj.getString("subject");
                            String room = obj.getString("room");
                            String teacher = obj.getString("teacher");
                            timeTableNextHour = new TimeTableHour(hour, subjectName, room, teacher, time);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // A running lesson hides the upcoming one. Tapping either heading opens the timetable and
        // closes this activity.
        if(timeTableHour != null){
            adapter.subjects.add(0, timeTableHour);
            adapter.subjects.add(0, new HeaderText("Aktuelle Schulstunde", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(DashboardActivity.this, TimeTable.class);
                    startActivity(intent);
                    finish();
                }
            }));
        }else if(timeTableNextHour != null){
            adapter.subjects.add(0, timeTableNextHour);
            adapter.subjects.add(0, new HeaderText("N\u00e4chste Schulstunde", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(DashboardActivity.this, TimeTable.class);
                    startActivity(intent);
                    finish();
                }
            }));
        }

        //End Timetable ///////////////////////////////////////////////////////////////////////////
        headerImage = new HeaderImage(imageURL, clickURL);
        adapter.subjects.add(0, headerImage);
        adapter.notifyDataSetChanged();
    }

    /**
     * Schedules a refresh 2 s after starting and then every 10 s. Each tick runs on the UI thread,
     * because loadAdapter touches the adapter and views. Without a network, a tick only redraws
     * from the cache.
     */
    public void addTimer(){
        if(timer == null){
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    DashboardActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAdapter();
                            // Refreshes the cached content using this activity's preferences and
                            // editor. When the task calls futurerun, the list is rebuilt on the UI
                            // thread from the new cache.
                            FetchContentAsync async = new FetchContentAsync();
                            if(isNetworkAvailable()){
                                async.editor = editor;
                                async.sp = preferences;
                                async.futurerun = new Runnable() {
                                    @Override
                                    public void run() {
                                        DashboardActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadAdapter();
                                            }
                                        });
                                    }
                                };
                                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                // Meme Feed

                                GetUserMemeFeedAsync getUserMemeFeedAsync = new GetUserMemeFeedAsync();
                                // Requests the feed for the stored login name, with an empty
                                // string if none is stored. The callback only acts on a non-empty
                                // response.
                                getUserMemeFeedAsync.username = preferences.getString("LOGIN_NAME", "");
                                getUserMemeFeedAsync.futurerun = new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONArray getFeedResponse = getUserMemeFeedAsync.response;
                                        if(getFeedResponse != null && getFeedResponse.length() != 0){
                                            // The raw feed is always cached under meme_feed_cache.
                                            // New uploads are counted only when the feed differs
                                            // from the meme_feed_dash_cache string.
                                            editor.putString("meme_feed_cache", getFeedResponse.toString());
                                            editor.commit();
                                            ArrayList<Meme> newMemes = new ArrayList<>();
                                            if(!getFeedResponse.toString().equals(preferences.getString("meme_feed_dash_cache", ""))){
                                                ArrayList<Meme> newParsed = parseMemes(getFeedResponse);
                                                ArrayList<Meme> oldParsed = null;
                                                try {
                                                    oldParsed = parseMemes(new JSONArray(preferences.getString("meme_feed_dash_cache", "[]")));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // When the dash cache holds no memes, nothing counts
                                                // as new. Otherwise a new meme is one that is not
                                                // liked and whose id is absent from the dash cache.
                                                // For example, old ids {1,2} and new unliked ids
                                                // {2,3,4} give two new uploads.
                                                if(!oldParsed.isEmpty()){

                                                    for(Meme newMeme : newParsed){
                                                        if (newMeme.liked){
                                                            continue;
                                                        }
                                                        boolean exists = false;
                                                        for(Meme oldMeme : oldParsed){
                                                            if(oldMeme.getId() == newMeme.getId()){
                                                                exists = true;
                                                            }
                                                        }

                                                        if(!exists){
                                                            newMemes.add(newMeme);
                                                        }
                                                    }
                                                }
                                            }

                                            if(!newMemes.isEmpty()){
                                                // Reuses the existing notice object, keeping its
                                                // main text, and rewrites the subtext with the
                                                // count. Finding no new memes clears the notice, so
                                                // the Memes section disappears on the next rebuild.
                                                MemeInfo notice = new MemeInfo();
                                                if(memeInfo != null){
                                                    notice = memeInfo;
                                                }
                                                if(notice.mainText == null){
                                                    notice.mainText = "Neue Memes!";
                                                }
                                                if(newMemes.size() == 1){
                                                    notice.subText = "Sieh dir den neuen Upload an!";
                                                }else{
                                                    notice.subText = "Sieh dir die " + newMemes.size() + " neuen Uploads an.";
                                                }
                                                notice.run = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(DashboardActivity.this, Memes.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                };
                                                memeInfo = notice;
                                            }else{
                                                memeInfo = null;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadAdapter();
                                                }
                                            });
                                        }
                                    }
                                };
                                getUserMemeFeedAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
                }
            }, 2000, 10000);
        }
    }

    /**
     * Turns feed JSON into Meme objects carrying only id, liked flag and publisher. Entries
     * missing any of these keys are logged and skipped. The result is sorted by Meme's own
     * ordering.
     */
    public ArrayList<Meme> parseMemes(JSONArray arr){
        ArrayList<Meme> memes = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++){
            try {
                JSONObject obj = arr.getJSONObject(i);

                String publisher = obj.getString("publisher");
                int memeID = obj.getInt("id");
                boolean liked = obj.getBoolean("liked");

                Meme meme = new Meme();
                meme.setId(memeID);
                meme.setLiked(liked);
                meme.setPublisher(publisher);
                memes.add(meme);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(memes);
        return memes;
    }

    /**
     * True only when an active network exists and reports itself connected. A null active network
     * means there is no connection.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Cancelling discards the scheduled task, and clearing the field lets a later addTimer create
     * a fresh Timer.
     */
    public void removeTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops background refreshes while the dashboard is not visible, and onResume schedules
        // them again.
        removeTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeTimer();
    }

    /**
     * Opens the subject detail screen with its course id and colours. The card image is shared in
     * the transition under the name "subjBack", so the detail screen must use that same name for
     * the animation.
     */
    public void openSubject(String name, int kursID, String textColor, String backColor, ImageView cardImage, TextView cardName){
        Intent intent = new Intent(this, SubjectDetail.class);
        intent.putExtra("subject", name);
        intent.putExtra("kursID", kursID);
        intent.putExtra("textColor", textColor);
        intent.putExtra("backColor", backColor);
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this, Pair.create((View)cardImage, "subjBack"));
        startActivity(intent, options.toBundle());
    }

    /**
     * Running sum of vertical scroll deltas since the listener was attached, used to fade the
     * first row.
     */
    private int mTotalScrolled = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_subject_sel, menu);
        // Forces every toolbar menu icon to white.
        MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The subscribe action opens course selection and finishes the dashboard, so it is not
        // left on the back stack.
        if(id == R.id.action_subscribe) {
            Intent intent = new Intent(this, KursSelection.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
