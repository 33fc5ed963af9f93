// Stand-in for the unavailable Toro library: how much of a player's view is visible inside its parent.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {
    private ToroUtil() {
    }

    /** The visible share (0..1) of the player's view, clipped to the parent's visible area. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        Rect visible = new Rect();
        Rect bounds = new Rect();
        if (view.getWidth() == 0 || view.getHeight() == 0 || !view.getGlobalVisibleRect(visible)) return 0;
        if (parent instanceof View && !(((View) parent).getGlobalVisibleRect(bounds) && visible.intersect(bounds))) return 0;
        return visible.width() * visible.height() / (float) (view.getWidth() * view.getHeight());
    }
}
