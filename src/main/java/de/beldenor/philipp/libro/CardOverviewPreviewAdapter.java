/*
 * Adapter for preview rows whose list mixes TradingCard entries, shown as their cached image, and
 * String entries, shown as text over a background. A tap reports the row position to the
 * OnItemClicked callback supplied by the host. The host may be any AppCompatActivity, but the
 * unsupported-card dialog is only shown when the host is BattleOpponentSelection.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.obj.TradingCard;

import java.util.List;

public class CardOverviewPreviewAdapter extends RecyclerView.Adapter<CardOverviewPreviewAdapter.ViewHolder> {

    /**
     * Every element must be a TradingCard or a String; any other type fails the String cast in
     * onBindViewHolder.
     */
    public List<Object> cards;
    private AppCompatActivity context;
    /**
     * Receives the position captured when the row was bound.
     */
    private OnItemClicked onClick;

    public interface OnItemClicked {
        void onItemClick(int position);
    }

    public CardOverviewPreviewAdapter(AppCompatActivity context, List<Object> cards, OnItemClicked onClick){
        this.cards = cards;
        this.context = context;
        this.onClick = onClick;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView cardImg;
        ImageView backgroundImg;
        public TextView textV;
        public View mainView;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView;
            cardImg = (ImageView) itemView.findViewById(R.id.card_o_image);
            backgroundImg = (ImageView) itemView.findViewById(R.id.cardpreview_background);
            textV = (TextView) itemView.findViewById(R.id.text_o_image);
        }
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context parentContext = parent.getContext();

        // Inflate the custom layout
        View itemView = LayoutInflater.from(parentContext).inflate(R.layout.card_overview_preview_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.setIsRecyclable(false);
        if(cards.get(position) instanceof TradingCard) {
            // getId is called only to test the card, and its result is discarded. On an exception
            // the method returns before any click listener is set, so the row stays blank and
            // cannot be tapped. The dialog only appears under BattleOpponentSelection.
            try {
                ((TradingCard)cards.get(position)).getId();
            } catch (Exception e) {
                if(context instanceof BattleOpponentSelection)
                    ((BattleOpponentSelection) context).showCardUnsupportedError();
                return;
            }
            // Same pattern as in CardOverviewAdapter: show the cached image now, then set it again
            // when cacheCard calls back.
            Runnable futurerun = new Runnable() {
                @Override
                public void run() {
                    viewHolder.cardImg.setImageBitmap(((TradingCard)cards.get(position)).getCachedCard());
                }
            };
            ((TradingCard)cards.get(position)).cacheCard(context, futurerun);
            viewHolder.cardImg.setImageBitmap(((TradingCard)cards.get(position)).getCachedCard());
            // The card branch shows only the image, and the text branch shows only the text and
            // background; both branches set all three views.
            viewHolder.cardImg.setVisibility(View.VISIBLE);
            viewHolder.textV.setVisibility(View.GONE);
            viewHolder.backgroundImg.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.cardImg.setVisibility(View.INVISIBLE);
            viewHolder.textV.setVisibility(View.VISIBLE);
            viewHolder.backgroundImg.setVisibility(View.VISIBLE);
            viewHolder.textV.setText((String)cards.get(position));
        }

        // Hands the bind-time position to the host, which looks up the entry in its own copy of
        // the list.
        viewHolder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onItemClick(position);
            }
        });
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return cards.size();
    }
}
