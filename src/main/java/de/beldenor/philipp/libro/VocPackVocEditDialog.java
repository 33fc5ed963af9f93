/*
 * Provides the full-screen dialog content for creating, editing or deleting one vocabulary entry
 * in a user's own pack. onCreateView copies the fragment arguments into fields, and mainView then
 * builds the form inside the dialog's container and wires its two buttons. Each button fills a
 * background task with the stored login name and password and with a futurerun callback. The
 * callback checks the server's "msg" field and, on "OK", passes the "update" value to
 * VocabOwnList.instance.redownloadPack. finishedDialog then refreshes VocabOwnListDetail.instance
 * and leaves the dialog. A packID or vocID of -1 marks a value that was not supplied.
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import de.beldenor.philipp.libro.async.DeleteOwnVocabPackVocAsync;
import de.beldenor.philipp.libro.async.EditOrCreateUserVocPackVocAsync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a Fragment for its lifecycle and as FullScreenDialogContent so that the dialog
 * controller can host it and report confirm and discard clicks.
 */
public class VocPackVocEditDialog extends Fragment implements FullScreenDialogContent {

    private FullScreenDialogController dialogController;
    /**
     * The inflater and container are kept from onCreateView so that mainView can inflate and
     * attach the form later.
     */
    private LayoutInflater mInflater;
    private ViewGroup mContainer;

    private View rootView;

    /**
     * Holds LOGIN_NAME and LOGIN_PASS, which are read each time a button is pressed rather than
     * cached here.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    public static String TAG = "VocPackVocEditDialog";

    /**
     * -1 means no ID was passed; the delete button and the edit path both depend on these staying
     * -1 unless an argument sets them.
     */
    private int packID = -1;
    private int vocID = -1;
    /**
     * These stay null when the matching argument is absent, and mainView then leaves the field
     * empty.
     */
    private String voc = null;
    private String germanText = null;
    private String notes = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;

        sp = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sp.edit();

        float dp = getContext().getResources().getDisplayMetrics().density;

        // The container's parent is the dialog's own frame; it is tinted with the primary dark
        // colour, while its content child is painted white.
        View parent = (View) mContainer.getParent();

        parent.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        parent.findViewById(R.id.content).setBackgroundColor(Color.parseColor("#ffffff"));

        // Each key is read only if present, so absent keys keep the defaults of -1 and null
        // instead of getInt's 0.
        if (getArguments() != null){
            if (getArguments().containsKey("voc")){
                voc = getArguments().getString("voc");
            }

            if (getArguments().containsKey("de")){
                germanText = getArguments().getString("de");
            }

            if (getArguments().containsKey("notes")){
                notes = getArguments().getString("notes");
            }

            if (getArguments().containsKey("packID")){
                packID = getArguments().getInt("packID");
            }

            if (getArguments().containsKey("vocID")){
                vocID = getArguments().getInt("vocID");
            }
        }

        // mainView attaches the form to mContainer itself, so the fragment returns no view of its
        // own.
        mainView();
        return null;
    }

    public void mainView(){
        // Clearing the container first keeps repeated calls to mainView from stacking several
        // forms.
        mContainer.removeAllViews();
        // Inflating with attachToRoot false and then calling addView attaches the view exactly
        // once.
        rootView = mInflater.inflate(R.layout.content_vocpackvoc_edit, mContainer, false);
        mContainer.addView(rootView);


        final TextInputEditText vocET = (TextInputEditText) rootView.findViewById(R.id.vocpackvoc_edit_voc_et);
        final TextInputEditText deET = (TextInputEditText) rootView.findViewById(R.id.vocpackvoc_edit_de_et);
        final TextInputEditText noteET = (TextInputEditText) rootView.findViewById(R.id.vocpackvoc_edit_note_et);
        final MaterialButton button = (MaterialButton) rootView.findViewById(R.id.vocpackvoc_edit_button);
        final MaterialButton remButton = (MaterialButton) rootView.findViewById(R.id.vocpackvoc_remove_button);

        //Wenn neu, dann Löschbutton unsichtbar
        if (packID == -1 || vocID == -1){
            remButton.setVisibility(View.GONE);
        }


        // Only non-empty values are written, so an empty argument leaves the field blank with its
        // hint visible.
        if (germanText != null && !germanText.isEmpty()){
            deET.setText(germanText);
        }

        if (voc != null && !voc.isEmpty()){
            vocET.setText(voc);
        }

        if (notes != null && !notes.isEmpty()){
            noteET.setText(notes);
        }

        remButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click handlers already run on the UI thread, where runOnUiThread executes the
                // action immediately. Disabling both buttons blocks a second request while this
                // one is pending.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        remButton.setEnabled(false);
                        button.setEnabled(false);
                        remButton.setText("Lädt...");
                    }
                });

                // All inputs are set on the task before it is executed; missing credentials fall
                // back to empty strings.
                final DeleteOwnVocabPackVocAsync async = new DeleteOwnVocabPackVocAsync();
                async.name = sp.getString("LOGIN_NAME", "");
                async.password = sp.getString("LOGIN_PASS", "");
                async.packID = packID;
                async.vocID = vocID;

                // The task calls futurerun after filling async.response. All view work inside is
                // posted with runOnUiThread so that it reaches the UI thread whichever thread
                // makes the call.
                async.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may have been closed while the request ran.
                        if (getActivity() == null)
                            return;

                        JSONObject response = async.response;

                        try {
                            //Wenn OK vom Server, löschen
                            if (response != null && response.has("msg")
                                    && response.getString("msg").equalsIgnoreCase("OK")){
                                final String update = response.getString("update");

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VocabOwnList.instance.redownloadPack(update);

                                        Toast.makeText(getContext(), "Vokabel gelöscht!", Toast.LENGTH_LONG).show();

                                        finishedDialog();
                                    }
                                });
                            } else {
                                //FALLS FEHLER AUF SERVERSEITE
                                getActivity().runOnUiThread(new Runnable() {
                                    // On failure both buttons come back and the label is reset, so
                                    // the user can retry.
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "Vokabelpaket konnte nicht gelöscht werden!", Toast.LENGTH_LONG).show();
                                        remButton.setEnabled(true);
                                        button.setEnabled(true);
                                        remButton.setText("Löschen");
                                    }
                                });
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                };

                // THREAD_POOL_EXECUTOR lets the request run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run before the decision, so both empty fields show their errors at
                // once; the note may be empty.
                boolean allowed = true;
                if (vocET.getText().toString().isEmpty()){
                    vocET.setError("Darf nicht leer sein!");
                    allowed = false;
                }

                if (deET.getText().toString().isEmpty()){
                    deET.setError("Darf nicht leer sein!");
                    allowed = false;
                }

                if (allowed){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(false);
                            remButton.setEnabled(false);
                            button.setText("Lädt...");
                        }
                    });

                    final EditOrCreateUserVocPackVocAsync async = new EditOrCreateUserVocPackVocAsync();
                    async.name = sp.getString("LOGIN_NAME", "");
                    async.password = sp.getString("LOGIN_PASS", "");
                    async.voc = vocET.getText().toString();
                    async.germanText = deET.getText().toString();
                    async.note = noteET.getText().toString();

                    //Wenn Paket schon vorhanden, als zu ändernden setzen
                    if (packID != -1){
                        async.packID = packID;
                    }

                    //Wenn Vokabel selbst schon vorhanden
                    if (vocID != -1){
                        async.vocID = vocID;
                    }

                    async.futurerun = new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may have been closed while the request ran.
                            if (getActivity() == null)
                                return;

                            JSONObject response = async.response;

                            // The buttons are restored before the response is examined, so they
                            // become usable again after any response, including a failure or a
                            // JSON error.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    button.setEnabled(true);
                                    remButton.setEnabled(true);
                                    button.setText("Speichern");
                                }
                            });

                            try {
                                //Wenn OK vom Server, erstellen oder ändern
                                if (response != null && response.getString("msg").equalsIgnoreCase("OK")){
                                    final String update = response.getString("update");

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            VocabOwnList.instance.redownloadPack(update);

                                            // vocID picks the message: -1 means a word was
                                            // created, and any other value means an existing word
                                            // was changed.
                                            if (vocID != -1){
                                                Toast.makeText(getContext(), "Vokabel geändert!", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getContext(), "Vokabel erstellt!", Toast.LENGTH_LONG).show();
                                            }

                                            finishedDialog();
                                        }
                                    });


                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "Vokabeländerung fehlgeschlagen!", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (JSONException e){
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
     * The list is refreshed first, and the keyboard is hidden while the activity still reports the
     * focused view. onBackPressed then pops the dialog.
     */
    public void finishedDialog(){
        VocabOwnListDetail.instance.refreshData();
        closeKeyboard();
        getActivity().onBackPressed();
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
    public boolean onConfirmClick(FullScreenDialogController dialog) {
        return false;
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController dialog) {
        // Hides the keyboard before the dialog goes away; both click handlers return false.
        closeKeyboard();

        return false;
    }

    /**
     * Hides the soft keyboard through the currently focused view's window token; if no view has
     * focus, nothing happens.
     */
    private void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {  // if a view has focus
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
