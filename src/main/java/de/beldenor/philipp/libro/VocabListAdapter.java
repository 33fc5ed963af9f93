/*
 * Binds three parallel lists (German translations, vocab words and notes) to list rows, hiding the
 * notes line when it is empty. Tapping a row asks the owning VocabList to speak that row's vocab
 * word through playVoc. getItemCount uses germanTranslations.size(), so the other two lists must
 * be at least as long.
 */
package de.beldenor.philipp.libro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VocabListAdapter extends RecyclerView.Adapter<VocabListAdapter.ViewHolder> {

    public List<String> germanTranslations, voc, notes;
    /**
     * Typed as VocabList rather than a generic Context, because the click handler calls its
     * playVoc method.
     */
    private VocabList context;

    public VocabListAdapter(
            VocabList context,
            List<String> germanTranslations,
            List<String> voc,
            List<String> notes
    ) {
        this.germanTranslations = germanTranslations;
        this.voc = voc;
        this.notes = notes;
        this.context = context;
    }

    public VocabListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vocablistitem, parent, false);
        return new VocabListAdapter.ViewHolder(view);
    }

    public void onBindViewHolder(final VocabListAdapter.ViewHolder holder, final int position) {
        // The notes view is set GONE but never made visible again, so a reused holder would keep
        // it hidden. Making holders non-recyclable avoids that.
        holder.setIsRecyclable(false);

        final String deText = germanTranslations.get(position);
        final String vocText = voc.get(position);
        final String notesText = notes.get(position);

        holder.de.setText(deText);
        holder.voc.setText(vocText);
        // An empty note removes the view entirely, so that row takes no space for it.
        if(notesText.isEmpty()) {
            holder.notes.setVisibility(View.GONE);
        }
        else {
            holder.notes.setText(notesText);
        }

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // vocText is captured when the row is bound, so the row speaks its own word even
                // after other rows are bound.
                context.playVoc(vocText);
            }
        });
    }

    @Override
    public int getItemCount() {
        return germanTranslations.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainView;
        public TextView de, voc, notes;

        public ViewHolder(View view) {
            super(view);
            mainView = view;
            de = (TextView) view.findViewById(R.id.de);
            voc = (TextView) view.findViewById(R.id.subject);
            notes = (TextView) view.findViewById(R.id.notes);

        }
    }
}
