// Stand-in for the unavailable Toro library: where a player stands (position in ms; 0 = from the start).
package im.ene.toro.media;

public class PlaybackInfo {
    public long resumePosition;
}
