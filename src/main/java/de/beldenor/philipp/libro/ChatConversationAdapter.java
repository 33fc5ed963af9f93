/*
 * Turns the ChatMessage list into chat bubbles. Received messages use the chatbubble_received
 * layout (view type 0) and all others use chatbubble_sent (type 1). Each bind empties the bubble's
 * CardView and, for TEXT messages, adds a new EmojiTextView with the unescaped content. Binding
 * the last position calls an optional bottom listener.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiTextView;

import de.beldenor.philipp.libro.obj.ChatMessage;
import de.beldenor.philipp.libro.utils.OnBottomReachedListener;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

public class ChatConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    ArrayList<ChatMessage> messages;
    OnBottomReachedListener onBottomReachedListener;
    Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Only 0 and 1 come from getItemViewType, so these two branches cover every type this
        // adapter produces.
        if(viewType == 0)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatbubble_received, parent, false);
            ChatBubbleViewHolder vh = new ChatBubbleViewHolder(v);
            return vh;
        }
        else if(viewType == 1)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatbubble_sent, parent, false);
            ChatBubbleViewHolder vh = new ChatBubbleViewHolder(v);
            return vh;
        }
        return null;
    }

    public ChatConversationAdapter(Context context,ArrayList<ChatMessage> messages)
    {
        this.messages = messages;
        this.context = context;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener){
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        ChatMessage msg = messages.get(position);
        // Only RECEIVED maps to type 0; SENT and any other state use the sent layout.
        if(msg.getState() == ChatMessage.MessageState.RECEIVED)
            return 0;
        else
            return 1;
    }

    public static class ChatBubbleViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout mainView;
        public CardView cardView;

        public ChatBubbleViewHolder(View v) {
            super(v);
            mainView = (ConstraintLayout) v;
            cardView = (CardView) v.findViewById(R.id.bubbleCard);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // This fires every time the last index is bound, so scrolling it into view again calls the
        // listener again.
        if(position == messages.size()-1)
        {
            if(onBottomReachedListener != null)
                onBottomReachedListener.onBottomReached(position);
        }

        if(holder instanceof ChatBubbleViewHolder)
        {
            ChatBubbleViewHolder chatHolder = (ChatBubbleViewHolder) holder;
            ChatMessage message = messages.get(position);
            // Holders are reused, so the previous message's view is removed first; a non-TEXT
            // message leaves the bubble empty.
            chatHolder.cardView.removeAllViewsInLayout();
            if(message.getType() == ChatMessage.MessageType.TEXT)
            {
                EmojiTextView tv = new EmojiTextView(context);
                tv.setText(StringEscapeUtils.unescapeJava(message.getContent()));
                tv.setTypeface(ResourcesCompat.getFont(context,R.font.average_sans));
                // setTextSize(float) takes sp units, so the text scales with the user's font
                // setting.
                tv.setTextSize(14);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                chatHolder.cardView.addView(tv,params);
            }
        }
    }
}
