/*
 * Feeds a RecyclerView grid of memes, drawing each cell as a cropped image thumbnail, a
 * video-frame thumbnail or a text block, chosen by substrings of the meme's url. Each bind also
 * fires the two paging listeners as the end of the list nears. It also builds a long-press peek
 * card whose like, comment, share and username targets route to likeMeme, openCommentsView,
 * shareMeme and openProfile. Taps and those routes swap fragments inside the hosting activity,
 * which must be a Memes, through its shared fragment field and fragment manager. The parent group
 * captured in onCreateViewHolder is reused by every bind so the list does not take touches while a
 * peek is held.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.peekandpop.shalskar.peekandpop.PeekAndPop;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.beldenor.philipp.libro.async.LikeMemeAsync;
import de.beldenor.philipp.libro.async.RetrieveVideoFrameFromVideo;
import de.beldenor.philipp.libro.obj.Meme;
import de.beldenor.philipp.libro.utils.OnBottomReachedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;

public class MemePreviewAdapter extends RecyclerView.Adapter<MemePreviewAdapter.ViewHolder> {

    /**
     * The adapter holds this list by reference from the constructor, and positions and
     * getItemCount read it directly, so changes the caller makes to it show up in later binds.
     */
    public List<Meme> memes;
    /**
     * Set on each onCreateViewHolder, which RecyclerView runs before the first bind, so the peek
     * builder below always gets a value.
     */
    ViewGroup parent;

    /**
     * Both listeners are optional, and each bind checks for null before calling them.
     */
    OnBottomReachedListener onBottomReachedListener;
    OnBottomReachedListener onPreBottomReachedListener;

    /**
     * Holds the cell root and its text and image views, looked up once per inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView text;
        public ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainView = itemView;
            this.image = (ImageView) itemView.findViewById(R.id.meme_preview_image);
            this.text = (TextView) itemView.findViewById(R.id.meme_preview_text);
        }

    }

    /**
     * Must be a Memes at runtime, or the casts in the open methods throw.
     */
    private AppCompatActivity context;

    public MemePreviewAdapter(AppCompatActivity context, List<Meme> memes) {
        this.memes = memes;
        this.context = context;
    }


    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener){
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public void setOnPreBottomReachedListener(OnBottomReachedListener onPreBottomReachedListener){
        this.onPreBottomReachedListener = onPreBottomReachedListener;
    }


    @Override
    public MemePreviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        View memeView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meme_preview_item, parent, false);
        MemePreviewAdapter.ViewHolder viewHolder = new MemePreviewAdapter.ViewHolder(memeView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MemePreviewAdapter.ViewHolder holder, final int position) {
        // Fires when the last row binds, e.g. position 19 of 20 memes.
        if(position == memes.size()-1){
            if(onBottomReachedListener != null){
                onBottomReachedListener.onBottomReached(position);
            }
        }
        // Fires three rows earlier, at position 16 of 20, so the next page can start loading
        // before the end. With fewer than four memes this never matches, and with exactly four it
        // fires at position 0.
        if(position == memes.size()-4){
            if(onPreBottomReachedListener != null){
                onPreBottomReachedListener.onBottomReached(position);
            }
        }
        // A recycled holder may still show a text meme or a video frame, or still wait for an
        // earlier meme's image, so reset it to the image-only state first.
        Picasso.get().cancelRequest(holder.image);
        holder.image.setImageBitmap(null);
        holder.image.setVisibility(View.VISIBLE);
        holder.text.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        try {
            final Meme meme = memes.get(position);
            // Marks the meme this holder now shows, for the video frame extracted below.
            holder.image.setTag(meme);
            int id = meme.getId();
            final String url = meme.getUrl();
            final String desc = meme.getDescription();
            // This is checked before "text", so a url holding both substrings takes the video
            // path. The thumbnail stays the loading drawable until the frame extracted further
            // down replaces it.
            if(url.contains("mp4")){
                holder.image.setImageResource(R.drawable.meme_loading);
            }else if(url.contains("text")){
                // INVISIBLE rather than GONE keeps the image's space in the cell while the
                // description is shown.
                holder.image.setImageResource(R.drawable.meme_loading);
                holder.image.setVisibility(View.INVISIBLE);
                holder.text.setText(desc);
                holder.text.setVisibility(View.VISIBLE);
            }else{
                // Grid thumbnails are cropped to 400 by 400. The placeholder shows while loading,
                // and the error drawable shows if the fetch fails.
                Picasso.get()
                        .load("https://app.example/api/memes/"+url)
                        .resize(400, 400)
                        .centerCrop()
                        .placeholder(R.drawable.meme_loading)
                        .error(R.drawable.meme_failed)
                        .into(holder.image);
            }
            // A plain tap opens the full meme view for the meme captured at this bind.
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMemeView(meme);
                }
            });

            // A new peek card is built on every bind and attached to the cell's long press. The
            // parent group is kept from taking the touch while the finger is held.
            final PeekAndPop display = new PeekAndPop.Builder(context)
                    .peekLayout(R.layout.meme_peek_item)
                    .longClickViews(holder.mainView)
                    .parentViewGroupToDisallowTouchEvents(parent)
                    .onHoldAndReleaseListener(new PeekAndPop.OnHoldAndReleaseListener() {
                        @Override
                        public void onHold(View baseView, int position) {
                            // A 10 ms buzz confirms the hold.
                            Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(10);
                        }

                        @Override
                        public void onRelease(View view, int position) {
                            // Releasing over one of the four views registered below triggers its
                            // action, and releasing anywhere else does nothing.
                            if(view.getId() == R.id.meme_like) {
                                likeMeme(meme, (ImageView) view);
                            }else if(view.getId() == R.id.meme_comment) {
                                openCommentsView(meme);
                            }else if(view.getId() == R.id.meme_share) {
                                shareMeme(meme);
                            }else if(view.getId() == R.id.meme_username) {
                                openProfile(meme);
                            }
                        }

                        @Override
                        public void onLeave(View view, int position) {

                        }
                    })
                    .build();

            // These registrations are what let onRelease receive the four target ids.
            display.addHoldAndReleaseView(R.id.meme_like);
            display.addHoldAndReleaseView(R.id.meme_comment);
            display.addHoldAndReleaseView(R.id.meme_share);
            display.addHoldAndReleaseView(R.id.meme_username);

            // The peek's like icon and tint mirror the meme's liked flag as it stands at bind
            // time.
            if(meme.liked){
                ((ImageView)display.getPeekView().findViewById(R.id.meme_like)).setImageResource(R.drawable.ic_liked);
                ImageViewCompat.setImageTintList(((ImageView)display.getPeekView().findViewById(R.id.meme_like)), ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
            }else{
                ((ImageView)display.getPeekView().findViewById(R.id.meme_like)).setImageResource(R.drawable.ic_not_liked);
                ImageViewCompat.setImageTintList(((ImageView)display.getPeekView().findViewById(R.id.meme_like)), ColorStateList.valueOf(context.getResources().getColor(R.color.memeIconColor)));
            }


            // The upload time is text in this day.month.year time pattern. An unparsable value is
            // printed and leaves date null, which selects the fallback label.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Date date = null;
            try {
                date = sdf.parse(meme.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(date != null) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(date);

                GregorianCalendar g = new GregorianCalendar();
                // Every unit comes from the same millisecond gap by truncating division, and the
                // first unit under its limit wins. A 90-minute gap gives 5400 s, 90 min and 1 h,
                // so the hours branch writes "1 Stunde".
                long timedifference = g.getTimeInMillis()-gc.getTimeInMillis();
                long seconds = timedifference/1000;
                long minutes = timedifference/(1000*60);
                long hours = timedifference/(1000*60*60);
                long days = timedifference/(1000*60*60*24);
                // valid records that a shorter unit already produced the text, so the longer units
                // are skipped.
                boolean valid = false;
                String text = "";
                if(seconds < 60){
                    if(seconds == 1){
                        text = seconds + " Sekunde";
                    }else{
                        text = seconds + " Sekunden";
                    }
                    valid = true;
                }
                if(minutes < 60 && !valid){
                    if(minutes == 1){
                        text = minutes + " Minute";
                    }else{
                        text = minutes + " Minuten";
                    }
                    valid = true;
                }
                if(hours < 24 && !valid){
                    if(hours == 1){
                        text = hours + " Stunde";
                    }else{
                        text = hours + " Stunden";
                    }
                    valid = true;
                }
                // Gaps of 14 days or more fall through to an absolute date instead of a relative
                // one.
                if(days < 14 && !valid){
                    if(days == 1){
                        text = days + " Tag";
                    }else{
                        text = days + " Tagen";
                    }
                    valid = true;
                }

                // The absolute date and the relative form get different prefixes.
                if(!valid) {
                    SimpleDateFormat simpledate = new SimpleDateFormat("dd.MM.yyyy");
                    text = simpledate.format(gc.getTime());
                    ((TextView) display.getPeekView().findViewById(R.id.meme_date)).setText("Hochgeladen am " + text);
                }else{
                    ((TextView) display.getPeekView().findViewById(R.id.meme_date)).setText("Hochgeladen vor " + text);
                }

            }else{
                ((TextView) display.getPeekView().findViewById(R.id.meme_date)).setText("Keine Ahnung wann's hochgeladen wurde, is auch egal");
            }

            display.getPeekView().findViewById(R.id.meme_date).setVisibility(View.VISIBLE);


            ((TextView) display.getPeekView().findViewById(R.id.meme_username)).setText(meme.publisher);


            // The peek body is chosen by url substring in a different order than the grid: "gif"
            // first, animated through Glide, then text, then video, and last a plain Picasso image
            // that is not resized.
            if(url.contains("gif")){
                Glide.with(context)
                        .asGif()
                        .load("https://app.example/api/memes/"+url)
                        .placeholder(R.drawable.meme_loading)
                        .error(R.drawable.meme_failed)
                        .into(((ImageView)display.getPeekView().findViewById(R.id.meme_content)));
            }else if(url.contains("text")){

                // For text memes the image and its background are both hidden, and the description
                // goes into the text view instead.
                display.getPeekView().findViewById(R.id.meme_content).setVisibility(View.INVISIBLE);
                ((ImageView)display.getPeekView().findViewById(R.id.meme_content)).setImageResource(R.drawable.meme_loading);
                display.getPeekView().findViewById(R.id.meme_text_content).setVisibility(View.VISIBLE);
                ((TextView)display.getPeekView().findViewById(R.id.meme_text_content)).setText(desc);

                display.getPeekView().findViewById(R.id.meme_content_bck).setVisibility(View.INVISIBLE);

            }else if(url.contains("mp4")){
                // Frame extraction runs on the thread pool, and futurerun is the hook the task
                // runs when done. It touches views only when success is set, and only after moving
                // to the UI thread.
                final RetrieveVideoFrameFromVideo async = new RetrieveVideoFrameFromVideo();
                async.videoPath = "https://app.example/api/memes/"+url;
                async.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        if(async.success){
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView)display.getPeekView().findViewById(R.id.meme_content)).setImageBitmap(async.bmp);
                                    // Video cells in the grid get their thumbnail from this same
                                    // frame, unless the holder has been bound to another meme since.
                                    if (holder.image.getTag() == meme) holder.image.setImageBitmap(async.bmp);
                                }
                            });
                        }
                    }
                };
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
                // The full-size image is loaded for the peek, unlike the cropped grid thumbnail.
                Picasso.get()
                        .load("https://app.example/api/memes/"+url)
                        .placeholder(R.drawable.meme_loading)
                        .error(R.drawable.meme_failed)
                        .into(((ImageView)display.getPeekView().findViewById(R.id.meme_content)));
            }


            // The publisher's picture is fetched by name with Picasso's memory cache skipped, so
            // each bind loads it again. The blank picture covers both loading and failure.
            Picasso.get()
                    .load("https://app.example/api/profilepics/"+meme.publisher+".png")
                    .placeholder(R.drawable.blank_pb)
                    .error(R.drawable.blank_pb)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(((ImageView)display.getPeekView().findViewById(R.id.meme_profile_pic)));


        } catch (Exception e) {
            // Any exception while binding, e.g. from a null url, is printed, and the rest of this
            // row's setup is skipped.
            e.printStackTrace();
        }

    }

    /**
     * Gives the comment dialog the meme id, then replaces the main container. The back stack entry
     * lets Back return to the grid.
     */
    public void openCommentsView(Meme meme){
        ((Memes)context).fragment = new MemeCommentDialog();
        ((MemeCommentDialog)((Memes)context).fragment).pid = meme.getId();
        ((Memes)context).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes)context).fragment).commit();
    }

    /**
     * Uses the same transaction pattern as openCommentsView, passing the publisher's name to the
     * user fragment.
     */
    public void openProfile(Meme meme){
        ((Memes)context).fragment = new MemeUserFragment();
        ((MemeUserFragment)((Memes)context).fragment).username = meme.getPublisher();
        ((Memes)context).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes)context).fragment).commit();
    }



    /**
     * Shares a link built from the meme id as plain text through the system chooser.
     */
    public void shareMeme(Meme meme){
        String link = "https://app.example/m.php?i="+meme.getId();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, "Libro Meme teilen"));
    }

    /**
     * Sends a like or unlike using the login stored in the "Splash" preferences, which is blank
     * when missing.
     */
    public void likeMeme(final Meme meme, final ImageView likeView){
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Splash", Context.MODE_PRIVATE);
        final LikeMemeAsync async = new LikeMemeAsync();
        async.name = sharedPreferences.getString("LOGIN_NAME", "");
        async.password = sharedPreferences.getString("LOGIN_PASS", "");
        async.pid = meme.id;
        // An already liked meme turns the request into an unlike. Otherwise like keeps the initial
        // value LikeMemeAsync gives it.
        if(meme.isLiked()){
            async.like = false;
        }
        // The icon is switched and animated right away, before the server answers.
        if(async.like) {
            likeView.setImageResource(R.drawable.ic_liked);
            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
        }else{
            likeView.setImageResource(R.drawable.ic_not_liked);
            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.memeIconColor)));
        }
        Animation scaleAnim = AnimationUtils.loadAnimation(this.context, R.anim.like_in_opacity_full);
        likeView.startAnimation(scaleAnim);
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                // Only a response whose msg is OK updates the Meme's liked flag and like count and
                // redraws the icon on the UI thread. A null response, another msg or a JSON error
                // leaves the Meme unchanged while the icon keeps the state set above.
                if(async.response != null) {
                    try {
                        if (async.response.has("msg")) {
                            if (async.response.getString("msg").equalsIgnoreCase("OK")) {
                                int likes = async.response.getInt("likes");
                                meme.setLiked(async.like);
                                meme.setLikes(likes);

                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(async.like) {
                                            likeView.setImageResource(R.drawable.ic_liked);
                                            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
                                        }else{
                                            likeView.setImageResource(R.drawable.ic_not_liked);
                                            ImageViewCompat.setImageTintList(likeView, ColorStateList.valueOf(context.getResources().getColor(R.color.memeIconColor)));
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
     * Hands both the id and the Meme object to the view fragment, with the same container
     * replacement and back stack as the other open methods.
     */
    public void openMemeView(Meme meme){
        final int id = meme.getId();
        ((Memes)context).fragment = new MemeViewFragment();
        ((MemeViewFragment)((Memes)context).fragment).pid = id;
        ((MemeViewFragment)((Memes)context).fragment).meme = meme;
        ((Memes)context).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes)context).fragment).commit();

    }

    @Override
    public int getItemCount() {
        return memes.size();
    }
}
