/*
 * Binds VocabListDetail's vocabulary packs to RecyclerView rows from four parallel lists, one
 * entry per pack by index. Each row shows the pack name and one of two icons for its download
 * state, and sends taps back to the activity. A tap opens a downloaded pack or starts downloading
 * a missing one; a long tap on a downloaded pack asks before deleting it. The activity replaces
 * the public lists and calls notifyDataSetChanged to update the rows.
 */
package de.beldenor.philipp.libro;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VocabListDetailAdapter extends RecyclerView.Adapter<VocabListDetailAdapter.ViewHolder> {
    /**
     * Public so VocabListDetail.refreshList can swap them. All four must have the same size, since
     * getItemCount uses names and onBindViewHolder indexes the others with the same position.
     */
    public List<String> names;
    public List<String> urls;
    public List<Integer> ids;
    public List<Boolean> isDownloadeds;
    private VocabListDetail context;

    public VocabListDetailAdapter(VocabListDetail context, List<String> names, List<Integer> ids, List<String> urls, List<Boolean> isDownloadeds) {
        this.names = names;
        this.urls = urls;
        this.ids = ids;
        this.isDownloadeds = isDownloadeds;
        this.context = context;
    }

    @Override
    public VocabListDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.voc_pack_detail_item, parent, false);
        VocabListDetailAdapter.ViewHolder vh = new VocabListDetailAdapter.ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final VocabListDetailAdapter.ViewHolder holder, final int position) {
        // Holders are not reused, so listeners and visibilities set here never carry over to
        // another position.
        holder.setIsRecyclable(false);

        final String name = names.get(position);
        final Integer id = ids.get(position);
        final String url = urls.get(position);
        // Captured at bind time; the listeners below act on this value until the next
        // notifyDataSetChanged rebinds the row.
        final boolean isDownloaded = isDownloadeds.get(position);

        holder.title.setText(name);
        if (isDownloaded) {
            holder.downloadedImg.setVisibility(View.VISIBLE);
            holder.notDownloadedImg.setVisibility(View.INVISIBLE);
        } else {
            holder.downloadedImg.setVisibility(View.INVISIBLE);
            holder.notDownloadedImg.setVisibility(View.VISIBLE);
        }

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownloaded) {
                    context.openPack(name, id);
                } else {
                    context.downloadPack(name, url, id);
                }
            }
        });

        holder.mainView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isDownloaded) {
                    showDeleteDialog(name, id);
                }
                // Returns true even for packs that are not downloaded, so the long press is always
                // consumed and no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.names.size();
    }

    public void showDeleteDialog(final String name, final Integer id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Löschen");
        // Fills the pack name into the %a placeholder, e.g. "Willst du wirklich Unit 3
        // entfernen?".
        builder.setMessage("Willst du wirklich %a entfernen?".replace("%a", name));

        builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.removePack(name, id);
            }
        });
        // Does nothing beyond the dialog's own dismissal on the button press.
        builder.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View mainView;
        public ImageView notDownloadedImg;
        public ImageView downloadedImg;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainView = itemView;
            title = itemView.findViewById(R.id.txt);
            // imageView6 is the not-downloaded icon and imageView8 the downloaded one, as
            // onBindViewHolder toggles them.
            notDownloadedImg = itemView.findViewById(R.id.imageView6);
            downloadedImg = itemView.findViewById(R.id.imageView8);
        }

    }

}
