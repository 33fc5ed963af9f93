/*
 * Binds each summary of a SubjectDetail screen to a list row, showing its title, its author and a
 * downloaded or not-downloaded icon. It keeps four parallel lists that SubjectDetail fills,
 * replaces and notifies, and it sends taps back to the owning activity. A tap opens a downloaded
 * PDF or starts the download of a missing one. A long press on a downloaded row asks for
 * confirmation before deletion.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SubjectDetailAdapter extends RecyclerView.Adapter<SubjectDetailAdapter.ViewHolder> {

    /**
     * The four lists are index-aligned: entry i of each list describes the same row. The row count
     * is taken from names alone.
     */
    public List<String> names;
    public List<String> urls;
    public List<String> authors;
    public List<Boolean> isDownloadeds;

    /**
     * Typed as the concrete activity so that the openPDF, downloadPDF and removePDF callbacks can
     * be called directly.
     */
    private SubjectDetail context;

    public SubjectDetailAdapter(SubjectDetail context, List<String> names, List<String> authors, List<String> urls, List<Boolean> isDownloadeds) {
        this.names = names;
        this.urls = urls;
        this.authors = authors;
        this.isDownloadeds = isDownloadeds;
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Turning off recycling means each row gets a fresh holder, so no stale icon state or
        // listeners carry over from another position.
        holder.setIsRecyclable(false);
        SharedPreferences sp = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        final String name = names.get(position);
        final String author = authors.get(position);
        final String url = urls.get(position);
        // Captured at bind time. The click handlers keep this value until SubjectDetail's
        // notifyDataSetChanged triggers a rebind.
        final boolean isDownloaded = isDownloadeds.get(position);

        holder.title.setText(name);
        holder.author.setText("von " + author);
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
                    context.openPDF(name, author);
                } else {
                    context.downloadPDF(name, url, author);
                }
            }
        });

        holder.mainView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isDownloaded) {
                    showDeleteDialog(name, author);
                }
                // Always consumes the long press, so the normal click never fires after it, even
                // on rows with nothing to delete.
                return true;
            }
        });

    }


    @Override
    public int getItemCount() {
        return names.size();
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView author;
        public ImageView downloadedImg;
        public ImageView notDownloadedImg;
        public View mainView;


        public ViewHolder(View v) {
            super(v);
            mainView = v;
            title = v.findViewById(R.id.txt);
            author = v.findViewById(R.id.author);
            // The holder expects these view IDs in the detail_item layout.
            notDownloadedImg = v.findViewById(R.id.imageView6);
            downloadedImg = v.findViewById(R.id.imageView8);
        }
    }

    /**
     * The title is substituted for the "%a" placeholder. Only the positive button deletes the
     * file; the negative button just closes the dialog.
     */
    public void showDeleteDialog(final String name, final String author) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Löschen");
        String message = "Willst du wirklich %a entfernen?";
        message = message.replace("%a", name);
        builder.setMessage(message);
        builder.setPositiveButton("Löschen",

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        context.removePDF(name, author);
                    }

                });
        builder.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        
                    }
                }
        );

        builder.create().show();
    }
}
