// Stand-in for the unavailable MaterialSpinner library: a dropdown showing the selected row of its adapter.
package com.tiper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class MaterialSpinner extends AppCompatSpinner {
    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSelection() {
        return getSelectedItemPosition();
    }
}
