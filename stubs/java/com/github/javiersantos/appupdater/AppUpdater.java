// Stand-in for the unavailable AppUpdater library: reads the update JSON in the background and offers a newer version in a dialog.
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.UpdateFrom;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class AppUpdater {
    private final Context context;
    private String updateJson;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /** Only JSON is offered. */
    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        // The argument is ignored and the update JSON is always read, unlike the library, which
        // can also check Google Play, GitHub or an XML file.
        return this;
    }

    public AppUpdater setUpdateJSON(String url) {
        updateJson = url;
        return this;
    }

    /** The JSON holds latestVersion, url and optionally latestVersionCode and releaseNotes. */
    public AppUpdater init() {
        new Thread(() -> {
            try (InputStream in = new URL(updateJson).openStream()) {
                JSONObject update = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                boolean newer = update.has("latestVersionCode")
                        ? update.getInt("latestVersionCode") > installed.versionCode
                        : compare(update.getString("latestVersion"), installed.versionName) > 0;
                if (newer) new Handler(Looper.getMainLooper()).post(() -> offer(update));
            } catch (Exception e) {
                // No update is offered when the check fails (offline, bad JSON).
            }
        }).start();
        return this;
    }

    private void offer(JSONObject update) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        StringBuilder message = new StringBuilder("Version " + update.optString("latestVersion") + " ist verfügbar.");
        JSONArray notes = update.optJSONArray("releaseNotes");
        for (int i = 0; notes != null && i < notes.length(); i++) message.append("\n• ").append(notes.optString(i));
        // The dialog's texts are fixed German strings here, while the library takes them from its
        // translated resources or from setters such as setTitleOnUpdateAvailable.
        new AlertDialog.Builder(context)
                .setTitle("Update verfügbar")
                .setMessage(message)
                .setPositiveButton("Aktualisieren", (dialog, which) ->
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.optString("url")))))
                .setNegativeButton("Später", null)
                .show();
    }

    /** Compares dotted version names number by number, e.g. 1.10 > 1.9. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
