/*
 * Launch screen that first makes sure storage and camera permissions are granted, then ensures
 * content is cached in its preferences, and finally sends the user to the dashboard or to course
 * selection. onCreate requests all three permissions together if any is missing; either the
 * granted branch or onRequestPermissionsResult then calls init. init creates the notification
 * channel and calls start at once when "content", "tc" and "kurse" are cached, otherwise runs
 * FetchContentAsync, whose callback calls start. start registers or removes the Firebase messaging
 * token depending on a stored login, then opens DashboardActivity when courses are subscribed,
 * else KursSelection.
 */
package de.beldenor.philipp.libro;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.firebase.iid.FirebaseInstanceId;

import de.beldenor.philipp.libro.async.FCMRemoveTokenAsync;
import de.beldenor.philipp.libro.async.FCMSetTokenAsync;
import de.beldenor.philipp.libro.async.FetchContentAsync;

import java.util.ArrayList;
import java.util.Random;

public class Splash extends AppCompatActivity {

    /**
     * Set in onCreate to this activity's preferences file and handed to FetchContentAsync so it
     * writes into the same file.
     */
    public static SharedPreferences.Editor editor;
    public static SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp=this.getPreferences(MODE_PRIVATE);
        editor=sp.edit();

        ArrayList<String> randomMsgs=new ArrayList<>();
        randomMsgs.add("Lädt Gallerie hoch...");
        randomMsgs.add("Lese WhatsApp-Chats...");
        randomMsgs.add("Lösche Daten auf Speicher...");
        randomMsgs.add("Setze Gerät auf Werkseinstellung...");
        randomMsgs.add("Downloade Viren...");
        randomMsgs.add("Akku explodiert in 10s...");
        // One random line is shown above "Bitte warten..." on the splash layout.
        String msg=randomMsgs.get(new Random().nextInt(randomMsgs.size()));
        // Every branch requests the same three permissions with code 1001, so any single missing
        // one prompts for the whole set, and the layout is set only once all are granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    1001);

        }else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    1001);

        }else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    1001);

        }else{
            setContentView(R.layout.activity_splash);
            init();
            ((TextView)this.findViewById(R.id.textView)).setText(msg+"\nBitte warten...");
        }
    }

    public void init(){
        createNotificationChannel();

        // All three keys are required; if any one is missing the content is fetched again.
        if (sp.contains("content") && sp.contains("tc") &&sp.contains("kurse")) {
            start();
        } else {
            if(isNetworkAvailable()) {
                final FetchContentAsync fetchTask = new FetchContentAsync();
                fetchTask.editor = editor;
                fetchTask.sp = sp;
                fetchTask.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        // worked reports whether the fetch succeeded; start and the failure path
                        // both use runOnUiThread where they touch the UI, so this callback does
                        // not need to run on the main thread.
                        if (fetchTask.worked) {
                            start();
                        } else {

                            // A failed fetch still proceeds when the keys are present, e.g. from
                            // an earlier successful run.
                            if (sp.contains("content") && sp.contains("tc") && sp.contains("kurse")) {
                                start();
                            } else {
                                // Without cached content the app cannot continue, so it explains
                                // and closes.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Splash.this, "Bitte stelle eine Internetverbindung her!", Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            }
                        }
                    }
                };
                // The thread pool lets the task run alongside other AsyncTasks instead of waiting
                // in the default serial queue.
                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                // Offline with no cache: nothing to show, so the screen closes.
                Toast.makeText(this, "Bitte stelle eine Internetverbindung her!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    public void start(){
        // A stored login registers the device token with the saved credentials; without one the
        // token is removed from the server side.
        if (sp.contains("LOGIN_NAME")){
            connectFCMToken();
        }else{
            disconnectFCMToken();
        }
        if (sp.contains("kurseSubscribed")) {
            Intent i = new Intent(Splash.this, DashboardActivity.class);
            i.putExtra("fromSplash",true);
            startActivity(i);
            // Finishing keeps the splash out of the back stack.
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i2 = new Intent(Splash.this, KursSelection.class);
                    i2.putExtra("fromSplash", true);
                    Pair<View, String> p1 = Pair.create((View)Splash.this.findViewById(R.id.imageView2), "backgroundSplash");
                    Pair<View, String> p2 = Pair.create((View)Splash.this.findViewById(R.id.imageView), "libroIconSplash");
                    Pair<View, String> p3 = Pair.create((View)Splash.this.findViewById(R.id.textView4), "libroTextSplash");
                    // Shared-element transition for the icon and title views, matching views in
                    // the next screen by the names "libroIconSplash" and "libroTextSplash".
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Splash.this, p2, p3);
                    Splash.this.startActivity(i2,options.toBundle());
                    // Waits for the transition to finish before closing, so the shared views stay
                    // in place during the animation.
                    Splash.this.supportFinishAfterTransition();
                }
            });
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001: {
                // Indexes 0 to 2 follow the order of the request array: read storage, write
                // storage, camera; all three must be granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    setContentView(R.layout.activity_splash);
                    init();
                } else {
                    Toast.makeText(Splash.this, "Du musst der App Rechte zum Speichern geben!", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
            default:{
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Libro Notifications";
            String description = "Alle Benachrichtigungen von Libro kommen durch diesen Kanal!";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notifications posted on API 26 and later must name "libro_channel" to use this
            // channel.
            NotificationChannel channel = new NotificationChannel("libro_channel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists changes nothing, so calling this on every
            // launch is fine.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void connectFCMToken(){
        String token = FirebaseInstanceId.getInstance().getToken();
        FCMSetTokenAsync task=new FCMSetTokenAsync();
        // Empty strings are sent if the password key is missing even though the name exists.
        task.name=sp.getString("LOGIN_NAME","");
        task.password=sp.getString("LOGIN_PASS","");
        task.token=token;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void disconnectFCMToken(){
        String token = FirebaseInstanceId.getInstance().getToken();
        FCMRemoveTokenAsync task=new FCMRemoveTokenAsync();
        // Removal sends only the device token, no credentials.
        task.token=token;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
