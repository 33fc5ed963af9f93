// Stand-in for the unavailable RelativePopupWindow library: a PopupWindow placed relative to an anchor by position codes.
package com.labo.kaji.relativepopupwindow;

import android.view.View;
import android.widget.PopupWindow;

public class RelativePopupWindow extends PopupWindow {

    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        showOnAnchor(anchor, vertPos, horizPos, 0, 0, true);
    }

    /**
     * vertPos: 0 centre, 1 above, 2 below, 3 top edges aligned, 4 bottom edges aligned;
     * horizPos: 0 centre, 1 left of, 2 right of, 3 left edges aligned, 4 right edges aligned.
     * x and y shift the result; fitInScreen keeps the popup on the screen.
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos, int x, int y, boolean fitInScreen) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
        int aw = anchor.getWidth(), ah = anchor.getHeight();
        // A drop-down starts at the anchor's bottom left corner.
        int[] dy = {-(ah + h) / 2, -(ah + h), 0, -ah, -h};
        int[] dx = {(aw - w) / 2, -w, aw, 0, aw - w};
        setClippingEnabled(fitInScreen);
        showAsDropDown(anchor, dx[horizPos] + x, dy[vertPos] + y);
    }
}
