package de.beldenor.philipp.libro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.beldenor.philipp.libro.async.GetLikesAsync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the users who liked the meme `pid`. Rows are MemeSearchAdapter rows, so a tap opens that
 * user's profile.
 */
public class MemeLikedFragment extends Fragment {

    public int pid;

    RecyclerView rV;
    MemeSearchAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meme_user_list, container, false);
        rV = view.findViewById(R.id.meme_user_list_recycler);

        adapter = new MemeSearchAdapter((AppCompatActivity) getActivity(), new ArrayList<String>());
        rV.setAdapter(adapter);
        rV.setLayoutManager(new LinearLayoutManager(getContext()));

        final GetLikesAsync async = new GetLikesAsync();
        async.pid = pid;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                showNames(async.response);
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    /**
     * Takes the "name" of each entry. Runs on the task's thread, so the list is swapped on the UI
     * thread.
     */
    public void showNames(JSONArray response) {
        final ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                names.add(response.getJSONObject(i).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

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
}
