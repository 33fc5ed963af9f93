// Stand-in for the unavailable Toro library: runs one ExoPlayer (2.14.2) for a ToroPlayer and shows it in its PlayerView.
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayerViewHelper {
    private final ToroPlayer toroPlayer;
    private final Uri uri;
    private final Config config;
    private final List<ToroPlayer.EventListener> listeners = new ArrayList<>();
    private SimpleExoPlayer player;

    /** The extension is a hint for the media type; every source here is progressive. */
    public ExoPlayerViewHelper(ToroPlayer toroPlayer, Uri uri, String extension, Config config) {
        this.toroPlayer = toroPlayer;
        this.uri = uri;
        this.config = config;
    }

    /** Builds the player, shows it in the PlayerView and prepares the media from the given position. */
    public void initialize(Container container, PlaybackInfo playbackInfo) {
        if (player != null) return;
        PlayerView view = (PlayerView) toroPlayer.getPlayerView();
        // A new player is built for each item here, while Toro takes its players from an
        // ExoCreator that can reuse them.
        player = new SimpleExoPlayer.Builder(view.getContext()).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                for (ToroPlayer.EventListener listener : new ArrayList<>(listeners)) {
                    if (state == Player.STATE_BUFFERING) listener.onBuffering();
                    else if (state == Player.STATE_READY && playWhenReady) listener.onPlaying();
                    else if (state == Player.STATE_READY) listener.onPaused();
                    else if (state == Player.STATE_ENDED) listener.onCompleted();
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                for (ToroPlayer.EventListener listener : new ArrayList<>(listeners)) listener.onFirstFrameRendered();
            }
        });
        view.setPlayer(player);
        player.setMediaSource(config.mediaSourceBuilder.build(view.getContext(), uri), playbackInfo.resumePosition);
        player.prepare();
    }

    public void addPlayerEventListener(ToroPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        PlaybackInfo info = new PlaybackInfo();
        // Only the resume position is recorded; Toro's PlaybackInfo also keeps the resume window
        // and the volume.
        if (player != null) info.resumePosition = player.getCurrentPosition();
        return info;
    }

    public void play() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public void release() {
        if (player == null) return;
        ((PlayerView) toroPlayer.getPlayerView()).setPlayer(null);
        player.release();
        player = null;
    }
}
