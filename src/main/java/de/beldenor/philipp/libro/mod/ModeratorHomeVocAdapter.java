/*
 * Fills a horizontal strip of vocab tiles from six parallel lists that share one index per tile.
 * getItemCount uses names.size(), so every other list needs at least that many entries. Binding
 * paints the tile's text and backup colors first. It then loads the picture with Picasso into a
 * Target that blurs it with Blurry into the back image and fades it in. A click passes the tile's
 * values to openSubject.
 */
package de.beldenor.philipp.libro.mod;

import android.content.Context;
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

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.beldenor.philipp.libro.R;

import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class ModeratorHomeVocAdapter extends RecyclerView.Adapter<ModeratorHomeVocAdapter.ViewHolder> {

    /**
     * Each list is read at the same position during binding. ModeratorHome fills kursIDs with one
     * course id repeated for every tile.
     */
    public List<Integer> kursIDs;
    public List<String> names;
    public List<String> picUrls;
    public List<String> textColors;
    public List<String> backupColors;
    public List<String> locales;
    private ModeratorHome context;

    public ModeratorHomeVocAdapter(ModeratorHome context, List<Integer> kursIDs, List<String> names, List<String> picUrls, List<String> colorS, List<String> backColors, List<String> locales) {
        this.kursIDs = kursIDs;
        this.names = names;
        this.picUrls = picUrls;
        this.textColors = colorS;
        this.backupColors = backColors;
        this.locales = locales;
        this.context = context;
    }

    @Override
    public ModeratorHomeVocAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_vocab_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Marking the holder non-recyclable stops RecyclerView from rebinding it to another
        // position, so a late image callback lands on the tile it was meant for.
        holder.setIsRecyclable(false);

        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();

        final String name = names.get(position);
        final String url = picUrls.get(position);

        final int kursID = kursIDs.get(position);

        holder.name.setText(name);

        holder.name.setTextColor(Color.parseColor(textColors.get(position)));
        // Both image views start as a solid backup color. When the picture fails to load,
        // onBitmapFailed does nothing and the color stays.
        holder.back.setBackgroundColor(Color.parseColor(backupColors.get(position)));
        holder.backback.setBackgroundColor(Color.parseColor(backupColors.get(position)));

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Blurry draws a blurred copy of the loaded bitmap into the back image, covering
                // the backup color.
                Blurry.with(context).from(bitmap).into(holder.back);

                // The alpha runs from 0 to 1 over 500 ms, so the blurred image fades in over half
                // a second.
                Animation animation = new AlphaAnimation(0f, 1f);// fade in
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Once the fade ends, only the visibility is forced to VISIBLE.
                        holder.back.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                holder.back.startAnimation(animation); // set the animation to the image view

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // keeps a strong reference to the target while Picasso loads
        holder.back.setTag(target);
        // Picasso loads the picture asynchronously, and the Target callbacks above run only once
        // loading ends.
        Picasso.get().load(url).into(target);

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // name, url and kursID are captured at bind time. The two colors and the locale
                // are read from the lists by position when the click happens.
                openSubject(kursID, name, url, holder.back, textColors.get(position), backupColors.get(position), locales.get(position));
            }
        });

    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public void openSubject(int kursID, String name, String picURL, ImageView back, String color, String backColor, String locale) {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView name;
        /**
         * back holds the blurred picture and backback only the backup color. Both are filled from
         * backupColors at bind time.
         */
        public ImageView back;
        public ImageView backback;

        public ViewHolder(View v) {
            super(v);
            mainView = v;
            name = (TextView) v.findViewById(R.id.subjName);
            back = (ImageView) v.findViewById(R.id.subjBack);
            backback = (ImageView) v.findViewById(R.id.subjBackback);
        }
    }

}
