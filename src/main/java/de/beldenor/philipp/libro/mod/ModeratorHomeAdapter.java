/*
 * Renders ModeratorHome's mixed row list, where each item's class picks the row layout.
 * getItemViewType maps Subject to 0, VocList to 1 and String to 2. onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder casts the item by that same number.
 * ModeratorHome replaces the list field directly and then calls notifyDataSetChanged.
 */
package de.beldenor.philipp.libro.mod;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.R;
import de.beldenor.philipp.libro.VocabLangSelectionAdapter;

import java.util.List;

public class ModeratorHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Package-visible so ModeratorHome can swap in a new list. The list may hold only Subject,
     * VocList and String items.
     */
    List<Object> subjects;
    VocabLangSelectionAdapter vocAdapter;

    private ModeratorHome context;

    public ModeratorHomeAdapter(ModeratorHome context, List<Object> subjects) {
        this.subjects = subjects;
        this.vocAdapter = vocAdapter;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        if (subjects.get(position) instanceof ModeratorHome.Subject) {
            return 0;
        }
        if (subjects.get(position) instanceof ModeratorHome.VocList) {
            return 1;
        }
        if (subjects.get(position) instanceof String) {
            return 2;
        }
        // Any other class falls back to 0 and is then cast to ModeratorHome.Subject during
        // binding.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item, parent, false);
            return new ViewHolder(view);
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subj_voc_list, parent, false);
            return new ViewHolderVoc(view);
        }
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subj_list_header, parent, false);
            return new ViewHolderHeader(view);
        }
        // getItemViewType only yields 0, 1 or 2, so one of the branches above handles every item.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            final ViewHolder h = (ViewHolder) holder;
            final ModeratorHome.Subject subject = (ModeratorHome.Subject) subjects.get(position);

            String name = subject.name;
            h.name.setText(name);

            // backcolor fade |  create gradient  | set background
            float[] hsv = new float[3];
            // The background color must be a string Color.parseColor accepts, such as "#RRGGBB".
            // Any other string throws IllegalArgumentException.
            Color.colorToHSV(Color.parseColor(subject.backColor), hsv);
            // Scaling the HSV value by 0.9 gives a 10% darker end color. For example, pure red
            // with a value of 1.0 drops to 0.9, about 230 of 255.
            hsv[2] *= 0.9f;
            int darker = Color.HSVToColor(hsv);
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(subject.backColor), darker});

            gradient.setCornerRadius(0f);
            // This overrides the TOP_BOTTOM orientation passed to the constructor, so the fade
            // runs from bottom-left to top-right.
            gradient.setOrientation(GradientDrawable.Orientation.BL_TR);
            h.back.setBackgroundDrawable(gradient);

            h.name.setTextColor(Color.parseColor(subject.textColor));
            h.test.setTextColor(Color.parseColor(subject.textColor));
            // The test label gets the text color but is hidden on every subject row.
            h.test.setVisibility(View.GONE);

            h.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else if (holder.getItemViewType() == 1) {
            final ViewHolderVoc h = (ViewHolderVoc) holder;
            final ModeratorHome.VocList vl = (ModeratorHome.VocList) subjects.get(position);
            // Binding skips a holder whose nested list already has a VocabLangSelectionAdapter.
            // Otherwise the row's own adapter and a new horizontal layout manager are installed on
            // each bind.
            if (h.recyclerView.getAdapter() instanceof VocabLangSelectionAdapter) {
                return;
            }
            h.recyclerView.setAdapter(vl.vocAdapter);
            LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            h.recyclerView.setLayoutManager(manager);
        } else if (holder.getItemViewType() == 2) {
            ViewHolderHeader h = (ViewHolderHeader) holder;
            // For header rows this is the "name (teacher)" string built in
            // ModeratorHome.refreshList.
            String header = (String) subjects.get(position);
            h.textView.setText(header);
        }
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView name;
        public ImageView back;
        public TextView test;

        public ViewHolder(View v) {
            super(v);
            mainView = v;
            // The ids are looked up in the subject_item layout this holder is created with in
            // onCreateViewHolder.
            name = (TextView) v.findViewById(R.id.subjName);
            back = (ImageView) v.findViewById(R.id.subjBack);
            test = (TextView) v.findViewById(R.id.subjTest);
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

    public static class ViewHolderVoc extends RecyclerView.ViewHolder {
        public View mainView;
        public RecyclerView recyclerView;

        public ViewHolderVoc(View v) {
            super(v);
            mainView = v;

            recyclerView = (RecyclerView) v.findViewById(R.id.subj_voc_rec);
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

}
