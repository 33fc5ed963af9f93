/*
 * Feeds a RecyclerView with memes, native ads and video memes from one list, and picks a row type
 * for each item from its id and url. Binding fills the meme_item layout, wires taps to like,
 * share, comment, profile and delete actions, and turns the upload date into a German relative
 * time. Likes and deletes run as background tasks. Their futurerun callback reads the JSON
 * response and posts view updates back through runOnUiThread. Navigation and shared state go
 * through the hosting Memes activity: its fragment field, its fragment manager, the static
 * audioMuted flag and the players list. A Toro container drives video rows through the ToroPlayer
 * methods of VideoViewHolder.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.beldenor.philipp.libro.async.DeleteMemeAsync;
import de.beldenor.philipp.libro.async.LikeMemeAsync;
import de.beldenor.philipp.libro.obj.Badge;
import de.beldenor.philipp.libro.obj.Meme;
import de.beldenor.philipp.libro.utils.OnBottomReachedListener;
import de.beldenor.philipp.libro.utils.UsernameSpan;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its context to be a Memes activity. The click handlers, the delete callback and the
 * layout listener all cast it to reach the shown fragment and the fragment manager.
 */
public class MemeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list that getItemCount and every bind read directly. An item with id -1 is an ad
     * slot rather than a meme.
     */
    public List<Meme> memes;
    /**
     * Optional. When it is null, reaching the last row does nothing.
     */
    OnBottomReachedListener onBottomReachedListener;
    private AppCompatActivity context;

    /**
     * Stores the given list itself, not a copy, so later changes the caller makes to that list are
     * what the adapter shows.
     */
    public MemeFeedAdapter(AppCompatActivity context, List<Meme> memes) {
        this.memes = memes;
        this.context = context;
    }

    /**
     * Only bottoms reached after this call are reported, so set it before rows are bound.
     */
    public void setOnBottomReachedListener(
            OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    /**
     * Maps the view type from getItemViewType to a holder. Types 0 and 2 both inflate meme_item,
     * and 2 gets the video-capable subclass. Every other value, in practice 1, inflates the ad
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_item, parent, false);
            return new ViewHolder(view);
        }else if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_item, parent, false);
            return new VideoViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_ad_item, parent, false);
            return new AdViewHolder(view);
        }
    }

    /**
     * Returns 1 for the ad placeholder id -1, 2 when the url contains "mp4" anywhere, and 0
     * otherwise. The test is a substring match, so "abc.mp4" and "mp4x.png" both become 2. The id
     * check comes first, so an ad entry's url is never read.
     */
    @Override
    public int getItemViewType(int position) {
        if (memes.get(position).getId() == -1) {
            return 1;
        } else {
            if (memes.get(position).url.contains("mp4")) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    /**
     * Ad rows start a native ad request on every bind. Meme rows get their texts, counters, icons,
     * click handlers and media from the Meme at this position.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding the final row is the signal to load more. With 10 memes this fires when position
        // 9 is bound, and again each time that row is bound.
        if(position == memes.size()-1){
            if(onBottomReachedListener !=  null)onBottomReachedListener.onBottomReached(position);
        }

        // Marks the holder so RecyclerView does not hand it to another position while this flag is
        // off.
        holder.setIsRecyclable(false);

        // The Splash preferences hold the login name and password that the options button check
        // and the delete request use.
        SharedPreferences sp = context.getSharedPreferences("Splash", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Meme meme = memes.get(position);
        // Ad row: getItemViewType returned 1 for this id, so the holder is an AdViewHolder.
        if (meme.getId() == -1) {
            //ad
            AdLoader.Builder builder = new AdLoader.Builder(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            // The loaded ad arrives in this listener. It casts the holder captured at bind time
            // and applies a template style whose main background is the app's backgroundColor.
            AdLoader adloader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    //draw ad
                    AdViewHolder viewHolder = (AdViewHolder) holder;
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(context.getResources().getColor(R.color.backgroundColor))).build();

                    viewHolder.templateView.setStyles(styles);
                    viewHolder.templateView.setNativeAd(unifiedNativeAd);
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AdViewHolder viewHolder = (AdViewHolder) holder;
                        }
                    });
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

            // Each bind issues a new request, so binding an ad row again loads another ad.
            adloader.loadAd(new AdRequest.Builder().build());
        } else {
            // Covers view types 0 and 2, since VideoViewHolder extends ViewHolder.
            final ViewHolder viewHolder = (ViewHolder) holder;
            String memeUser = meme.getPublisher();
            String memeUrl = meme.getUrl();
            String memeDesc = meme.getDescription();
            String memeDate = meme.getDate();
            boolean memeLiked = meme.isLiked();
            int memeLikes = meme.getLikes();
            int memeComment = meme.getCommentAmount();
            ArrayList<Badge> badges = meme.getBadges();

            viewHolder.username.setText(memeUser);

            // A new badge adapter and a horizontal layout manager are attached on each bind,
            // listing the publisher's badges in one row.
            UserBadgeAdapter adapter = new UserBadgeAdapter(badges);
            viewHolder.badgeRecycler.setAdapter(adapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            viewHolder.badgeRecycler.setLayoutManager(linearLayoutManager);


            // Clears the previous bitmap before the loader for this meme sets its own placeholder
            // or image.
            viewHolder.content.setImageBitmap(null);

            // The trailing space separates the clickable name from the description appended after
            // it.
            SpannableString str = new SpannableString(meme.getPublisher() + " ");

            // The span covers index 0 to the end of the name plus space, so only a tap on the name
            // opens the publisher's profile. The description after it stays plain text.
            str.setSpan(new UsernameSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    openProfile(meme);
                }
            }, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(str);
            text.append(memeDesc);//description

            viewHolder.description.setText(text);

            // The options menu, and with it delete, is offered only when the publisher equals the
            // name stored as LOGIN_NAME. INVISIBLE rather than GONE keeps the button's space in
            // the layout.
            if (memeUser.equals(sp.getString("LOGIN_NAME", ""))) {
                viewHolder.optionsButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.optionsButton.setVisibility(View.INVISIBLE);
            }

            viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is inflated and shown again on each tap, and only the delete item
                    // is handled.
                    PopupMenu popupMenu = new PopupMenu(context, viewHolder.optionsButton);
                    popupMenu.getMenuInflater().inflate(R.menu.meme_options_menu, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == R.id.action_delete) {
                                // Deleting asks for confirmation first. The negative button only
                                // closes the dialog.
                                new AlertDialog.Builder(context)
                                        .setMessage("Du löschst hiermit das ausgewählte Meme und die dazugehörigen Infos, wie Kommentare und Likes.")
                                        .setTitle("Meme löschen")
                                        .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Credentials come from the same preferences read at
                                                // bind time, and pid is the id of the meme to
                                                // delete.
                                                DeleteMemeAsync deleteAsync = new DeleteMemeAsync();
                                                deleteAsync.name = sp.getString("LOGIN_NAME", "");
                                                deleteAsync.password = sp.getString("LOGIN_PASS", "");
                                                deleteAsync.pid = meme.getId();
                                                // DeleteMemeAsync calls futurerun after filling
                                                // response. Any view work it does is posted onto the
                                                // UI thread.
                                                deleteAsync.futurerun = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        JSONObject response = deleteAsync.response;
                                                        try {
                                                            // A null response, a missing "msg" or any msg other
                                                            // than "OK" (case-insensitive) counts as a failed
                                                            // delete.
                                                            if (response != null && response.optString("msg").equalsIgnoreCase("OK")) {
                                                                //deleted succesfull
                                                                if (context != null) {

                                                                    context.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            // The meme is removed from the feed fragment's own
                                                                            // list and that fragment redraws. If another
                                                                            // fragment is showing, only the toast appears.
                                                                            if (((Memes) context).fragment instanceof MemeFeedFragment) {
                                                                                ((MemeFeedFragment) ((Memes) context).fragment).memes.remove(meme);
                                                                                ((MemeFeedFragment) ((Memes) context).fragment).refreshMemeRecycler();
                                                                            }
                                                                            Toast.makeText(context, "Meme gelöscht!", Toast.LENGTH_LONG).show();
                                                                        }
                                                                    });
                                                                }
                                                            } else {
                                                                //delete error
                                                                if (context != null) context.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(context, "Meme konnte nicht gelöscht werden", Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };
                                                // The thread pool executor lets this delete run
                                                // alongside other async tasks instead of queuing
                                                // behind them on the serial executor.
                                                deleteAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        })
                                        .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                            // Returning false reports the menu item as not consumed.
                            return false;
                        }
                    });
                }
            });

            // The first icon and tint reflect the liked flag stored in the Meme. likeMeme repaints
            // them when tapped and again when the server answers OK.
            if (memeLiked) {
                viewHolder.likeView.setImageResource(R.drawable.ic_liked);
                ImageViewCompat.setImageTintList(viewHolder.likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
            } else {
                viewHolder.likeView.setImageResource(R.drawable.ic_not_liked);
                ImageViewCompat.setImageTintList(viewHolder.likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.memeIconColor)));
            }

            // A description of only whitespace hides the whole text line, which includes the
            // clickable name at its start.
            if (memeDesc.trim().isEmpty()) {
                viewHolder.description.setVisibility(View.GONE);
            } else {
                viewHolder.description.setVisibility(View.VISIBLE);
            }


            // Set by the first unit that fits, so the later, larger units are skipped.
            boolean unitFound = false;

            // Dates are parsed as day.month.year hour:minute:second in the device's default time
            // zone. A string that does not match leaves uploadDate null and leads to the fallback
            // text below.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Date uploadDate = null;
            try {
                uploadDate = sdf.parse(memeDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (uploadDate != null) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTime(uploadDate);

                GregorianCalendar currentCalendar = new GregorianCalendar();

                long mstodate = gregorianCalendar.getTimeInMillis();
                long mstocurr = currentCalendar.getTimeInMillis();

                // Elapsed time in milliseconds. Each unit below is a truncating division of it, so
                // 119999 ms gives sec 119 and min 1.
                long millis = mstocurr - mstodate;

                long sec = millis / (1000);
                long min = millis / (1000 * 60);
                long hours = millis / (1000 * 60 * 60);
                long days = millis / (1000 * 60 * 60 * 24);

                String timeAgo = "";
                // Picks the first unit whose value stays under its limit: 60 seconds, 60 minutes,
                // 24 hours or 14 days. For 90000 ms, sec is 90, so seconds are skipped; min is 1,
                // so the text becomes "vor 1 Minute". Five hours gives "vor 5 Stunden".
                if (sec < 60) {
                    //seconds
                    if (sec == 1) {
                        timeAgo = sec + " Sekunde";
                    } else {
                        timeAgo = sec + " Sekunden";
                    }
                    unitFound = true;
                }

                if (min < 60 && !unitFound) {
                    if (min == 1) {
                        timeAgo = min + " Minute";
                    } else {
                        timeAgo = min + " Minuten";
                    }
                    unitFound = true;
                }

                if (hours < 24 && !unitFound) {
                    if (hours == 1) {
                        timeAgo = hours + " Stunde";
                    } else {
                        timeAgo = hours + " Stunden";
                    }
                    unitFound = true;
                }

                // Up to 13 whole days is shown in days. From day 14 on, no unit is found.
                if (days < 14 && !unitFound) {
                    if (days == 1) {
                        timeAgo = days + " Tag";
                    } else {
                        timeAgo = days + " Tagen";
                    }
                    unitFound = true;
                }

                // Older uploads show the plain upload day as dd.MM.yyyy without the "vor" prefix;
                // for example, 20 days ago prints that day's date.
                if (!unitFound) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    viewHolder.date.setText(simpleDateFormat.format(gregorianCalendar.getTime()));
                } else {
                    viewHolder.date.setText("vor " + timeAgo);
                }

            } else {
                // Reached only when the date string could not be parsed.
                viewHolder.date.setText("Keine Ahnung wann's hochgeladen wurde, is auch egal");
            }

            viewHolder.date.setVisibility(View.VISIBLE);

            // Zero or negative counts hide the like line, 1 uses the singular, and larger counts
            // use the plural.
            if (memeLikes <= 0) {
                viewHolder.likes.setVisibility(View.GONE);
            } else {
                if (memeLikes == 1) {
                    viewHolder.likes.setVisibility(View.VISIBLE);
                    viewHolder.likes.setText(memeLikes + " Like");
                } else {
                    viewHolder.likes.setVisibility(View.VISIBLE);
                    viewHolder.likes.setText(memeLikes + " Likes");
                }
            }

            // Comments follow the same rule: hidden at zero, a short hint for one, and the count
            // spelled out for two or more.
            if (memeComment <= 0) {
                viewHolder.commentHint.setVisibility(View.GONE);
            } else {
                if (memeComment == 1) {
                    viewHolder.commentHint.setVisibility(View.VISIBLE);
                    viewHolder.commentHint.setText("Kommentar ansehen");
                } else {
                    viewHolder.commentHint.setVisibility(View.VISIBLE);
                    viewHolder.commentHint.setText("Alle " + memeComment + " Kommentare ansehen");
                }
            }


            // The heart button passes no overlay and false, so a tap on a liked meme sends an
            // unlike.
            viewHolder.likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeMeme(meme, null, false, viewHolder);
                }
            });

            viewHolder.shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareMeme(meme);
                }
            });

            viewHolder.likes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLikedView(meme);
                }
            });

            viewHolder.commentHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommentsView(meme);
                }
            });

            viewHolder.commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommentsView(meme);
                }
            });


            // A single tap on the image does nothing. Two taps within 300 ms like the meme with
            // the overlay animation and never unlike it.
            viewHolder.content.setOnClickListener(new MemeFeedAdapter.DoubleClickListener() {
                @Override
                public void onSingleClick(View v) {

                }

                @Override
                public void onDoubleClick(View v) {
                    likeMeme(meme, viewHolder.likeOverview, true, viewHolder);
                }
            });

            viewHolder.username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(meme);
                }
            });

            // Flips the app-wide mute flag and its icon. For video rows, bindVideo runs later in
            // this bind and replaces this listener with one that also sets the player volume.
            viewHolder.audioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Memes.audioMuted = !Memes.audioMuted;
                    if (Memes.audioMuted) {
                        viewHolder.audioView.setImageResource(R.drawable.ic_volume_off_black_24dp);
                    } else {
                        viewHolder.audioView.setImageResource(R.drawable.ic_volume_up_black_24dp);
                    }

                }
            });


            // Media kind is chosen by substring checks in this order, so a url containing "gif" is
            // drawn as a GIF even if it also contains "text" or "mp4".
            if (memeUrl.contains("gif")) {
                Glide.with(context).asGif().load("https://memes-app.example/api/memes/" + memeUrl).placeholder(R.drawable.meme_loading).error(R.drawable.meme_failed).into(viewHolder.content);
                viewHolder.contentVideo.setVisibility(View.GONE);
            }else if(memeUrl.contains("text")){
                viewHolder.content.setVisibility(View.INVISIBLE);
                viewHolder.content.setImageResource(R.drawable.meme_loading);
                viewHolder.contentText.setVisibility(View.VISIBLE);
                viewHolder.contentText.setText(memeDesc);

                viewHolder.description.setVisibility(View.GONE);
                viewHolder.contentBack.setVisibility(View.INVISIBLE);

                viewHolder.contentVideo.setVisibility(View.GONE);
            }else if(memeUrl.contains("mp4")){
                viewHolder.content.setVisibility(View.VISIBLE);
                viewHolder.content.setImageResource(R.drawable.meme_loading);
                viewHolder.contentText.setVisibility(View.GONE);
                viewHolder.contentVideo.setVisibility(View.INVISIBLE);
                MemeFeedAdapter.VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
                videoViewHolder.bindVideo(meme);

                // Once playback starts the image view is GONE, and double taps on the surrounding
                // card still like the meme.
                viewHolder.imageCard.setOnClickListener(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View v) {

                    }

                    @Override
                    public void onDoubleClick(View v) {
                        likeMeme(meme, viewHolder.likeOverview, true, viewHolder);
                    }
                });

            }else {
                // Every remaining url is loaded as a still image through Picasso, with the same
                // loading and failure drawables as the GIF path.
                Picasso.get().load("https://memes-app.example/api/memes/" + memeUrl).placeholder(R.drawable.meme_loading).error(R.drawable.meme_failed).into(viewHolder.content);
                viewHolder.contentVideo.setVisibility(View.GONE);
            }

            // Profile pictures are looked up by the publisher's name. NO_CACHE skips Picasso's
            // memory cache, so the picture is fetched again on each bind, and any failure falls
            // back to the blank picture.
            Picasso.get().load("https://memes-app.example/api/profilepics/" + memeUser + ".png").placeholder(R.drawable.blank_pb).error(R.drawable.blank_pb).memoryPolicy(MemoryPolicy.NO_CACHE).into(viewHolder.userPb);

            // Every layout change of the item asks the feed fragment to recompute its alpha. This
            // happens only while that fragment is the one shown and has its view.
            viewHolder.mainView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                    if (((Memes) context).fragment instanceof MemeFeedFragment && ((Memes) context).fragment.getView() != null) {
                        ((MemeFeedFragment) ((Memes) context).fragment).refreshAlpha();
                    }
                }
            });
        }
    }

    /**
     * Sets Memes.fragment before the transaction, so the delete and layout callbacks treat the
     * comment screen as current. The replace is added to the back stack, so Back returns to the
     * previous fragment.
     */
    public void openCommentsView(Meme meme) {
        ((Memes) context).fragment = new MemeCommentDialog();
        ((MemeCommentDialog) ((Memes) context).fragment).pid = meme.getId();
        ((Memes) context).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes) context).fragment).commit();
    }

    /**
     * Same navigation as openCommentsView, but it opens the list of users who liked this meme.
     */
    public void openLikedView(Meme meme) {
        ((Memes) context).fragment = new MemeLikedFragment();
        ((MemeLikedFragment) ((Memes) context).fragment).pid = meme.getId();
        ((Memes) context).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes) context).fragment).commit();
    }

    /**
     * Same navigation, but it opens the publisher's profile by username.
     */
    public void openProfile(Meme meme) {
        ((Memes) context).fragment = new MemeUserFragment();
        ((MemeUserFragment) ((Memes) context).fragment).username = meme.getPublisher();
        ((Memes) context).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes) context).fragment).commit();
    }

    /**
     * Shares a plain-text link built from the meme id through the system chooser, which lets the
     * user pick the receiving app.
     */
    public void shareMeme(Meme meme) {
        String link = "https://memes-app.example/m.php?i=" + meme.getId();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.setType("text/plain");

        context.startActivity(Intent.createChooser(sendIntent, "Libro Meme teilen"));
    }

    /**
     * Updates the heart at once, before the server answers. The count and the stored Meme change
     * only when the response says OK. likeOverlay is non-null only for double taps, which play the
     * large heart animation.
     */
    public void likeMeme(Meme meme, View likeOverlay, boolean islikeDoubleTapped, ViewHolder holder) {
        if (likeOverlay != null) {
            likeOverlay.setVisibility(View.VISIBLE);
            likeOverlay.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like_in));
            // After 1000 ms, the same like_in animation is replayed backwards on the UI thread.
            // When it ends, the overlay is cleared and hidden.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation anim = AnimationUtils.loadAnimation(context, R.anim.like_in);
                            anim.setInterpolator(new ReverseInterpolator());
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeOverlay.clearAnimation();
                                            likeOverlay.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            likeOverlay.startAnimation(anim);
                        }
                    });

                }
            }, 1000);
        }
        SharedPreferences sp = context.getSharedPreferences("Splash", Context.MODE_PRIVATE);
        LikeMemeAsync likeAsync = new LikeMemeAsync();
        likeAsync.name = sp.getString("LOGIN_NAME", "");
        likeAsync.password = sp.getString("LOGIN_PASS", "");
        likeAsync.pid = meme.id;
        // Only a single tap on a liked meme turns the request into an unlike. In every other case
        // like keeps the value LikeMemeAsync starts with, so a double tap on a liked meme sends
        // another like.
        if (meme.isLiked() && !islikeDoubleTapped) {
            likeAsync.like = false;
        }
        // The heart is repainted from the request direction right away. If the server does not
        // answer OK, this state stays and the model is not changed.
        if (likeAsync.like) {
            holder.likeView.setImageResource(R.drawable.ic_liked);
            ImageViewCompat.setImageTintList(holder.likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
        } else {
            holder.likeView.setImageResource(R.drawable.ic_not_liked);
            ImageViewCompat.setImageTintList(holder.likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.memeIconColor)));
        }
        holder.likeView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like_in_opacity_full));
        likeAsync.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONObject response = likeAsync.response;
                if (response != null) {
                    try {
                        // A missing msg, or any msg other than OK (case-insensitive), is ignored.
                        // A missing likes key throws JSONException, which is only printed.
                        if (response.has("msg")) {
                            if (response.getString("msg").equalsIgnoreCase("OK")) {
                                int likes = response.getInt("likes");
                                // The model is updated on the background thread, before the views,
                                // so a later bind of this row shows the server's count and liked
                                // state.
                                meme.setLiked(likeAsync.like);
                                meme.setLikes(likes);
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (likes <= 0) {
                                            holder.likes.setVisibility(View.GONE);
                                        } else {
                                            if (likes == 1) {
                                                holder.likes.setVisibility(View.VISIBLE);
                                                holder.likes.setText(likes + " Like");
                                            } else {
                                                holder.likes.setVisibility(View.VISIBLE);
                                                holder.likes.setText(likes + " Likes");
                                            }
                                        }


                                        if (likeAsync.like) {
                                            holder.likeView.setImageResource(R.drawable.ic_liked);
                                            ImageViewCompat.setImageTintList(holder.likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
                                        } else {
                                            holder.likeView.setImageResource(R.drawable.ic_not_liked);
                                            ImageViewCompat.setImageTintList(holder.likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.memeIconColor)));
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
        // Runs on the thread pool, like the delete task.
        likeAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ad placeholders count as rows, since they sit in the same list.
     */
    @Override
    public int getItemCount() {
        return memes.size();
    }

    /**
     * Holds the views of meme_item for both plain and video rows. They are looked up once here and
     * filled on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;

        public TextView username;
        public RecyclerView badgeRecycler;
        public TextView description;
        public TextView date;
        public TextView likes;
        public ImageView content;
        public PlayerView contentVideo;
        public TextView contentText;
        public ImageView contentBack;

        public ImageView shareView;
        public ImageView audioView;
        public ImageView likeView;
        public ImageView commentView;

        public TextView commentHint;
        public ImageButton optionsButton;

        public CardView imageCard;
        public ImageView likeOverview;
        public ImageView userPb;

        public ViewHolder(View view) {
            super(view);
            mainView = view;
            username = view.findViewById(R.id.meme_username);
            badgeRecycler = view.findViewById(R.id.meme_badges);
            content = view.findViewById(R.id.meme_content);
            contentVideo = view.findViewById(R.id.meme_content_video);
            contentText = view.findViewById(R.id.meme_text_content);
            contentBack = view.findViewById(R.id.meme_content_bck);
            description = view.findViewById(R.id.meme_desc);
            date = view.findViewById(R.id.meme_date);
            likeView = view.findViewById(R.id.meme_like);
            shareView = view.findViewById(R.id.meme_share);
            audioView = view.findViewById(R.id.meme_audio);
            likeOverview = view.findViewById(R.id.meme_content_like_overview);
            likes = view.findViewById(R.id.meme_likes);
            commentHint = view.findViewById(R.id.meme_comment_hint);
            commentView = view.findViewById(R.id.meme_comment);
            optionsButton = view.findViewById(R.id.meme_options);
            imageCard = view.findViewById(R.id.meme_content_c);
            userPb = view.findViewById(R.id.meme_profile_pic);
        }
    }

    /**
     * Row for an ad placeholder. templateView is where the loaded native ad is drawn.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TemplateView templateView;

        public AdViewHolder(View view) {
            super(view);
            mainView = view;
            templateView = view.findViewById(R.id.adMemeTemplateView);
        }
    }

    /**
     * The Toro container asks wantsToPlay and getPlayerOrder to choose a player, then calls
     * initialize, play, pause and release. bindVideo must run before initialize, because the
     * helper is built from mediaUri, which is null until then.
     */
    public static class VideoViewHolder extends ViewHolder implements ToroPlayer {

        private Uri mediaUri = null;

        /**
         * Created in initialize and set back to null by release. A null helper means no player is
         * attached right now.
         */
        ExoPlayerViewHelper helper;

        public VideoViewHolder(View view) {
            super(view);
        }

        /**
         * Shows the mute button and stores the video address. It also installs a mute listener
         * that sets the live player volume: 0 when muted, 1 otherwise.
         */
        void bindVideo(Meme item) {
            Log.d("asdasd", "bind");
            audioView.setVisibility(View.VISIBLE);
            this.mediaUri = Uri.parse("https://memes-app.example/api/memes/" + item.url);
            updateMuteView();
            audioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Memes.audioMuted = !Memes.audioMuted;
                    updateMuteView();
                    if (helper != null) {
                        if (Memes.audioMuted) {
                            helper.setVolume(0f);
                        } else {
                            helper.setVolume(1f);
                        }
                    }
                }
            });
        }

        /**
         * Draws the icon from the shared Memes.audioMuted flag, so a toggle in another row shows
         * here the next time this runs.
         */
        public void updateMuteView() {
            if (Memes.audioMuted) {
                audioView.setImageResource(R.drawable.ic_volume_off_black_24dp);
            } else {
                audioView.setImageResource(R.drawable.ic_volume_up_black_24dp);
            }
        }

        @NonNull
        @Override
        public View getPlayerView() {
            return contentVideo;
        }

        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            // Returns the helper's latest playback state, or a new PlaybackInfo when no player is
            // attached.
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        @Override
        public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
            // Reuses an existing helper on repeated initialize calls until release drops it.
            // LibroApp.config supplies the player configuration.
            if (helper == null) {
                helper = new ExoPlayerViewHelper(this, mediaUri, null, LibroApp.config);
            }
            helper.initialize(container, playbackInfo);
            // Adds the current player to the shared Memes.players list on every initialize.
            Memes.players.add(contentVideo.getPlayer());
            helper.addPlayerEventListener(new EventListener() {
                // Each listener has its own flag, so the view swap below runs only on the first
                // onPlaying after this initialize.
                boolean wasPlaying = false;

                @Override
                public void onBuffering() {
                    Log.d("asdasd", "onBuffering");
                    updateMuteView();
                }

                @Override
                public void onPlaying() {
                    if (wasPlaying) return;
                    wasPlaying = true;
                    Log.d("asdasd", "onPlaying");
                    // The still image is hidden, and the video view, INVISIBLE until now, is shown
                    // and sized to wrap its content.
                    content.setVisibility(View.GONE);
                    contentVideo.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = contentVideo.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    contentVideo.setLayoutParams(layoutParams);

                    // Volume follows the shared mute flag when playback starts: 0 when muted, 1
                    // otherwise.
                    if (Memes.audioMuted) {
                        helper.setVolume(0f);
                    } else {
                        helper.setVolume(1f);
                    }
                    updateMuteView();
                }

                @Override
                public void onPaused() {
                    Log.d("asdasd", "onPaused");
                }

                @Override
                public void onCompleted() {
                    Log.d("asdasd", "onCompleted");
                }

                @Override
                public void onFirstFrameRendered() {
                    Log.d("asdasd", "onFirstFrameRendered");
                }
            });
        }

        /**
         * Does nothing while no helper exists, and pause below behaves the same way.
         */
        @Override
        public void play() {
            if (helper != null) {
                helper.play();
            }
        }

        @Override
        public void pause() {
            if (helper != null) {
                helper.pause();
            }
        }

        @Override
        public boolean isPlaying() {
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {
            // Dropping the helper makes the next initialize build a new one from the mediaUri
            // current at that time.
            if (helper != null) {
                helper.release();
                helper = null;
            }
        }

        @Override
        public boolean wantsToPlay() {
            // Wants to play only when at least 85% of the row is visible in its parent. For
            // example, a 1000 px tall row needs 850 px on screen.
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {
            // The adapter position is the order value the container compares players by.
            return getAdapterPosition();
        }
    }

    /**
     * Mirrors time: for an input t from 0 to 1 it returns 1 - t, so 0.25 becomes 0.75 and the
     * animation runs from end to start.
     */
    public class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(final float paramFloat) {
            return Math.abs(paramFloat - 1f);
        }
    }

    /**
     * Tells single from double taps by the time since the previous click. onSingleClick runs on
     * the first tap at once, so a double tap calls onSingleClick and then onDoubleClick.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {

        private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            // Example: taps at 1000 and 1200 ms differ by 200, under 300, so the second tap is a
            // double. Storing 0 then makes a third tap at 1400 a single tap, so three fast taps
            // give single, double, single.
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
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
}
