/*
 * Shows one meme in detail. It loads the meme's JSON for pid, first from a SharedPreferences cache
 * and then from the server, turns it into a Meme with parseMeme, and paints every view in
 * refreshMemeView. The screen supports liking by button or double tap, sharing, opening comments,
 * the likers list and the publisher's profile, and deletion for the publisher. Video memes play in
 * an ExoPlayer that is also registered in the activity's shared Memes.players list and follows the
 * shared Memes.audioMuted flag. Server calls run on the AsyncTask thread pool, and view work from
 * their callbacks is posted to the UI thread; the view is repainted whenever the activity's back
 * stack changes.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.beldenor.philipp.libro.async.DeleteMemeAsync;
import de.beldenor.philipp.libro.async.LikeMemeAsync;
import de.beldenor.philipp.libro.async.MemeInformationAsync;
import de.beldenor.philipp.libro.obj.Badge;
import de.beldenor.philipp.libro.obj.Meme;
import de.beldenor.philipp.libro.utils.UsernameSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MemeViewFragment extends Fragment {
    /**
     * Creates the fragment with an empty arguments bundle. Nothing in this class reads the
     * arguments, so the meme to show has to be handed over through the public pid field.
     */
    public static MemeViewFragment newInstance() {
        MemeViewFragment fragment = new MemeViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Id of the meme to show. onCreateView uses it at once for the cache key and the server
     * request, so it must be assigned before the fragment's view is created.
     */
    public int pid;
    /**
     * Latest parsed meme, replaced on every successful parse. refreshMemeView does nothing while
     * it is null, and the field outlives the view, so a re-created view can be painted straight
     * away.
     */
    public Meme meme;
    public TextView username;
    public ImageView contentBack;
    public RecyclerView badgeRecycler;
    public ImageView content;
    public TextView contentText;
    public ImageView audioView;
    public TextView description;
    public TextView date;
    public TextView likes;
    public TextView commentHint;
    public ImageView likeView;
    public ImageView shareView;
    public ImageView likeOverview;
    public ImageView commentView;
    public ImageView userPb;
    public CardView imageCard;
    public PlayerView contentVideo;
    public ImageButton optionsButton;
    /**
     * Player for mp4 memes. While alive it is also listed in Memes.players, and it is released
     * both when refreshMemeView replaces it and in onDestroyView.
     */
    public SimpleExoPlayer player;
    MemeFeedAdapter adapter;
    AdView adView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Requests the meme's details on a pool thread; futurerun reads the filled-in response field.
     * Only a reply whose msg equals "OK", ignoring case, is cached and shown, so a null response
     * or an error reply leaves whatever is already on screen.
     */
    public void loadMeme() {
        MemeInformationAsync async = new MemeInformationAsync();
        async.pid = pid;
        async.username = sp.getString("LOGIN_NAME", "");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject obj = async.response;
                if (obj != null) {
                        try {
                            if (obj.has("msg") && obj.getString("msg").equalsIgnoreCase("OK")) {
                                // The whole reply is stored, msg included, because loadCachedMeme
                                // checks that same field before trusting the cache. commit()
                                // finishes the write before the view is refreshed.
                                editor.putString("meme_"+pid+"_cache",obj.toString());
                                editor.commit();
                                parseMeme(obj);
                                refreshMemeView();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Builds a new Meme and assigns it to meme only at the end. A JSONException on any required
     * key (publisher, id, url, description, date, comments, likes, liked) therefore keeps the
     * previous meme. userbadges is the only optional key.
     */
    public void parseMeme(JSONObject obj) {
        try {
            String publisher = obj.getString("publisher");
            int id = obj.getInt("id");
            String url = obj.getString("url");
            String description = obj.getString("description");
            String date = obj.getString("date");
            int comments = obj.getInt("comments");
            int likes = obj.getInt("likes");
            boolean liked = obj.getBoolean("liked");
            ArrayList<Badge> badgesMeme = new ArrayList<>();
            if(obj.has("userbadges")) {
                // userbadges is a comma-separated list, and each name is trimmed, so "a, b" gives
                // "a" and "b". Any name for which Badge reports a null type is dropped rather than
                // shown.
                String[] badges = obj.getString("userbadges").split(",");
                for(String badgeName : badges) {
                    Badge b = new Badge(badgeName.trim());
                    if(b.getType()!=null) {
                        badgesMeme.add(b);
                    }
                }
            }
            Meme m = new Meme();
            m.setId(id);
            m.setBadges(badgesMeme);
            m.setDate(date);
            m.setDescription(description);
            m.setLiked(liked);
            m.setPublisher(publisher);
            m.setUrl(url);
            m.setLikes(likes);
            m.setCommentAmount(comments);
            meme = m;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the last OK reply that loadMeme stored for this pid. With no cache entry the default
     * "{}" has no msg, so nothing is parsed and the view waits for the server. A corrupt entry
     * only logs its JSONException.
     */
    public void loadCachedMeme() {
        String json = sp.getString("meme_"+pid+"_cache", "{}");
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("msg") && obj.getString("msg").equalsIgnoreCase("OK")) {
                parseMeme(obj);
                refreshMemeView();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Paints every view from meme. The work is posted to the UI thread because this is also called
     * from server callbacks and from the back stack listener. Without an activity nothing happens.
     * It runs several times per view, so each listener is set again each time and the video branch
     * replaces its earlier player.
     */
    public void refreshMemeView() {
        if(meme==null)
            return;
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String publisher = meme.getPublisher();
                    int id = meme.getId();
                    String url = meme.getUrl();
                    String description = meme.getDescription();
                    // Java-style escape sequences in the description are turned back into real
                    // characters, for example a backslash followed by n becomes a line break.
                    description = StringEscapeUtils.unescapeJava(description);
                    String date = meme.getDate();
                    boolean liked = meme.isLiked();
                    int likes = meme.getLikes();
                    int comments = meme.getCommentAmount();
                    ArrayList<Badge> badges = meme.getBadges();
                    username.setText(publisher);

                    // Each refresh gives the badge row a fresh adapter and a horizontal layout
                    // manager. A null list leaves the previous row untouched.
                    if(badges!=null) {
                        UserBadgeAdapter badgeAdapter = new UserBadgeAdapter(badges);
                        badgeRecycler.setAdapter(badgeAdapter);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                        badgeRecycler.setLayoutManager(linearLayoutManager);
                    }
                    // The description text starts with the publisher's name and a space. That span
                    // opens the profile when tapped, just like the username view.
                    SpannableString textName = new SpannableString(meme.getPublisher()+" ");
                    textName.setSpan(new UsernameSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            openProfile(meme);
                        }
                    },0, textName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(textName);
                    builder.append(description);
                    MemeViewFragment.this.description.setText(builder);
                    // The options button appears only when the publisher equals the stored login
                    // name exactly. INVISIBLE keeps its space in the layout for everyone else.
                    if(publisher.equals(sp.getString("LOGIN_NAME", ""))) {
                        optionsButton.setVisibility(View.VISIBLE);
                    } else {
                        optionsButton.setVisibility(View.INVISIBLE);
                    }
                    optionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu menu = new PopupMenu(getContext(), optionsButton);
                            menu.getMenuInflater().inflate(R.menu.meme_options_menu, menu.getMenu());
                            menu.show();
                            // Delete is the only entry handled, and it asks for confirmation
                            // before any request is sent. Returning false leaves the menu event
                            // unconsumed.
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if(item.getItemId()==R.id.action_delete) {
                                        new AlertDialog.Builder(getContext())
                                                .setMessage("Du löschst hiermit das ausgewählte Meme und die dazugehörigen Infos, wie Kommentare und Likes.")
                                                .setTitle("Meme löschen")
                                                .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Deletion sends the stored login name, the password
                                                        // and the meme id. On an OK reply a toast appears
                                                        // and this fragment is popped off the activity's
                                                        // back stack. Any other reply, or none at all, only
                                                        // shows a failure toast.
                                                        DeleteMemeAsync async = new DeleteMemeAsync();
                                                            async.name = sp.getString("LOGIN_NAME", "");
                                                            async.password = sp.getString("LOGIN_PASS", "");
                                                            async.pid = meme.getId();
                                                            async.futurerun = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    JSONObject resp = async.response;
                                                                    try {
                                                                        if(resp!=null&&resp.optString("msg").equalsIgnoreCase("OK")) {
                                                                            if(getActivity()!=null)
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // popBackStackImmediate leaves this screen at once,
                                                                                    // since the meme it shows no longer exists on the
                                                                                    // server.
                                                                                    Toast.makeText(getActivity(),"Meme gelöscht!", Toast.LENGTH_LONG).show();
                                                                                    ((Memes)getActivity()).fragments.popBackStackImmediate();
                                                                                }
                                                                            });
                                                                        } else {
                                                                            if(getActivity()!=null)
                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        Toast.makeText(getActivity(),"Meme konnte nicht gelöscht werden", Toast.LENGTH_LONG).show();
                                                                                    }
                                                                                });
                                                                        }
                                                                    } catch(Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            };
                                                            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    }
                                                })
                                                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).show();
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                    // A liked meme gets the filled icon tinted with the accent colour. likeMeme
                    // sets the same two icon states.
                    if(liked) {
                        likeView.setImageResource(R.drawable.ic_liked);
                        ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                    } else {
                        likeView.setImageResource(R.drawable.ic_not_liked);
                        ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(getResources().getColor(R.color.memeIconColor)));
                    }
                    // The description line is hidden when the unescaped text is empty or blank.
                    // The text-meme branch below hides it anyway.
                    if(description.trim().isEmpty()) {
                        MemeViewFragment.this.description.setVisibility(View.GONE);
                    } else {
                        MemeViewFragment.this.description.setVisibility(View.VISIBLE);
                    }
                    Date dateDate = null;
                    // The stored date must match day.month.year with 24-hour time. A value that
                    // fails to parse leaves dateDate null and shows the fallback message instead
                    // of an age.
                    final SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    try {
                        dateDate = parser.parse(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(dateDate!=null) {
                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.setTime(dateDate);

                        GregorianCalendar cnow = new GregorianCalendar();
                        long time = calendar.getTimeInMillis();
                        long tnow = cnow.getTimeInMillis();
                        // Each unit is the age cut down to whole units, and the first unit under
                        // its limit wins. For an age of 90 000 ms, sec = 90 fails the under-60
                        // test and min = 1 passes, so the label reads "1 Minute". Only an exact 1
                        // takes the singular form, so 0 uses the plural. Ages of 14 days or more
                        // show the absolute upload day instead.
                        long diff = tnow-time;
                        long sec = diff/1000;
                        long min = diff/60000;
                        long hours = diff/3600000;
                        long days = diff/86400000;
                        boolean did = false;
                        String text = "";
                        if(sec<60) {
                            text = (sec==1)?sec+" Sekunde":sec+" Sekunden";
                            did = true;
                        }
                        if(min<60&&!did) {
                            text = (min==1)?min+" Minute":min+" Minuten";
                            did = true;
                        }
                        if(hours<24&&!did) {
                            text = (hours==1)?hours+" Stunde":hours+" Stunden";
                            did = true;
                        }
                        if(days<14&&!did) {
                            text = (days==1)?days+" Tag":days+" Tagen";
                            did = true;
                        }
                        if(!did) {
                            SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
                            MemeViewFragment.this.date.setText("Hochgeladen am "+formatDate.format(calendar.getTime()));
                        } else {
                            MemeViewFragment.this.date.setText("Hochgeladen vor "+text);
                        }

                    } else {
                        MemeViewFragment.this.date.setText("Keine Ahnung wann's hochgeladen wurde, is auch egal");
                    }
                    MemeViewFragment.this.date.setVisibility(View.VISIBLE);
                    // Zero or fewer likes hide the count, and exactly one uses the singular label.
                    // likeMeme repeats the same rule when a like reply arrives.
                    if(likes<=0) {
                        MemeViewFragment.this.likes.setVisibility(View.GONE);
                    } else if(likes==1) {
                        MemeViewFragment.this.likes.setVisibility(View.VISIBLE);
                        MemeViewFragment.this.likes.setText(likes+" Like");
                    } else {
                        MemeViewFragment.this.likes.setVisibility(View.VISIBLE);
                        MemeViewFragment.this.likes.setText(likes+" Likes");
                    }
                    // The comment hint follows the same pattern: hidden at zero, a fixed
                    // single-comment label at one, and the count inside the label above one.
                    if(comments<=0) {
                        MemeViewFragment.this.commentHint.setVisibility(View.GONE);
                    } else {
                        if(comments==1) {
                            MemeViewFragment.this.commentHint.setVisibility(View.VISIBLE);
                            MemeViewFragment.this.commentHint.setText("Kommentar ansehen");
                        } else {
                            MemeViewFragment.this.commentHint.setVisibility(View.VISIBLE);
                            MemeViewFragment.this.commentHint.setText("Alle "+comments+" Kommentare ansehen");
                        }

                    }
                    // The like button passes always=false, so it toggles. A double tap passes
                    // always=true, so it can only like, and it also plays the heart overlay.
                    likeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            likeMeme(meme, false, false);
                        }
                    });
                    shareView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareMeme(meme);
                        }
                    });
                    MemeViewFragment.this.likes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openLikedView(meme);
                        }
                    });
                    commentHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openCommentsView(meme);
                        }
                    });
                    commentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openCommentsView(meme);
                        }
                    });
                    // A double tap on the image likes the meme, and single taps do nothing. The
                    // video branch adds the same handler to the surrounding card, because the
                    // image is hidden once the video plays.
                    content.setOnClickListener(new DoubleClickListener() {
                        @Override
                        public void onSingleClick(View v) {

                        }

                        @Override
                        public void onDoubleClick(View v) {
                            likeMeme(meme, true, true);
                        }
                    });
                    username.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProfile(meme);
                        }
                    });
                    // The media kind comes from substrings of url, checked in order, so a name
                    // containing both "gif" and "mp4" is treated as a GIF. Anything matching none
                    // of the three is loaded as a still image with Picasso. url is relative to the
                    // server's meme folder.
                    if(url.contains("gif")) {
                        Glide.with(getContext())
                                .asGif()
                                .load("https://memeapp.example/api/memes/" + url)
                                .placeholder(R.drawable.meme_loading)
                                .error(R.drawable.meme_failed)
                                .into(content);
                    } else if(url.contains("text")) {
                        // A text meme shows its description as the content itself, so the separate
                        // description line is hidden. The image stays INVISIBLE rather than GONE,
                        // so it keeps its space.
                        content.setVisibility(View.INVISIBLE);
                        content.setImageResource(R.drawable.meme_loading);
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(description);
                        MemeViewFragment.this.description.setVisibility(View.GONE);
                        contentBack.setVisibility(View.INVISIBLE);
                    } else if(url.contains("mp4")) {
                        // Until the first frame is ready, the loading image stays visible and the
                        // video view is INVISIBLE. The listener below swaps them over.
                        content.setVisibility(View.VISIBLE);
                        content.setImageResource(R.drawable.meme_loading);
                        contentText.setVisibility(View.GONE);
                        contentVideo.setVisibility(View.INVISIBLE);
                        audioView.setVisibility(View.VISIBLE);
                        Uri mediaUri = Uri.parse("https://memeapp.example/api/memes/"+url);
                        // This method runs again after the cache load, after the server reply and
                        // on every back stack change. The previous player is therefore stopped,
                        // released and dropped from the shared list before a new one is made;
                        // otherwise earlier players would keep playing and stay listed.
                        if(player!=null) {
                            player.stop();
                            player.release();
                            Memes.players.remove(player);
                        }
                        player = ExoPlayerFactory.newSimpleInstance(getContext());
                        contentVideo.setPlayer(player);
                        Memes.players.add(player);
                        // Media is fetched with a plain progressive source built from the full
                        // URL, with a user agent derived from the context.
                        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "Libro"));
                        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri);
                        player.prepare(videoSource);
                        // hasstarted limits the swap from loading image to video, the WRAP_CONTENT
                        // height and the initial volume to the first time playback is ready. Later
                        // READY states, for example after rebuffering in a repeating loop, change
                        // nothing. Volume is either 0 or 1, depending on the shared mute flag.
                        player.addListener(new Player.EventListener() {
                            boolean hasstarted = false;
                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                if(playWhenReady&&playbackState==Player.STATE_READY&&!hasstarted) {
                                    hasstarted = true;
                                    content.setVisibility(View.GONE);
                                    contentVideo.setVisibility(View.VISIBLE);
                                    ViewGroup.LayoutParams params = contentVideo.getLayoutParams();
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    contentVideo.setLayoutParams(params);
                                    if(Memes.audioMuted) {
                                        player.setVolume(0);
                                    } else {
                                        player.setVolume(1);
                                    }
                                }
                            }
                        });
                        // Playback controls are hidden, and the clip loops and starts as soon as
                        // it is ready. setUserVisibleHint can pause it later.
                        contentVideo.setUseController(false);
                        player.setRepeatMode(Player.REPEAT_MODE_ALL);
                        player.setPlayWhenReady(true);
                        // The mute button flips the flag shared through Memes, so the choice
                        // carries over to other videos. This player's volume changes at once;
                        // other players read the flag when they first become ready.
                        audioView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Memes.audioMuted = !Memes.audioMuted;
                                updateMuteView();
                                if(Memes.audioMuted) {
                                    player.setVolume(0);
                                } else {
                                    player.setVolume(1);
                                }
                            }
                        });
                        imageCard.setOnClickListener(new DoubleClickListener() {
                            @Override
                            public void onSingleClick(View v) {

                            }

                            @Override
                            public void onDoubleClick(View v) {
                                likeMeme(meme, true, true);
                            }
                        });
                    } else {
                        Picasso.get()
                                .load("https://memeapp.example/api/memes/"+url)
                                .placeholder(R.drawable.meme_loading)
                                .error(R.drawable.meme_failed)
                                .into(content);
                    }
                    // The publisher's picture is looked up by name with the NO_CACHE memory
                    // policy, so a changed picture appears on the next refresh. Any load failure
                    // shows the blank picture.
                    Picasso.get()
                            .load("https://memeapp.example/api/profilepics/" + publisher + ".png")
                            .placeholder(R.drawable.blank_pb)
                            .error(R.drawable.blank_pb)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(userPb);
                }
            });
        }
    }
    /**
     * Sets the speaker icon to match Memes.audioMuted. It is called after every mute toggle.
     */
    public void updateMuteView() {
        if(Memes.audioMuted) {
            audioView.setImageResource(R.drawable.ic_volume_off_black_24dp);
        } else {
            audioView.setImageResource(R.drawable.ic_volume_up_black_24dp);
        }
    }
    /**
     * sp is the "Splash" preferences file, holding the login name and password, the ad flag and
     * the meme caches. It is set in onCreateView, so nothing that reads it may run before that.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Kept so that onDestroyView can unregister the same listener instance.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters. The listener is registered first, then sp and editor are set, then
        // the views are looked up, and only after that is anything painted, because
        // refreshMemeView and loadCachedMeme need both. Every later back stack change, such as
        // returning from the comments screen, repaints the view.
        View v = inflater.inflate(R.layout.content_meme_view_fragment, container, false);
        ((Memes)getActivity()).fragments.addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshMemeView();
            }
        });
        sp = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sp.edit();
        username = v.findViewById(R.id.meme_username);
        badgeRecycler = v.findViewById(R.id.meme_badges);
        content = v.findViewById(R.id.meme_content);
        contentText = v.findViewById(R.id.meme_text_content);
        contentVideo = v.findViewById(R.id.meme_content_video);
        contentBack = v.findViewById(R.id.meme_content_bck);
        description = v.findViewById(R.id.meme_desc);
        date = v.findViewById(R.id.meme_date);
        likeView = v.findViewById(R.id.meme_like);
        shareView = v.findViewById(R.id.meme_share);
        audioView = v.findViewById(R.id.meme_audio);
        likeOverview = v.findViewById(R.id.meme_content_like_overview);
        likes = v.findViewById(R.id.meme_likes);
        commentHint = v.findViewById(R.id.meme_comment_hint);
        commentView = v.findViewById(R.id.meme_comment);
        optionsButton = v.findViewById(R.id.meme_options);
        imageCard = v.findViewById(R.id.meme_content_c);
        userPb = v.findViewById(R.id.meme_profile_pic);
        adView = v.findViewById(R.id.adViewMemeItem);
        // A meme kept from before the view was last destroyed is painted immediately. The cached
        // copy and then the server reply each repaint it as they arrive.
        if(meme!=null) {
            refreshMemeView();
        }
        loadCachedMeme();
        loadMeme();
        // Ads load unless "adsEnabled" is stored as false; a missing flag counts as true. A failed
        // ad load hides the ad view so it takes up no space.
        if(sp.getBoolean("adsEnabled",true)) {
            MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    if(getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adView.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {

                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }

        return v;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("MemeViewFragment", "onAttach");
    }
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MemeViewFragment", "onDetach");
    }
    /**
     * Unregisters the back stack listener so later back stack changes no longer repaint this view.
     * It also stops and releases the view's player, drops it from the shared list and clears
     * player, so the next view starts without one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((Memes)getActivity()).fragments.removeOnBackStackChangedListener(backStackListener);
        if(contentVideo.getPlayer()!=null) {
            contentVideo.getPlayer().stop();
            contentVideo.getPlayer().release();
            Memes.players.remove(player);
            player = null;
        }
    }
    /**
     * Each open method stores the new fragment in the activity's fragment field and hands it the
     * meme id or the publisher name through a public field. It then replaces the main container
     * and adds the change to the back stack, so pressing back returns here and triggers a repaint.
     */
    public void openCommentsView(Meme meme) {
        ((Memes)getActivity()).fragment = new MemeCommentDialog();
        ((MemeCommentDialog)((Memes)getActivity()).fragment).pid = meme.getId();
        ((Memes)getActivity()).fragments.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.main_meme_container, ((Memes)getActivity()).fragment)
                .commit();
    }
    /**
     * Opens the list of users who liked this meme, keyed by the meme id.
     */
    public void openLikedView(Meme meme) {
        ((Memes)getActivity()).fragment = new MemeLikedFragment();
        ((MemeLikedFragment)((Memes)getActivity()).fragment).pid = meme.getId();
        ((Memes)getActivity()).fragments.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.main_meme_container, ((Memes)getActivity()).fragment)
                .commit();
    }
    /**
     * Opens the publisher's profile, keyed by the publisher name rather than an id.
     */
    public void openProfile(Meme meme) {
        ((Memes)getActivity()).fragment = new MemeUserFragment();
        ((MemeUserFragment)((Memes)getActivity()).fragment).username = meme.getPublisher();
        ((Memes)getActivity()).fragments.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.main_meme_container, ((Memes)getActivity()).fragment)
                .commit();
    }
    /**
     * Shares a plain-text link built from the meme id through the system chooser, so any app that
     * accepts text can receive it.
     */
    public void shareMeme(Meme meme) {
        String shareText = "https://memeapp.example/m.php?i="+meme.getId();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,"Libro Meme teilen"));
    }

    /**
     * Likes or unlikes meme and updates the button before the request is sent, so the tap shows at
     * once. With animation, the overlay heart plays like_in; 500 ms later the same animation runs
     * reversed through ReverseInterpolator and hides the overlay when it ends. On an OK reply, the
     * server's like count and the new liked state are stored in meme, and the label and icon are
     * set again on the UI thread.
     */
    public void likeMeme(Meme meme, boolean always, boolean animation) {
        if(animation) {
            likeOverview.setVisibility(View.VISIBLE);
            Animation likeInAnimation;
            likeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.like_in);
            likeOverview.startAnimation(likeInAnimation);
            // Timer fires on its own thread, so the fade-out is posted to the UI thread. It is
            // skipped if the fragment lost its activity during those 500 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if(getActivity()!=null
                    ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Animation likeOutAnimation;
                                likeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.like_in);
                                likeOutAnimation.setInterpolator(new ReverseInterpolator());
                                likeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    likeOverview.clearAnimation();
                                                    likeOverview.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                likeOverview.clearAnimation();
                                likeOverview.startAnimation(likeOutAnimation);
                            }
                        });
                    }
                }
            },500);
        }
        LikeMemeAsync async = new LikeMemeAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.pid = meme.id;
        // like is cleared only when the meme is already liked and always is false. A double tap
        // passes always=true and so can never unlike.
        if(meme.isLiked()&&!always)
            async.like=false;

        if (async.like) {
            likeView.setImageResource(R.drawable.ic_liked);
            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        } else {
            likeView.setImageResource(R.drawable.ic_not_liked);
            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(getResources().getColor(R.color.memeIconColor)));
        }
        // The button pulses on every call, whether the result is a like or an unlike.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.like_in_opacity_full);
        likeView.startAnimation(anim);
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject obj = async.response;
                if (obj != null) {
                        try {
                            if (obj.has("msg")&&obj.getString("msg").equalsIgnoreCase("OK")) {
                                // meme changes only after a successful reply, so a later
                                // refreshMemeView paints the server's state rather than the
                                // guessed one.
                                final int likes = obj.getInt("likes");
                                meme.setLiked(async.like);
                                meme.setLikes(likes);
                                if(getActivity()!=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(likes<=0) {
                                            MemeViewFragment.this.likes.setVisibility(View.GONE);
                                        } else if(likes==1) {
                                            MemeViewFragment.this.likes.setVisibility(View.VISIBLE);
                                            MemeViewFragment.this.likes.setText(likes+" Like");
                                        } else {
                                            MemeViewFragment.this.likes.setVisibility(View.VISIBLE);
                                            MemeViewFragment.this.likes.setText(likes+" Likes");
                                        }
                                        if (async.like) {
                                            likeView.setImageResource(R.drawable.ic_liked);
                                            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                                        } else {
                                            likeView.setImageResource(R.drawable.ic_not_liked);
                                            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(getResources().getColor(R.color.memeIconColor)));
                                        }
                                    }
                                });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Tells single taps from double taps by time: a tap less than 300 ms after the previous one
     * counts as a double. After a double tap, lastClickTime is reset to 0 so a third quick tap
     * starts a new pair. For taps at T, T+200 and T+350 ms, the calls are single, double, then
     * single.
     */
    public abstract class DoubleClickListener implements View.OnClickListener{
        private static final long DOUBLE_CLICK_TIME_DELTA = 300;
        long lastClickTime = 0;
        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
                clickTime = 0;
            } else {
                onSingleClick(v);
            }
            lastClickTime = clickTime;
        }
        public abstract void onSingleClick(View v);
        public abstract void onDoubleClick(View v);
    }

    /**
     * Resumes the video when the fragment becomes visible to the user and pauses it when it is
     * hidden, using the player attached to the video view. Non-video memes have no player, so
     * nothing happens.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            if(contentVideo.getPlayer()!=null) {
                contentVideo.getPlayer().setPlayWhenReady(true);
            }
        } else {
            if(contentVideo.getPlayer()!=null) {
                contentVideo.getPlayer().setPlayWhenReady(false);
            }
        }
    }

    /**
     * Runs an animation backwards: an input of 0.25 gives 0.75, and 1 gives 0. like_in therefore
     * plays from its end state back to its start, which is used to fade the like overlay out.
     */
    public class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float paramFloat) {
            return Math.abs(1.0f -paramFloat);
        }
    }
}
