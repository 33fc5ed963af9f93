/*
 * RecyclerView adapter for the soundboard grid, reading four parallel public lists that Soundboard
 * replaces before calling notifyDataSetChanged. Each cell shows a clip's name and person plus one
 * of two icons for its downloaded state. A tap plays a downloaded clip or starts its download; a
 * long press on a downloaded clip asks for confirmation before deleting it. Every action is handed
 * to the owning Soundboard, which rebuilds the lists after a delete and when one of its downloads
 * completes.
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

public class SoundboardAdapter extends RecyclerView.Adapter<SoundboardAdapter.ViewHolder> {

    /**
     * Index i of all four lists describes the same clip; getItemCount uses names, so the others
     * must be at least as long.
     */
    public List<String> names;
    public List<String> persons;
    public List<String> urls;
    public List<Boolean> isDownloadeds;

    /**
     * Typed as Soundboard, not Context, because the click handlers call its play, download and
     * remove methods.
     */
    private Soundboard context;

    public SoundboardAdapter(Soundboard context, List<String> names, List<String> persons, List<String> urls, List<Boolean> isDownloadeds){
        this.names=names;
        this.urls=urls;
        this.persons=persons;
        this.isDownloadeds=isDownloadeds;
        this.context=context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public View mainView;
        public TextView title;
        public TextView person;
        public ImageView downloadedImg;
        public ImageView notDownloadedImg;

        public ViewHolder(View v) {
            super(v);
            mainView=v;
            title = (TextView) v.findViewById(R.id.txt);
            person = (TextView) v.findViewById(R.id.author);
            // imageView8 is the downloaded icon and imageView6 the not-downloaded one; exactly one
            // is visible per cell.
            downloadedImg = (ImageView) v.findViewById(R.id.imageView8);
            notDownloadedImg = (ImageView) v.findViewById(R.id.imageView6);
        }
    }

    @Override
    public SoundboardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.soundboard_item, parent, false);
        final SoundboardAdapter.ViewHolder vh=new SoundboardAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(SoundboardAdapter.ViewHolder holder, final int position) {
        // Holders are never reused, so each bind starts from a freshly inflated view with no
        // leftover listeners or icon state.
        holder.setIsRecyclable(false);

        final String name=names.get(position);
        final String person=persons.get(position);
        final String url=urls.get(position);
        // Values are captured at bind time; a cell keeps acting on this state until the next
        // notifyDataSetChanged rebinds it.
        final boolean isDownloaded=isDownloadeds.get(position);

        holder.title.setText(name);
        holder.person.setText(person);

        if (isDownloaded){
            holder.downloadedImg.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space of the hidden icon reserved, so the cell
            // layout does not shift.
            holder.notDownloadedImg.setVisibility(View.INVISIBLE);
        }else{
            holder.downloadedImg.setVisibility(View.INVISIBLE);
            holder.notDownloadedImg.setVisibility(View.VISIBLE);
        }

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownloaded){
                    context.playMP3(name,person);
                }else{
                    context.downloadMP3(name,url,person);
                }
            }
        });

        holder.mainView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isDownloaded){
                    showDeleteDialog(name,person);
                }
                // Returning true consumes every long press, so no tap follows even when the clip
                // is not downloaded.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public void showDeleteDialog(final String name, final String person){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("Löschen");
        // The %a placeholder is replaced with the clip name.
        builder.setMessage("Willst du wirklich %a entfernen?".replace("%a",name));
        builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                context.removeMP3(name,person);
            }
        });
        // The cancel button does nothing beyond closing the dialog.
        builder.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }
}
