/*
 * Shows the courses stored as a JSON array under "kurse" in the "Splash" preferences and lets the
 * user mark each one as chosen. onCreate first attaches an empty adapter in init. update then
 * parses the JSON into four parallel lists, checks each course ID against the "kurseSubscribed"
 * string set, and hands the lists to the adapter. The adapter calls back into subKurs or
 * unsubKurs, which rewrite that set and call update again, so the list is rebuilt after every
 * toggle. init must run before update, because update writes into the adapter that init creates.
 */
package de.beldenor.philipp.libro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KursSelection extends AppCompatActivity {

    /**
     * Preferences named "Splash", read by every method here; the one editor below is reused for
     * all writes.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    RecyclerView kursList;
    KursSelectionAdapter ksa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kurs_selection);

        sp = getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        // The floating button goes back to Splash with a shared-element animation of the icon and
        // title, clears the stored "content" entry, and closes this screen once the transition
        // ends.
        findViewById(R.id.floatingActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KursSelection.this, Splash.class);

                Pair<View, String> pair0 = Pair.create(findViewById(R.id.imageView2), "backgroundSplash");
                Pair<View, String> pair1 = Pair.create(findViewById(R.id.imageView), "libroIconSplash");
                Pair<View, String> pair2 = Pair.create(findViewById(R.id.textView4), "libroTextSplash");
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        KursSelection.this, pair1, pair2
                );
                KursSelection.this.startActivity(intent, options.toBundle());

                editor.remove("content");
                // commit writes synchronously, so the entry is gone before this activity finishes.
                editor.commit();


                KursSelection.this.supportFinishAfterTransition();
            }
        });

        kursList = findViewById(R.id.recyclerView);


        init();
        update();
    }

    public void init(){
        List<Integer> kursIDs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> teacher = new ArrayList<>();
        List<Boolean> subscribed = new ArrayList<>();


        // Starts with empty lists so the RecyclerView has an adapter before update fills it.
        ksa = new KursSelectionAdapter(this, kursIDs, names, teacher, subscribed);
        kursList.setAdapter(ksa);
        kursList.setLayoutManager(new LinearLayoutManager(this));

    }

    public void update(){
        List<Integer> kursIDs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> teacher = new ArrayList<>();
        List<Boolean> subscribed = new ArrayList<>();

        JSONArray kurse = null;
        try {
            // The "{}" default is not a JSON array, so a missing key throws here and kurse stays
            // null.
            kurse = new JSONArray(sp.getString("kurse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Missing or unparsable course data leaves the list empty
        for (int i = 0; kurse != null && i < kurse.length(); i++) {
            try {
                // Name and teacher are read before any list grows, and KURS_ID is read before its
                // add, so a course missing any of the three keys is skipped whole and the four
                // lists keep the same length.
                JSONObject kurs = kurse.getJSONObject(i);
                String name = kurs.getString("NAME");
                String lehrer = kurs.getString("LEHRER");
                kursIDs.add(kurs.getInt("KURS_ID"));
                names.add(name);
                teacher.add(lehrer);
                // IDs are kept as strings in the set, so a course with KURS_ID 7 counts as chosen
                // when the set holds "7".
                if (sp.getStringSet("kurseSubscribed", new HashSet<String>()).contains(kurs.getInt("KURS_ID") + "")) {
                    subscribed.add(true);
                } else {
                    subscribed.add(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Replaces the adapter's lists outright and redraws every row; position i in each list
        // describes the same course.
        ksa.kursIDs = kursIDs;
        ksa.names = names;
        ksa.teachers = teacher;
        ksa.subscribeds = subscribed;
        ksa.notifyDataSetChanged();
    }

    public void subKurs(int kurs){
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> subs = new HashSet<>(sp.getStringSet("kurseSubscribed", new HashSet<String>()));
        // Adding an ID that is already present leaves the set unchanged, but the list is still
        // rebuilt.
        subs.add(kurs + "");
        editor.putStringSet("kurseSubscribed", subs);
        editor.commit();
        update();
    }
    /**
     * Mirror of subKurs; removing an ID that is not in the set changes nothing apart from the
     * rebuild.
     */
    public void unsubKurs(int kurs){
        Set<String> subs = new HashSet<>(sp.getStringSet("kurseSubscribed", new HashSet<String>()));
        subs.remove(kurs + "");
        editor.putStringSet("kurseSubscribed", subs);
        editor.commit();
        update();
    }

}
