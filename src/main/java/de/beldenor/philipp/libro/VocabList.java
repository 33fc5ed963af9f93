/*
 * Lists every word of one vocabulary pack, chosen by the same intent extras as the flashcard
 * screen and loaded by the same initVocList logic. load splits words into three parallel lists of
 * German text, vocab word and notes for VocabListAdapter. Tapping a row makes the adapter call
 * playVoc, which speaks the word through a TextToSpeech engine stored in tts. onDestroy shuts down
 * the last engine. initVocList must run before load, because load reads words.
 */
package de.beldenor.philipp.libro;

import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.obj.VocabWord;
import de.beldenor.philipp.libro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabList extends AppCompatActivity {

    /**
     * predefinedJson is null unless the intent has that extra; when present, it takes the place of
     * the pack file.
     */
    String subject, packName, locale, predefinedJson = null;
    int packID, kursID;
    ArrayList<VocabWord> words;
    RecyclerView vocabRecycler;
    /**
     * Holds the most recent engine created by playVoc, or null if nothing has been played yet.
     */
    TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setTitle("Vokabelliste");

        subject = getIntent().getStringExtra("subject");
        packName = getIntent().getStringExtra("packName");
        locale = getIntent().getStringExtra("locale");
        packID = getIntent().getIntExtra("packID", -1);
        kursID = getIntent().getIntExtra("kursID", -1);
        if(getIntent().hasExtra("predefinedJson")) {
            predefinedJson = getIntent().getStringExtra("predefinedJson");
        }
        vocabRecycler = (RecyclerView) findViewById(R.id.vocabList);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            // The status bar takes colorPrimary only on Lollipop and later, where
            // setStatusBarColor exists.
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));
        }
        initVocList();
        load();
    }

    public void load() {
        // The three lists are filled in the same loop, so index i in each one belongs to the same
        // word.
        ArrayList<String> germans = new ArrayList<>();
        ArrayList<String> vocs = new ArrayList<>();
        ArrayList<String> notes = new ArrayList<>();
        for(VocabWord l : this.words) {
            germans.add(l.getGermanTranslation());
            vocs.add(l.getVocabWord());
            notes.add(l.getNotes());
        }
        VocabListAdapter adapter = new VocabListAdapter(this, germans, vocs, notes);
        vocabRecycler.setAdapter(adapter);
        vocabRecycler.setLayoutManager(new LinearLayoutManager(this));
        // A divider is added on each call, but load runs only once, from onCreate.
        vocabRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Builds a new engine for each call and replaces tts, shutting the previous one down. The word
     * is spoken only once onInit reports success, in the first available locale whose three-letter
     * language code matches the locale extra.
     */
    public void playVoc(final String voc) {
        if(tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    for(Locale locale : Locale.getAvailableLocales()){
                        Log.d("LOC", locale.getISO3Language());
                        if(locale.getISO3Language().equalsIgnoreCase(VocabList.this.locale)){
                            tts.setLanguage(locale);
                            break;
                        }
                    }
                    // Speaking happens inside onInit because the engine cannot speak before it has
                    // finished initializing.
                    tts.speak(voc, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
    }

    /**
     * Reads the pack file at LIBROVOCAB/<kursID>/<subject>/<packName with / as _> - <packID>.json
     * under the external files directory, unless predefinedJson was supplied.
     */
    public void initVocList() {
        words = new ArrayList<>();


        //initialize the file
        File vocabDir = new File(this.getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
        if(!vocabDir.exists()) {
            vocabDir.mkdirs();
        }
        File myExternalFile = new File(vocabDir, packName.replace("/", "_") + " - " + packID + ".json");


        //read the file and create an accordingly designed arraylist
        try {
            // If there is no source, words stays empty and the list shows no rows.
            if (predefinedJson == null && !myExternalFile.exists()) {
                return;
            }
            //get a string representation of the file
            String fileText = predefinedJson != null ? predefinedJson : Utils.readStringFromFile(myExternalFile);

            //create a JSONArray from the string representation
            JSONArray jsonArray = new JSONArray(fileText);

            // A missing key in any element throws JSONException, which ends the loop and keeps
            // only the earlier words.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String de = obj.getString("de");
                String voc = obj.getString("voc");
                String suf = obj.getString("suf");
                String notes = obj.getString("notes");

                words.add(new VocabWord(de,  voc,  suf, notes));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tts is null if no word was ever played, so it is checked before the shutdown call.
        if(tts != null) {
            tts.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
