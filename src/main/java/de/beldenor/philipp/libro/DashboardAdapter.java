/*
 * Renders the dashboard, a mixed list of objects defined in DashboardActivity, inside one
 * RecyclerView. getItemViewType maps each element's runtime class to a code from 0 to 5,
 * onCreateViewHolder inflates the layout and holder for that code, and onBindViewHolder casts the
 * holder and the element back to fill the views and attach click handlers. Clicks go back into the
 * owning activity (openSubject, startActivity, a Custom Tab) or run Runnables carried by the list
 * items. The subjects list is indexed by adapter position in every callback.
 */
package de.beldenor.philipp.libro;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Assigned directly from the constructor argument, so the caller's list and this field are one
     * object; list order is display order and each element's class picks its view type.
     */
    public List<Object> subjects;
    VocabLangSelectionAdapter vocAdapter;
    /**
     * Owning activity: receives subject clicks, supplies preferences and resources, and scopes
     * Glide requests.
     */
    private DashboardActivity context;

    public DashboardAdapter(DashboardActivity c, List<Object> subjects) {
        this.subjects = subjects;
        this.vocAdapter = vocAdapter;
        context = c;
    }


    /**
     * Codes are Subject 0, VocList 1, HeaderText 2, HeaderImage 3, TimeTableHour 4, MemeInfo 5;
     * any other class falls back to 0. The same numbers are switched on in onCreateViewHolder and
     * onBindViewHolder, so all three must change together.
     */
    @Override
    public int getItemViewType(int position) {
        if (subjects.get(position) instanceof DashboardActivity.Subject)
            return 0;
        else if (subjects.get(position) instanceof DashboardActivity.VocList)
            return 1;
        else if (subjects.get(position) instanceof DashboardActivity.HeaderText)
            return 2;
        else if (subjects.get(position) instanceof DashboardActivity.HeaderImage)
            return 3;
        else if (subjects.get(position) instanceof DashboardActivity.TimeTableHour)
            return 4;
        else if (subjects.get(position) instanceof DashboardActivity.MemeInfo)
            return 5;
        else
            return 0;
    }

    /**
     * Codes 0 and 5 both inflate subject_item with the plain ViewHolder, so MemeInfo cards share
     * the subject card layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item;
        if (viewType == 0) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item, parent, false);
            return new ViewHolder(item);
        } else if (viewType == 1) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_voc_list, parent, false);
            return new ViewHolderVoc(item);
        } else if (viewType == 2) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_header, parent, false);
            return new ViewHolderHeader(item);
        } else if (viewType == 3) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_event, parent, false);
            return new ViewHolderEventImage(item);
        } else if (viewType == 4) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_timetableitem, parent, false);
            return new ViewHolderTimeTable(item);
        } else if (viewType == 5) {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item, parent, false);
            return new ViewHolder(item);
        } else
            return null;
    }


    /**
     * Dispatches on the holder's view type and casts subjects.get(position) to the matching class;
     * listeners are set again on every bind so a recycled view acts for its current item.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseholder, int position) {
        if (baseholder.getItemViewType() == 0) {
            final ViewHolder holder = (ViewHolder) baseholder;
            final DashboardActivity.Subject subject = (DashboardActivity.Subject) subjects.get(position);
            String name = subject.name;
            holder.name.setText(name);

            // Second gradient color is the back color darkened: HSV value times 0.9, e.g. a value
            // of 0.80 becomes 0.72 while hue and saturation stay. backColor and textColor must be
            // strings Color.parseColor accepts, or it throws IllegalArgumentException.
            float[] nextHSVColor = new float[3];
            Color.colorToHSV(Color.parseColor(subject.backColor), nextHSVColor);
            nextHSVColor[2] *= 0.90f;

            int gradient2Color = Color.HSVToColor(nextHSVColor);
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(subject.backColor), gradient2Color});
            gd.setCornerRadius(0f);
            // Overrides the TOP_BOTTOM given to the constructor, so the gradient runs from the
            // original color at bottom-left to the darker one at top-right.
            gd.setOrientation(GradientDrawable.Orientation.BL_TR);

            holder.back.setBackgroundDrawable(gd);

            holder.name.setTextColor(Color.parseColor(subject.textColor));
            holder.test.setTextColor(Color.parseColor(subject.textColor));

            // An empty nextDate hides the line; otherwise the generic text with the raw date is
            // set first and only replaced if the date is today or tomorrow.
            if (!subject.nextDate.isEmpty()) {
                holder.test.setVisibility(View.VISIBLE);
                holder.test.setText("N\u00E4chste " + subject.nextType + " am " + subject.nextDate + "!");
                Date today = new Date();
                try {
                    // Expects day.month.two-digit-year, e.g. "05.03.24"; parsing uses the default
                    // time zone. On ParseException the generic text from above stays.
                    Date testdate = new SimpleDateFormat("dd.MM.yy").parse(subject.nextDate);
                    Calendar c = Calendar.getInstance();
                    c.setTime(today);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(testdate);
                    // Compares calendar fields, not timestamps, because the parsed date is
                    // midnight while today carries the current time of day.
                    if (c.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                            && c.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                            && c.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH))
                        holder.test.setText("N\u00E4chste " + subject.nextType + " HEUTE!");
                    // Calendar.add rolls over month and year, so 31 December plus one day is 1
                    // January of the next year and still matches a test on that date. At most one
                    // of the two checks can match.
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    if (c.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                            && c.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                            && c.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH))
                        holder.test.setText("N\u00E4chste " + subject.nextType + " MORGEN!");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else
                holder.test.setVisibility(View.GONE);


            // The listener captures name, subject and this holder, so the click always opens the
            // subject bound most recently to this view.
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.openSubject(name, subject.kursID, subject.textColor, subject.backColor, holder.back, holder.name);
                }
            });
        } else if (baseholder.getItemViewType() == 1) {
            final ViewHolderVoc holder = (ViewHolderVoc) baseholder;
            DashboardActivity.VocList vocList = (DashboardActivity.VocList) subjects.get(position);


            // Once the nested list has a VocabLangSelectionAdapter, binding returns early: the
            // first adapter and layout manager stay, even if a later VocList carries a different
            // adapter.
            if (holder.recyclerView.getAdapter() instanceof VocabLangSelectionAdapter)
                return;
            else
                holder.recyclerView.setAdapter(vocList.vocAdapter);

            // Vocabulary languages scroll horizontally inside the vertical dashboard.
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(llm);


        } else if (baseholder.getItemViewType() == 2) {
            final ViewHolderHeader holder = (ViewHolderHeader) baseholder;
            final DashboardActivity.HeaderText headerText = (DashboardActivity.HeaderText) subjects.get(position);

            holder.textView.setText(headerText.text);
            // The header's action is whatever Runnable the HeaderText was built with.
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    headerText.run.run();
                }
            });
        } else if (baseholder.getItemViewType() == 3) {
            final ViewHolderEventImage holder = (ViewHolderEventImage) baseholder;
            String url = ((DashboardActivity.HeaderImage) subjects.get(position)).url;
            String click = ((DashboardActivity.HeaderImage) subjects.get(position)).clickURL;
            // Glide loads the URL as an animated GIF, bound to the activity's lifecycle, fading it
            // in.
            if (!url.isEmpty()) {
                Glide.with(context)
                        .asGif()
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.imageView);
            }
            if (!click.isEmpty()) {
                // With both login keys stored, appends them as u and p query parameters, using &
                // when the URL already has a query and ? otherwise; e.g. "event?id=3" becomes
                // "event?id=3&u=NAME&p=PASS".
                if (context.preferences.contains("LOGIN_NAME") && context.preferences.contains("LOGIN_PASS")) {
                    if (click.contains("?"))
                        click = click + "&u=" + context.preferences.getString("LOGIN_NAME", "") + "&p=" + context.preferences.getString("LOGIN_PASS", "");
                    else
                        click = click + "?u=" + context.preferences.getString("LOGIN_NAME", "") + "&p=" + context.preferences.getString("LOGIN_PASS", "");
                }
                // A final copy, because the anonymous listener can only capture effectively final
                // locals and click was reassigned above.
                final String finalClick = click;
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the link in a Custom Tab whose toolbar uses the app's
                        // colorPrimary.
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                        builder.build().launchUrl(context, Uri.parse(finalClick));
                    }
                });
            }
        } else if (baseholder.getItemViewType() == 4) {
            ViewHolderTimeTable holder = (ViewHolderTimeTable) baseholder;
            final DashboardActivity.TimeTableHour timeTableHour = ((DashboardActivity.TimeTableHour) subjects.get(position));

            // Shows the lesson number as "Stunde N"; the other fields are displayed as given.
            holder.hour.setText("Stunde " + timeTableHour.hour);
            holder.subject.setText(timeTableHour.subject);
            holder.time.setText(timeTableHour.time);
            holder.room.setText(timeTableHour.room);
            holder.teacher.setText(timeTableHour.teacher);

            // Opens the timetable screen on top of the dashboard without finishing it.
            holder.mainView.setOnClickListener(c -> {
                context.startActivity(new Intent(context, TimeTable.class));
            });
        } else if (baseholder.getItemViewType() == 5) {
            // MemeInfo reuses the subject card: its Runnable on click, mainText and subText in the
            // two text views, and the theme text color.
            final ViewHolder holder = (ViewHolder) baseholder;
            final DashboardActivity.MemeInfo memeInfo = (DashboardActivity.MemeInfo) subjects.get(position);
            holder.mainView.setOnClickListener(v -> {
                memeInfo.run.run();
            });

            holder.name.setText(memeInfo.mainText);
            holder.test.setText(memeInfo.subText);

            holder.name.setTextColor(context.getResources().getColor(R.color.textColor));
            holder.test.setTextColor(context.getResources().getColor(R.color.textColor));

            float[] nextHSVColor = new float[3];
            // Same darkening gradient as subject cards, but from a fixed base color string instead
            // of a per-item one.
            Color.colorToHSV(Color.parseColor("#957DAD"), nextHSVColor);
            nextHSVColor[2] *= 0.90f;

            int gradient2Color = Color.HSVToColor(nextHSVColor);
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#957DAD"), gradient2Color});
            gd.setCornerRadius(0f);
            gd.setOrientation(GradientDrawable.Orientation.BL_TR);

            holder.back.setBackgroundDrawable(gd);

        }
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    /**
     * Holder for subject_item: name is the title, back receives the gradient background, and test
     * shows the next-test line or the MemeInfo subtext.
     */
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

    /**
     * Holder for the row that contains a nested RecyclerView of vocabulary languages.
     */
    public static class ViewHolderVoc extends RecyclerView.ViewHolder {
        public View mainView;
        public RecyclerView recyclerView;

        public ViewHolderVoc(View v) {
            super(v);
            mainView = v;
            recyclerView = v.findViewById(R.id.subj_voc_rec);
        }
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

    /**
     * Holder for the event banner; only imageView gets the GIF and the click listener.
     */
    public static class ViewHolderEventImage extends RecyclerView.ViewHolder {
        public View mainView;
        public ImageView imageView;

        public ViewHolderEventImage(View v) {
            super(v);
            mainView = v;
            imageView = v.findViewById(R.id.subj_event_image);
        }
    }

    /**
     * Holder for one timetable lesson, with one text view per TimeTableHour field.
     */
    public static class ViewHolderTimeTable extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView hour;
        public TextView subject;
        public TextView time;
        public TextView room;
        public TextView teacher;

        public ViewHolderTimeTable(View v) {
            super(v);
            mainView = v;
            hour = v.findViewById(R.id.hour);
            subject = v.findViewById(R.id.subject);
            time = v.findViewById(R.id.time);
            room = v.findViewById(R.id.room);
            teacher = v.findViewById(R.id.teacher);
        }
    }
}
