// Stand-in for the unavailable NumberPicker library: a [−] value [+] stepper kept within min and max.
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberPicker extends LinearLayout {
    private final TextView display;
    private int min = 0;
    private int max = Integer.MAX_VALUE;
    private int value;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        Button minus = new Button(context);
        minus.setText("−");
        minus.setOnClickListener(v -> setValue(value - 1));
        display = new TextView(context);
        display.setGravity(Gravity.CENTER);
        display.setMinEms(3);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> setValue(value + 1));
        addView(minus);
        addView(display);
        addView(plus);
        setValue(0);
    }

    /**
     * Private here, unlike the library's public setValue; values outside min..max are clamped
     * without any limit-exceeded listener being told.
     */
    private void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        display.setText(String.valueOf(this.value));
    }

    public void setMin(int min) {
        this.min = min;
        setValue(value);
    }

    public void setMax(int max) {
        this.max = max;
        setValue(value);
    }

    public int getValue() {
        return value;
    }
}
