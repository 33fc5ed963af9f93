/*
 * A fragment that lists the comments on one meme, chosen by pid, and lets the logged-in user post
 * a new one. Creating the view inflates the layout, finds its widgets, starts loading comments and
 * wires up the send button. Loading fetches a JSON array in the background, parseComments rebuilds
 * the shared comments list, and refreshCommentRecycler creates the adapter on first use and then
 * notifies it. Sending locks the input while the request runs, unlocks it afterwards, and on
 * success clears the field and reloads. The pid field must be set before the view is created,
 * because loading starts there.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.beldenor.philipp.libro.async.CommentMemeAsync;
import de.beldenor.philipp.libro.async.GetMemeCommentsAsync;
import de.beldenor.philipp.libro.obj.Meme;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemeCommentDialog extends Fragment {

    public static String TAG = "MemeUploadDialog";

    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private View contentView;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private RecyclerView recyclerView;
    private TextInputEditText commentET;
    private TextInputLayout commentLayout;
    private MaterialButton sendButton;

    /**
     * Identifies the meme and is used both to fetch and to post comments; it is read when each
     * request is built, so it must be set beforehand.
     */
    public int pid;

    public void openProfile(){

    }

    /**
     * This list is shared with the adapter by reference and is refilled in place, never replaced.
     */
    ArrayList<Meme.Comment> comments = new ArrayList<>();
    MemeCommentAdapter adapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;

        // Credentials for posting are read from these preferences on each send.
        prefs = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // mainView sets contentView, which is what this method returns.
        mainView();

        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void mainView(){
        contentView = mInflater.inflate(R.layout.content_meme_comment,mContainer,false);
        // Hides the soft keyboard for whatever activity view holds focus when the dialog opens.
        closeKeyboard();

        sendButton = contentView.findViewById(R.id.meme_comment_send);
        recyclerView = contentView.findViewById(R.id.meme_comment_recycler);
        commentET = contentView.findViewById(R.id.meme_comment_text_et);
        commentLayout = contentView.findViewById(R.id.meme_comment_text);

        // The fetch runs in the background, so the list fills after this method has already
        // returned.
        loadComments();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input sends nothing and leaves the button unchanged.
                if(!commentET.getText().toString().trim().isEmpty()){
                    if(getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendButton.setEnabled(false);
                                sendButton.setText("Lädt..");
                                commentLayout.setEnabled(false);
                            }
                        });
                    }
                    final CommentMemeAsync async = new CommentMemeAsync();
                    async.name = prefs.getString("LOGIN_NAME","");
                    async.password = prefs.getString("LOGIN_PASS","");
                    async.pid = MemeCommentDialog.this.pid;
                    // The text is sent escaped with escapeJava, and parseComments reverses this
                    // with unescapeJava; for example a line break goes out as a backslash followed
                    // by n.
                    async.comment = StringEscapeUtils.escapeJava(commentET.getText().toString());
                    async.futurerun = new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject response = async.response;
                            // The button and field are unlocked whatever the outcome, before the
                            // response is checked.
                            if(getActivity()!=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendButton.setEnabled(true);
                                        sendButton.setText("Senden");
                                        commentLayout.setEnabled(true);
                                    }
                                });
                            }
                            try{
                                // Only a msg of "OK", ignoring case, counts as success; a null
                                // response or any other msg shows the failure toast.
                                if(response != null && response.optString("msg").equalsIgnoreCase("OK")){
                                    if(getActivity()!=null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The field is cleared only after a successful send,
                                                // so failed text stays for another try.
                                                commentET.setText("");
                                                loadComments();
                                            }
                                        });
                                    }
                                }else{
                                    if(getActivity()!=null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), "Kommentar konnte nicht gesendet werden", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    // Runs on the thread pool so it does not wait behind other AsyncTasks on the
                    // serial executor.
                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });


    }

    /**
     * If the response is null, the current list and the UI are left as they are.
     */
    public void loadComments(){
        final GetMemeCommentsAsync async = new GetMemeCommentsAsync();
        async.pid = pid;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray response = async.response;
                if(response != null){
                    parseComments(response);
                    // Parsing and the adapter update happen inside futurerun; only the adapter
                    // calls are posted to the UI thread.
                    refreshCommentRecycler();
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refreshCommentRecycler(){
        // The adapter is built only once, and later calls just notify it; the RecyclerView is
        // attached on the UI thread.
        if(adapter == null){
            adapter = new MemeCommentAdapter(this,comments);
            if(getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setAdapter(adapter);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    }
                });
            }
        }
        // This is the same list the adapter already holds, so the assignment only keeps the two in
        // step if they ever diverge.
        adapter.comments = comments;
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void parseComments(JSONArray array){
        // Clearing first makes each reload replace the list instead of adding to it.
        comments.clear();
        // This local copy shadows the field, so every parsed comment is tagged with this dialog's
        // pid.
        int pid = this.pid;

        for(int i=0;i<array.length();i++){
            // The try sits inside the loop, so an entry with a missing key or wrong type is
            // skipped while the others are still added.
            try {
                JSONObject obj = array.getJSONObject(i);
                String publisher = obj.getString("publisher");
                int cid = obj.getInt("cid");
                String comment = obj.getString("comment");
                String date = obj.getString("date");
                comment = StringEscapeUtils.unescapeJava(comment);
                comments.add(new Meme.Comment(pid,publisher,cid,comment,date));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeKeyboard()
    {
        // If nothing in the activity has focus, there is no keyboard to hide and nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
