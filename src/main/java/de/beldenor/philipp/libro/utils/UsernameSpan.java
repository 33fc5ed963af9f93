package de.beldenor.philipp.libro.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

/**
 * A user name in a text: bold, in the text's own colour, not underlined. Subclasses say what a tap does.
 */
public abstract class UsernameSpan extends ClickableSpan {

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setFakeBoldText(true);
        ds.setUnderlineText(false);
    }
}
