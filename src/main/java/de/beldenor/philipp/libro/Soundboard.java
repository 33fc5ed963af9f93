/*
 * Soundboard screen that lists sound clips grouped by person, shows them in a two-column grid, and
 * downloads, plays or deletes each clip as an mp3 under LIBROSOUND/<person>/ in the app's external
 * files directory. refreshList reads a JSON object from the "Splash" shared preferences, rebuilds
 * four parallel lists (name, person, URL, downloaded flag) and swaps them into the adapter, which
 * calls back into downloadMP3, playMP3 and removeMP3. Downloads go through DownloadManager; their
 * ids are kept so the completion receiver, registered between onResume and onPause, refreshes the
 * list when one of this screen's downloads ends.
 */
package de.beldenor.philipp.libro;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Soundboard extends AppCompatActivity {

    RecyclerView rView;
    SoundboardAdapter sAdapter;

    /**
     * Ids of downloads enqueued by this instance; entries are never removed, so a finished id
     * keeps matching later broadcasts.
     */
    ArrayList<Long> downloadIDs=new ArrayList<>();

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soundboard);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        Drawer.addDrawer(this,myToolbar,1);

        // "Splash" is the file Splash opens with getPreferences, since that method names the file
        // after the activity class.
        sp=getSharedPreferences("Splash",Context.MODE_PRIVATE);
        editor=sp.edit();

        initList();
        refreshList();
    }

    public void initList(){
        ArrayList<String> names=new ArrayList<>();
        ArrayList<String> personen=new ArrayList<>();
        ArrayList<String> downloadUrls=new ArrayList<>();
        ArrayList<Boolean> isDownloadeds=new ArrayList<>();

        rView=findViewById(R.id.soundboardList);
        // Two clips per row.
        rView.setLayoutManager(new GridLayoutManager(this,2));
        // The adapter starts with empty lists; refreshList fills them right after.
        sAdapter=new SoundboardAdapter(this,names,personen,downloadUrls,isDownloadeds);
        rView.setAdapter(sAdapter);
    }

    public void refreshList(){
        ArrayList<String> names=new ArrayList<>();
        ArrayList<String> personen=new ArrayList<>();
        ArrayList<String> downloadUrls=new ArrayList<>();
        ArrayList<Boolean> isDownloadeds=new ArrayList<>();
        try {
            // Expected shape is {"person": [{"name": ..., "url": ...}, ...], ...}; a missing key
            // yields "{}" and an empty grid.
            JSONObject mainObj = new JSONObject(sp.getString("soundboard", "{}"));
            // names() is null for an empty object
            JSONArray personNames=mainObj.names();
            for (int x=0;personNames!=null && x<personNames.length();x++) {
                String person = personNames.getString(x);
                JSONArray songs = mainObj.getJSONArray(person);
                for (int a = 0; a < songs.length(); a++) {
                    JSONObject song = songs.getJSONObject(a);
                    String name = song.getString("name");
                    String downloadUrl = song.getString("url");
                    names.add(name);
                    personen.add(person);
                    downloadUrls.add(downloadUrl);
                    // A clip counts as downloaded when its mp3 exists at the same path downloadMP3
                    // writes to, e.g. "a/b" becomes a_b.mp3.
                    File file=new File(this.getExternalFilesDir(null)+"/LIBROSOUND/"+person);
                    if (!file.exists()) file.mkdirs();
                    File mp3File=new File(file,name.replace("/", "_")+".mp3");
                    if (mp3File.exists()) {
                        isDownloadeds.add(true);
                    }else {
                        isDownloadeds.add(false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The four lists are replaced together; they must stay equal in length and order because
        // the adapter reads them by position.
        sAdapter.names=names;
        sAdapter.urls =downloadUrls;
        sAdapter.persons =personen;
        sAdapter.isDownloadeds=isDownloadeds;
        sAdapter.notifyDataSetChanged();
    }

    public void downloadMP3(String name,String downloadUrl, String person){
        File file=new File(this.getExternalFilesDir(null)+"/LIBROSOUND/"+person);
        if (!file.exists()) file.mkdirs();
        File mp3File=new File(file,name.replace("/", "_")+".mp3");
        try {
            DownloadManager.Request request= new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setDescription("Libro - Soundboard Datei");
            request.setTitle(name);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Destination matches the path that playMP3, removeMP3 and refreshList compute, so a
            // finished download flips the flag on the next refresh.
            request.setDestinationUri(Uri.fromFile(mp3File));
            DownloadManager manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);

            long id=manager.enqueue(request);
            downloadIDs.add(id);
            Toast.makeText(Soundboard.this,"Download wird gestartet...",Toast.LENGTH_SHORT).show();
        }catch (Exception m){
            Toast.makeText(Soundboard.this,"Herunterladen einer Soundboard Datei fehlgeschlagen!",Toast.LENGTH_LONG).show();
            m.printStackTrace();
        }
    }

    public void playMP3(String name,String person){
        File file=new File(this.getExternalFilesDir(null)+"/LIBROSOUND/"+person);
        if (!file.exists()) file.mkdirs();
        File mp3File=new File(file,name.replace("/", "_")+".mp3");
        if (mp3File.exists()){
            MediaPlayer mp=new MediaPlayer();
            Uri muri=Uri.fromFile(mp3File);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Each tap creates its own player; releasing it on completion, or in the catch on a
            // failed prepare, frees it.
            mp.setOnCompletionListener(MediaPlayer::release);
            try {
                mp.setDataSource(getApplicationContext(),muri);
                mp.prepare();
                mp.start();
            } catch (IOException e) {
                e.printStackTrace();
                mp.release();
            }
        }
    }

    public void removeMP3(String name,String person){
        File file=new File(this.getExternalFilesDir(null)+"/LIBROSOUND/"+person);
        if (!file.exists()) file.mkdirs();
        File mp3File=new File(file,name.replace("/", "_")+".mp3");
        if (mp3File.exists()){
            mp3File.delete();
        }
        // Rebuilds the lists so the deleted clip shows as not downloaded again.
        refreshList();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is the normal case here since onPause already removed it.
            unregisterReceiver(onComplete);
        }catch (Exception k){}
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            unregisterReceiver(onComplete);
        }catch (Exception k){}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts arriving while paused are missed, so the refresh afterwards picks up
        // downloads that finished in the meantime.
        registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        refreshList();
    }

    BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            long downloadID=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
            // Only downloads started from this screen trigger a refresh.
            if (downloadIDs.contains(downloadID)){
                refreshList();
            }
        }
    };
}
