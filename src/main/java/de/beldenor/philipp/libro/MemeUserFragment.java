/*
 * Shows one user's profile: header counts, badges, follow controls and a three-column grid of that
 * user's posts. onCreateView first paints from JSON cached in the "Splash" SharedPreferences under
 * keys ending in the viewed username, then starts two background requests whose callbacks rewrite
 * that cache and render again. View changes from request callbacks go through the activity's
 * runOnUiThread and are skipped when the fragment has no activity. The creator must set username
 * before the view is built, and the memes list is merged in place, so the cached pass and the
 * fresh pass update the same Meme objects.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;
import de.beldenor.philipp.libro.async.FollowUserAsync;
import de.beldenor.philipp.libro.async.GetUserProfileFeedAsync;
import de.beldenor.philipp.libro.async.UserInformationAsync;
import de.beldenor.philipp.libro.obj.Badge;
import de.beldenor.philipp.libro.obj.Meme;
import de.beldenor.philipp.libro.utils.NpaGridLayoutManager;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemeUserFragment extends Fragment {

    /**
     * Grid of the user's posts; made INVISIBLE and replaced by emptyL whenever there is nothing to
     * show.
     */
    RecyclerView memeRecycler;
    /**
     * Built on the first refreshMemeRecycler call and reused afterwards, so later refreshes only
     * swap its list and notify it.
     */
    MemePreviewAdapter adapter;

    RecyclerView badgeRecycler;

    MaterialButton followButton;
    MaterialButton unfollowButton;

    TextView uploadCountTv;
    TextView followerCountTv;
    TextView followingCountTv;

    TextView usernameTv;
    ProgressBar progressBar;
    CircleImageView profilePic;
    ConstraintLayout emptyL;

    /**
     * Profile being viewed. It is assigned directly by whoever creates the fragment, not read from
     * arguments, and it keys both caches and the profile picture request.
     */
    String username;

    /**
     * The "Splash" preferences, assigned in onCreateView; every load and parse method reads
     * LOGIN_NAME or a cache key from it, so they need onCreateView to have run first.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Accumulated posts, matched by id in parseMemes and handed to the adapter by reference;
     * entries are only added or updated, never removed.
     */
    ArrayList<Meme> memes = new ArrayList<>();

    public MemeUserFragment() {
        // Required empty public constructor
    }

    /**
     * The Bundle stays empty, so username must still be assigned on the returned instance.
     */
    public static MemeUserFragment newInstance() {
        MemeUserFragment fragment = new MemeUserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fetches the profile feed. The spinner is shown only if the cache put nothing on screen. A
     * non-empty reply is cached, merged and shown; a null or empty reply hides the grid and shows
     * the empty layout.
     */
    public void loadNewMemes() {
        if(memes.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        GetUserProfileFeedAsync async = new GetUserProfileFeedAsync();
        // The logged-in viewer goes in username and the viewed profile in usernameLookup; with no
        // login the viewer is sent as an empty string.
        async.username = sharedPreferences.getString("LOGIN_NAME", "");
        async.usernameLookup = username;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                final JSONArray response = async.response;
                if(response != null && response.length() != 0) {
                    // Stores the raw array so loadCachedMemes can replay it on the next visit;
                    // commit writes synchronously before parsing starts.
                    editor.putString("meme_user_cache_"+async.usernameLookup, response.toString());
                    editor.commit();
                    parseMemes(response);
                    refreshMemeRecycler();
                } else {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                memeRecycler.setVisibility(View.INVISIBLE);
                                emptyL.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        };

        // The thread pool lets this request run alongside loadUserInformation instead of queuing
        // behind it on AsyncTask's default serial executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the header data; only replies whose msg is "OK", ignoring case, are cached and
     * rendered, and a reply without msg is logged and dropped.
     */
    public void loadUserInformation() {
        UserInformationAsync async = new UserInformationAsync();
        async.username = sharedPreferences.getString("LOGIN_NAME", "");
        async.usernameLookup = username;
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                final JSONObject response = async.response;
                if(response != null) {
                    try {
                        if(response.getString("msg").equalsIgnoreCase("OK")) {
                            // cached under the viewed profile, matching loadCachedInformation
                            editor.putString("meme_user_info_cache_"+async.usernameLookup, response.toString());
                            editor.commit();
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseUserInformation(response);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the header from a user-information object and must run on the UI thread, which both
     * callers arrange. A missing pubs, followed, following or isFollowing key throws and ends the
     * method there; views already set keep their new values.
     */
    public void parseUserInformation(JSONObject object) {
        try {
            // NO_CACHE skips Picasso's memory cache so a changed picture is fetched again;
            // blank_pb is shown while loading and on failure.
            Picasso.get()
                    .load("https://app.example/api/profilepics/"+username+".png")
                    .placeholder(R.drawable.blank_pb)
                    .error(R.drawable.blank_pb)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(profilePic);

            int uploads = object.getInt("pubs");
            int followers = object.getInt("followed");
            int following = object.getInt("following");
            boolean isFollowing = object.getBoolean("isFollowing");

            // Concatenating with "" turns the count into text; setText(int) would treat the number
            // as a string resource id.
            uploadCountTv.setText(""+uploads);
            followerCountTv.setText(""+followers);
            followingCountTv.setText(""+following);

            // Badges arrive as one comma-separated string, e.g. "a, b" gives "a" and "b" after
            // trim; entries whose Badge has a null type are dropped.
            if(object.has("badges")) {
                String badgeStr = object.getString("badges");

                ArrayList<Badge> badges = new ArrayList<>();
                String[] badgesRaw = badgeStr.split(",");
                for(String t : badgesRaw) {
                    Badge b = new Badge(t.trim());
                    if(b.getType() != null) {
                        badges.add(b);
                    }
                }

                // A new adapter and layout manager are attached on every call, replacing any set
                // by an earlier parse.
                UserBadgeAdapter adapter = new UserBadgeAdapter(badges);
                badgeRecycler.setAdapter(adapter);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

                badgeRecycler.setLayoutManager(mLayoutManager);

                if(badges.isEmpty()) {
                    badgeRecycler.setVisibility(View.GONE);
                } else {
                    badgeRecycler.setVisibility(View.VISIBLE);
                }
            } else {
                badgeRecycler.setVisibility(View.GONE);
            }

            // Set here rather than in onCreateView, so the counts become clickable only once
            // information has been parsed.
            followerCountTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFollowersView();
                }
            });

            followingCountTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFollowingView();
                }
            });

            // followButton calls follow(true) and unfollowButton calls follow(false). INVISIBLE
            // keeps the follow button's space while the unfollow button shows.
            if(isFollowing) {
                followButton.setVisibility(View.INVISIBLE);
                unfollowButton.setVisibility(View.VISIBLE);
                unfollowButton.setText("Abonniert");
            } else {
                followButton.setVisibility(View.VISIBLE);
                unfollowButton.setVisibility(View.GONE);
                followButton.setText("Abonnieren");
            }

            // On the viewer's own profile (case-insensitive match) both buttons stay hidden,
            // overriding the branch above.
            if(sharedPreferences.getString("LOGIN_NAME", "").equalsIgnoreCase(username)) {
                followButton.setVisibility(View.GONE);
                unfollowButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges posts from a feed array: an entry whose id is already in memes updates that object in
     * place, otherwise a new Meme is appended in reply order. The id search is linear per entry.
     * An entry missing any field throws, is logged and skipped, and the loop continues with the
     * next one.
     */
    public void parseMemes(JSONArray response) {
        for(int i = 0;i<response.length();i++) {
            try {
                JSONObject object = response.getJSONObject(i);

                String publisher = object.getString("publisher");
                int id = object.getInt("id");
                String url = object.getString("url");
                String description = object.getString("description");
                String date = object.getString("date");
                int comments = object.getInt("comments");
                int likes = object.getInt("likes");
                boolean liked = object.getBoolean("liked");

                Meme m = new Meme();
                boolean found = false;
                for(Meme c : memes) {
                    if(c.getId() == id) {
                        m = c;
                        found = true;
                        break;
                    }
                }

                m.setId(id);
                m.setDate(date);
                // unescapeJava turns escape sequences into characters, e.g. the six characters
                // a\nb with a backslash become a, a newline and b.
                m.setDescription(StringEscapeUtils.unescapeJava(description));
                m.setLiked(liked);
                m.setPublisher(publisher);
                m.setUrl(url);
                m.setLikes(likes);
                m.setCommentAmount(comments);

                if(!found) {
                    memes.add(m);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The "[]" default makes a missing cache count as empty and show the empty layout; an
     * unparsable cache is logged and treated the same way.
     */
    public void loadCachedMemes() {
        String data = sharedPreferences.getString("meme_user_cache_"+username, "[]");
        JSONArray array = null;
        try {
            array = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(array != null && array.length() != 0) {
            parseMemes(array);
            refreshMemeRecycler();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    memeRecycler.setVisibility(View.INVISIBLE);
                    emptyL.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The "{}" default has no msg key, so nothing is rendered when no reply has been cached;
     * loadUserInformation stores only "OK" replies.
     */
    public void loadCachedInformation() {
        String str = sharedPreferences.getString("meme_user_info_cache_"+username, "{}");

        try {
            JSONObject object = new JSONObject(str);

            if(object.has("msg")) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseUserInformation(object);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts three UI steps in order: attach the adapter with a fresh three-column vertical grid,
     * clear the recycled view pool and notify, then toggle grid or empty layout and hide the
     * spinner. The adapter is created and its list reassigned on the calling thread.
     */
    public void refreshMemeRecycler() {
        if(adapter == null) {
            adapter = new MemePreviewAdapter((AppCompatActivity) getActivity(), memes);
        }

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    memeRecycler.setAdapter(adapter);
                    NpaGridLayoutManager llm = new NpaGridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false);
                    memeRecycler.setLayoutManager(llm);
                }
            });
            adapter.memes = memes;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the pool makes the grid build new item views instead of taking
                    // pooled ones after the data change.
                    memeRecycler.getRecycledViewPool().clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(memes.isEmpty()) {
                        memeRecycler.setVisibility(View.INVISIBLE);
                        emptyL.setVisibility(View.VISIBLE);
                    } else {
                        memeRecycler.setVisibility(View.VISIBLE);
                        emptyL.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Requires the host to be Memes: the new fragment is stored in the activity's fragment field
     * and replaces the container with a back stack entry, so back returns here.
     */
    public void openFollowersView() {
        ((Memes) getActivity()).fragment = new MemeUserFollowersFragment();
        ((MemeUserFollowersFragment) ((Memes) getActivity()).fragment).username = username;

        ((Memes) getActivity()).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes) getActivity()).fragment).commit();
    }

    /**
     * Same flow as openFollowersView, for the list of accounts this user follows.
     */
    public void openFollowingView() {
        ((Memes) getActivity()).fragment = new MemeUserFollowingFragment();
        ((MemeUserFollowingFragment) ((Memes) getActivity()).fragment).username = username;

        ((Memes) getActivity()).fragments.beginTransaction().addToBackStack(null).replace(R.id.main_meme_container, ((Memes) getActivity()).fragment).commit();
    }

    /**
     * Order matters: preferences are read before any load, cached data is painted before the
     * network requests start, and the spinner starts visible until a refresh hides it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.meme_profile, container, false);

        sharedPreferences = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        memeRecycler = v.findViewById(R.id.meme_profile_recycler);
        usernameTv = v.findViewById(R.id.meme_profile_username);
        badgeRecycler = v.findViewById(R.id.meme_profile_badges);
        followButton = v.findViewById(R.id.meme_profile_follow_button);
        unfollowButton = v.findViewById(R.id.meme_profile_follow_button2);

        uploadCountTv = v.findViewById(R.id.meme_profile_uploads);
        followerCountTv = v.findViewById(R.id.meme_profile_followers);
        followingCountTv = v.findViewById(R.id.meme_profile_following);

        progressBar = v.findViewById(R.id.meme_profile_loading);
        emptyL = v.findViewById(R.id.meme_profile_empty);

        profilePic = v.findViewById(R.id.meme_profile_pic);

        progressBar.setVisibility(View.VISIBLE);

        loadCachedInformation();
        loadCachedMemes();

        loadUserInformation();
        loadNewMemes();

        usernameTv.setText(username);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                follow(true);
            }
        });

        unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                follow(false);
            }
        });

        // Hides the follow controls for the own profile before any information arrives;
        // parseUserInformation repeats this after it sets button visibility.
        if(sharedPreferences.getString("LOGIN_NAME", "").equalsIgnoreCase(username)) {
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Sends a follow (true) or unfollow (false) request for username. Both buttons are disabled to
     * block repeat taps until a reply arrives; afterwards they are re-enabled whatever the
     * outcome, and loadUserInformation runs so counts and the shown button update.
     */
    public void follow(boolean follow) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    followButton.setEnabled(false);
                    unfollowButton.setEnabled(false);
                }
            });
        }
        FollowUserAsync async = new FollowUserAsync();
        async.userFollow = username;
        async.name = sharedPreferences.getString("LOGIN_NAME", "");
        async.follow = follow;
        // The stored login name and password are sent together with the target profile.
        async.password = sharedPreferences.getString("LOGIN_PASS", "");
        async.futurerun = new Runnable() {
            @Override
            public void run() {
                final JSONObject response = async.response;
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            followButton.setEnabled(true);
                            unfollowButton.setEnabled(true);
                        }
                    });
                }
                loadUserInformation();
            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
}
