// Stand-in for the unavailable FullScreenDialog library: a full-screen page (toolbar with title and close, content below) on the activity's back stack.
package com.franmontiel.fullscreendialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.R;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FullScreenDialogFragment extends Fragment implements FullScreenDialogController {

    /** Shown over the activity's content; the back button or onBackPressed closes it. */
    public int show(FragmentTransaction transaction, String tag) {
        return transaction.add(android.R.id.content, this, tag).addToBackStack(tag).commit();
    }

    /** The contents look the toolbar and their container up by the app's ids "toolbar" and "content". */
    private int id(String name) {
        return getResources().getIdentifier(name, "id", requireContext().getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getChildFragmentManager().addFragmentOnAttachListener(
                (fm, content) -> ((FullScreenDialogContent) content).onDialogCreated(this));
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            Fragment content = fm.getFragmentFactory().instantiate(requireContext().getClassLoader(), requireArguments().getString("content"));
            content.setArguments(requireArguments().getBundle("arguments"));
            fm.beginTransaction().add(id("content"), content).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setClickable(true);
        Toolbar toolbar = new Toolbar(context);
        toolbar.setId(id("toolbar"));
        toolbar.setTitle(requireArguments().getString("title"));
        toolbar.setTitleTextColor(Color.WHITE);
        Drawable close = AppCompatResources.getDrawable(context, R.drawable.abc_ic_clear_material).mutate();
        close.setTint(Color.WHITE);
        toolbar.setNavigationIcon(close);
        toolbar.setNavigationOnClickListener(v -> discard());
        FrameLayout content = new FrameLayout(context);
        content.setId(id("content"));
        page.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        page.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return page;
    }

    /** Closes the page unless the content's onDiscardClick asks to keep it. */
    @Override
    public void discard() {
        FullScreenDialogContent content = (FullScreenDialogContent) getChildFragmentManager().findFragmentById(id("content"));
        if (!content.onDiscardClick(this)) {
            getParentFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static class Builder {
        private final Bundle arguments = new Bundle();

        public Builder(Context context) {
        }

        public Builder setTitle(String title) {
            arguments.putString("title", title);
            return this;
        }

        public Builder setContent(Class<? extends Fragment> contentClass, Bundle contentArguments) {
            arguments.putString("content", contentClass.getName());
            arguments.putBundle("arguments", contentArguments);
            return this;
        }

        public FullScreenDialogFragment build() {
            FullScreenDialogFragment dialog = new FullScreenDialogFragment();
            dialog.setArguments(arguments);
            return dialog;
        }
    }
}
