// Stand-in for the unavailable SmoothBottomBar library: told when the active item of the bar is tapped again.
package me.ibrahimsn.lib;

public interface OnItemReselectedListener {
    void onItemReselect(int pos);
}
