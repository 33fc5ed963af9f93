/*
 * Shows each comment of a shared list as one row: the publisher's name, which can be tapped, then
 * the comment text, a short age label, and a delete icon that only the logged-in author sees.
 * Tapping the name replaces the host activity's meme container with a profile fragment for that
 * user and adds the step to the back stack. Deleting runs a background request with the stored
 * login, and on success asks the owning dialog to reload, which refills the list and notifies this
 * adapter. The host activity is cast to Memes, so the dialog must live inside that activity.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.async.RemoveCommentMemeAsync;
import de.beldenor.philipp.libro.obj.Meme;
import de.beldenor.philipp.libro.utils.UsernameSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public class MemeCommentAdapter extends RecyclerView.Adapter<MemeCommentAdapter.ViewHolder> {
    /**
     * This is the same list object the dialog clears and refills in parseComments, so a reload
     * changes what this adapter shows before notifyDataSetChanged is called.
     */
    public List<Meme.Comment> comments;
    private MemeCommentDialog dialog;
    public MemeCommentAdapter(MemeCommentDialog dialog, List<Meme.Comment> comments){
        this.comments = comments;
        this.dialog = dialog;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public View mainView;
        public TextView textView;
        public TextView dateView;
        public ImageView deleteView;
        public ViewHolder (View v){
            super(v);
            mainView = v;
            textView = v.findViewById(R.id.meme_comment_item_text);
            dateView = v.findViewById(R.id.meme_comment_item_date);
            deleteView = v.findViewById(R.id.meme_comment_item_delete);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meme_comment_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder h, int position) {
        // Marks the holder as not recyclable, so it is not handed back to the pool for reuse at
        // another position.
        h.setIsRecyclable(false);

        // The "Splash" preferences hold LOGIN_NAME and LOGIN_PASS, which are used below for the
        // owner check and the delete request.
        final SharedPreferences prefs = this.dialog.getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        prefs.edit();

        final Meme.Comment comment = comments.get(position);

        // prepare publisher name and make it clickable
        SpannableString publisher = new SpannableString(comment.getPublisher()+" ");
        // Tapping the span opens the profile of this row's publisher, captured through the final
        // comment variable.
        UsernameSpan clickableSpan = new UsernameSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openProfile(comment.getPublisher());
            }
        };

        // formatting spanned string
        publisher.setSpan(clickableSpan,0,publisher.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder all = new SpannableStringBuilder();
        all.append(publisher);
        all.append(comment.getComment());

        h.textView.setText(all);
        // Without LinkMovementMethod the TextView does not pass taps on to the clickable span.
        h.textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The stored date must match this pattern exactly; a ParseException leaves date null, and
        // the row then shows "Datum unbekannt".
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(comment.getDate());
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        if(date != null){
            final GregorianCalendar commentCal = new GregorianCalendar();
            commentCal.setTime(date);
            GregorianCalendar now = new GregorianCalendar();
            // Each unit is found by integer division of the same millisecond gap, so it is
            // truncated; for example 90000 ms gives diffSec 90 and diffMin 1, which shows "vor 1
            // Minute".
            long diffMillisec = now.getTimeInMillis() - commentCal.getTimeInMillis();
            long diffSec = diffMillisec / 1000;
            long diffMin = diffMillisec / 60000;
            long diffHour = diffMillisec / 3600000;
            long diffDay = diffMillisec / 86400000;
            String diff = "";
            boolean wurde = false;
            // The checks run from the smallest unit to the largest, and wurde blocks every later
            // branch once one matches, so the first unit under its limit wins.
            if(diffSec < 60){
                wurde = true;
                if(diffSec == 1) diff += diffSec+" Sekunde";
                else diff += diffSec+" Sekunden";
            }
            if(diffMin < 60 && !wurde){
                wurde = true;
                if(diffMin == 1) diff += diffMin+" Minute";
                else diff += diffMin+" Minuten";
            }
            if(diffHour < 24 && !wurde){
                wurde = true;
                if(diffHour == 1) diff += diffHour+" Stunde";
                else diff += diffHour+" Stunden";
            }
            // A gap under 14 days still shows in days; for example 20 days matches no branch and
            // falls through to the plain date.
            if(diffDay < 14 && !wurde){
                wurde = true;
                if(diffDay == 1) diff += diffDay+" Tag";
                else diff += diffDay+" Tagen";
            }
            // Comments 14 or more days old show their calendar date as dd.MM.yyyy, without the
            // "vor" prefix.
            if(!wurde){
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");
                diff = sdf2.format(commentCal.getTime());
                h.dateView.setText(diff);
            } else h.dateView.setText("vor "+diff);
        }else{
            h.dateView.setText("Datum unbekannt");
        }

        // The delete icon is visible only when the publisher equals the stored login name; if no
        // one is logged in, the default "" is compared.
        if(comment.getPublisher().equals(prefs.getString("LOGIN_NAME",""))) h.deleteView.setVisibility(View.VISIBLE);
            else h.deleteView.setVisibility(View.GONE);

        h.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveCommentMemeAsync async = new RemoveCommentMemeAsync();
                async.name = prefs.getString("LOGIN_NAME","");
                async.password = prefs.getString("LOGIN_PASS","");
                async.cid = comment.getCommentID();
                // The task runs futurerun once it has set its response field, and all UI work in
                // here is posted through runOnUiThread.
                async.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject response = async.response;
                        try{
                            // A delete counts as done only when msg equals "OK", ignoring case; a
                            // null response or any other msg shows the failure toast.
                            if(response != null && response.optString("msg").equalsIgnoreCase("OK")){
                                dialog.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the whole list is fetched again instead of
                                        // the row being removed locally.
                                        dialog.loadComments();
                                    }
                                });
                            }else{
                                dialog.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(dialog.getContext(),"Kommentar konnte nicht gelöscht werden", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                };
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing on the default serial executor.
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }

    /**
     * Stores a new MemeUserFragment in the activity's fragment field, gives it the username, and
     * replaces the container's content; addToBackStack lets Back return to the previous fragment.
     */
    public void openProfile(String username){
        ((Memes)dialog.getActivity()).fragment = new MemeUserFragment();
        ((MemeUserFragment)((Memes)dialog.getActivity()).fragment).username = username;
        ((Memes)dialog.getActivity()).fragments.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.main_meme_container,((Memes)dialog.getActivity()).fragment)
                .commit();
    }

    @Override
    public int getItemCount() {
        // The count comes from whatever list the field refers to at the moment.
        return comments.size();
    }
}
