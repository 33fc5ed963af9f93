/*
 * Full-screen dialog content that inflates its own form into the dialog container, prefilled from
 * the arguments. It sends the pack name and language code to the server together with the stored
 * login. onCreateView reads the arguments and calls mainView, which builds the language list,
 * fills the form and wires the save button. The request callback posts to the UI thread. On
 * success it updates the owning VocabOwnList when editing, then finishedDialog refreshes the pack
 * detail list, hides the keyboard and backs out.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.tiper.MaterialSpinner;

import de.beldenor.philipp.libro.async.EditOrCreateUserVocPackAsync;
import de.beldenor.philipp.libro.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name and language of an own vocabulary pack. Without arguments it creates a pack; with
 * "langCode", "name" and "packID" it edits that pack.
 */
public class VocPackEditDialog extends Fragment implements FullScreenDialogContent {

    private FullScreenDialogController dialogController;
    /**
     * Kept so that mainView can inflate into the dialog's container after onCreateView has
     * returned.
     */
    private LayoutInflater mInflater;
    private ViewGroup mContainer;

    private SharedPreferences sp;

    /**
     * The defaults hold when there are no arguments, which is create mode. packID also picks the
     * success toast and decides whether VocabOwnList is updated.
     */
    private int packID = -1;
    private String name = null;
    private String langCode = null;

    // Three-letter ISO 639 codes, as the packs' "lang" and the vocab screens' "locale" use them.
    private ArrayList<String> langCodes = new ArrayList<>(Arrays.asList("eng", "fra", "spa", "lat", "ita", "rus"));

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;

        // Login name and password for the request come from the "Splash" preferences.
        sp = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);

        // Restyles the dialog around the container: the container's parent gets the dark primary
        // colour, and its content view gets white.
        View parent = (View) mContainer.getParent();

        parent.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        parent.findViewById(R.id.content).setBackgroundColor(Color.parseColor("#ffffff"));

        // A missing "packID" falls back to -1, so arguments with only a name and language still
        // create a pack.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            langCode = getArguments().getString("langCode");
            packID = getArguments().getInt("packID", -1);
        }

        mainView();
        // Returns null because mainView has already placed the form in the container itself, so
        // the fragment has no view of its own to hand back.
        return null;
    }

    public void mainView() {
        // Clears the container first, so a repeated call leaves one form, not two.
        mContainer.removeAllViews();
        View rootView = mInflater.inflate(R.layout.content_vocpack_edit, mContainer, false);
        mContainer.addView(rootView);

        final TextInputEditText nameET = (TextInputEditText) rootView.findViewById(R.id.vocpack_edit_name_et);
        final MaterialSpinner langSpinner = (MaterialSpinner) rootView.findViewById(R.id.vocpack_edit_lang);
        final MaterialButton button = (MaterialButton) rootView.findViewById(R.id.vocpack_edit_button);

        // A pack in a language that is not offered keeps it as a choice.
        if (langCode != null && !langCodes.contains(langCode)) {
            // Appended to langCodes itself, so a second mainView call finds it and doesn't add it
            // again. For example, a pack in "deu" makes it index 6.
            langCodes.add(langCode);
        }

        // Names are built in the same order as langCodes, so one spinner position indexes both
        // lists.
        ArrayList<String> langNames = new ArrayList<>();
        for (String code : langCodes) {
            langNames.add(Utils.langCodeToName(code));
        }
        langSpinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, langNames));

        if (langCode != null) {
            // indexOf cannot return -1 here, because the block above adds any missing code.
            langSpinner.setSelection(langCodes.indexOf(langCode));
        }

        if (name != null) {
            nameET.setText(name);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the empty string is rejected. A name made of spaces passes.
                if (nameET.getText().toString().isEmpty()) {
                    nameET.setError("Darf nicht leer sein!");
                    return;
                }

                // Disabled while the request runs so a second tap can't send it again. The
                // callback re-enables it whatever the result.
                button.setEnabled(false);
                button.setText("Lädt...");

                final EditOrCreateUserVocPackAsync async = new EditOrCreateUserVocPackAsync();
                async.name = sp.getString("LOGIN_NAME", "");
                async.password = sp.getString("LOGIN_PASS", "");
                async.packName = nameET.getText().toString();
                // The spinner position is mapped back through langCodes to the code that is sent.
                async.langCode = langCodes.get(langSpinner.getSelection());
                // -1 creates a new pack.
                async.packID = packID;

                async.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        // Read on the task's thread, then used on the UI thread below.
                        final JSONObject response = async.response;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button.setEnabled(true);
                                button.setText("Speichern");

                                try {
                                    // A null response, or a msg other than "OK" in any letter
                                    // case, shows the failure toast and keeps the dialog open for
                                    // another try.
                                    if (response != null && response.getString("msg").equalsIgnoreCase("OK")) {
                                        if (packID != -1) {
                                            Toast.makeText(getContext(), "Vokabelpaket geändert!", Toast.LENGTH_LONG).show();
                                            // Only VocabOwnList edits a pack; it shows and sends the new name and language.
                                            VocabOwnList list = (VocabOwnList) getActivity();
                                            list.packName = async.packName;
                                            list.locale = async.langCode;
                                            list.setTitle("Vokabelpaket '" + list.packName + "'");
                                        } else {
                                            Toast.makeText(getContext(), "Vokabelpaket erstellt!", Toast.LENGTH_LONG).show();
                                        }

                                        // Reached after both a successful create and a successful
                                        // edit.
                                        finishedDialog();
                                    } else {
                                        Toast.makeText(getContext(), "Vokabelpaketänderung fehlgeschlagen!", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };

                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    public void finishedDialog() {
        // Refreshes through a static instance, so a VocabOwnListDetail must exist when a save
        // succeeds.
        VocabOwnListDetail.instance.refreshData();
        closeKeyboard();
        // Closes by way of the activity's back press, not through the dialog controller.
        getActivity().onBackPressed();
    }

    @Override
    public void onDialogCreated(FullScreenDialogController dialogController) {
        this.dialogController = dialogController;
    }

    @Override
    public boolean onConfirmClick(FullScreenDialogController dialog) {
        // Nothing happens on confirm; saving goes only through the form's own button.
        return false;
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController dialog) {
        // Hides the keyboard before the dialog goes away, since the focused text field may still
        // hold it.
        closeKeyboard();

        return false;
    }

    private void closeKeyboard() {
        // Only a focused view gives a window token to hide the keyboard from. With nothing
        // focused, nothing happens.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
