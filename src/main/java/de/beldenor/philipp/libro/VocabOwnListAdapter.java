/*
 * Binds vocabulary entries to RecyclerView rows, taking each row's text, vocabulary, notes and id
 * from four parallel lists at the same index. Tapping a row packs that entry and the owning
 * screen's packID into a Bundle and opens a full-screen edit dialog for it.
 */
package de.beldenor.philipp.libro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.franmontiel.fullscreendialog.FullScreenDialogFragment;

import java.util.List;

public class VocabOwnListAdapter extends RecyclerView.Adapter<VocabOwnListAdapter.ViewHolder> {
    /**
     * Parallel lists: index i of des, vocs, notess and ids describes one entry. getItemCount uses
     * des, so the other lists must hold at least as many items or binding throws
     * IndexOutOfBoundsException.
     */
    public List<String> vocs, notess, des;
    public List<Integer> ids;

    private VocabOwnList context;

    public VocabOwnListAdapter(VocabOwnList context, List<String> des, List<String> voc, List<String> notes, List<Integer> ids) {
        this.des = des;
        this.vocs = voc;
        this.notess = notes;
        this.context = context;
        this.ids = ids;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView voc, de, notes;
        public View mainView;

        public ViewHolder(View v) {
            super(v);
            mainView = v;
            de = v.findViewById(R.id.de);
            voc = v.findViewById(R.id.subject);
            notes = v.findViewById(R.id.notes);
        }
    }

    @Override
    public VocabOwnListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vocablistitem, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final VocabOwnListAdapter.ViewHolder holder, final int position) {
        // This holder is not put back into the recycled-view pool once it scrolls off, so rows are
        // inflated anew rather than rebound with stale listeners or visibility.
        holder.setIsRecyclable(false);

        final String de = this.des.get(position);
        final String voc = this.vocs.get(position);
        final String notes = this.notess.get(position);
        final int vocabId = this.ids.get(position);

        holder.de.setText(de);
        holder.voc.setText(voc);
        // Empty notes collapse the notes view with GONE so it takes no space; the else branch sets
        // VISIBLE explicitly rather than relying on the layout's default.
        if (notes.isEmpty()) {
            holder.notes.setVisibility(View.GONE);
        } else {
            holder.notes.setText(notes);
            holder.notes.setVisibility(View.VISIBLE);
        }

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // packID is read from the owning screen when the row is tapped, not when it is
                // bound.
                b.putInt("packID", context.packID);
                b.putString("voc", voc);
                b.putString("de", de);
                b.putString("notes", notes);
                b.putInt("vocID", vocabId);

                new FullScreenDialogFragment.Builder(context)
                        .setTitle("Vokabel bearbeiten")
                        .setContent(VocPackVocEditDialog.class,b)
                        .build()
                        .show(context.getSupportFragmentManager().beginTransaction(), VocPackVocEditDialog.TAG);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.des.size();
    }
}
