/*
 * Shows the latest memes in a three-column grid and loads them from a feed one page at a time.
 * onCreateView fetches the first page only once for each fragment instance; later view creations
 * just rebind the memes already held. Each fetch runs GetLatestFeedAsync on the thread pool, and
 * its futurerun merges the JSON answer into the shared memes list by id, sorts the list and hands
 * it to the adapter. When the adapter reports its last or nearly last row, that row's id becomes
 * the offset for the next page. A banner ad is loaded unless the "adsEnabled" preference is false.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import de.beldenor.philipp.libro.async.GetLatestFeedAsync;
import de.beldenor.philipp.libro.obj.Meme;
import de.beldenor.philipp.libro.utils.NpaGridLayoutManager;
import de.beldenor.philipp.libro.utils.OnBottomReachedListener;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemeTopFragment extends Fragment {
    /**
     * LATEST is the only value, yet the fetch callbacks and bottom listeners still compare state
     * with it before they use an answer.
     */
    public enum HotPageState {
        LATEST
    }

    ProgressBar progressBar;
    RecyclerView rV;
    MemePreviewAdapter adapter;
    /**
     * This lives as long as the fragment instance, not its view. Returning to the fragment
     * therefore reuses memes instead of fetching the first page again.
     */
    boolean wasCreated = false;
    HotPageState state = HotPageState.LATEST;
    AdView adView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * refreshMemeRecycler passes this list to the adapter by reference. After parseMemes changes
     * it, the adapter shows the change once notifyDataSetChanged runs.
     */
    ArrayList<Meme> memes = new ArrayList<>();



    public MemeTopFragment() {

    }

    /**
     * The argument bundle stays empty, so nothing is passed in.
     */
    public static MemeTopFragment newInstance(){
        MemeTopFragment fragment = new MemeTopFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onCreateView must have set progressBar and prefs first. The username comes from "LOGIN_NAME"
     * and is empty when that is missing. A null response leaves the progress bar spinning and the
     * list unchanged.
     */
    public void loadNewLatestMemes(){
        progressBar.setVisibility(View.VISIBLE);
        final GetLatestFeedAsync async = new GetLatestFeedAsync();
        async.username = prefs.getString("LOGIN_NAME","");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray response = async.response;

                if (response != null && state == MemeTopFragment.HotPageState.LATEST){
                    //We properly Received a Answer
                    parseMemes(response);
                    refreshMemeRecycler();
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This works like loadNewLatestMemes, but it shows no progress bar and sends the id of the row
     * that reached the bottom as the offset.
     */
    public void loadMoreLatestMemes(int lastID){
        final GetLatestFeedAsync async = new GetLatestFeedAsync();
        async.username = prefs.getString("LOGIN_NAME","");
        async.offset = lastID;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray response = async.response;

                if (response != null && state == MemeTopFragment.HotPageState.LATEST){
                    //We properly Received a Answer
                    int known = memes.size();
                    parseMemes(response);
                    // Only a page with new memes is shown: showing a known one again would bind
                    // the last rows again, and they would ask for the same page once more.
                    if (memes.size() > known) refreshMemeRecycler();
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each element is upserted by id. A Meme with the same id is updated in place, so changed
     * likes, comments or liked state never add a duplicate; otherwise a new one is appended. If an
     * element lacks any of the eight fields, JSONException is thrown during the reads and the
     * element is skipped. Because every setter runs after all the reads, a known meme is never
     * half updated. The lookup is linear, so 20 new elements against 200 known ones take up to
     * 4000 comparisons.
     */
    public void parseMemes(JSONArray newmemes){
        for (int i = 0; i < newmemes.length(); i++){
            try {
                JSONObject cObj = newmemes.getJSONObject(i);
                String username = cObj.getString("publisher");
                int id = cObj.getInt("id");
                String url = cObj.getString("url");
                String desc = cObj.getString("description");
                String date = cObj.getString("date");
                int comments = cObj.getInt("comments");
                int likes = cObj.getInt("likes");
                boolean liked = cObj.getBoolean("liked");

                Meme meme = new Meme();
                boolean containsAlready = false;
                for (Meme m : memes){
                    if (m.getId() == id){
                        containsAlready = true;
                        meme = m;
                        break;
                    }
                }

                meme.setId(id);
                meme.setDate(date);
                // Descriptions are uploaded after escapeJava in MemeUploadDialog. A stored
                // backslash followed by n becomes a real newline again here.
                meme.setDescription(StringEscapeUtils.unescapeJava(desc));
                meme.setLiked(liked);
                meme.setPublisher(username);
                meme.setUrl(url);
                meme.setLikes(likes);
                meme.setCommentAmount(comments);

                if (!containsAlready){
                    memes.add(meme);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The whole list is re-sorted after every page, using Meme's own ordering.
        Collections.sort(memes);
    }

    /**
     * The system density is used and the fraction is truncated. For example, 3 dp at density 2.75
     * is 8.25, which gives 8 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp *  Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * This may be called from a background callback, so every view change is posted with
     * runOnUiThread.
     */
    public void refreshMemeRecycler(){
        if (getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });

        }
        // The adapter is built once and then reused. Both listeners load the page after the
        // reporting row's id; the pre-bottom one fires early so the next page can arrive before
        // the user reaches the end.
        if (adapter == null) {
            adapter = new MemePreviewAdapter(((AppCompatActivity)getActivity()), memes);
            adapter.setOnBottomReachedListener(new OnBottomReachedListener() {
                @Override
                public void onBottomReached(int position) {
                    Log.d("MemeTopFragment", "END");
                    Meme meme = adapter.memes.get(position);
                    if (state == HotPageState.LATEST){
                        loadMoreLatestMemes(meme.getId());
                    }

                }
            });
            adapter.setOnPreBottomReachedListener(new OnBottomReachedListener() {
                @Override
                public void onBottomReached(int position) {
                    Log.d("MemeTopFragment", "END");
                    Meme meme = adapter.memes.get(position);
                    if (state == HotPageState.LATEST){
                        loadMoreLatestMemes(meme.getId());
                    }

                }
            });
        }
        if (getActivity() != null) {
            // The adapter and layout manager are attached only when the RecyclerView has no
            // MemePreviewAdapter, such as right after onCreateView inflates a new view; otherwise
            // only a data change is signalled.
            if (rV.getAdapter() == null || !(rV.getAdapter() instanceof MemePreviewAdapter)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rV.setAdapter(adapter);

                        // The grid has three columns, scrolls vertically and is not reversed.
                        NpaGridLayoutManager gridLayoutManager = new NpaGridLayoutManager(getContext(), 3, LinearLayoutManager.VERTICAL, false);

                        rV.setLayoutManager(gridLayoutManager);
                    }
                });
            }
            adapter.memes = memes;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("MemeTopFragment", "onCreateView");
        View view = inflater.inflate(R.layout.meme_top_fragment, container, false);
        // The "Splash" preferences file holds the login name and the ad flag. MemeUploadDialog
        // reads its credentials from the same file.
        prefs = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = prefs.edit();
        rV = view.findViewById(R.id.meme_top_recycler);
        progressBar = view.findViewById(R.id.meme_top_loading);
        adView = view.findViewById(R.id.adViewMemeHot);
        // The progress bar shows in both branches below and is hidden only once
        // refreshMemeRecycler binds data.
        progressBar.setVisibility(View.VISIBLE);
        if (!wasCreated) {
            Log.d("MemeTopFragment", "NULL");
            //Loading memes

            loadNewLatestMemes();

            wasCreated = true;
        } else {
            refreshMemeRecycler();
        }

        // The default is true, so ads show unless the flag was explicitly stored as false.
        if (prefs.getBoolean("adsEnabled", true)){


            // The completion callback is empty, and the ad request below does not wait for it.
            MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);


            // Only a failed load does anything: it hides the banner so the banner takes no space.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.

                    if (getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adView.setVisibility(View.GONE);
                            }
                        });
                    }

                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        } else {
            // With ads turned off, the banner is hidden and no request is made.
            adView.setVisibility(View.GONE);
        }





        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach( context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
