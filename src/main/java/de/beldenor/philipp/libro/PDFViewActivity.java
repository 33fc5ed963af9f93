/*
 * Shows a PDF kept in the app's external files directory, found from the subject, name, author and
 * course id passed in the launching Intent. onCreate builds the path
 * LIBRO/<kursID>/<subject>/<name> - <author>.pdf and either loads that file into the PDFView or
 * shows a toast and finishes. The options menu rebuilds the same path to hand the file to
 * FileOpen.openFile, and the home button closes the screen.
 */
package de.beldenor.philipp.libro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.IOException;

public class PDFViewActivity extends AppCompatActivity {

    PDFView pdfView;
    String subject;
    String name;
    String author;
    int kursID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pdfView=findViewById(R.id.pdfView);
        subject=getIntent().getStringExtra("subject");
        name=getIntent().getStringExtra("name");
        author=getIntent().getStringExtra("author");
        // A missing extra gives -1, so the lookup then goes to a "-1" course directory.
        kursID=getIntent().getIntExtra("kursID",-1);

        this.setTitle(subject+" - "+name);


        // mkdirs only creates the folder; the PDF itself is not created, so a fresh folder still
        // leads to the not-found branch.
        File file=new File(this.getExternalFilesDir(null)+"/LIBRO/"+kursID+"/"+subject);
        if (!file.exists()) file.mkdirs();
        // Slashes become underscores so a title such as "A/B" is one file name, "A_B -
        // author.pdf", not a nested path.
        final File pdfFile=new File(file,name.replace("/", "_")+" - "+author+".pdf");
        if (pdfFile.exists()){
                pdfView.fromFile(pdfFile).load();
        }else{
            Toast.makeText(this,"Kann Datei nicht finden...",Toast.LENGTH_SHORT).show();
            finish();
        }
    }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {

                case android.R.id.home:
                    this.finish();
                    return true;

                case R.id.action_open:
                    // Must match the path built in onCreate, or the menu would open a different
                    // file than the one on screen.
                    File file=new File(this.getExternalFilesDir(null)+"/LIBRO/"+kursID+"/"+subject);
                    if (!file.exists()) file.mkdirs();
                    File pdfFile=new File(file,name.replace("/", "_")+" - "+author+".pdf");
                    // A vanished file still consumes the click silently by returning true.
                    if (pdfFile.exists()){
                        try {
                            FileOpen.openFile(this,pdfFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }

        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            this.getMenuInflater().inflate(R.menu.menu_pdf, menu);
            MenuTintUtils.tintAllIcons(menu, Color.WHITE);
            return true;
        }
}
