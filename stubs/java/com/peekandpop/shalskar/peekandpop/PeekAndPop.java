// Stand-in for the unavailable PeekAndPop library: a long press shows a peek view over the activity; moving onto and lifting over its registered views is reported.
package com.peekandpop.shalskar.peekandpop;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class PeekAndPop {
    private final Activity activity;
    private final ViewGroup parentViewGroup;
    private final OnHoldAndReleaseListener listener;
    private final FrameLayout overlay;
    private final View peekView;
    private final List<Integer> holdAndReleaseIds = new ArrayList<>();
    private View current;

    private PeekAndPop(Builder builder) {
        activity = builder.activity;
        parentViewGroup = builder.parentViewGroup;
        listener = builder.listener;
        overlay = new FrameLayout(activity);
        // A flat dimmed overlay takes the place of the library's blurred background, and the peek
        // view appears and goes without the library's animations.
        overlay.setBackgroundColor(0x99000000);
        peekView = LayoutInflater.from(activity).inflate(builder.peekLayout, overlay, false);
        ((FrameLayout.LayoutParams) peekView.getLayoutParams()).gravity = Gravity.CENTER;
        overlay.addView(peekView);
        for (int i = 0; i < builder.longClickViews.length; i++) {
            final int position = i;
            builder.longClickViews[i].setOnLongClickListener(v -> show());
            builder.longClickViews[i].setOnTouchListener((v, event) -> {
                if (overlay.getParent() != null) track(event, position);
                return false;
            });
        }
    }

    /** Views of the peek layout whose hold (finger over it) and release are reported. */
    public void addHoldAndReleaseView(int id) {
        holdAndReleaseIds.add(id);
    }

    public View getPeekView() {
        return peekView;
    }

    private boolean show() {
        if (parentViewGroup != null) parentViewGroup.requestDisallowInterceptTouchEvent(true);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay);
        return true;
    }

    private void track(MotionEvent event, int position) {
        View hit = null;
        for (int id : holdAndReleaseIds) {
            View view = peekView.findViewById(id);
            int[] at = new int[2];
            if (view == null) continue;
            view.getLocationOnScreen(at);
            if (event.getRawX() >= at[0] && event.getRawX() < at[0] + view.getWidth()
                    && event.getRawY() >= at[1] && event.getRawY() < at[1] + view.getHeight()) hit = view;
        }
        if (hit != current) {
            if (current != null) listener.onLeave(current, position);
            if (hit != null) listener.onHold(hit, position);
            current = hit;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP && hit != null) listener.onRelease(hit, position);
            current = null;
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    public interface OnHoldAndReleaseListener {
        void onHold(View view, int position);

        void onLeave(View view, int position);

        void onRelease(View view, int position);
    }

    public static class Builder {
        private final Activity activity;
        private int peekLayout;
        private View[] longClickViews = new View[0];
        private ViewGroup parentViewGroup;
        private OnHoldAndReleaseListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder peekLayout(int peekLayout) {
            this.peekLayout = peekLayout;
            return this;
        }

        public Builder longClickViews(View... longClickViews) {
            this.longClickViews = longClickViews;
            return this;
        }

        public Builder parentViewGroupToDisallowTouchEvents(ViewGroup parentViewGroup) {
            this.parentViewGroup = parentViewGroup;
            return this;
        }

        public Builder onHoldAndReleaseListener(OnHoldAndReleaseListener listener) {
            this.listener = listener;
            return this;
        }

        public PeekAndPop build() {
            return new PeekAndPop(this);
        }
    }
}
