// Stand-in for the unavailable SmoothBottomBar library: told when another item of the bar is tapped.
package me.ibrahimsn.lib;

public interface OnItemSelectedListener {
    void onItemSelect(int pos);
}
