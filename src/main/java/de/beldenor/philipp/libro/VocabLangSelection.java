/*
 * Sets up a screen with a toolbar, navigation drawer and a RecyclerView for subject vocabulary,
 * opens the "Splash" preferences and sets the title; no adapter or data is attached to the list
 * here.
 */
package de.beldenor.philipp.libro;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

public class VocabLangSelection extends AppCompatActivity {
    RecyclerView subjectVocabList;
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_lang_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawer.addDrawer(this, toolbar, 2);


        subjectVocabList = findViewById(R.id.subject_vocab_listView);


        // This is the same preferences file the quiz screen reads its login and sound settings
        // from.
        sp = this.getSharedPreferences("Splash", MODE_PRIVATE);
        editor = sp.edit();

        setTitle("Vokabeln | F\u00e4cher");



    }
}
