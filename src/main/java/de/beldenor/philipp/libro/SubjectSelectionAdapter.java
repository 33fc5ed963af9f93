/*
 * Feeds a RecyclerView from one mixed list in which each entry is a subject, a vocabulary list or
 * a plain header string, and maps the entry's runtime class to view type 0, 1 or 2.
 * onCreateViewHolder inflates the layout and holder for that type number, and onBindViewHolder
 * casts both the holder and the list entry back by the same number, so the three methods must keep
 * the same numbering. Subject rows get a diagonal colour gradient, an optional next-test notice
 * and a click handler that calls back into the owning SubjectSelection. Vocabulary rows host a
 * nested horizontal list.
 */
package de.beldenor.philipp.libro;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubjectSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SubjectSelection context;
    /**
     * The constructor keeps the caller's list reference, and every position index goes straight
     * into it, so the caller must notify this adapter after changing the list and before the next
     * bind.
     */
    List<Object> subjects;
    VocabLangSelectionAdapter vocAdapter;

    public SubjectSelectionAdapter(SubjectSelection context, List<Object> subjects) {
        this.subjects = subjects;
        this.vocAdapter = vocAdapter;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // The three classes are checked in turn, and an entry of any other class is also reported
        // as type 0, the subject layout.
        if(subjects.get(position) instanceof SubjectSelection.Subject){
            return 0;
        } else  if(subjects.get(position) instanceof SubjectSelection.VocList){
            return 1;
        } else if(subjects.get(position) instanceof String){
            return 2;
        }
        return 0;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item,parent,false);
            return new ViewHolder(view);
        } else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subj_voc_list,parent,false);
            return new ViewHolderVoc(view);
        } else if(viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subj_list_header,parent,false);
            return new ViewHolderHeader(view);
        }
        // Not reached for the values getItemViewType returns, since it only yields 0, 1 or 2.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if(viewHolder.getItemViewType() == 0){
            ViewHolder holder = (ViewHolder) viewHolder;
            SubjectSelection.Subject s = (SubjectSelection.Subject) subjects.get(position);
            String name = s.name;

            holder.name.setText(name);
            // Derives a darker shade by scaling the HSV value by 0.9 while keeping hue and
            // saturation, so a value of 1.0 becomes 0.9; the gradient then runs from the stored
            // colour to this shade.
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(s.backColor), hsv);
            hsv[2] *= 0.9f; // value component
            int color = Color.HSVToColor(hsv);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {Color.parseColor(s.backColor), color});
            gd.setCornerRadius(0f);
            // Replaces the TOP_BOTTOM orientation given to the constructor, so the gradient runs
            // from bottom left to top right.
            gd.setOrientation(GradientDrawable.Orientation.BL_TR);
            holder.back.setBackgroundDrawable(gd);
            holder.name.setTextColor(Color.parseColor(s.textColor));
            holder.test.setTextColor(Color.parseColor(s.textColor));
            // An empty nextDate means no upcoming test, and the notice is set to GONE so it takes
            // no space. VISIBLE has to be set again here because a reused holder may have been
            // hidden by an earlier bind.
            if(!s.nextDate.isEmpty()) {
                holder.test.setVisibility(View.VISIBLE);
                //Test heute
                holder.test.setText("Nächste " + s.nextType + " am " + s.nextDate + "!");
                // The generic text with the date is set first and is only replaced when the date
                // parses and falls on today or tomorrow; if parsing fails, the generic text stays.
                Date curDate = new Date();
                Date testD;
                try {
                    // Expects day, month and two-digit year separated by dots, which is the same
                    // form already shown in the generic text.
                    testD = new SimpleDateFormat("dd.MM.yy").parse(s.nextDate);
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(curDate);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(testD);
                    // Compares year, month and day fields rather than the Date objects themselves,
                    // because the parsed date sits at midnight while curDate carries the current
                    // time of day.
                    if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                            cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
                        holder.test.setText("Nächste " + s.nextType + " HEUTE!");
                    }

                    //Test morgen
                    cal1.add(Calendar.DAY_OF_MONTH,1);
                    // cal1 was moved forward one day just before this check, so it now matches
                    // tomorrow. Calendar.add rolls over into the next month or year, so the last
                    // day of a month still matches the first of the next.
                    if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                            cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH))  {
                        holder.test.setText("Nächste " + s.nextType + " MORGEN!");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                holder.test.setVisibility(View.GONE);
            }
            // The listener captures this bind's name, subject and holder, and it is set again on
            // every bind, so a reused row opens the subject it currently shows.
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.openSubject(name,s.kursID, s.textColor, s.backColor, holder.back);
                }
            });

        } else if(viewHolder.getItemViewType() == 1){
            ViewHolderVoc holder = (ViewHolderVoc) viewHolder;
            SubjectSelection.VocList l = (SubjectSelection.VocList) subjects.get(position);
            // A holder whose nested list already has a VocabLangSelectionAdapter is left
            // untouched. A reused holder therefore keeps the adapter it was first given, and its
            // layout manager is not created again.
            if (holder.recyclerView.getAdapter() instanceof VocabLangSelectionAdapter) return;
            holder.recyclerView.setAdapter(l.vocAdapter);
            // Horizontal and not reversed, so the vocabulary entries scroll sideways within the
            // row.
            LinearLayoutManager layout = new LinearLayoutManager(context,RecyclerView.HORIZONTAL,false);
            holder.recyclerView.setLayoutManager(layout);
        } else if(viewHolder.getItemViewType() == 2){
            ViewHolderHeader holder = (ViewHolderHeader) viewHolder;
            String s = (String) subjects.get(position);
            holder.textView.setText(s);
        }
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView textView;
        public ViewHolderHeader(View v) {
            super(v);
            mainView = v;
            textView = v.findViewById(R.id.subj_header_text);
        }
    }

    public static class ViewHolderVoc extends RecyclerView.ViewHolder {
        public View mainView;
        public RecyclerView recyclerView;
        public ViewHolderVoc(View v) {
            super(v);
            mainView = v;
            recyclerView = v.findViewById(R.id.subj_voc_rec);
        }
    }

    public static class ViewHolderEventImage extends RecyclerView.ViewHolder {
        public View mainView;
        public ImageView imageView;
        public ViewHolderEventImage(View v) {
            super(v);
            mainView = v;
            imageView = v.findViewById(R.id.subj_event_image);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView name;
        public ImageView back;
        public TextView test;
        public ViewHolder(View v) {
            super(v);
            mainView = v;
            name = v.findViewById(R.id.subjName);
            back = v.findViewById(R.id.subjBack);
            test = v.findViewById(R.id.subjTest);
        }
    }
}
