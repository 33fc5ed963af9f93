/*
 * Shows one card per course in a RecyclerView, built from parallel lists that share an index:
 * course IDs, names, picture URLs, text colors, background colors and locales. Binding a card sets
 * its name and colors, then loads its picture with Picasso into a Target that blurs the bitmap
 * into the back image and fades it in. Tapping a card calls openSubject, which picks the detail
 * activity from the course ID, passes the card's values as extras and starts it with a
 * shared-element transition on the back image. getItemCount uses names.size(), so every other list
 * must be at least as long as names.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class VocabLangSelectionAdapter extends RecyclerView.Adapter<VocabLangSelectionAdapter.ViewHolder> {

    /**
     * Entry i of each list describes card i. textColors and backupColors must hold strings that
     * Color.parseColor accepts, such as "#3a2e39", or binding throws an IllegalArgumentException.
     */
    public List<String> names, picUrls, textColors, backupColors, locales;
    public List<Integer> kursIDs;
    private AppCompatActivity context;

    public VocabLangSelectionAdapter(
            AppCompatActivity context,
            List<Integer> kursIDs,
            List<String> names,
            List<String> picUrls,
            List<String> textColors,
            List<String> backupColors,
            List<String> locales
    ) {
        this.kursIDs = kursIDs;
        this.names = names;
        this.picUrls = picUrls;
        this.textColors = textColors;
        this.backupColors = backupColors;
        this.locales = locales;
        this.context = context;
    }

    public VocabLangSelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_vocab_item, parent, false);
        return new VocabLangSelectionAdapter.ViewHolder(view);
    }

    public void onBindViewHolder(final VocabLangSelectionAdapter.ViewHolder holder, final int position) {
        // Holders are never recycled, so the Target and click listener created below, which
        // capture this holder and position, stay with the row they were built for.
        holder.setIsRecyclable(false);

        //getting shared preferences
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();

        final String name = names.get(position);
        final String url = picUrls.get(position);
        final int kursID = kursIDs.get(position);

        holder.name.setText(name);
        holder.name.setTextColor(Color.parseColor(textColors.get(position)));
        // Both image views get the backup color first, so the card shows that color while the
        // picture loads, and keeps it if the load fails.
        holder.back.setBackgroundColor(Color.parseColor(backupColors.get(position)));
        holder.backback.setBackgroundColor(Color.parseColor(backupColors.get(position)));

        // Picasso calls back on this Target rather than writing into a view, so the bitmap can be
        // blurred before it is shown.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Blurry draws a blurred copy of the loaded bitmap into holder.back instead of the
                // sharp original.
                Blurry.with(context)
                        .from(bitmap)
                        .into(holder.back);
                // code for the fade in animation, runs when the image has been loaded
                AlphaAnimation fadeIn = new AlphaAnimation(0.f, 1.f);
                // Fades holder.back from fully transparent to opaque over 500 ms, and marks it
                // visible when the fade ends.
                fadeIn.setDuration(500);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.back.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                holder.back.startAnimation(fadeIn);
            }

            // On failure nothing is drawn, so the backup color set during binding remains the
            // card's background.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso keeps only a weak reference to a Target, so storing it as the view's tag keeps
        // it alive until the load finishes.
        holder.back.setTag(target);
        Picasso.get().load(url).into(target);

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder.back is passed so that the blurred back image becomes the shared element
                // of the transition.
                openSubject(
                        kursID,
                        name,
                        url,
                        holder.back,
                        textColors.get(position),
                        backupColors.get(position),
                        locales.get(position)
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }


    /**
     * Builds the intent for the chosen course and starts it with a scene transition. The caller's
     * values are forwarded unchanged as extras.
     */
    public void openSubject(
            int kursID,
            String subject,
            String picUrl,
            ImageView imageView,
            String textColor,
            String backupColor,
            String locale
    ) {
        Intent i;
        // A course ID of -1 opens VocabOwnListDetail and any other ID opens VocabListDetail; both
        // receive the same six extras.
        if (kursID == -1) {
            i = new Intent(context, VocabOwnListDetail.class);
        }
        else {
            i = new Intent(context, VocabListDetail.class);
        }
        i.putExtra("kursID", kursID);
        i.putExtra("subject", subject);
        i.putExtra("picUrl", picUrl);
        i.putExtra("textColor", textColor);
        i.putExtra("backupColor", backupColor);
        i.putExtra("locale", locale);


        // The destination activity must give its matching view the transition name "vocBack", or
        // the shared-element animation has no target.
        Pair<View, String> clickPair = Pair.create((View) imageView, "vocBack");
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(context, clickPair);
        context.startActivity(i, options.toBundle());
    }

    /**
     * Looks up the card's name text and its two background image views once, when the layout is
     * inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView name;
        public ImageView back, backback;

        public ViewHolder(View view) {
            super(view);
            mainView = view;
            name = (TextView) view.findViewById(R.id.subjName);
            back = (ImageView) view.findViewById(R.id.subjBack);
            backback = (ImageView) view.findViewById(R.id.subjBackback);
        }
    }
}
