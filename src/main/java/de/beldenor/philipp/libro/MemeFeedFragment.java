/*
 * Shows a scrolling feed of the logged-in user's memes, first from a JSON cache in shared
 * preferences and then from a background fetch. Each fetched page goes through showPage to
 * parseMemes, which merges entries by id into the shared memes list and sorts it. Then
 * refreshMemeRecycler binds the adapter, places ad placeholder entries (id -1) and switches
 * between the list and the empty layout. Reaching the bottom requests the next page, and scrolling
 * fades each card by how much of it is visible. onCreateView must run first, because it sets
 * prefs, editor and the views that every other method reads.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;

import de.beldenor.philipp.libro.async.GetUserMemeFeedAsync;
import de.beldenor.philipp.libro.obj.Badge;
import de.beldenor.philipp.libro.obj.Meme;
import de.beldenor.philipp.libro.utils.OnBottomReachedListener;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemeFeedFragment extends Fragment {

    Container recyclerView;
    ConstraintLayout emptyL;
    MemeFeedAdapter adapter;
    /**
     * The one list that parseMemes merges into and refreshMemeRecycler edits; the adapter is given
     * this same object.
     */
    ArrayList<Meme> memes = new ArrayList<>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int mTotalScrolled = 0;

    public MemeFeedFragment() {
        // Required empty public constructor
    }


    public static MemeFeedFragment newInstance() {
        MemeFeedFragment fragment = new MemeFeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the Mobile Ads SDK on every fragment creation, before any ad row can be
        // bound.
        MobileAds.initialize(getContext(), "ca-app-pub-0000000000000000~0000000000");
    }

    /**
     * Fetches the first page, since no offset is set. futurerun reads async.response, so it
     * depends on running after the request has filled that field. A null or empty reply leaves
     * both the cache and the list untouched, so a failed fetch keeps the cached memes on screen.
     */
    public void loadNewMemes() {
        final GetUserMemeFeedAsync async = new GetUserMemeFeedAsync();
        async.username = prefs.getString("LOGIN_NAME", "");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = async.response;
                if (jsonArray != null && jsonArray.length() != 0) {
                    // Stores the page under two keys; loadCachedMemes reads back only
                    // meme_feed_cache.
                    editor.putString("meme_feed_cache", jsonArray.toString());
                    editor.putString("meme_feed_dash_cache", jsonArray.toString());
                    // commit writes synchronously, so the cache is stored before the page is
                    // shown.
                    editor.commit();
                    showPage(jsonArray);
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
        // on the serial default executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests the page after startId, the id of the row where the bottom was reached. These pages
     * are merged into the list but never cached, so a restart shows only the first page from
     * cache.
     */
    public void loadMoreMemes(int startId) {
        final GetUserMemeFeedAsync async = new GetUserMemeFeedAsync();
        async.username = prefs.getString("LOGIN_NAME", "");
        async.offset = startId;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = async.response;
                if (jsonArray != null && jsonArray.length() != 0) {
                    showPage(jsonArray);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Merges a fetched page on the UI thread: the adapter's list must not change under a layout
     * before the adapter is told.
     */
    private void showPage(final JSONArray jsonArray) {
        // With no activity attached there is nothing to post to, and the fetched page is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseMemes(jsonArray);
                    refreshMemeRecycler();
                }
            });
        }
    }


    /**
     * A missing or mistyped required field throws JSONException, which skips only that entry and
     * moves on to the next. An id already in the list overwrites the existing Meme in place
     * instead of adding a duplicate, so refetching the first page updates likes and comment
     * counts. The whole list is sorted after the loop.
     */
    public void parseMemes(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jo = jsonArray.getJSONObject(i);

                String pub = jo.getString("publisher");
                int id = jo.getInt("id");
                String url = jo.getString("url");
                String desc = jo.getString("description");
                String date = jo.getString("date");
                int comments = jo.getInt("comments");
                int likes = jo.getInt("likes");
                boolean liked = jo.getBoolean("liked");

                ArrayList<Badge> badgesA = new ArrayList<>();
                if (jo.has("userbadges")) {
                    // userbadges is a comma-separated string; each part is trimmed and kept only
                    // if Badge yields a non-null type.
                    String[] badges = jo.getString("userbadges").split(",");
                    for (String badge : badges) {
                        Badge b = new Badge(badge.trim());
                        if (b.getType() != null) {
                            badgesA.add(b);
                        }
                    }
                }

                boolean foundDouble = false;
                Meme meme = new Meme();
                // A linear search per entry, so merging a page of p items into n memes costs about
                // p times n id comparisons.
                for (Meme listed : (ArrayList<Meme>) memes.clone()) {
                    if (listed.getId() == id) {
                        foundDouble = true;
                        meme = listed;
                        break;
                    }
                }

                meme.setId(id);
                meme.setBadges(badgesA);
                meme.setDate(date);
                meme.setDescription(StringEscapeUtils.unescapeJava(desc));
                meme.setLiked(liked);
                meme.setPublisher(pub);
                meme.setUrl(url);
                meme.setLikes(likes);
                meme.setCommentAmount(comments);
                if (!foundDouble) {
                    memes.add(meme);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Uses Meme's compareTo through the helper below. Placeholders left from an earlier
        // refresh are sorted along with real entries, and refreshMemeRecycler repositions them
        // afterwards.
        sort(memes);
    }

    /**
     * Shows the stored first page before the network reply arrives. A missing key yields "[]", and
     * corrupt JSON is logged and treated like an empty cache.
     */
    public void loadCachedMemes() {
        String body = prefs.getString("meme_feed_cache", "[]");
        JSONArray array = null;
        try {
            array = new JSONArray(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (array != null && array.length() != 0) {
            parseMemes(array);
            refreshMemeRecycler();
        }
    }

    /**
     * Creates the adapter once but replaces the scroll listener on every call. The old listener is
     * removed first so that one scroll does not run refreshAlpha several times. It then rebuilds
     * the ad placeholder positions and notifies the adapter. c starts at 1, so with no old
     * placeholders the insert loop starts at index 0.
     */
    public void refreshMemeRecycler() {
        int c = 1;

        if (adapter == null) {
            adapter = new MemeFeedAdapter((AppCompatActivity) getActivity(), memes);
            adapter.setOnBottomReachedListener(new OnBottomReachedListener() {
                @Override
                public void onBottomReached(int position) {
                    // The id of the row at this adapter position becomes the offset for the next
                    // page.
                    Meme meme = adapter.memes.get(position);
                    loadMoreMemes(meme.getId());
                }
            });
        }
        try {
            if (scrollListener != null)
                recyclerView.removeOnScrollListener(scrollListener);
        } catch (Exception ignored) {
        }
        try {
            // Assigning inside the call keeps scrollListener pointing at the registered instance,
            // so the next refresh can remove it.
            recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    mTotalScrolled = mTotalScrolled + dy;
                    refreshAlpha();
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        } catch (Exception ignored) {
        }

        // Without an activity, the ads, adapter data and visibility are left as they were, though
        // the scroll listener has already been swapped.
        if (getActivity() == null) {
            return;
        }

        // Adapter, layout manager and Toro cache manager are set only the first time.
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        if (recyclerView.getAdapter() == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setCacheManager(CacheManager.DEFAULT);
                }
            });
        }
        // adsEnabled counts as true when the preference has never been written.
        if (prefs.getBoolean("adsEnabled", true)) {
            // Process and add ads
            for (Meme meme : (ArrayList<Meme>) memes.clone()) {
                if (meme.getId() == -1) {
                    memes.remove(meme);
                    // Moves every existing ad placeholder (id -1) to indexes 3, 7, 11 and so on, so
                    // that repeated refreshes do not keep adding new ones at the top; c ends one
                    // past the number moved.
                    memes.add(c * 4 - 1, meme);
                    c++;
                }
            }
            int b = 0;
            // Inserts a placeholder after every three entries, starting past the moved ones;
            // memes.size() is re-read, so inserted entries count. With no existing placeholders
            // and 10 memes, placeholders go in at 3, 7 and 11, giving 13 entries.
            for (int i = c * 4 - 4; i < memes.size(); i++) {
                Log.d("ADMEMEA", "" + i);
                if (b == 3) {
                    Meme m = new Meme();
                    m.setId(-1);
                    memes.add(i, m);
                    Log.d("ADMEMEB", "" + i);
                    b = 0;
                } else {
                    b++;
                }
            }
        } else {
            // With ads off, every placeholder is removed, iterating over a copy so removals do not
            // disturb the loop.
            for (Meme meme : (ArrayList<Meme>) memes.clone()) {
                if (meme.getId() == -1) {
                    memes.remove(meme);
                }
            }
        }
        adapter.memes = memes;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAlpha();
                adapter.notifyDataSetChanged();
                refreshAlpha();
            }
        });
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty list gets no placeholders even with ads on (the insert loop starts
                    // at 0 with size 0), so the empty layout still appears.
                    if (memes.isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        emptyL.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyL.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * For each visible row, computes the share of its height inside the recycler's on-screen
     * frame, adds 20 and caps the result at 100. It then sets alpha to that share and card
     * elevation to the same fraction of 16dp. Example: a 400px row with 200px showing above the
     * bottom edge gives 50, plus 20 makes 70, so alpha is 0.7. Fully visible rows take the else
     * branch, exceed 100 and are capped.
     */
    public void refreshAlpha() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        Rect recyclerFrame = new Rect();
        recyclerView.getGlobalVisibleRect(recyclerFrame);

        Rect root = new Rect();
        for (int x = firstPosition; x <= lastPosition; x++) {
            final View itemView = layoutManager.findViewByPosition(x);
            // Skipping zero-height rows avoids dividing by zero for rows not yet laid out.
            if (itemView != null && itemView.getHeight() > 0) {
                if (itemView.getGlobalVisibleRect(root)) {
                    float percent;
                    if (root.bottom >= recyclerFrame.bottom) {
                        percent = ((float) (recyclerFrame.bottom - root.top) / itemView.getHeight()) * 100;
                        if (percent > 100) percent = 100;
                    } else {
                        percent = ((float) (root.bottom - recyclerFrame.top) / itemView.getHeight()) * 100;
                        if (percent > 100) percent = 100;
                    }
                    percent += 20;
                    if (percent > 100)
                        percent = 100;

                    // Ad rows keep full opacity and have no meme_content_c card to elevate.
                    if (itemView.getId() == R.id.meme_ad_item_layout) {
                        itemView.setAlpha(1f);
                    } else {
                        itemView.setAlpha(percent / 100f);
                        ((CardView) itemView.findViewById(R.id.meme_content_c)).setCardElevation(dpToPx(16) * percent / 100f);
                    }
                }
            }
        }
    }

    /**
     * Uses the system display density, not the activity's, and truncates: 10dp at density 2.625
     * gives 26.25, which becomes 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_meme_feed, container, false);
        // The Splash preferences file holds the login name, the ad flag and the feed caches, and
        // must be set before loadCachedMemes reads it.
        prefs = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = prefs.edit();
        recyclerView = view.findViewById(R.id.meme_feed_rec);
        emptyL = view.findViewById(R.id.meme_feed_empty);

        // Cached memes appear first; loadNewMemes then merges the fresh first page over them by
        // id.
        loadCachedMemes();
        loadNewMemes();

        // When the back stack changes, the list is refreshed and the fades recomputed.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(
                backStackListener = new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMemeRecycler();
                                    refreshAlpha();
                                }
                            });
                        }
                    }
                });
        return view;
    }

    /**
     * Kept as fields so that refreshMemeRecycler and onDestroyView can remove the exact instances
     * that were added.
     */
    RecyclerView.OnScrollListener scrollListener;
    FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView adds it again with the new view.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Sorts a copy as an array and writes it back through a ListIterator, which updates the list
     * in place without changing its size. Arrays.sort on objects is stable, so elements that
     * compare equal keep their order. Elements that are not Comparable make it throw
     * ClassCastException.
     */
    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        Object[] array = list.toArray();
        Arrays.sort(array);
        ListIterator<T> it = list.listIterator();
        for (int i = 0; i < array.length; i++) {
            it.next();
            it.set((T) array[i]);
        }
    }
}
