// Stand-in for the unavailable Toro library: DEFAULT tells the Container to keep playback positions by player order.
package im.ene.toro;

public final class CacheManager {
    public static final CacheManager DEFAULT = new CacheManager();

    private CacheManager() {
    }
}
