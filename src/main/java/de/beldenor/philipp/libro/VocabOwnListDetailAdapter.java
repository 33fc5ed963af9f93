/*
 * Binds a list of vocabulary packs to RecyclerView rows from six parallel lists: names, language
 * codes, last-update values, ids, downloaded flags and latest flags. Position i reads entry i from
 * each list. Each row shows one of three status icons. A tap either opens the pack or downloads it
 * through the owning VocabOwnListDetail screen, and a long tap opens a confirmation dialog for
 * deleting the pack from the device or from the server. Both dialogs call back into that same
 * screen, so the adapter keeps no state beyond the lists and that reference.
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

import de.beldenor.philipp.libro.utils.Utils;

import java.util.List;

public class VocabOwnListDetailAdapter extends RecyclerView.Adapter<VocabOwnListDetailAdapter.ViewHolder>{

    /**
     * Parallel lists indexed by adapter position. Each must be at least as long as names, because
     * getItemCount uses names.size() and onBindViewHolder reads index i from every list.
     */
    public List<String> names;
    public List<String> langs;
    public List<String> lastUpdates;
    public List<Integer> ids;
    public List<Boolean> isDownloadeds;
    public List<Boolean> isLatests;

    public VocabOwnListDetailAdapter(VocabOwnListDetail parentContext, List<String> names, List<String> langs, List<String> lastUpdates, List<Integer> ids, List<Boolean> isDownloadeds, List<Boolean> isLatests){
        super();

        this.names = names;
        this.langs = langs;
        this.lastUpdates = lastUpdates;
        this.ids = ids;
        this.isDownloadeds = isDownloadeds;
        this.isLatests = isLatests;

        // The screen reference is used both as the Context for building dialogs and as the target
        // of openPack, downloadPack, removePack and removePackFromServer.
        this.context = parentContext;
    }

    @Override
    public VocabOwnListDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.voc_own_pack_detail_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    private VocabOwnListDetail context;

    @Override
    public void onBindViewHolder(VocabOwnListDetailAdapter.ViewHolder viewHolder, int i) {
        // Holders are marked not recyclable, so a bound row keeps its own views and listeners
        // instead of being reused for another position.
        viewHolder.setIsRecyclable(false);
        final String name = names.get(i);
        final String lang = langs.get(i);
        final String lastUpdate = lastUpdates.get(i);
        final Integer id = ids.get(i);
        // These auto-unbox, so a null entry in isDownloadeds or isLatests throws a
        // NullPointerException here.
        final boolean isDownloaded = isDownloadeds.get(i);
        final boolean isLatest = isLatests.get(i);

        viewHolder.title.setText(name);

        viewHolder.lang.setText(Utils.langCodeToName(lang));

        // Exactly one icon ends up visible, and every branch sets all three so no earlier state
        // lingers. For example, isDownloaded=true with isLatest=false shows only the refresh icon,
        // true with true shows the downloaded icon, and false shows the not-downloaded icon
        // whatever isLatest is.
        if(isDownloaded){
            if(!isLatest){
                viewHolder.refreshImg.setVisibility(View.VISIBLE);
                viewHolder.downloadedImg.setVisibility(View.INVISIBLE);
                viewHolder.notDownloadedImg.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.refreshImg.setVisibility(View.INVISIBLE);
                viewHolder.downloadedImg.setVisibility(View.VISIBLE);
                viewHolder.notDownloadedImg.setVisibility(View.INVISIBLE);
            }
        }else{
            viewHolder.refreshImg.setVisibility(View.INVISIBLE);
            viewHolder.downloadedImg.setVisibility(View.INVISIBLE);
            viewHolder.notDownloadedImg.setVisibility(View.VISIBLE);
        }

        // The listener captures the final copies taken above, so a tap acts on the values this row
        // was bound with.
        viewHolder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownloaded){
                    //open Vocab List
                    context.openPack(name, id, lang, lastUpdate, isLatest);
                }else{
                    //download
                    context.downloadPack(id, lastUpdate);
                }
            }
        });

        viewHolder.mainView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A downloaded pack offers deletion from the device, any other pack deletion from
                // the server, and either one acts only after the user confirms.
                if(isDownloaded){
                    showDeleteDialog(name, id);
                }else{
                    showServerDeleteDialog(name, id);
                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // fire as well.
                return true;
            }
        });


    }

    /**
     * Builds the device-delete confirmation with the pack name put in place of the %a marker. Only
     * the positive button calls context.removePack with the id, while the negative button just
     * dismisses.
     */
    public void showDeleteDialog(String name, Integer id){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Löschen");
        builder.setMessage("Willst du wirklich %a vom Gerät löschen?".replace("%a", name));
        final Integer id_cp = id;
        builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.removePack(id_cp);
            }
        });
        builder.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Same flow as showDeleteDialog, except that confirming calls removePackFromServer and the
     * message warns that the pack can no longer be downloaded.
     */
    public void showServerDeleteDialog(String name, Integer id){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Löschen");
        builder.setMessage("Willst du wirklich %a vom Server löschen? Das Vokabelpaket kann dann nicht mehr heruntergeladen werden!".replace("%a", name));
        final Integer id_cp = id;
        builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.removePackFromServer(id_cp);
            }
        });
        builder.setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @Override
    public int getItemCount() {
        // The row count comes from names alone, which is why the other lists must match its
        // length.
        return names.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView lang;
        public View mainView;
        public ImageView notDownloadedImg;
        public ImageView downloadedImg;
        public ImageView refreshImg;

        /**
         * Looks up the row's child views once; mainView is the whole row and is the view that
         * receives both click listeners.
         */
        public ViewHolder(View v) {
            super(v);

            mainView = v;

            title = (TextView) v.findViewById(R.id.txt);
            lang = (TextView) v.findViewById(R.id.lang);
            notDownloadedImg = (ImageView) v.findViewById(R.id.imageView6);
            downloadedImg = (ImageView) v.findViewById(R.id.imageView8);
            refreshImg = (ImageView) v.findViewById(R.id.imageView10);
        }
    }

}
