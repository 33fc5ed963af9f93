// Stand-in for the unavailable MaterialPreferences library: a settings row with icon, title and summary (android:icon, android:title, android:summary).
package com.yarolegovich.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class MaterialStandardPreference extends LinearLayout {
    private final ImageView icon;

    public MaterialStandardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.icon, android.R.attr.title, android.R.attr.summary});
        icon = new ImageView(context);
        icon.setImageDrawable(a.getDrawable(0));
        icon.setPadding(0, 0, pad * 2, 0);
        TextView title = new TextView(context);
        title.setText(a.getText(1));
        title.setTextSize(16);
        TextView summary = new TextView(context);
        summary.setText(a.getText(2));
        a.recycle();
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.addView(title);
        texts.addView(summary);
        addView(icon);
        addView(texts);
    }

    public void setIconColorRes(int colorRes) {
        icon.setColorFilter(ContextCompat.getColor(getContext(), colorRes));
    }
}
