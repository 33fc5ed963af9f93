/*
 * Binds each owned card and its count into a card_overview_item row, and links the row's icons to
 * the redeem, trade-send and battle screens. It reads from two parallel lists in which index i of
 * each describes the same card. CardOverview replaces these lists after each load and rotates them
 * on swipe. Each click handler sets context.hasLeft so the overview reloads when the user returns.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.travijuu.numberpicker.library.NumberPicker;

import de.beldenor.philipp.libro.obj.TradingCard;

import java.util.List;

public class CardOverviewAdapter extends RecyclerView.Adapter<CardOverviewAdapter.ViewHolder> {

    /**
     * Must stay the same length and order as amounts. getItemCount only counts cards, so a shorter
     * amounts list would throw in amounts.get.
     */
    public List<TradingCard> cards;
    public List<Integer> amounts;
    /**
     * Typed as CardOverview, not Context, because binding reads bucks, sets hasLeft and calls
     * showCardUnsupportedError.
     */
    private CardOverview context;

    public CardOverviewAdapter(CardOverview context, List<TradingCard> cards, List<Integer> amounts){
        this.cards = cards;
        this.amounts = amounts;
        this.context = context;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView cardImg;
        public ImageView shareImg;
        public ImageView battleImg;
        public ImageView keyImg;
        public TextView amountTv;
        public View mainView;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView;
            cardImg = (ImageView) itemView.findViewById(R.id.card_o_image);
            shareImg = (ImageView) itemView.findViewById(R.id.card_overview_share);
            battleImg = (ImageView) itemView.findViewById(R.id.card_overview_battle);
            keyImg = (ImageView) itemView.findViewById(R.id.card_overview_usekey);
            amountTv = (TextView) itemView.findViewById(R.id.card_overview_amount);
        }
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context parentContext = parent.getContext();

        // Inflate the custom layout
        View itemView = LayoutInflater.from(parentContext).inflate(R.layout.card_overview_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Holders are never reused. Binding only hides shareImg and battleImg and never shows them
        // again, so a reused view could carry a hidden icon over to another card.
        viewHolder.setIsRecyclable(false);
        final int id;
        // Any exception while reading the card's id opens the error dialog and leaves this row
        // unbound.
        try {
            id = cards.get(position).getId();
        } catch(Exception e){
            context.showCardUnsupportedError();
            return;
        }
        final int amount = amounts.get(position);
        // cacheCard may finish later; this runnable then sets the loaded bitmap, while the call
        // right after cacheCard shows whatever is cached now.
        Runnable futurerun = new Runnable() {
            @Override
            public void run() {
                viewHolder.cardImg.setImageBitmap(cards.get(position).getCachedCard());
            }
        };
        cards.get(position).cacheCard(context, futurerun);
        viewHolder.cardImg.setImageBitmap(cards.get(position).getCachedCard());
        // For type 0 the share icon is hidden, the key icon is shown and the balance is added to
        // the label: amount 3 with bucks 50 gives "3 mal\n50 L-Bucks". Other types get just "3
        // mal".
        if(cards.get(position).getType() == 0) {
            viewHolder.shareImg.setVisibility(View.GONE);
            viewHolder.keyImg.setVisibility(View.VISIBLE);
            viewHolder.amountTv.setText(amount+" mal\n"+context.bucks+" L-Bucks");
        } else {
            viewHolder.amountTv.setText(amount+" mal");
        }
        viewHolder.keyImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.hasLeft = true;
                Intent redeem = new Intent(context, CardRedeemActivity.class);
                context.startActivity(redeem);
            }
        });
        // Opens a popup whose picker runs from 1 to the owned amount, so an amount of 4 allows 1
        // to 4. OK sends the card id and the chosen count to TradeSendActivity.
        viewHolder.shareImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeCardPopup popup = new RelativeCardPopup(context);
                popup.showOnAnchor(viewHolder.shareImg, 4, 3);
                final NumberPicker nP = popup.view.findViewById(R.id.number_picker);
                nP.setMax(amount);
                nP.setMin(1);
                popup.view.findViewById(R.id.card_popup_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.hasLeft = true;
                        Intent share = new Intent(context, TradeSendActivity.class);
                        share.putExtra("cardID", id);
                        share.putExtra("amount", nP.getValue());
                        context.startActivity(share);

                    }
                });
            }
        });

        // Types 5 and 0 cannot start a battle, so their sword icon is hidden; the listener below
        // is still attached but cannot be tapped.
        if(cards.get(position).getType() == 5 || cards.get(position).getType() == 0){
            viewHolder.battleImg.setVisibility(View.GONE);
        }

        viewHolder.battleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.hasLeft = true;
                Intent battle = new Intent(context, BattleOpponentSelection.class);
                battle.putExtra("cardID", id);
                context.startActivity(battle);
            }
        });
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return cards.size();
    }
}
