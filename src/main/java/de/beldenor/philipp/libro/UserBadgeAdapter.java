/*
 * Binds each badge to an inflated icon row that shows the drawable resource its type supplies.
 */
package de.beldenor.philipp.libro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.obj.Badge;

import java.util.ArrayList;

/**
 * Shows a user's badges as a row of icons. A null list shows nothing.
 */
public class UserBadgeAdapter extends RecyclerView.Adapter<UserBadgeAdapter.ViewHolder> {

    /**
     * May be null. getItemCount then reports 0, so RecyclerView does not call onBindViewHolder
     * with a null list.
     */
    private ArrayList<Badge> badges;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.badge_icon);
        }
    }

    /**
     * Keeps the list it is given. Later changes to that list show only after a notify call.
     */
    public UserBadgeAdapter(ArrayList<Badge> badges) {
        this.badges = badges;
    }

    @Override
    public UserBadgeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.badge_item, parent, false);
        return new UserBadgeAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UserBadgeAdapter.ViewHolder holder, int position) {
        // Only the type's resource id is used, so other badge data does not affect the row.
        holder.icon.setImageResource(badges.get(position).getType().getResID());
    }

    @Override
    public int getItemCount() {
        return badges == null ? 0 : badges.size();
    }
}
