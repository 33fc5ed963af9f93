/*
 * Sets up app-wide libraries once at process start: it installs the Google emoji set and builds a
 * player config whose media sources loop.
 */
package de.beldenor.philipp.libro;

import android.app.Application;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import im.ene.toro.exoplayer.Config;
import im.ene.toro.exoplayer.MediaSourceBuilder;
import im.ene.toro.exoplayer.ToroExo;

public class LibroApp extends Application {
    /**
     * Null until onCreate runs; public and static so other classes can read it without a reference
     * to the Application.
     */
    public static Config config;

    @Override
    public void onCreate() {
        super.onCreate();
        EmojiManager.install(new GoogleEmojiProvider());

        config = ToroExo.with(this).getDefaultConfig().newBuilder()
                .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                .build();
    }
}
