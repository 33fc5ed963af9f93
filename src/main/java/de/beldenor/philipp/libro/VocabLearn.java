/*
 * Flashcard screen for one vocabulary pack, identified by course, subject, pack name, pack ID and
 * locale taken from the intent. initVocList fills words, either from the predefinedJson extra or
 * from a JSON file under the app's external files directory. load then hands words to a pager
 * adapter that shows one cycling page per word. Each page has a speak button that reads the word
 * aloud through a TextToSpeech engine held by the adapter, and onDestroy shuts that engine down.
 * initVocList must run before load, because the adapter reads words on every call.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;

import de.beldenor.philipp.libro.obj.VocabWord;
import de.beldenor.philipp.libro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabLearn extends AppCompatActivity {

    /**
     * predefinedJson stays null unless the intent carries that extra; when it is set, it is used
     * in place of the pack file.
     */
    String subject, packName, locale, predefinedJson = null;
    int packID, kursID;
    ArrayList<VocabWord> words;
    HorizontalInfiniteCycleViewPager learnPager;
    CustomPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_learn);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setTitle("Vokabeln lernen");

        subject = getIntent().getStringExtra("subject");
        packName = getIntent().getStringExtra("packName");
        locale = getIntent().getStringExtra("locale");
        // Missing IDs default to -1, and that value still goes into the file path built in
        // initVocList.
        kursID = getIntent().getIntExtra("kursID", -1);
        packID = getIntent().getIntExtra("packID", -1);
        if(getIntent().hasExtra("predefinedJson")) {
            predefinedJson = getIntent().getStringExtra("predefinedJson");
        }

        // setStatusBarColor only exists from Lollipop onward, so older devices keep the default
        // status bar color.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setStatusBarColor(Color.parseColor("#3a2e39"));
        }

        learnPager = (HorizontalInfiniteCycleViewPager) findViewById(R.id.learnPager);

        initVocList();
        load();
    }

    public void load() {
        // The adapter is kept in a field so that onDestroy can reach its TextToSpeech engine.
        learnPager.setAdapter(adapter = new VocabLearn.CustomPagerAdapter(this));
        learnPager.setScrollDuration(500);
        learnPager.setMediumScaled(true);
        // The centre page is drawn at full size and side pages shrink down to half size.
        learnPager.setMaxPageScale(1f);
        learnPager.setMinPageScale(0.5f);
        learnPager.setCenterPageScaleOffset(30f);
        learnPager.setMinPageScaleOffset(5f);
    }

    /**
     * One page per entry in words. A single tts field is shared by all pages, so at most one
     * engine is live at a time.
     */
    class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        TextToSpeech tts;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The page position indexes words directly, so it must be below words.size(), which
            // getCount returns.
            final VocabWord modelObject = words.get(position);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.vocablearnpage, collection, false);

            TextView deText = layout.findViewById(R.id.deText);
            TextView vocText = layout.findViewById(R.id.vocText);
            TextView notesText = layout.findViewById(R.id.notesText);
            ImageButton voclearnspeak = layout.findViewById(R.id.voclearnspeak);

            deText.setText(modelObject.getGermanTranslation());
            vocText.setText(modelObject.getVocabWord());
            notesText.setText(modelObject.getNotes());

            voclearnspeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new engine is created on every tap and the previous one is shut down.
                    // speak is called only inside onInit, because the engine cannot speak before
                    // initialization finishes.
                    if(tts != null) {
                        tts.shutdown();
                    }
                    tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status != TextToSpeech.ERROR) {
                                // Takes the first installed Locale whose three-letter language
                                // code equals the locale extra, ignoring case. For example "deu"
                                // matches German. If nothing matches, the engine keeps its default
                                // language.
                                for (Locale locale : Locale.getAvailableLocales()) {
                                    Log.d("LOC", locale.getISO3Language());
                                    if (locale.getISO3Language().equalsIgnoreCase(VocabLearn.this.locale)) {
                                        tts.setLanguage(locale);
                                        break;
                                    }
                                }
                                // QUEUE_FLUSH drops anything still queued, so only the most recent
                                // word is spoken.
                                tts.speak(modelObject.getVocabWord(), TextToSpeech.QUEUE_FLUSH, null);
                            }
                        }
                    });
                }
            });

            // The same view is added and returned, because isViewFromObject matches a page by
            // identity.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return words.get(position).getGermanTranslation();
        }

    }


    /**
     * Builds the pack path from the extras. For example, kursID 3, subject "Englisch", packName
     * "Unit 1/2" and packID 7 give LIBROVOCAB/3/Englisch/Unit 1_2 - 7.json. The slash is replaced
     * so the pack name cannot add a directory level.
     */
    public void initVocList() {
        words = new ArrayList<>();


        //initialize the file
        File vocabDir = new File(this.getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
        // mkdirs creates every missing directory on the path, so a first visit to a course or
        // subject still has a folder.
        if(!vocabDir.exists()) {
            vocabDir.mkdirs();
        }
        File myExternalFile = new File(vocabDir, packName.replace("/", "_") + " - " + packID + ".json");


        //read the file and create an accordingly designed arraylist
        try {
            // With neither a predefined string nor a file, words stays empty and the pager shows
            // no pages.
            if (predefinedJson == null && !myExternalFile.exists()) {
                return;
            }
            //get a string representation of the file
            String fileText = predefinedJson != null ? predefinedJson : Utils.readStringFromFile(myExternalFile);

            //create a JSONArray from the string representation
            JSONArray jsonArray = new JSONArray(fileText);

            // Each element must have the keys de, voc, suf and notes. A missing key makes
            // getString throw, and the catch then stops parsing, keeping only the words added
            // before it.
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
        // adapter is assigned in load, which onCreate calls, so it is set by the time the activity
        // is destroyed.
        if(adapter.tts != null) {
            adapter.tts.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply finishes this activity, returning to the previous
            // screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
