// Stand-in for the unavailable SmoothBottomBar library: a bottom bar of the items of its app:menu; the active one is highlighted.
package me.ibrahimsn.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuInflater;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.R;

public class SmoothBottomBar extends LinearLayout {
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemReselectedListener onItemReselectedListener;
    private int activeItem;

    public SmoothBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only app:menu is read in this stub; the library's colours, sizes and other styling
        // attributes are ignored, and inactive items are only faded, where the library draws its
        // own indicator.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.menu});
        Menu menu = new PopupMenu(context, this).getMenu();
        new MenuInflater(context).inflate(a.getResourceId(0, 0), menu);
        a.recycle();
        for (int i = 0; i < menu.size(); i++) {
            final int index = i;
            MenuItem item = menu.getItem(i);
            TextView view = new TextView(context);
            view.setText(item.getTitle());
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> onItemClick(index));
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setActiveItem(0);
    }

    private void onItemClick(int index) {
        if (index == activeItem) {
            if (onItemReselectedListener != null) onItemReselectedListener.onItemReselect(index);
            return;
        }
        setActiveItem(index);
        if (onItemSelectedListener != null) onItemSelectedListener.onItemSelect(index);
    }

    /** Moves the highlight only; no listener is told. */
    public void setActiveItem(int index) {
        activeItem = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnItemReselectedListener(OnItemReselectedListener listener) {
        onItemReselectedListener = listener;
    }
}
