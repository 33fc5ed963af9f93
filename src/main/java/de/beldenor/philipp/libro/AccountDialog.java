/*
 * Shows a full-screen account settings dialog whose content is switched between a main menu, a
 * delete-account form and a change-password form by clearing and re-inflating one container.
 * mainView links the toolbar and each preference entry to those forms, to the image picker or to
 * logout. The forms start background tasks whose futurerun callbacks post results back to the UI
 * thread. Login name and password are read from and written to the "Splash" shared preferences,
 * which logout prunes. finishedDialog refreshes the static drawer from those preferences and then
 * discards the dialog, so onDialogCreated must already have supplied the controller.
 */
package de.beldenor.philipp.libro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.yarolegovich.mp.MaterialPreferenceCategory;
import com.yarolegovich.mp.MaterialStandardPreference;

import de.beldenor.philipp.libro.async.ChangePasswordAsync;
import de.beldenor.philipp.libro.async.DeleteAccountAsync;
import de.beldenor.philipp.libro.async.FCMRemoveTokenAsync;
import de.beldenor.philipp.libro.async.UploadPBAsync;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDialog extends Fragment implements FullScreenDialogContent {

    public static String TAG = "LoginDialog";

    /**
     * Set in onDialogCreated; finishedDialog calls discard on it, so it must be set before any
     * screen can close the dialog.
     */
    private FullScreenDialogController dialogController;
    /**
     * Shared by logout and the password screen; queued removals and puts only reach storage when
     * commit is called.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sp;

    // LAYOUT
    private LayoutInflater mInflater;
    /**
     * Kept from onCreateView so every screen method can later replace the dialog content; v always
     * holds the root of the screen currently shown.
     */
    private ViewGroup mContainer;
    private View v;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;
        sp = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sp.edit();

        // Converts 24dp to pixels with rounding for the top padding, e.g. density 2.0 gives
        // (int)(48 + 0.5) = 48 px and density 1.5 gives (int)(36.5) = 36 px.
        float scaleFactor = getContext().getResources().getDisplayMetrics().density;
        View parent = (View) container.getParent();

        parent.setPadding(0, (int) (24 * scaleFactor + 0.5f), 0, 0);
        parent.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        parent.findViewById(R.id.content).setBackgroundColor(Color.parseColor("#ffffff"));

        // mainView adds its layout to the container itself, which is why null is returned instead
        // of a view for the framework to attach.
        mainView();

        return null;
    }

    public void mainView() {
        // The toolbar is looked up again on every screen because each screen sets its own
        // navigation icon and action; on the main menu the close icon ends the dialog.
        Toolbar toolbar = ((ViewGroup)mContainer.getParent()).findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishedDialog();
            }
        });

        // Clearing first keeps exactly one screen in the container; inflating with attach set to
        // false and then calling addView avoids adding it twice.
        mContainer.removeAllViews();
        v = mInflater.inflate(R.layout.content_account_settings, mContainer, false);
        mContainer.addView(v);

        // Hides a keyboard left open by the password fields when the user returns to the menu.
        closeKeyboard();


        ((MaterialPreferenceCategory) v.findViewById(R.id.pref_header_privacy))
                .setTitleColorRes(R.color.settingsHeaderColor);

        ((MaterialPreferenceCategory) v.findViewById(R.id.pref_header_data))
                .setTitleColorRes(R.color.settingsHeaderColor);

        ((MaterialPreferenceCategory) v.findViewById(R.id.pref_header_connect))
                .setTitleColorRes(R.color.settingsHeaderColor);


        ((MaterialStandardPreference) v.findViewById(R.id.pref_pb))
                .setIconColorRes(R.color.settingsIconColor);

        ((MaterialStandardPreference) v.findViewById(R.id.pref_password))
                .setIconColorRes(R.color.settingsIconColor);

        ((MaterialStandardPreference) v.findViewById(R.id.pref_delete_acc))
                .setIconColorRes(R.color.settingsIconColor);

        ((MaterialStandardPreference) v.findViewById(R.id.pref_logout))
                .setIconColorRes(R.color.settingsIconColor);


        // Each entry opens its own screen, except the profile picture, which launches the image
        // picker and is answered in onActivityResult.
        v.findViewById(R.id.pref_pb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeProfilePicView();
            }
        });

        v.findViewById(R.id.pref_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePasswordView();
            }
        });
        v.findViewById(R.id.pref_delete_acc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAccountView();
            }
        });

        v.findViewById(R.id.pref_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // logout runs before finishedDialog so the drawer refresh already sees LOGIN_NAME
                // removed and disables the logged-in items.
                logout();
                finishedDialog();
            }
        });
    }

    public void deleteAccountView() {
        // On the sub-screens the back arrow returns to the main menu instead of closing the
        // dialog.
        Toolbar toolbar = ((ViewGroup)mContainer.getParent()).findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainView();
            }
        });

        mContainer.removeAllViews();
        v = mInflater.inflate(R.layout.content_delete_account, mContainer, false);
        mContainer.addView(v);

        final TextInputEditText passET = v.findViewById(R.id.delete_pass_et);
        final MaterialButton button = v.findViewById(R.id.delete_account_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button stays disabled until the callback re-enables it, so repeated
                        // taps cannot start a second deletion request while one is running.
                        button.setEnabled(false);
                        button.setText("Lädt...");
                    }
                });

                final DeleteAccountAsync async = new DeleteAccountAsync();
                // The name comes from the stored login, or is empty when none is stored; the
                // password is taken from the field rather than from storage, so the user must type
                // it again.
                async.name = sp.getString("LOGIN_NAME", "");
                async.password = passET.getText().toString();

                async.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject response = async.response;

                        // The dialog can be closed before the answer comes. The screen is then
                        // left alone, but a deletion still logs out.
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button.setEnabled(true);
                                button.setText("Account löschen");
                            }
                        });

                        try {
                            // Deletion counts as done only when a response exists and its msg
                            // equals OK, ignoring case. A null response or any other msg shows the
                            // failure toast if the dialog is still attached. A response without
                            // msg throws and is only logged, with no toast.
                            if(response != null && response.getString("msg").equalsIgnoreCase("OK")) {
                                // Called outside the attachment check so local login data is
                                // cleared even when the dialog has already been closed.
                                logout();
                                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Account gelöscht!", Toast.LENGTH_LONG).show();
                                        finishedDialog();
                                    }
                                });
                            }else if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Accountlöschung fehlgeschlagen!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

    }

    /**
     * Unregisters the push token with the server, removes fixed keys and every key with one of
     * three cache prefixes, and then writes synchronously.
     */
    public void logout() {
        disconnectFCMToken();

        editor.remove("LOGIN_NAME");
        editor.remove("LOGIN_PASS");
        editor.remove("meme_feed_cache");
        editor.remove("meme_feed_dash_cache");
        editor.remove("adsEnabled");
        // Prefixed keys are matched against the stored keys. For example, meme_user_cache_42 and
        // VOCAB_OWN_x are removed, while unrelated keys stay. Removals only go into the editor, so
        // the map being iterated is not changed.
        Map<String, ?> map = sp.getAll();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String keyStr = it.next();

            if (keyStr.startsWith("meme_user_info_cache_")
                    || keyStr.startsWith("meme_user_cache_")
                    || keyStr.startsWith("VOCAB_OWN_")) {
                editor.remove(keyStr);
            }
        }

        // commit writes synchronously, so a finishedDialog call right after it reads the state
        // without the login.
        editor.commit();
    }

    public void disconnectFCMToken() {
        // The current token is sent to FCMRemoveTokenAsync on the thread pool; logout does not
        // wait for the result.
        final String token = FirebaseInstanceId.getInstance().getToken();
        final FCMRemoveTokenAsync async = new FCMRemoveTokenAsync();
        async.token = token;
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void changeProfilePicView() {
        // Limits the gallery to PNG and JPEG files. The picked image is cropped square, scaled to
        // at most 512 by 512 and compressed with a size limit of 1024.
        String[] mimeTypes = {"image/png", "image/jpg", "image/jpeg"};

        ImagePicker.Companion.with(this)
                .compress(1024)
                .maxResultSize(512, 512)
                .cropSquare()
                .galleryMimeTypes(mimeTypes)
                .start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success, uploads the picked file with the stored credentials. A picker error shows a
        // toast, and any other result code, such as a cancel, does nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri fileUri = data.getData();

            final UploadPBAsync async = new UploadPBAsync();
            async.name = sp.getString("LOGIN_NAME", "");
            async.password = sp.getString("LOGIN_PASS", "");
            // Only the path part of the returned URI is passed to the upload as its source file.
            async.sourceFileUri = fileUri.getPath();

            async.futurerun = new Runnable() {
                @Override
                public void run() {
                    // The success toast is skipped when the fragment is no longer attached by the
                    // time the upload finishes.
                    if(getActivity() == null)
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Profilbild geändert!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };

            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(getContext(), "Konnte Bild nicht laden!", Toast.LENGTH_SHORT).show();
        }
    }

    public void changePasswordView() {
        Toolbar toolbar = ((ViewGroup)mContainer.getParent()).findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainView();
            }
        });

        mContainer.removeAllViews();
        v = mInflater.inflate(R.layout.content_change_password, mContainer, false);
        mContainer.addView(v);

        final TextInputEditText oldPassET = v.findViewById(R.id.change_old_pass_et);
        final TextInputEditText pass1ET = v.findViewById(R.id.change_new_pass_et);
        final TextInputEditText pass2ET = v.findViewById(R.id.change_new_pass_2_et);
        final MaterialButton button = v.findViewById(R.id.change_pass_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String oldPass = oldPassET.getText().toString();
                final String pass1 = pass1ET.getText().toString();
                final String pass2 = pass2ET.getText().toString();
                // Both checks always run so both errors can show at once, e.g. "abc" and "abd" get
                // the mismatch and the length error. "abcdef" typed twice passes. The old password
                // is not checked here; only the server checks it.
                boolean correct = true;

                if(!pass1.equals(pass2)) {
                    pass2ET.setError("Passwörter unterschiedlich!");
                    correct = false;
                }

                if(pass1.length() < 6) {
                    pass1ET.setError("Passwort muss mindestens 6 Zeichen beinhalten!");
                    correct = false;
                }

                if(correct) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(false);
                            button.setText("Lädt...");
                        }
                    });

                    final ChangePasswordAsync async = new ChangePasswordAsync();
                    async.name = sp.getString("LOGIN_NAME", "");
                    async.password = oldPass;
                    async.newPassword = pass1;

                    async.futurerun = new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject response = async.response;

                            // The dialog can be closed before the answer comes. The screen is then
                            // left alone, but a new password is still stored.
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    button.setEnabled(true);
                                    button.setText("Passwort ändern");
                                }
                            });

                            try {
                                if(response != null && response.getString("msg").equalsIgnoreCase("OK")) {
                                    // The stored password changes only after the server accepts,
                                    // so later requests that read LOGIN_PASS use the new one even
                                    // if the dialog has closed.
                                    editor.putString("LOGIN_PASS", pass1);
                                    editor.commit();
                                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "Passwort erfolgreich geändert!", Toast.LENGTH_LONG).show();
                                            mainView();
                                        }
                                    });
                                }else if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "Passwortänderung fehlgeschlagen!", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
        });

    }

    /**
     * When the drawer's login layout exists, recomputes the logged-in state from whether
     * LOGIN_NAME is present. The email falls back to a placeholder text and the profile icon is
     * built from the name. Trading cards also need versionIsCorrect. The dialog is discarded in
     * every case.
     */
    public void finishedDialog() {

        if(Drawer.loginLayout != null) {
            Drawer.loginLayout.isLoggedIn = sp.contains("LOGIN_NAME");
            Drawer.loginLayout.updateText();

            Drawer.headerResult.updateProfile((IProfile) Drawer.headerResult.getActiveProfile().withEmail(sp.getString("LOGIN_NAME", "Kein Libro Pass™")));
            Drawer.headerResult.updateProfile((IProfile) Drawer.headerResult.getActiveProfile().withIcon("https://libro.example/api/profilepics/" + sp.getString("LOGIN_NAME", "") + ".png"));
            Drawer.result.updateItem(Drawer.memes.withEnabled(sp.contains("LOGIN_NAME")));
            Drawer.result.updateItem(Drawer.stundenplan.withEnabled(sp.contains("LOGIN_NAME")));
            Drawer.result.updateItem(Drawer.tradingcards.withEnabled(Drawer.versionIsCorrect && sp.contains("LOGIN_NAME")));
            Drawer.result.updateItem(Drawer.chats.withEnabled(sp.contains("LOGIN_NAME")));
            Drawer.result.updateItem(Drawer.mod.withEnabled(sp.contains("LOGIN_NAME")));
        }
        dialogController.discard();
    }

    private void closeKeyboard() {
        // Only hides the keyboard when some view in the activity currently has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDialogCreated(FullScreenDialogController dialogController) {

        this.dialogController = dialogController;
    }

    @Override
    public boolean onConfirmClick(FullScreenDialogController dialogController) {
        return false;
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController dialogController) {
        return false;
    }

}
