/*
 * Lists search results as usernames, each row showing the name and that user's profile picture
 * fetched by name. Tapping a row hides the soft keyboard, then replaces the main container of the
 * hosting Memes activity with that user's profile fragment and adds a back stack entry.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MemeSearchAdapter extends RecyclerView.Adapter<MemeSearchAdapter.ViewHolder> {

    /**
     * The adapter holds this list by reference, and rows and the item count read it directly.
     */
    public List<String> results;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public View mainView;
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainView = itemView;
            this.textView = (TextView) itemView.findViewById(R.id.meme_search_result);
            this.imageView = (ImageView) itemView.findViewById(R.id.meme_search_result_pic);
        }

    }

    private AppCompatActivity context;

    public MemeSearchAdapter(AppCompatActivity context, List<String> results) {
        this.results = results;
        this.context = context;
    }

    @Override
    public MemeSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View memeView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meme_search_item, parent, false);
        MemeSearchAdapter.ViewHolder viewHolder = new MemeSearchAdapter.ViewHolder(memeView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MemeSearchAdapter.ViewHolder holder, final int position) {
        // Rows are never recycled, so each holder and its click listener stay tied to the position
        // captured here.
        holder.setIsRecyclable(false);
        holder.textView.setText(results.get(position));
        // Picasso's memory cache is skipped, so the picture is loaded again on each bind. The
        // blank image covers both loading and errors.
        Picasso.get()
                .load("https://app.example/api/profilepics/"+results.get(position)+".png")
                .placeholder(R.drawable.blank_pb)
                .error(R.drawable.blank_pb)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(holder.imageView);

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(results.get(position));
            }
        });

    }

    /**
     * Requires the activity to be a Memes. The keyboard is closed before the user fragment
     * replaces the main container.
     */
    public void openProfile(String profile){
        closeKeyboard();
        ((Memes)context).fragment = new MemeUserFragment();
        ((MemeUserFragment)((Memes)context).fragment).username = profile;
        ((Memes)context).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes)context).fragment).commit();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public void closeKeyboard() { //close keyboard
        // With no focused view there is no window token to pass, so nothing is hidden.
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
