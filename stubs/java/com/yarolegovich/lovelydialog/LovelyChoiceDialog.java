// Stand-in for the unavailable LovelyDialog library: a dialog with a coloured header (icon, title), a message and a list to choose one row from.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class LovelyChoiceDialog {
    private final Dialog dialog;
    private final LinearLayout header;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final ListView list;

    public LovelyChoiceDialog(Context context) {
        dialog = new Dialog(context);
        // A plain Dialog laid out in code takes the place of the library's inflated layouts, so
        // the dialog's look differs from the library's.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        title = new TextView(context);
        title.setTextSize(20);
        header.addView(icon);
        header.addView(title);
        message = new TextView(context);
        message.setPadding(pad, pad, pad, 0);
        list = new ListView(context);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(header);
        page.addView(message);
        page.addView(list);
        dialog.setContentView(page);
    }

    public LovelyChoiceDialog setTopColor(int color) {
        header.setBackground(new ColorDrawable(color));
        return this;
    }

    /** The header's icon and title take this colour. */
    public LovelyChoiceDialog setIconTintColor(int color) {
        icon.setColorFilter(color);
        title.setTextColor(color);
        return this;
    }

    public LovelyChoiceDialog setTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    public LovelyChoiceDialog setIcon(int iconRes) {
        icon.setImageResource(iconRes);
        return this;
    }

    public LovelyChoiceDialog setMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    /** A tap on a row reports its position and item and closes the dialog. */
    public <T> LovelyChoiceDialog setItems(final ArrayAdapter<T> adapter, final OnItemSelectedListener<T> listener) {
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            listener.onItemSelected(position, adapter.getItem(position));
            dialog.dismiss();
        });
        return this;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }
}
