// Stand-in for the unavailable Toro library: turns a media Uri into an ExoPlayer media source, once or looping.
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public interface MediaSourceBuilder {
    MediaSourceBuilder DEFAULT = (context, uri) -> new ProgressiveMediaSource.Factory(
            new DefaultDataSourceFactory(context)).createMediaSource(MediaItem.fromUri(uri));
    MediaSourceBuilder LOOPING = (context, uri) -> new LoopingMediaSource(DEFAULT.build(context, uri));

    MediaSource build(Context context, Uri uri);
}
