/*
 * Adapter that renders a list of Battle objects as rows showing both players, their points, a
 * status line and one action button. For each row it computes how much of a 24-hour window since
 * the last activity is left, then runs several checks in order (whose turn it is, whether the
 * battle was accepted, whether there is a winner), and later checks overwrite what earlier ones
 * set. Button actions call back into the owning CardOverview (its preferences, hasLeft flag and
 * getBackCard) or open BattleFieldActivity or BattleAcceptActivity with the battle's id as
 * "gameID".
 */
package de.beldenor.philipp.libro;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.obj.Battle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BattleOverviewAdapter extends RecyclerView.Adapter<BattleOverviewAdapter.ViewHolder> {

    public List<Battle> battles;
    /**
     * Typed as CardOverview rather than a plain Context because rows use its sp, hasLeft and
     * getBackCard.
     */
    private CardOverview context;

    public BattleOverviewAdapter(CardOverview c, List<Battle> b) {
        battles = b;
        context = c;
    }


    @NonNull
    @Override
    public BattleOverviewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.battle_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BattleOverviewAdapter.ViewHolder viewHolder, int position) {
        // Rows are never reused, so colors, visibility and listeners set for one battle cannot
        // carry over to another row.
        viewHolder.setIsRecyclable(false);
        // Get the data model based on position
        int id = battles.get(position).getId();
        String user1 = battles.get(position).getUser1();
        String user2 = battles.get(position).getUser2();
        int user1p = battles.get(position).getUser1p();
        int user2p = battles.get(position).getUser2p();
        int round = battles.get(position).getRound();
        String winner = battles.get(position).getWinner();
        String lastActivity = battles.get(position).getLastActivity();
        boolean turn = battles.get(position).isTurn();
        boolean started = battles.get(position).isStarted();

        // lastActivity must use this pattern, e.g. "yyyy-MM-dd HH:mm:ss" with a 24-hour clock.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            d = sdf.parse(lastActivity);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Deadline is one day after the last activity.
        Date next = new Date(d.getTime() + TimeUnit.DAYS.toMillis(1));

        Date now = new Date();

        // Negative while time remains, positive once the deadline has passed.
        long diff = now.getTime() - next.getTime();
        // Example: with 3h30m left, diff is -210 minutes, so minutes = -210 % 60 = -30 and hours =
        // -3 * -1 = 3, shown as "3h".
        long minutes = (diff / (1000 * 60)) % 60;
        long hours = (diff / (60 * 60 * 1000)) * -1;

        String remaining = "";

        // Below one hour the integer division gives 0 hours, so minutes are shown instead: 45
        // minutes left gives -45 % 60 = -45, negated to "45min".
        if (hours == 0) {
            minutes *= -1;
            remaining = minutes + "min";
        } else {
            remaining = hours + "h";
        }

        // Set item views based on your views and data model
        viewHolder.user1Tv.setText(user1);
        viewHolder.user2Tv.setText(user2);
        viewHolder.userPTv.setText(user1p + " - " + user2p);
        // Not this player's turn: the button is disabled unless the deadline has passed, in which
        // case it lets the player reclaim the cards via getBackCard.
        if (!turn) {
            viewHolder.playBtn.setEnabled(false);
            viewHolder.playBtn.setText("Auf Gegner warten...");

            if (diff > 0) {
                viewHolder.infoTv.setText("Battle abgelaufen");
                viewHolder.infoTv.setTextColor(Color.RED);
                viewHolder.playBtn.setEnabled(true);
                viewHolder.playBtn.setText("Karten zur\u00FCckholen");
                viewHolder.playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.getBackCard(id);

                    }
                });
            }
        } else {
            // On the player's own turn an expired battle hides the button and greys the row;
            // otherwise the button opens the battle field.
            if (diff > 0) {
                viewHolder.infoTv.setText("Battle abgelaufen");
                viewHolder.infoTv.setTextColor(Color.RED);
                viewHolder.playBtn.setVisibility(View.GONE);
                viewHolder.mainView.setBackgroundColor(context.getResources().getColor(R.color.battleOverColor));
            }
            viewHolder.playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set on the overview before the new activity starts.
                    context.hasLeft = true;
                    Intent intent = new Intent(context, BattleFieldActivity.class);
                    intent.putExtra("gameID", id);
                    context.startActivity(intent);
                }
            });

        }

        // Not yet accepted: user1 is taken as the challenger, so if that is the logged-in player
        // they wait, otherwise they get an accept button; this overrides the turn-based button set
        // above.
        if (!started) {
            if (user1.equalsIgnoreCase(context.sp.getString("LOGIN_NAME", "")))
                {
                    viewHolder.playBtn.setEnabled(false);
                    viewHolder.playBtn.setText("Gegner muss annehmen...");
                }
            else {
                viewHolder.playBtn.setEnabled(true);
                viewHolder.playBtn.setText("Herausforderung annehmen");
                viewHolder.playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.hasLeft = true;
                        Intent intent = new Intent(context, BattleAcceptActivity.class);
                        intent.putExtra("gameID", id);
                        context.startActivity(intent);
                    }
                });

            }

            // An expired, unaccepted challenge offers card recovery to both sides, overriding the
            // accept or wait state.
            if (diff > 0) {
                viewHolder.infoTv.setText("Battle abgelaufen");
                viewHolder.infoTv.setTextColor(Color.RED);
                viewHolder.mainView.setBackgroundColor(context.getResources().getColor(R.color.battleOverColor));


                viewHolder.playBtn.setEnabled(true);
                viewHolder.playBtn.setText("Karten zur\u00FCckholen");
                viewHolder.playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.getBackCard(id);

                    }
                });
            }
        }


        // An empty winner means the battle is still running; the status line then shows either the
        // expiry or the round and time left.
        if (winner.isEmpty()) {
            if (diff > 0) {
                viewHolder.infoTv.setText("Battle abgelaufen");
                viewHolder.infoTv.setTextColor(Color.RED);
                viewHolder.mainView.setBackgroundColor(context.getResources().getColor(R.color.battleOverColor));
            } else {
                viewHolder.infoTv.setText("Runde " + round + " - L\u00E4uft in " + remaining + " ab");
            }
        } else {

            // Finished battles hide the button whatever the earlier checks set.
            viewHolder.playBtn.setVisibility(View.GONE);
            // The exact text "#DRAW#" marks a tie rather than a player name.
            if (winner.equals("#DRAW#")) {
                viewHolder.infoTv.setText("GLEICHSTAND - Battle beendet");
                viewHolder.infoTv.setTextColor(Color.BLUE);
            } else {
                viewHolder.infoTv.setText("Gewinner: " + winner + " - Battle beendet");
                // The winner's name is shown in a fixed color when it matches the logged-in player
                // ignoring case, in red otherwise.
                viewHolder.infoTv.setTextColor(winner.equalsIgnoreCase(context.sp.getString("LOGIN_NAME", "")) ? Color.parseColor("#098520") : Color.RED);
            }
            viewHolder.mainView.setBackgroundColor(context.getResources().getColor(R.color.battleOverColor));
        }


    }


    @Override
    public int getItemCount() {
        return battles.size();
    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView user1Tv, user2Tv, userPTv, infoTv;
        public View mainView;
        public Button playBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            mainView = itemView;
            user1Tv = itemView.findViewById(R.id.b_user1);
            user2Tv = itemView.findViewById(R.id.b_user2);
            userPTv = itemView.findViewById(R.id.b_user_p);
            infoTv = itemView.findViewById(R.id.b_info);
            playBtn = itemView.findViewById(R.id.b_play);

        }
    }
}
