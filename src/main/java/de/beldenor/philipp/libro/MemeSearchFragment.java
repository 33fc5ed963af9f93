/*
 * Builds the username search screen. An empty MemeSearchAdapter is attached to the list, a first
 * query of one space fills it, and each text change runs a new query. Every query runs
 * GetUsernamesAsync on the thread pool. Its callback, on the task's thread, collects the "name" of
 * each JSON entry and then swaps the adapter's list on the UI thread.
 */
package de.beldenor.philipp.libro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import de.beldenor.philipp.libro.async.GetUsernamesAsync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Username search of the meme section. Every edit of the field starts a search, and the names
 * found are listed with MemeSearchAdapter, which opens a profile on tap.
 */
public class MemeSearchFragment extends Fragment {

    /**
     * Set in onCreateView. loadResults needs adapter to exist before any query callback runs.
     */
    TextInputEditText searchET;
    RecyclerView rV;
    MemeSearchAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meme_search_fragment, container, false);
        searchET = view.findViewById(R.id.meme_search_et);
        rV = view.findViewById(R.id.meme_search_recycler);

        // Starts empty, so the list shows nothing until the first query answers.
        adapter = new MemeSearchAdapter((AppCompatActivity) getActivity(), new ArrayList<String>());
        rV.setAdapter(adapter);
        rV.setLayoutManager(new LinearLayoutManager(getContext()));

        // As in the battle opponent search, a single space lists every user before anything is
        // typed.
        loadResults(" ");

        // Only afterTextChanged acts. The other two methods are required by the interface.
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, deleting included, starts a separate query with the whole field
                // content. An emptied field sends an empty string, not the single space used at
                // start.
                loadResults(s.toString());
            }
        });

        return view;
    }

    public void loadResults(String userToSearch) {
        final GetUsernamesAsync async = new GetUsernamesAsync();
        async.userToSearch = userToSearch;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                // Filled completely on the task's thread and only then handed to the UI thread, so
                // RecyclerView never sees a half-built list.
                final ArrayList<String> names = new ArrayList<>();
                JSONArray response = async.response;
                // An entry that isn't an object or has no "name" is logged and skipped. For
                // example, 3 entries with one bad one give 2 rows.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        names.add(response.getJSONObject(i).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The fragment may be detached by the time the answer arrives. The result is then
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.results = names;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        // Thread pool instead of AsyncTask's default serial executor, so a new query does not wait
        // behind earlier ones.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
