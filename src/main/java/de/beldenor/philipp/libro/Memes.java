/*
 * Hosts the meme section: a toolbar with drawer, a bottom bar that swaps fragments into
 * main_meme_container, an upload button and menu entry that open a full-screen upload dialog, and
 * a search entry. The current fragment sits in the public field fragment and the support manager
 * in fragments, both used by MemeUserFragment to push follower lists. A listener on the "Splash"
 * preferences sends the user to SubjectSelection once LOGIN_NAME is removed. On creation
 * adsEnabled is reset to false and then set from the logged-in user's information reply; media
 * players in the static players list are released before each tab change.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.franmontiel.fullscreendialog.FullScreenDialogFragment;
import com.google.android.exoplayer2.Player;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.beldenor.philipp.libro.async.UserInformationAsync;

import java.util.ArrayList;

import me.ibrahimsn.lib.OnItemReselectedListener;
import me.ibrahimsn.lib.OnItemSelectedListener;
import me.ibrahimsn.lib.SmoothBottomBar;

import org.json.JSONException;
import org.json.JSONObject;

public class Memes extends AppCompatActivity {

    public static final String BACK_STACK_ROOT_TAG = "root_fragment";

    private SmoothBottomBar bottomNavigation;
    private FloatingActionButton bottomNavigationUpload;

    public FragmentManager fragments;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public Fragment fragment;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. It reacts
     * only when LOGIN_NAME is removed; a changed value still passes the contains check and is
     * ignored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if(s.equalsIgnoreCase("LOGIN_NAME")) {
                if (!prefs.contains(s)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), SubjectSelection.class));
                            finish();
                        }
                    });
                }
            }
        }
    };

    /**
     * Shared registry of media players; releaseAllPlayers stops, releases and then empties it.
     */
    public static ArrayList<Player> players = new ArrayList<>();

    public static boolean audioMuted = true;

    /**
     * Last bottom bar index that switched content; index 2 restores this as the active item.
     */
    int selection = 0;

    /**
     * Loops over a clone because modifying an ArrayList during a for-each throws
     * ConcurrentModificationException. Each stop and release failure is swallowed separately, so
     * one broken player cannot keep the rest from being released or the list from being cleared.
     */
    public static void releaseAllPlayers() {
        ArrayList<Player> copy = (ArrayList<Player>) players.clone();
        for (Player player : copy) {
            if(player != null) {
                try {
                    player.stop();
                } catch (Throwable throwable) {
                }

                try {
                    player.release();
                } catch (Throwable throwable) {
                }
            }
        }
        players.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memes_main_layout);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        Drawer.addDrawer(this, myToolbar, 4);

        prefs = getSharedPreferences("Splash", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        editor = prefs.edit();

        // Ads stay off until the information reply below confirms them.
        editor.putBoolean("adsEnabled", false);
        editor.commit();

        fragments = getSupportFragmentManager();

        getSupportActionBar().setElevation(0);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigationUpload = findViewById(R.id.bottom_navigation_upload);

        // Indices 0, 1, 3 and 4 build a new fragment. Index 2 reverts the bar to the previous item
        // and returns without changing selection or content.
        bottomNavigation.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelect(int i) {
                switch (i) {

                    case 0:
                        fragment = new MemeFeedFragment();
                        break;
                    case 1:
                        fragment = new MemeTopFragment();
                        break;
                    case 2:
                        bottomNavigation.setActiveItem(selection);
                        return;
                    case 3:
                        fragment = new MemeSearchFragment();
                        break;
                    case 4:
                        fragment = new MemeUserFragment();
                        ((MemeUserFragment) fragment).username = prefs.getString("LOGIN_NAME", "");
                        break;
                }

                selection = i;

                // Releasing before the replace stops playback from the outgoing tab.
                releaseAllPlayers();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No addToBackStack, so tab switches build no back history.
                        fragments.beginTransaction().replace(R.id.main_meme_container, fragment).commit();
                    }
                });
            }
        });

        // Reselecting a tab runs the same mapping, so the tab is rebuilt as a fresh fragment.
        bottomNavigation.setOnItemReselectedListener(new OnItemReselectedListener() {
            @Override
            public void onItemReselect(int i) {
                switch (i) {

                    case 0:
                        fragment = new MemeFeedFragment();
                        break;
                    case 1:
                        fragment = new MemeTopFragment();
                        break;
                    case 2:
                        bottomNavigation.setActiveItem(selection);
                        return;
                    case 3:
                        fragment = new MemeSearchFragment();
                        break;
                    case 4:
                        fragment = new MemeUserFragment();
                        ((MemeUserFragment) fragment).username = prefs.getString("LOGIN_NAME", "");
                        break;
                }

                selection = i;

                releaseAllPlayers();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragments.beginTransaction().replace(R.id.main_meme_container, fragment).commit();
                    }
                });
            }
        });

        bottomNavigationUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FullScreenDialogFragment.Builder(Memes.this)
                        .setTitle("Meme hochladen")
                        .setContent(MemeUploadDialog.class, null)
                        .build()
                        .show(getSupportFragmentManager().beginTransaction(), MemeUploadDialog.TAG);
            }
        });

        fragment = new MemeFeedFragment();
        fragments.beginTransaction().replace(R.id.main_meme_container, fragment).commit();

        // Looks up the logged-in user's own information; ads equal to 1 enables ads and any other
        // value disables them, while a null or non-"OK" reply leaves the false set above.
        UserInformationAsync async = new UserInformationAsync();
        async.username = prefs.getString("LOGIN_NAME", "");
        async.usernameLookup = prefs.getString("LOGIN_NAME", "");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                final JSONObject object = async.response;
                if(object != null) {
                    try {
                        if(object.getString("msg").equalsIgnoreCase("OK")) {
                            int ads = object.getInt("ads");

                            if(ads == 1) {
                                editor.putBoolean("adsEnabled", true);
                            } else {
                                editor.putBoolean("adsEnabled", false);
                            }

                            editor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so a later logout does not start SubjectSelection from a destroyed
        // activity.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Pops one entry when more than one is stacked; otherwise default back handling runs.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.memes_search:
                fragment = new MemeSearchFragment();
                // Unlike the bottom bar, search from the menu is pushed onto the back stack.
                fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, fragment).commit();
                return true;
            case R.id.memes_upload:
                new FullScreenDialogFragment.Builder(Memes.this)
                        .setTitle("Meme hochladen")
                        .setContent(MemeUploadDialog.class, null)
                        .build()
                        .show(getSupportFragmentManager().beginTransaction(), MemeUploadDialog.TAG);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_memes, menu);
        // Icons are tinted white after inflation, so the menu resource's own icon colours are
        // overridden.
        MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        return true;
    }
}
