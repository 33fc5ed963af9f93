/*
 * Shows one day's lessons from six parallel lists that must share order, so position i in each
 * list describes the same row. An entry whose subject is "BREAK" uses the break layout, type 1,
 * which shows only its time. Other entries use the lesson layout with hour, subject, time, room
 * and teacher, and tapping one opens TimeTableEditDialog filled with that lesson and with the day
 * selected in the owning TimeTable. TimeTable replaces these public lists as a whole and then
 * calls notifyDataSetChanged.
 */
package de.beldenor.philipp.libro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.franmontiel.fullscreendialog.FullScreenDialogFragment;

import java.util.List;

public class TimeTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public so that TimeTable can assign new lists; they are read only by position and never
     * modified here.
     */
    public List<Integer> hour;
    public List<String> subject;
    public List<String> time;
    public List<String> room;
    public List<String> teacher;
    public List<Boolean> isActive;
    /**
     * Typed as TimeTable rather than a plain Context, because clicks read its spinner, assign its
     * dialog field and use its fragment manager.
     */
    private TimeTable context;

    public TimeTableAdapter(TimeTable context, List<Integer> hour, List<String> subject, List<String> time, List<String> room, List<String> teacher, List<Boolean> isActive) {
        this.hour = hour;
        this.subject = subject;
        this.time = time;
        this.room = room;
        this.teacher = teacher;
        this.isActive = isActive;
        this.context = context;
    }

    public  static class ViewHolder extends RecyclerView.ViewHolder{
        public View mainView;
        public TextView hour;
        public TextView subject;
        public TextView time;
        public TextView room;
        public TextView teacher;

        public ViewHolder(View v) {
            super(v);
            mainView = v;
            hour = v.findViewById(R.id.hour);
            subject = v.findViewById(R.id.subject);
            time = v.findViewById(R.id.time);
            room = v.findViewById(R.id.room);
            teacher = v.findViewById(R.id.teacher);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timetableitem, parent, false);
            return new ViewHolder(view);
        } else if(viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timetableitembreak, parent, false);
            return new BreakViewHolder(view);
        }
        // Not reached, since getItemViewType only returns 0 or 1.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // An exact, case-sensitive match on the subject text selects the break layout.
        if(subject.get(position).equals("BREAK")){
            return 1;
        } else {
            return 0;
        }
    }

    public static class BreakViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView brTxT;

        public BreakViewHolder(View v) {
            super(v);
            mainView = v;
            brTxT = v.findViewById(R.id.breaktxt);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Marks each bound holder as not recyclable, so RecyclerView does not reuse it for another
        // position while it is set this way.
        holder.setIsRecyclable(false);
        if(holder.getItemViewType() == 0) {
            ViewHolder holder1 = (ViewHolder) holder;
            final Integer iHour = hour.get(position);
            final String iSubject = subject.get(position);
            String iTime = time.get(position);
            final String iRoom = room.get(position);
            final String iTeacher = teacher.get(position);
            boolean iIsActive = isActive.get(position);

            holder1.hour.setText("Stunde " + iHour);
            holder1.subject.setText(iSubject);
            holder1.time.setText(iTime);
            holder1.room.setText(iRoom);
            holder1.teacher.setText(iTeacher);

            // The background comes from the active or the normal colour resource. Both branches
            // set it, so a row that stops being active loses its highlight on the next refresh.
            if(iIsActive){
                holder1.mainView.setBackgroundResource(R.color.timetableActiveBackgroundColor);
            } else {
                holder1.mainView.setBackgroundResource(R.color.timetableBackgroundColor);
            }
            holder1.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putInt("day",context.spinner.getSelectedItemPosition());
                    b.putInt("hour",iHour);
                    b.putString("subject",iSubject);
                    b.putString("room",iRoom);
                    b.putString("teacher",iTeacher);
                    context.dialog = new FullScreenDialogFragment.Builder(context)
                            .setTitle("Stunde ändern")
                            .setContent(TimeTableEditDialog.class, b)
                            .build();
                    FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                    context.dialog.show(transaction, TimeTableEditDialog.TAG);
                }
            });
        } else if(holder.getItemViewType() == 1){
            BreakViewHolder holder1 = (BreakViewHolder) holder;
            boolean iIsActive= isActive.get(position);
            String iTime = time.get(position);

            // Break rows show only the period derived from the lesson number, inside parentheses
            // after the label.
            holder1.brTxT.setText("Pause (" + iTime + ")");

            if(iIsActive){
                holder1.mainView.setBackgroundColor(Color.parseColor("#cdc5f7"));
            } else {
                holder1.mainView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes from subject, so every other list must hold at least as many
        // entries, or binding will index past its end.
        return subject.size();
    }
}
