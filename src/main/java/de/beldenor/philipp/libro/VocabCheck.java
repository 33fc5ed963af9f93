/*
 * Runs a four-choice vocabulary quiz: each round shows a German translation on the question card
 * and four vocab words on answer cards, one of them correct. onCreate loads the words either from
 * a JSON string passed in the intent or from pack files on external storage, then initClick and
 * nextVoc(false) start the first round. A tap on an answer goes to checkClick, which colors the
 * cards and sets freeze; when the answer is correct it also drops the word from wordsLeft, speaks
 * it and shows confetti. Tapping the question card while frozen calls nextVoc(true) for the next
 * round. Once wordsLeft is empty the activity ends, possibly requesting L-Bucks for the logged-in
 * user.
 */
package de.beldenor.philipp.libro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import de.beldenor.philipp.libro.async.AddBucksAsync;
import de.beldenor.philipp.libro.obj.VocabWord;
import de.beldenor.philipp.libro.utils.Utils;

import info.debatty.java.stringsimilarity.JaroWinkler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabCheck extends AppCompatActivity {

    /**
     * Words of the selected pack; later code only checks whether it is empty, to decide whether
     * finishing the pack can earn L-Bucks.
     */
    ArrayList<VocabWord> words;
    /**
     * Pool the distractors are drawn from: every word of every subject pack whose file exists, or
     * the predefined words. It can hold separate copies of the current word, which is why nextVoc
     * excludes the current word by comparing strings.
     */
    ArrayList<VocabWord> wordsALL;
    /**
     * Words not yet answered correctly; a word leaves only on a right answer, so missed words come
     * back in later rounds until the list is empty.
     */
    ArrayList<VocabWord> wordsLeft;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * True from the moment an answer is picked until nextVoc runs; while set, answer taps are
     * ignored and a tap on the question card advances.
     */
    boolean freeze = false;

    TextView questionTV;
    TextView answer1TV;
    TextView answer2TV;
    TextView answer3TV;
    TextView answer4TV;

    CardView questionCV;
    CardView answer1CV;
    CardView answer2CV;
    CardView answer3CV;
    CardView answer4CV;

    TextView clickNextTV;

    VocabWord currentVocab;

    String packName;
    int packID;
    TextToSpeech tts;
    int kursID;
    String locale;
    String subject;


    /**
     * JSON array of words passed in the intent; when present it replaces reading pack files, and
     * the same words form both the quiz and the distractor pool.
     */
    String predefinedJson = null;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_check);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Vokabeln abfragen");




        // Login data, the VOC_TONE switch and the cached course content are all read from this
        // preferences file.
        sp = this.getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        subject = getIntent().getStringExtra("subject");
        packName = getIntent().getStringExtra("packName");
        locale = getIntent().getStringExtra("locale");
        // Missing IDs default to -1, which then appears as-is in the pack file paths built in
        // initVocList.
        packID = getIntent().getIntExtra("packID", -1);
        kursID = getIntent().getIntExtra("kursID", -1);

        if (getIntent().hasExtra("predefinedJson"))
        {
            predefinedJson = getIntent().getStringExtra("predefinedJson");
        }
        clickNextTV = findViewById(R.id.clickNext);
        questionTV = findViewById(R.id.questionText);
        answer1TV = findViewById(R.id.answerText1);
        answer2TV = findViewById(R.id.answerText2);
        answer3TV = findViewById(R.id.answerText3);
        answer4TV = findViewById(R.id.answerText4);

        questionCV = findViewById(R.id.questionCard);
        answer1CV = findViewById(R.id.answerCard1);
        answer2CV = findViewById(R.id.answerCard2);
        answer3CV = findViewById(R.id.answerCard3);
        answer4CV = findViewById(R.id.answerCard4);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // status bar colour
            getWindow().setStatusBarColor(Color.parseColor("#2e294e"));
        }

        // Both loaders fill words, wordsLeft and wordsALL, which nextVoc reads right after, so
        // loading must come first.
        if (predefinedJson == null)
        {
            initVocList();
        }
        else
        {
            initVocListPredefined();
        }
        initClick();
        nextVoc(false);

    }


    /**
     * Each answer card forwards its own card and text view to checkClick, so the text shown on the
     * tapped card is what gets graded.
     */
    public void initClick()
    {
        answer1CV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClick(answer1CV, answer1TV);
            }
        });
        answer2CV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClick(answer2CV, answer2TV);
            }
        });
        answer3CV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClick(answer3CV, answer3TV);
            }
        });
        answer4CV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClick(answer4CV, answer4TV);
            }
        });


        // The question card doubles as the next button, but only after an answer has set freeze.
        questionCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (freeze)
                {
                    nextVoc(true);
                }
            }
        });
    }

    /**
     * Speaks only when the VOC_TONE preference is on, which is the default; it is read on every
     * call, so the menu toggle takes effect on the next correct answer.
     */
    public void playVoc(final String voc)
    {
        if (sp.getBoolean("VOC_TONE", true)) {

            // A new engine is created on each call and the previous one is shut down. Speech only
            // happens after onInit reports a status other than ERROR.
            if (tts != null)
            {
                tts.shutdown();
            }
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        // Picks the first available locale whose three-letter ISO language code
                        // equals the locale extra, ignoring case; for example "eng" matches
                        // English. With no match the engine keeps its default language and still
                        // speaks.
                        Locale[] arl = Locale.getAvailableLocales();
                        for (Locale ln : arl)
                        {
                            Log.d("LOC", ln.getISO3Language());
                            if (ln.getISO3Language().equalsIgnoreCase(locale))
                            {
                                tts.setLanguage(ln);
                                break;
                            }
                        }

                        tts.speak(voc, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            });
        }
    }

    /**
     * Grades one tap: the text counts as correct if it equals either the German translation or the
     * vocab word, ignoring case.
     */
    public void checkClick(CardView answerCV, TextView answerTV)
    {
        if (freeze)
        {
            return;
        }
        // Setting freeze first blocks further answers this round and turns the question card into
        // the next control.
        freeze = true;
        clickNextTV.setVisibility(View.VISIBLE);

        if (answerTV.getText().toString().equalsIgnoreCase(currentVocab.getGermanTranslation()) || answerTV.getText().toString().equalsIgnoreCase(currentVocab.getVocabWord()))
        {
            // answer was correct

            answerCV.setCardBackgroundColor(Color.parseColor("#018e42"));
            answerTV.setTextColor(Color.WHITE);
            // Removing here is what eventually empties wordsLeft and lets nextVoc end the session.
            wordsLeft.remove(currentVocab);
            playVoc(currentVocab.getVocabWord());



            // The answer text's screen position is the emitter origin: particles spawn across its
            // width, between half its height above and below its top edge.
            int[] coordinates = new int[2];
            answerTV.getLocationOnScreen(coordinates);

            int x = coordinates[0];
            int y = coordinates[1];

            final KonfettiView konfettiView = findViewById(R.id.viewKonfetti);
            konfettiView.bringToFront();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // On Lollipop and later elevation affects drawing order, so twice the card's
                // elevation keeps the confetti above the raised cards.
                konfettiView.setElevation(answerCV.getCardElevation()*2);
            }

            konfettiView.build()
                    .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                    .setDirection(30.0, 150.0)
                    .setSpeed(1f, 5f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(1000L)
                    .addShapes(Shape.RECT, Shape.CIRCLE)
                    .addSizes(new Size(12, 5f))
                    .setPosition(x, (float) (x + answerTV.getWidth()), y-(answerTV.getHeight()/2), (float) (y+(answerTV.getHeight()/2)))
                    .streamFor(150, 500L);
        }
        else
        {
            // answer was wrong
            answerCV.setCardBackgroundColor(Color.parseColor("#d7263d"));
            answerTV.setTextColor(Color.WHITE);

            // highlight the correct answer

            if (answer1TV.getText().toString().equalsIgnoreCase(currentVocab.getGermanTranslation()) || answer1TV.getText().toString().equalsIgnoreCase(currentVocab.getVocabWord()))
            {
                answer1CV.setCardBackgroundColor(Color.parseColor("#018e42"));
                answer1TV.setTextColor(Color.WHITE);
            }
            else if (answer2TV.getText().toString().equalsIgnoreCase(currentVocab.getGermanTranslation()) || answer2TV.getText().toString().equalsIgnoreCase(currentVocab.getVocabWord()))
            {
                answer2CV.setCardBackgroundColor(Color.parseColor("#018e42"));
                answer2TV.setTextColor(Color.WHITE);
            } else if (answer3TV.getText().toString().equalsIgnoreCase(currentVocab.getGermanTranslation()) || answer3TV.getText().toString().equalsIgnoreCase(currentVocab.getVocabWord()))
            {
                answer3CV.setCardBackgroundColor(Color.parseColor("#018e42"));
                answer3TV.setTextColor(Color.WHITE);
            } else if (answer4TV.getText().toString().equalsIgnoreCase(currentVocab.getGermanTranslation()) || answer4TV.getText().toString().equalsIgnoreCase(currentVocab.getVocabWord()))
            {
                answer4CV.setCardBackgroundColor(Color.parseColor("#018e42"));
                answer4TV.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; no network at all
     * yields false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Starts a round: picks a random remaining word, shows its German translation and resets the
     * card colors. It then picks four distractors and overwrites one random slot with the correct
     * word.
     */
    public void nextVoc(boolean animated)
    {
        freeze = false;
        clickNextTV.setVisibility(View.INVISIBLE);


        // With no words left the session ends. The toast shows in every case, L-Bucks are
        // requested only for a pack that had words, with stored login data and a connection, and
        // finish plus return skip building another question.
        if (wordsLeft.isEmpty())
        {
            if (!words.isEmpty() && sp.contains("LOGIN_NAME") && sp.contains("LOGIN_PASS") && isNetworkAvailable())
            {
                final AddBucksAsync bbasync = new AddBucksAsync();
                bbasync.name = sp.getString("LOGIN_NAME", "");
                bbasync.password = sp.getString("LOGIN_PASS", "");
                bbasync.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        // A null or malformed response, or a missing key, throws and lands in the
                        // catch block, so no toast appears.
                        JSONObject joBB = bbasync.response;

                        try {
                            String msg2 = joBB.getString("msg");

                            if (msg2.equals("OK")) {
                                final int bucks = joBB.getInt("bucks");

                                // Posted through runOnUiThread so the toast shows on the UI thread
                                // whichever thread runs futurerun; a count of 1 gets "L-Buck", any
                                // other count gets "L-Bucks".
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bucks == 1)
                                        {
                                            Toast t2 = Toast.makeText(VocabCheck.this, "+"+bucks+" L-Buck", Toast.LENGTH_SHORT);
                                            t2.setGravity(Gravity.CENTER, 0, 0);
                                            t2.show();
                                        }
                                        if (bucks != 1)
                                        {
                                            Toast t2 = Toast.makeText(VocabCheck.this, "+"+bucks+" L-Bucks", Toast.LENGTH_SHORT);
                                            t2.setGravity(Gravity.CENTER, 0, 0);
                                            t2.show();
                                        }

                                    }
                                });

                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                bbasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Toast.makeText(this, "Alle Vokabeln im Paket abgefragt.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this, "Alle Vokabeln im Paket abgefragt.", Toast.LENGTH_SHORT).show();
            }


            finish();
            return;

        }
        // Picked before the animation starts; the hide animation's end listener reads currentVocab
        // to set the question text.
        currentVocab = Utils.getRandomVocab(wordsLeft);


        // Animated: the question card shrinks horizontally to zero, the text is swapped while it
        // is invisible, then it grows back. The answer cards below change at once, without waiting
        // for the animation.
        if (animated) {
            ObjectAnimator animatorHide = ObjectAnimator.ofFloat(questionCV, "scaleX", 1f, 0f);
            final ObjectAnimator animatorReveal = ObjectAnimator.ofFloat(questionCV, "scaleX", 0f, 1f);

            animatorHide.setInterpolator(new DecelerateInterpolator());
            animatorReveal.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorHide.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    questionTV.setText(currentVocab.getGermanTranslation());
                    animatorReveal.start();
                }
            });
            animatorHide.start();
        }
        else
        {
            questionTV.setText(currentVocab.getGermanTranslation());
        }


            // Clears the green and red marks left from the previous round.
            answer1CV.setCardBackgroundColor(Color.parseColor("#f4f1e6"));
            answer2CV.setCardBackgroundColor(Color.parseColor("#f4f1e6"));
            answer3CV.setCardBackgroundColor(Color.parseColor("#f4f1e6"));
            answer4CV.setCardBackgroundColor(Color.parseColor("#f4f1e6"));
            answer1TV.setTextColor(Color.parseColor("#303030"));
            answer2TV.setTextColor(Color.parseColor("#303030"));
            answer3TV.setTextColor(Color.parseColor("#303030"));
            answer4TV.setTextColor(Color.parseColor("#303030"));


        // Working copy of the pool. Entries whose German and vocab strings both equal the current
        // word are removed, which also catches copies loaded from another pack file.
        ArrayList<VocabWord> wordsALL_LEFT = (ArrayList<VocabWord>) wordsALL.clone();

            // Iterates a second clone so that removing from wordsALL_LEFT does not disturb the
            // loop.
            for (VocabWord vw : (ArrayList<VocabWord>) wordsALL_LEFT.clone()) {
                if (vw.getGermanTranslation().equals(currentVocab.getGermanTranslation()) && vw.getVocabWord().equals(currentVocab.getVocabWord())) {
                    wordsALL_LEFT.remove(vw);
                }
            }

            VocabWord wrong1 = null;
            VocabWord wrong2 = null;
            VocabWord wrong3 = null;
            VocabWord wrong4 = null;
            // Each of the four passes takes the pool word with the largest Jaro-Winkler distance
            // below 1, comparing only the first two characters. Ties go to the later word because
            // of >=, and each pick is removed so the passes differ.
            for (int i2 = 0; i2 < 4; i2++) {
                double score = 0;
                VocabWord bestSimilarityWord = null;
                for (VocabWord vw : wordsALL_LEFT) {

                    JaroWinkler jw = new JaroWinkler();

                    double difference = 0;

                    try {

                        // substring(0, 2) throws for a word shorter than two characters, and then
                        // the whole words are compared instead.
                        difference = jw.distance(currentVocab.getVocabWord().substring(0, 2), vw.getVocabWord().substring(0, 2));
                    } catch (Exception e) {
                        difference = jw.distance(currentVocab.getVocabWord(), vw.getVocabWord());
                    }

                    // For current "amare", candidate "amicus" compares "am" with "am", distance 0,
                    // and qualifies; "bellum" compares "be" with "am", shares no characters,
                    // distance 1, and is skipped. If every candidate scores 1 or the pool is
                    // empty, the pass yields null and the slot stays open.
                    if (difference >= score && difference != 1) {
                        bestSimilarityWord = vw;
                        score = difference;
                    }
                }
                if (wrong1 == null) {
                    wrong1 = bestSimilarityWord;
                    wordsALL_LEFT.remove(wrong1);
                } else if (wrong2 == null) {
                    wrong2 = bestSimilarityWord;
                    wordsALL_LEFT.remove(wrong2);
                } else if (wrong3 == null) {
                    wrong3 = bestSimilarityWord;
                    wordsALL_LEFT.remove(wrong3);
                } else if (wrong4 == null) {
                    wrong4 = bestSimilarityWord;
                    wordsALL_LEFT.remove(wrong4);
                }
            }

            // Slots still empty are filled at random. Before each draw an exhausted pool is
            // refilled from all of wordsALL, so with a small pool a draw can repeat an earlier
            // answer or even the current word.
            if (wordsALL_LEFT.isEmpty()) {
                wordsALL_LEFT = (ArrayList<VocabWord>) wordsALL.clone();
            }
            if (wrong1 == null) {
                wrong1 = Utils.getRandomVocab(wordsALL_LEFT);
                wordsALL_LEFT.remove(wrong1);
            }
            if (wordsALL_LEFT.isEmpty()) {
                wordsALL_LEFT = (ArrayList<VocabWord>) wordsALL.clone();
            }
            if (wrong2 == null) {
                wrong2 = Utils.getRandomVocab(wordsALL_LEFT);
                wordsALL_LEFT.remove(wrong2);
            }
            if (wordsALL_LEFT.isEmpty()) {
                wordsALL_LEFT = (ArrayList<VocabWord>) wordsALL.clone();
            }
            if (wrong3 == null) {
                wrong3 = Utils.getRandomVocab(wordsALL_LEFT);
                wordsALL_LEFT.remove(wrong3);
            }
            if (wordsALL_LEFT.isEmpty()) {
                wordsALL_LEFT = (ArrayList<VocabWord>) wordsALL.clone();
            }
            if (wrong4 == null) {
                wrong4 = Utils.getRandomVocab(wordsALL_LEFT);
                wordsALL_LEFT.remove(wrong4);
            }
            if (wordsALL_LEFT.isEmpty()) {
                wordsALL_LEFT = (ArrayList<VocabWord>) wordsALL.clone();
            }

            // The correct word replaces the distractor in the slot with this number, so its
            // position varies between rounds while the other three slots keep their distractors.
            int answernumber = Utils.getRandomNumberInRange(1, 4);


            if (answernumber == 1) {
                wrong1 = currentVocab;
            } else if (answernumber == 2) {
                wrong2 = currentVocab;
            } else if (answernumber == 3) {
                wrong3 = currentVocab;
            } else if (answernumber == 4) {
                wrong4 = currentVocab;
            }

            answer1TV.setText(wrong1.getVocabWord());
            answer2TV.setText(wrong2.getVocabWord());
            answer3TV.setText(wrong3.getVocabWord());
            answer4TV.setText(wrong4.getVocabWord());


    }



    /**
     * Parses predefinedJson as an array of objects with string keys de, voc, suf and notes; the
     * same VocabWord instance goes into words, wordsLeft and wordsALL. A missing key or invalid
     * JSON stops parsing, keeping the words read so far.
     */
    public void initVocListPredefined()
    {
        words = new ArrayList<>();
        wordsLeft = new ArrayList<>();
        wordsALL = new ArrayList<>();

        try {
            JSONArray packc = new JSONArray(predefinedJson);

            for (int i = 0; i < packc.length(); i++) {
                JSONObject childJO = packc.getJSONObject(i);
                String de = childJO.getString("de");
                String voc = childJO.getString("voc");
                String suf = childJO.getString("suf");
                String notes = childJO.getString("notes");

                VocabWord vw = new VocabWord(de, voc, suf, notes);
                wordsALL.add(vw);
                words.add(vw);
                wordsLeft.add(vw);
                Log.d("VOCABCHECKWORD", de);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the distractor pool from every pack listed for the subject, and the quiz list from
     * the chosen pack only.
     */
    public void initVocList()
    {
        words = new ArrayList<VocabWord>();
        wordsLeft = new ArrayList<>();
        wordsALL = new ArrayList<>();

        try {
            // If no content is cached, "{}" parses to an empty object; the missing subjects array
            // then throws JSONException and the pool stays empty.
            JSONObject lastjson = new JSONObject(sp.getString("content", "{}"));

            JSONArray currentkursJA = lastjson.getJSONArray("subjects");



            JSONObject currentSubject = null;
            for (int i = 0; i < currentkursJA.length(); i++)
            {
                JSONObject fach = currentkursJA.getJSONObject(i);


                // Both name and kursID must match; if several entries match, the last one wins.
                if (fach.getString("name").equals(subject) && fach.getInt("kursID") == kursID)
                {
                    currentSubject = fach;
                }
            }

            JSONObject vocData = currentSubject.getJSONObject("vokabeln");
            JSONArray packc = vocData.getJSONArray("packs");

            for (int i = 0; i < packc.length(); i++)
            {
                JSONObject childJO = packc.getJSONObject(i);
                String fileName = childJO.getString("name");
                Integer onlineID = childJO.getInt("id");
                File subjectZ = new File(getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
                if(!subjectZ.exists())
                {
                    subjectZ.mkdirs();
                }
                // Pack files are named after the pack name with slashes replaced by underscores,
                // then " - " and the online ID; for example pack "Unit 1/2" with ID 7 is read from
                // "Unit 1_2 - 7.json" in the subject folder.
                File customPackFile = new File(subjectZ, fileName.replace("/", "_") + " - " + onlineID + ".json");
                if (!customPackFile.exists())
                {
                    // Packs that are not stored locally are skipped, so one missing file does not
                    // empty the whole pool.
                    continue;
                }

                if (customPackFile.exists())
                {
                    String json = Utils.readStringFromFile(customPackFile);
                    JSONArray packc2 = new JSONArray(json);



                    for (int j = 0; j < packc2.length(); j++) {
                        JSONObject childJO2 = packc2.getJSONObject(j);
                        String de = childJO2.getString("de");
                        String voc = childJO2.getString("voc");
                        String suf = childJO2.getString("suf");
                        String notes = childJO2.getString("notes");

                        VocabWord vw = new VocabWord(de, voc, suf, notes);
                        wordsALL.add(vw);
                    }
                }

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The chosen pack is read in its own try block, so an error while building the pool above
        // does not stop the quiz words from loading.
        File subjectZ = new File(getExternalFilesDir(null) + "/LIBROVOCAB/" + kursID + "/" + subject);
        if(!subjectZ.exists())
        {
            subjectZ.mkdirs();
        }
        // Uses the same naming as above, built from the packName and packID extras. If this file
        // is absent, words and wordsLeft stay empty, and nextVoc ends the session at once with the
        // toast but without L-Bucks.
        File customPackFile = new File(subjectZ, packName.replace("/", "_") + " - " + packID + ".json");

        try {

            if (customPackFile.exists()) {
                String json = Utils.readStringFromFile(customPackFile);
                JSONArray packc = new JSONArray(json);



                for (int i = 0; i < packc.length(); i++) {
                    JSONObject childJO = packc.getJSONObject(i);
                    String de = childJO.getString("de");
                    String voc = childJO.getString("voc");
                    String suf = childJO.getString("suf");
                    String notes = childJO.getString("notes");

                    VocabWord vw = new VocabWord(de, voc, suf, notes);
                    words.add(vw);
                    wordsLeft.add(vw);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the last engine created by playVoc; none exists if sound was off or no answer
        // was correct.
        if (tts != null)
        {
            tts.shutdown();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // With sound on, which is the default, the menu offering to turn it off is inflated, and
        // the reverse when sound is off; the two checks are exclusive, so exactly one menu is
        // inflated.
        if (sp.getBoolean("VOC_TONE", true)) {
            getMenuInflater().inflate(R.menu.menu_voc_ton_off, menu);
            MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        }

        if (!sp.getBoolean("VOC_TONE", true)) {
            getMenuInflater().inflate(R.menu.menu_voc_ton_on, menu);
            MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_volume_off:
                // commit writes synchronously, then invalidateOptionsMenu rebuilds the menu so the
                // opposite toggle appears.
                editor.putBoolean("VOC_TONE", false);
                editor.commit();
                invalidateOptionsMenu();
                return true;

            case R.id.action_volume_on:
                editor.putBoolean("VOC_TONE", true);
                editor.commit();
                invalidateOptionsMenu();
                return true;


            // The toolbar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }
}
