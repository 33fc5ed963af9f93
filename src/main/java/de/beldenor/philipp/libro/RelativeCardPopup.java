/*
 * Popup window that shows the amount-picker card, sized to its content and dismissed by outside
 * touches. On API 21 and later the window's own animation is turned off and replaced by a circular
 * reveal that grows from the centre of the anchor view. showOnAnchor lets the base class place the
 * popup first, then starts the reveal, which is posted so it runs once the content has been laid
 * out and has a screen position.
 */
package de.beldenor.philipp.libro;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.labo.kaji.relativepopupwindow.RelativePopupWindow;

public class RelativeCardPopup extends RelativePopupWindow {

    public View view;

    public RelativeCardPopup(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.relativeoverviewamountpicker, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // Transparent, so only the inflated card is visible and its own shape and edges show.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android 5.0 libraries
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Style 0 removes the default window animation so it does not run on top of the
            // circular reveal.
            setAnimationStyle(0);
        }
    }

    @Override
    public void showOnAnchor(@NonNull View anchor, int vertPos, int horizPos, int x, int y, boolean fitInScreen) {
        super.showOnAnchor(anchor, vertPos, horizPos, x, y, fitInScreen);

        // Android 5.0 libraries
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            circularReveal(anchor);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void circularReveal(@NonNull final View anchor) {
        final View contentView = getContentView();
        contentView.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                int[] before_locate=new int[2];
                contentView.getLocationOnScreen(location);

                anchor.getLocationOnScreen(before_locate);
                // Reveal centre is the anchor's centre in popup coordinates: anchor at screen x
                // 300, width 100, popup at x 200 gives 300 - 200 + 50 = 150.
                int location_x_before=before_locate[0]-location[0]+anchor.getWidth()/2;
                int location_y_before=before_locate[1]-location[1]+anchor.getHeight()/2;

                // Unspecified specs give the content's natural size for the radius.
                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int width = contentView.getMeasuredWidth();
                int height = contentView.getMeasuredHeight();
                // Distance to the farthest corner, so the circle ends covering the whole card:
                // centre (150, 20) in a 400×200 card gives hypot(250, 180) ≈ 308.
                float finalRadius = (float) Math.hypot(Math.max(location_x_before, width-location_x_before), Math.max(location_y_before, height-location_y_before ));

                Animator circularReveal = ViewAnimationUtils.createCircularReveal(contentView,
                        location_x_before, location_y_before,
                        0, finalRadius);

                circularReveal.setDuration(500);
                circularReveal.start();
            }
        });
    }
}
