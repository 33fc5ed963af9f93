/*
 * Lists chats as rows showing the chat name. A tap opens ChatConversationActivity through
 * openChat, which passes the chat both through a static field and through intent extras. Binding
 * the last row calls an optional bottom listener. Rows are marked non-recyclable, so each bind
 * gets a fresh holder.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.obj.Chat;
import de.beldenor.philipp.libro.utils.OnBottomReachedListener;

import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private ChatOverviewActivity context;
    public List<Chat> chats;
    OnBottomReachedListener onBottomReachedListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    public ChatListAdapter(ChatOverviewActivity context,List<Chat> chats)
    {
        this.chats = chats;
        this.context = context;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener){
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // This fires each time the final row is bound, which can happen more than once while
        // scrolling.
        if(position == chats.size()-1)
        {
            if(onBottomReachedListener != null)
                onBottomReachedListener.onBottomReached(position);
        }

        // With recycling off, a row's holder is not reused for another position, so listeners set
        // here cannot fire for a different chat.
        holder.setIsRecyclable(false);
        SharedPreferences sp = context.getSharedPreferences("Splash",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The chat is final so the click listener captures this row's chat, not whatever the
        // position later points to.
        final Chat chat = this.chats.get(position);
        ViewHolder chatHolder = (ViewHolder) holder;

        String chatName = "";
        // An empty name shows as "Unbenannte Gruppe", matching the conversation screen's title.
        if(chat.getName().isEmpty())
            chatName = "Unbenannte Gruppe";
        else
            chatName = chat.getName();

        chat.getId();
        chat.hasAdmin();
        chat.isGroup();

        chatHolder.username.setText(chatName);

        chatHolder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openChat(chat);
            }
        });
    }

    /**
     * lastSelectedChat must be set before startActivity. ChatConversationActivity reads it in
     * onCreate for the title. The id and the name travel in the intent, which outlives the static
     * when the process is ended.
     */
    public void openChat(Chat chat)
    {
        ChatOverviewActivity.lastSelectedChat = chat;
        Intent i = new Intent(context,ChatConversationActivity.class);
        i.putExtra("chatID",chat.getId());
        i.putExtra("chatName",chat.getName());
        context.startActivity(i);
    }

    @Override
    public int getItemCount() {
        return this.chats.size();
    }

    /**
     * Holds the views found in chat_item; onBindViewHolder fills only username and the click
     * listener on mainView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mainView;
        public TextView username;
        public TextView latestMessage;
        public ImageView profilePic;

        public ViewHolder(View v) {
            super(v);

            mainView = v;

            username = (TextView) v.findViewById(R.id.chatListUsername);
            latestMessage = (TextView) v.findViewById(R.id.chatListLatestMsg);

            profilePic = (ImageView)  mainView.findViewById(R.id.chatListUserPic);
        }
    }
}
