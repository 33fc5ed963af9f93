/*
 * Tints every icon in a menu one colour, including the image inside an item's action view found by
 * the expand_activities_button and image ids.
 */
package de.beldenor.philipp.libro;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTintUtils {

    public static void tintAllIcons(@NonNull final Menu menu, int colorInt) {
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            tintMenuItemIcon(colorInt, item);
            tintShareIconIfPresent(colorInt, item);
        }
    }

    /**
     * Wraps the icon for tinting and mutates the original so the tint does not spread to other
     * drawables sharing its resource state; items without an icon are skipped.
     */
    private static void tintMenuItemIcon(int colorInt, @NonNull MenuItem menuItem) {
        final Drawable drawable = menuItem.getIcon();
        if (drawable != null) {
            final Drawable wrapped = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrapped, colorInt);
            menuItem.setIcon(wrapped);
        }
    }

    /**
     * Each lookup is null-checked in turn, so an item without an action view or without those
     * child views is left untouched.
     */
    private static void tintShareIconIfPresent(int colorInt, @NonNull MenuItem menuItem) {
        if (menuItem.getActionView() != null) {
            final View actionView = menuItem.getActionView().findViewById(R.id.expand_activities_button);
            if (actionView != null) {
                final ImageView imageView = (ImageView) actionView.findViewById(R.id.image);
                if (imageView != null) {
                    final Drawable drawable = imageView.getDrawable();
                    final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
                    drawable.mutate();

                    DrawableCompat.setTint(wrappedDrawable, colorInt);
                    imageView.setImageDrawable(wrappedDrawable);
                }
            }
        }
    }
}
