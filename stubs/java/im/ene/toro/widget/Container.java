// Stand-in for the unavailable Toro library: a RecyclerView that plays the video items that want to play, pauses the others and releases those that leave.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Container extends RecyclerView {
    private final Set<ToroPlayer> active = new HashSet<>();
    private final Map<Integer, PlaybackInfo> positions = new HashMap<>();
    private CacheManager cacheManager;

    public Container(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With a cache manager, a player that comes back resumes where it was released. */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        positions.clear();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // A new layout reports a scroll of 0, 0 while idle.
        if (getScrollState() == SCROLL_STATE_IDLE) post(this::updatePlayers);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) updatePlayers();
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer) release((ToroPlayer) holder);
    }

    @Override
    protected void onDetachedFromWindow() {
        for (ToroPlayer player : new ArrayList<>(active)) release(player);
        super.onDetachedFromWindow();
    }

    private void updatePlayers() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof ToroPlayer)) continue;
            ToroPlayer player = (ToroPlayer) holder;
            // Every player whose wantsToPlay is true plays at once in this stub, unlike Toro,
            // whose default PlayerSelector plays only the first such player.
            if (player.wantsToPlay()) {
                if (active.add(player)) {
                    PlaybackInfo info = positions.remove(player.getPlayerOrder());
                    player.initialize(this, info != null ? info : new PlaybackInfo());
                }
                if (!player.isPlaying()) player.play();
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    private void release(ToroPlayer player) {
        if (!active.remove(player)) return;
        if (cacheManager != null) positions.put(player.getPlayerOrder(), player.getCurrentPlaybackInfo());
        player.release();
    }
}
