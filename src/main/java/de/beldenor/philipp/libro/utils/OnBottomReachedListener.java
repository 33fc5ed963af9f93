package de.beldenor.philipp.libro.utils;

public interface OnBottomReachedListener {

    void onBottomReached(int position);
}
