/*
 * Binds one row per course from four parallel lists that KursSelection fills and replaces in
 * update. Each row shows the course name, the teacher and a button whose tint and label show
 * whether the course is chosen. A tap on the button or anywhere on the row calls the activity's
 * subKurs or unsubKurs. Those methods store the change and rebuild the lists, so the row is
 * redrawn in its new state. The item count comes from the ID list alone, so the lists must stay
 * the same length.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class KursSelectionAdapter extends RecyclerView.Adapter<KursSelectionAdapter.ViewHolder> {

    /**
     * Parallel lists indexed by adapter position; they are public so KursSelection can swap them
     * before it notifies the change.
     */
    public List<String> names;
    public List<String> teachers;
    public List<Integer> kursIDs;
    public List<Boolean> subscribeds;
    /**
     * Typed as KursSelection rather than plain Context so the click handlers can call subKurs and
     * unsubKurs.
     */
    private KursSelection context;


    public KursSelectionAdapter(KursSelection context, List<Integer> kursIDs, List<String> names, List<String> teachers, List<Boolean> subscribed) {
        this.kursIDs = kursIDs;
        this.names = names;
        this.teachers = teachers;
        this.subscribeds = subscribed;
        this.context = context;
    }

    @Override
    public KursSelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kurs_item, parent, false);
        return new KursSelectionAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final KursSelectionAdapter.ViewHolder holder, int position) {

        // Stops RecyclerView from putting this holder back in its pool to reuse for other
        // positions.
        holder.setIsRecyclable(false);

        SharedPreferences sp = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        final String name = names.get(position);
        final String teacher = teachers.get(position);
        final Integer kursID = kursIDs.get(position);
        // Unboxing fails if the list holds null; update only ever adds true or false.
        final boolean subscribed = subscribeds.get(position);

        holder.name.setText(name);
        holder.teacher.setText("bei " + teacher);
        if(subscribed){
            // Both pressed and enabled states map to the same colour, so the tint does not change
            // while the button is pressed.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_enabled}
            };

            int[] colors = new int[]{
                    ContextCompat.getColor(context, R.color.subscribed),
                    ContextCompat.getColor(context, R.color.subscribed)
            };
            holder.button.setSupportBackgroundTintList(new ColorStateList(states, colors));
            holder.button.setTextColor(Color.WHITE);
            holder.button.setText("GEW\u00c4HLT");

            // The button and the whole row act the same way: a tap on a chosen course unchooses
            // it.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.unsubKurs(kursID);
                }
            });
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.unsubKurs(kursID);
                }
            });
        } else {
            // Same two states with the unchosen colour and label; taps in this branch choose the
            // course.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_enabled}
            };

            int[] colors = new int[]{
                    ContextCompat.getColor(context, R.color.subscribe),
                    ContextCompat.getColor(context, R.color.subscribe)
            };
            holder.button.setSupportBackgroundTintList(new ColorStateList(states, colors));
            holder.button.setTextColor(Color.WHITE);
            holder.button.setText("W\u00c4HLEN");

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.subKurs(kursID);
                }
            });
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.subKurs(kursID);
                }
            });
        }
    }

    // How many items should be in the recycler view
    @Override
    public int getItemCount() {
        // Uses the ID list's size; the other three lists are read at the same positions, so each
        // needs at least as many entries.
        return kursIDs.size();
    }


    // Provide a reference to the views of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView teacher;
        public AppCompatButton button;

        public View mainView;

        /**
         * Looks up the three child views once per holder and keeps the root view so the row itself
         * can take clicks.
         */
        public ViewHolder(View v) {
            super(v);
            this.mainView = v;
            name = v.findViewById(R.id.kursName);
            teacher = v.findViewById(R.id.kursTeacher);
            button = v.findViewById(R.id.kursbutton);
        }
    }
}
