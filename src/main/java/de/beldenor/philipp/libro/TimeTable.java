/*
 * Shows one weekday of a timetable stored as JSON in the "Splash" shared preferences, lets the
 * user pick Monday to Friday in a spinner, and highlights the lesson running now.
 * refreshRecyclerForDay rebuilds the adapter's parallel lists from the cached "timetable" array.
 * It runs when the spinner changes, every ten seconds while the activity is resumed, and after
 * downloadUpdate has stored fresh data from GetUserTimeTableAsync. The floating button opens an
 * edit dialog, the options menu opens a scan screen, and a preference listener returns the user to
 * SubjectSelection once the login name is removed.
 */
package de.beldenor.philipp.libro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.franmontiel.fullscreendialog.FullScreenDialogFragment;

import de.beldenor.philipp.libro.async.GetUserTimeTableAsync;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTable extends AppCompatActivity {
    TimeTableAdapter adapter;
    RecyclerView rV;
    Spinner spinner;
    SharedPreferences sp;
    /**
     * Taken once from sp in onCreate and reused for every write, including the one that
     * downloadUpdate's callback makes after the download.
     */
    SharedPreferences.Editor editor;

    /**
     * Shared with TimeTableAdapter, which assigns it when a row is tapped; the floating button
     * assigns it for a new lesson.
     */
    FullScreenDialogFragment dialog;

    /**
     * Holds at most one running timer; addTimer only creates one while this is null, and
     * removeTimer sets it back to null.
     */
    Timer timer;

    public static TimeTable instance;

    /**
     * Called for every key change in these preferences, but only the removal of LOGIN_NAME matters
     * here. When that key is gone, starting SubjectSelection and finishing this activity are both
     * posted through runOnUiThread.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if(s.equalsIgnoreCase("LOGIN_NAME")) {
                if(!sp.contains(s)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent openStartingPoint = new Intent(getApplicationContext(),SubjectSelection.class);
                            startActivity(openStartingPoint);
                            finish();
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Static reference to the most recently created TimeTable, assigned before anything else
        // is set up.
        TimeTable.instance = this;

        Drawer.addDrawer(this, toolbar, 2);
        setTitle("Stundenplan");

        // Same preferences file the listener watches; the listener stays registered until
        // onDestroy unregisters it.
        sp = getSharedPreferences("Splash",MODE_PRIVATE);
        editor = sp.edit();

        sp.registerOnSharedPreferenceChangeListener(listener);

        rV = findViewById(R.id.timetable_rec);
        spinner = findViewById(R.id.spinner_nav_timetable);
        // Only the selected day index goes into the bundle, while a row tap in TimeTableAdapter
        // also passes hour, subject, room and teacher.
        findViewById(R.id.tt_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("day",spinner.getSelectedItemPosition());
                dialog = new FullScreenDialogFragment.Builder(TimeTable.this)
                        .setTitle("Stunde hinzufügen")
                        .setContent(TimeTableEditDialog.class, b)
                        .build();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                dialog.show(transaction, TimeTableEditDialog.TAG);
            }
        });
        // refreshRecyclerForDay, which the spinner listener calls, dereferences adapter, so
        // initRecyclerView must have run before the spinner first reports a selection.
        initSpinner();
        initRecyclerView();

        // onResume also calls addTimer, and the null check inside addTimer keeps this to a single
        // timer.
        addTimer();
    }

    public void initSpinner() {
        // Spinner positions 0 to 4 stand for Monday to Friday and also serve as the index into the
        // stored timetable array.
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_main,
                new String[]{"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag"});
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dayAdapter);
        // Preselects today's weekday; on Saturday or Sunday the spinner falls back to position 0,
        // which is Monday.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.MONDAY) {
            spinner.setSelection(0);
        } else if (day == Calendar.TUESDAY) {
            spinner.setSelection(1);
        } else if (day == Calendar.WEDNESDAY) {
            spinner.setSelection(2);
        } else if (day == Calendar.THURSDAY) {
            spinner.setSelection(3);
        } else if (day == Calendar.FRIDAY) {
            spinner.setSelection(4);
        } else if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            spinner.setSelection(0);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshRecyclerForDay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Starts the adapter with empty lists; real rows appear once refreshRecyclerForDay swaps in
     * lists built from the stored JSON.
     */
    public void initRecyclerView() {
        ArrayList<Integer> hour = new ArrayList<>();
        ArrayList<String> subject = new ArrayList<>();
        ArrayList<String> time = new ArrayList<>();
        ArrayList<String> room = new ArrayList<>();
        ArrayList<String> teacher = new ArrayList<>();
        ArrayList<Boolean> isHourNow = new ArrayList<>();
        adapter = new TimeTableAdapter(this, hour, subject, time, room, teacher, isHourNow);
        rV.setAdapter(adapter);
        rV.setLayoutManager(new LinearLayoutManager(this));
        rV.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Parses the stored content before the task starts and, on success, puts the response under
     * "timetable" in that same object. Every other key is kept as it was when the download began.
     * If the stored content is not valid JSON, the exception is caught and no download is started.
     */
    public void downloadUpdate(boolean update){
        try {
            JSONObject obj = new JSONObject(sp.getString("content", "{}"));
            GetUserTimeTableAsync async = new GetUserTimeTableAsync();
            // An empty string is sent when no login name is stored.
            async.name = sp.getString("LOGIN_NAME","");
            async.futurerun = new Runnable() {
                @Override
                public void run() {
                    // When the task reports an error, nothing is stored and the list is not
                    // refreshed.
                    if(!async.error){
                        try {
                            obj.put("timetable",async.response);
                            editor.putString("content",obj.toString());
                            // commit writes synchronously. Only after the write does update
                            // trigger a redraw on the UI thread, so the refresh reads the new
                            // data.
                            editor.commit();
                            if(update){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshRecyclerForDay();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds six parallel lists, one entry per lesson in the selected day's array, then hands them
     * to the adapter. If "timetable" is missing or has no array at the spinner's index, the
     * JSONException is caught. The adapter then gets whatever was added before the failure, which
     * is empty lists for a missing array, so the view is cleared.
     */
    public  void refreshRecyclerForDay() {

        List<Integer> hour = new ArrayList<>();
        List<String> subject = new ArrayList<>();
        List<String> time = new ArrayList<>();
        List<String> room = new ArrayList<>();
        List<String> teacher = new ArrayList<>();
        List<Boolean> isActual = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(sp.getString("content", "{}"));
            JSONArray array = obj.getJSONArray("timetable");
            JSONArray timeTable = array.getJSONArray(spinner.getSelectedItemPosition());
            for (int i = 0; i < timeTable.length(); i++) {
                JSONObject hourObj = timeTable.getJSONObject(i);

                String time_;

                //Time
                if (hourObj.getInt("hour") == 1) {
                    time_ = "7:55 - 8:40";
                } else if (hourObj.getInt("hour") == 2) {
                    time_ = "8:40 - 9:25";
                } else if (hourObj.getInt("hour") == 3) {
                    time_ = "9:40 - 10:25";
                } else if (hourObj.getInt("hour") == 4) {
                    time_ = "10:25 - 11:10";
                } else if (hourObj.getInt("hour") == 5) {
                    time_ = "11:20 - 12:05";
                } else if (hourObj.getInt("hour") == 6) {
                    time_ = "12:05 - 12:50";
                } else if (hourObj.getInt("hour") == 7) {
                    time_ = "13:00 - 13:45";
                } else if (hourObj.getInt("hour") == 8) {
                    time_ = "13:45 - 14:30";
                } else if (hourObj.getInt("hour") == 9) {
                    time_ = "14:30 - 15:15";
                } else if (hourObj.getInt("hour") == 10) {
                    time_ = "15:30 - 16:15";
                } else if (hourObj.getInt("hour") == 11) {
                    time_ = "16:15 - 17:00";
                } else {
                    time_ = "00:00 - 00:00";
                }


                // All five lists are appended in the same step, so index i refers to the same
                // lesson in each list, and TimeTableAdapter reads them by position.
                hour.add(hourObj.getInt("hour"));
                subject.add(hourObj.getString("subject"));
                room.add(hourObj.getString("room"));
                teacher.add(hourObj.getString("teacher"));
                time.add(time_);

                Calendar cal = Calendar.getInstance();
                // Maps today to a spinner index. Saturday and Sunday become -1, which no position
                // matches, so no lesson is highlighted on those days.
                int day = cal.get(Calendar.DAY_OF_WEEK);
                int day1;
                if (day == Calendar.MONDAY) {
                    day1 = 0;
                } else if (day == Calendar.TUESDAY) {
                    day1 = 1;
                } else if (day == Calendar.WEDNESDAY) {
                    day1 = 2;
                } else if (day == Calendar.THURSDAY) {
                    day1 = 3;
                } else if (day == Calendar.FRIDAY) {
                    day1 = 4;
                } else {
                    day1 = -1;
                }

                if (spinner.getSelectedItemPosition() == day1) {
                    // Both bounds are clones of now, so they share its seconds and milliseconds.
                    // For lesson 3, after becomes 9:39 and before becomes 10:25. Because equal
                    // times are neither after nor before each other, the lesson counts as active
                    // from 9:40 through 10:24. Without the one-minute step back, the starting
                    // minute itself would not count.
                    Calendar after = (Calendar) cal.clone();
                    after.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time_.split(" - ")[0].split(":")[0]));
                    after.set(Calendar.MINUTE, Integer.parseInt(time_.split(" - ")[0].split(":")[1]));
                    after.add(Calendar.MINUTE,-1);
                    Calendar before = (Calendar) cal.clone();
                    before.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time_.split(" - ")[1].split(":")[0]));
                    before.set(Calendar.MINUTE, Integer.parseInt(time_.split(" - ")[1].split(":")[1]));
                    if (cal.after(after) && cal.before(before)) {
                        isActual.add(true);
                    } else {
                        isActual.add(false);
                    }
                } else {
                    isActual.add(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        // Replaces the adapter's list references instead of changing the old lists, then
        // notifyDataSetChanged rebinds every row.
        adapter.hour = hour;
        adapter.subject = subject;
        adapter.isActive = isActual;
        adapter.teacher = teacher;
        adapter.room = room;
        adapter.time = time;
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_time_table, menu);
        // Tints every icon in the inflated menu white.
        MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_tt_scan:
                Intent sc = new Intent(this, TimeTableScan.class);
                startActivity(sc);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void addTimer() {
        if (timer == null) {
            timer = new Timer();
            // The first refresh runs after 2 seconds and then every 10 seconds, so the highlight
            // follows the clock. TimerTask runs on the timer's own thread, so the refresh, which
            // touches views, is posted through runOnUiThread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshRecyclerForDay();
                        }
                    });
                }
            }, 2000, 10 * 1000);
        }
    }

    public void removeTimer() {
        if (timer != null) {
            // A cancelled java.util.Timer cannot schedule again, which is why the field is
            // cleared, so the next addTimer builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic refresh while the activity is not in the foreground; onResume starts
        // it again.
        removeTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addTimer();
        // Fetches the timetable on every resume, and the refresh after the download shows any
        // change.
        downloadUpdate(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeTimer();
        // Pairs with the registration in onCreate, so a destroyed activity no longer reacts to
        // login changes.
        sp.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
