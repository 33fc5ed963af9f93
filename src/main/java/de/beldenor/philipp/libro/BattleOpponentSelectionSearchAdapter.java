/*
 * Binds a list of usernames to clickable rows, each with that user's profile picture loaded by
 * name through Picasso. The adapter holds the BattleOpponentSelection screen it serves. A tap
 * writes the chosen name into that screen's opponent field and then calls its step2. The list is a
 * public field that can be swapped from outside.
 */
package de.beldenor.philipp.libro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists the usernames of the opponent search, each with its profile picture. Tapping a row makes
 * that user the opponent and moves on to the attack choice.
 */
public class BattleOpponentSelectionSearchAdapter extends RecyclerView.Adapter<BattleOpponentSelectionSearchAdapter.ViewHolder> {

    /**
     * Public, so it can be replaced from outside. getItemCount reads it directly, so a replaced
     * list shows only after a notify call.
     */
    public ArrayList<String> results;
    private BattleOpponentSelection context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;
        public View mainView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainView = itemView;
            // Uses the ids of the meme search row layout, which onCreateViewHolder inflates for
            // every row.
            this.textView = itemView.findViewById(R.id.meme_search_result);
            this.imageView = itemView.findViewById(R.id.meme_search_result_pic);
        }
    }

    public BattleOpponentSelectionSearchAdapter(BattleOpponentSelection context, ArrayList<String> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public BattleOpponentSelectionSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_search_item, parent, false);
        return new BattleOpponentSelectionSearchAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BattleOpponentSelectionSearchAdapter.ViewHolder holder, int position) {
        // Final so the click listener below captures the name bound to this row at bind time. A
        // later rebind sets a new listener with its own name.
        final String name = results.get(position);
        holder.textView.setText(name);
        // The picture address is built from the raw name. The blank placeholder shows while the
        // picture loads and stays when the load fails.
        Picasso.get()
                .load("https://app.example/api/profilepics/" + name + ".png")
                .placeholder(R.drawable.blank_pb)
                .error(R.drawable.blank_pb)
                .into(holder.imageView);

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: opponent is written before step2 is called, so the tapped
                // name is already in place when step2 runs.
                context.opponent = name;
                context.step2();
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }
}
