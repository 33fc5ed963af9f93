// Stand-in for the unavailable HTextView library: the base of the animated text views.
package com.hanks.htextview.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class HTextView extends AppCompatTextView {
    public HTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
