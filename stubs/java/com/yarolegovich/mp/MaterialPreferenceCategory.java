// Stand-in for the unavailable MaterialPreferences library: a titled group of settings rows (title from android:title).
package com.yarolegovich.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class MaterialPreferenceCategory extends LinearLayout {
    private final TextView title;

    public MaterialPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain vertical layout here, while the library's category is a card.
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        title = new TextView(context);
        title.setText(a.getText(0));
        a.recycle();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad / 2);
        addView(title);
    }

    public void setTitleColorRes(int colorRes) {
        title.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }
}
