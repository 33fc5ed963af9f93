// Stand-in for the unavailable Toro library: entry point that hands out the default player configuration.
package im.ene.toro.exoplayer;

import android.content.Context;

public final class ToroExo {
    private ToroExo() {
    }

    public static ToroExo with(Context context) {
        return new ToroExo();
    }

    public Config getDefaultConfig() {
        return new Config(MediaSourceBuilder.DEFAULT);
    }
}
