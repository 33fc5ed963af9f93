/*
 * A drawer entry with one button that opens a full-screen dialog: the account dialog when logged
 * in, the login dialog otherwise. bindView stores the holder, sets the label through updateText
 * and attaches the listener, and updateText reads that stored holder, so it needs a bind first.
 * isLoggedIn is fixed when Drawer.addDrawer creates the item.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.franmontiel.fullscreendialog.FullScreenDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.mikepenz.materialdrawer.model.AbstractDrawerItem;

import java.util.List;

public class DrawerLogin extends AbstractDrawerItem<DrawerLogin, DrawerLogin.ViewHolder> {

    /**
     * Null until the first bindView call.
     */
    ViewHolder viewHolder = null;
    AppCompatActivity activity;
    boolean isLoggedIn = false;

    public DrawerLogin(AppCompatActivity activity, boolean isLoggedIn) {
        this.activity = activity;
        this.isLoggedIn = isLoggedIn;
    }

    @Override
    public void bindView(DrawerLogin.ViewHolder viewHolder, List<Object> list) {
        super.bindView(viewHolder, list);

        //get the context
        Context ctx = viewHolder.itemView.getContext();

        this.viewHolder = viewHolder;

        updateText();
        // Posts to the UI thread so the listener is set there no matter which thread binds.
        activity.runOnUiThread(() -> {
            this.viewHolder.button.setOnClickListener(v -> {
                // The dialog class is chosen at click time from isLoggedIn and shown under
                // LoginDialog.TAG.
                new FullScreenDialogFragment.Builder(activity)
                        .setTitle("Libro Account")
                        .setContent(isLoggedIn ? AccountDialog.class : LoginDialog.class, null)
                        .build()
                        .show(activity.getSupportFragmentManager().beginTransaction(), LoginDialog.TAG);
            });
        });

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, viewHolder.itemView);
    }

    /**
     * Picks the label from isLoggedIn and posts the change to the UI thread.
     */
    public void updateText() {
        activity.runOnUiThread(() -> {
            viewHolder.button.setText(isLoggedIn ? "Accountmanager" : "Bei Libro anmelden");
        });
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }


    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.drawerloginlayout;
    }

    @Override
    public int getType() {
        // 00000000 is an octal literal equal to 0.
        return 00000000;
    }

    /**
     * Its constructor is private, so only getViewHolder creates it; button is the single control
     * in drawerloginlayout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private MaterialButton button;

        private ViewHolder(View view) {
            super(view);
            this.view = view;
            button = (MaterialButton) view.findViewById(R.id.drawer_login_button);
        }
    }
}
