// Stand-in for the unavailable HTextView library: a text view that types its text letter by letter.
package com.hanks.htextview.typer;

import android.content.Context;
import android.util.AttributeSet;

import com.hanks.htextview.base.AnimationListener;
import com.hanks.htextview.base.HTextView;

public class TyperTextView extends HTextView {
    private static final long LETTER_DELAY = 50;
    private CharSequence target;
    private int shown;
    private boolean ended = true;
    private AnimationListener listener;
    private final Runnable typeNext = () -> show(shown + 1);

    public TyperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void animateText(CharSequence text) {
        target = text;
        ended = false;
        show(0);
    }

    /** Jumps to a share (0..1) of the text; 1 shows it whole and ends the animation. */
    public void setProgress(float progress) {
        if (!ended) show((int) (progress * target.length()));
    }

    private void show(int letters) {
        removeCallbacks(typeNext);
        shown = Math.min(letters, target.length());
        setText(target.subSequence(0, shown));
        if (shown < target.length()) {
            postDelayed(typeNext, LETTER_DELAY);
        } else {
            ended = true;
            if (listener != null) listener.onAnimationEnd(this);
        }
    }
}
