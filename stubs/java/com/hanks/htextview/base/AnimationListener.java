// Stand-in for the unavailable HTextView library: told when an animated text has been shown in full.
package com.hanks.htextview.base;

public interface AnimationListener {
    void onAnimationEnd(HTextView hTextView);
}
