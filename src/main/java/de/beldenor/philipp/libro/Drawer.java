/*
 * Builds the app's navigation drawer for whichever activity calls addDrawer, and keeps the built
 * drawer, account header and login item in static fields. addDrawer registers a Picasso-based
 * image loader, reads the "Splash" preferences to decide which entries are enabled, puts the login
 * item and seven entries in order, and builds the drawer with a click listener that starts the
 * chosen screen and finishes the current one. The entry objects are static and shared, so each
 * call reassigns their enabled state, and result holds only the drawer from the latest call.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.beldenor.philipp.libro.mod.ModeratorHome;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Drawer {
    /**
     * Must equal, ignoring case, the "version" field of the "tc" JSON in preferences for the
     * trading cards entry to be enabled.
     */
    public static final String CARD_VERSION_SUPPORT = "3";
    /**
     * Reset to false on every addDrawer call, then set from the stored JSON.
     */
    public static boolean versionIsCorrect = false;
    private static Handler mHandler;
    public static AccountHeader headerResult = null;
    /**
     * Used by the click listener to close the drawer it belongs to.
     */
    public static com.mikepenz.materialdrawer.Drawer result;
    /**
     * The login item of the latest addDrawer call.
     */
    public static DrawerLogin loginLayout;
    //Dashboard
    public static PrimaryDrawerItem dash = new PrimaryDrawerItem()
            .withIdentifier(0).withName("Dashboard").withIcon(R.drawable.ic_book_black_24dp).withIconTintingEnabled(true);
    //Soundboard
    public static PrimaryDrawerItem soundboard = new PrimaryDrawerItem()
            .withIdentifier(1).withName("Soundboard").withIcon(R.drawable.ic_music_note_black_24dp).withIconTintingEnabled(true);
    //Timetable
    public static PrimaryDrawerItem stundenplan = new PrimaryDrawerItem()
            .withIdentifier(2).withName("Stundenplan").withIcon(R.drawable.ic_baseline_table_chart_24px).withIconTintingEnabled(true);

    /**
     * Identifiers are 0, 1, 2, 4, 7, 5 and 6 and are not in list order; addDrawer's current
     * argument is passed to withSelectedItem to mark the entry to show selected.
     */
    public static PrimaryDrawerItem memes = new PrimaryDrawerItem()
            .withIdentifier(4).withName("Memes").withIcon(R.drawable.ic_alien_black_24dp).withIconTintingEnabled(true);

    public static PrimaryDrawerItem chats = new PrimaryDrawerItem()
            .withIdentifier(7).withName("Chats").withIcon(R.drawable.ic_chat_black_24dp).withIconTintingEnabled(true);

    public static PrimaryDrawerItem mod = new PrimaryDrawerItem()
            .withIdentifier(5).withName("Moderieren").withIcon(R.drawable.ic_mode_edit_black_24dp).withIconTintingEnabled(true);

    public static PrimaryDrawerItem tradingcards = new PrimaryDrawerItem()
            .withIdentifier(6).withName("Sammelkarten").withIcon(R.drawable.ic_baseline_crop_portrait_24px).withIconTintingEnabled(true);

    /**
     * The first call starts a background HandlerThread named "fonts"; later calls reuse its
     * handler.
     */
    private static Handler getHandlerThreadHandler() {
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
        return mHandler;
    }

    /**
     * current is the identifier of the entry for the calling screen. Every call rebuilds the
     * header and drawer from the current preferences.
     */
    public static void addDrawer(AppCompatActivity activity, Toolbar toolbar, int current) {
        //Initalisieren der Bildverwaltung
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            //Bild laden
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                //Bild von URI runterladen mit Platzhalter und Speichercache ausschalten
                Picasso.get().load(uri).placeholder(R.mipmap.ic_launcher_round).error(R.mipmap.ic_launcher_round).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
            }

            //Bild laden
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                // The tagged variant defers to the library's base class and does not go through
                // the Picasso call above.
                super.set(imageView, uri, placeholder, tag);
            }

            //Picasso bricht das eventuell noch nicht fertige Laden eines Bildes ab
            @Override
            public void cancel(ImageView imageView) {
                // Cancels a pending Picasso load so a recycled ImageView does not get a stale
                // picture.
                Picasso.get().cancelRequest(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx) {
                return super.placeholder(ctx);
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                return super.placeholder(ctx, tag);
            }
        });

        // "Splash" preferences hold the login name and the "tc" JSON that gate the entries below.
        SharedPreferences getPref = activity.getSharedPreferences("Splash", Context.MODE_PRIVATE);
        versionIsCorrect = false;
        try {
            // A missing "tc" key yields "{}", so getString("version") throws JSONException and
            // versionIsCorrect stays false.
            JSONObject jsonObject = new JSONObject(getPref.getString("tc", "{}"));
            versionIsCorrect = jsonObject.getString("version").equalsIgnoreCase(CARD_VERSION_SUPPORT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!versionIsCorrect)
            tradingcards = tradingcards.withEnabled(false);

        // One non-clickable profile: the login name, or a fallback text when none is stored, as
        // the email line, and a profile picture address built from that name.
        headerResult = new AccountHeaderBuilder()
                .withActivity(activity)
                .withSelectionListEnabledForSingleProfile(false)
                .addProfiles(
                        new ProfileDrawerItem()
                                .withName("Libro")
                                .withEmail(getPref.getString("LOGIN_NAME", "Kein Libro Pass\u2122"))
                                .withIcon("https://app.example/api/profilepics/" + getPref.getString("LOGIN_NAME", "") + ".png")
                                .withIdentifier(1)
                ).withProfileImagesClickable(false)
                .withCompactStyle(true)
                .build();

        // Every entry except Dashboard and Soundboard needs a stored LOGIN_NAME; trading cards
        // also need the matching card version, which overrides the earlier version-only setting.
        memes = memes.withEnabled(getPref.contains("LOGIN_NAME"));
        stundenplan = stundenplan.withEnabled(getPref.contains("LOGIN_NAME"));
        mod = mod.withEnabled(getPref.contains("LOGIN_NAME"));
        chats = chats.withEnabled(getPref.contains("LOGIN_NAME"));
        tradingcards = tradingcards.withEnabled(versionIsCorrect && getPref.contains("LOGIN_NAME"));
        //Alle Drawer items
        ArrayList<IDrawerItem> items = new ArrayList<>();

        // The login item is always first; it is stored in loginLayout in the same expression that
        // adds it.
        items.add(loginLayout = new DrawerLogin(activity, getPref.contains("LOGIN_NAME")));
        items.add(dash);
        items.add(soundboard);
        items.add(stundenplan);

        items.add(tradingcards);
        items.add(memes);
        items.add(chats);
        items.add(mod);


        result = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withSelectedItem(current)
                .addDrawerItems(items.toArray(new IDrawerItem[items.size()]))
                .withStickyFooterShadow(false)
                .withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        // The drawer is closed first; the login item matches none of the
                        // comparisons below, so clicking it only closes the drawer and suppresses
                        // the transition.
                        result.closeDrawer();
                        if (iDrawerItem.equals(dash)) {
                            //Wenn dash gedrückt dann neue Intent und Aktuelles schließen
                            activity.startActivity(new Intent(activity.getApplicationContext(), DashboardActivity.class));
                            // Finishing the current screen means each drawer jump replaces the
                            // screen instead of stacking on top of it.
                            activity.finish();
                        }
                        if (iDrawerItem.equals(soundboard)) {
                            //Wenn soundboard gedrückt dann neue Intent und Aktuelles schließen
                            activity.startActivity(new Intent(activity.getApplicationContext(), Soundboard.class));
                            activity.finish();
                        }
                        if (iDrawerItem.equals(stundenplan)) {
                            //Wenn stundenplan gedrückt dann neue Intent und Aktuelles schließen
                            activity.startActivity(new Intent(activity.getApplicationContext(), TimeTable.class));
                            activity.finish();
                        }
                        if (iDrawerItem.equals(tradingcards)) {
                            Intent intent = new Intent(activity.getApplicationContext(), CardOverview.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                        if (iDrawerItem.equals(memes)) {
                            //Wenn memes gedrückt dann neue Intent und Aktuelles schließen
                            activity.startActivity(new Intent(activity.getApplicationContext(), Memes.class));
                            activity.finish();
                        }
                        if (iDrawerItem.equals(chats)) {
                            //Wenn chats gedrückt dann neue Intent und Aktuelles schließen
                            activity.startActivity(new Intent(activity.getApplicationContext(), ChatOverviewActivity.class));
                            activity.finish();
                        }
                        if (iDrawerItem.equals(mod)) {
                            //Wenn mod gedrückt dann neue Intent und Aktuelles schließen
                            activity.startActivity(new Intent(activity.getApplicationContext(), ModeratorHome.class));
                            activity.finish();
                        }
                        //Keine Übergangsanimation
                        activity.overridePendingTransition(0, 0);
                        // Returning true marks the click as handled, so the library does not run
                        // its own default handling for the item.
                        return true;
                    }
                })
                .withAccountHeader(headerResult)
                .build();

    }

}
