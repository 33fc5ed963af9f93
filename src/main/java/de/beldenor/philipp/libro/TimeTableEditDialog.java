/*
 * Shows a full-screen form for adding, changing or removing one timetable entry, which is keyed by
 * weekday and lesson hour. onCreateView styles the host dialog and calls mainView, which inflates
 * the form straight into the container, fills it from the fragment arguments and wires two
 * buttons. Each button builds an EditTimetableAsync from the stored login and the form values and
 * locks both buttons. It gives the task a callback that unlocks them and then either closes the
 * dialog through finishedDialog or shows a failure toast. Arguments that carry an "hour" mark an
 * existing entry, so day and hour are locked and removal is offered.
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
import android.view.WindowManager;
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

import de.beldenor.philipp.libro.async.EditTimetableAsync;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableEditDialog extends Fragment implements FullScreenDialogContent
{
    public static String TAG = "LoginDialog";

    /**
     * Opened from the "Splash" preferences file in onCreateView; both click handlers read
     * LOGIN_NAME and LOGIN_PASS from it, with empty strings as defaults.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private View contentView;
    /**
     * Kept from onCreateView so that mainView can inflate into the same container later.
     */
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private FullScreenDialogController dialogController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mInflater = inflater;
        mContainer = container;

        preferences = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = preferences.edit();


        //Set the top padding and the background color
        float density = getContext().getResources().getDisplayMetrics().density;
        // Styles the dialog frame that wraps the container, so container must be non-null and
        // already have a parent. The 24 dp top padding is converted to pixels with rounding: at
        // density 2.0, 24 * 2.0 + 0.5 = 48.5, which the cast turns into 48.
        View parent = (View) container.getParent();
        parent.setPadding(0, (int) (24 * density + 0.5f), 0, 0);
        parent.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        parent.findViewById(R.id.content).setBackgroundColor(Color.parseColor("#ffffff"));


        // Builds the form inside mContainer itself rather than returning a view, which is why
        // onCreateView returns null.
        mainView();


        // Resizes the host window when the keyboard opens, so the lower fields and the buttons
        // stay reachable instead of being covered.
        TimeTable.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        return null;
    }

    public void mainView(){
        // Clears the container first, so a second call to mainView replaces the form instead of
        // stacking another copy.
        mContainer.removeAllViews();

        // Inflated without attaching, then added explicitly on the next line.
        contentView = mInflater.inflate(R.layout.content_timetable_edit, mContainer, false);
        mContainer.addView(contentView);

        MaterialSpinner daySpinner = contentView.findViewById(R.id.tt_edit_day);
        TextInputEditText hourET = contentView.findViewById(R.id.tt_edit_hour_et);
        TextInputEditText subjET = contentView.findViewById(R.id.tt_edit_subj_et);
        TextInputEditText roomET = contentView.findViewById(R.id.tt_edit_room_et);
        TextInputEditText teacherET = contentView.findViewById(R.id.tt_edit_teacher_et);

        MaterialButton button = contentView.findViewById(R.id.tt_edit_button);
        MaterialButton remButton = contentView.findViewById(R.id.tt_remove_button);

        // Weekday names from Monday to Friday; the selected position 0 to 4 is later sent as day 1
        // to 5.
        daySpinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new String[]{"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag"}));

        // getArguments() must be set before the view is created; each key below is optional and
        // only prefills its own field.
        if(getArguments().containsKey("day")){
            daySpinner.setSelection(getArguments().getInt("day"));
        }else{
            daySpinner.setSelection(0);
        }

        // An hour argument marks an existing entry. Day and hour form its key, so both are locked
        // and only subject, room and teacher stay editable, and the remove button, hidden
        // otherwise, is shown.
        if(getArguments().containsKey("hour")){
            hourET.setText(getArguments().getInt("hour") + "");
            hourET.setEnabled(false);

            contentView.findViewById(R.id.tt_edit_hour).setEnabled(false);

            daySpinner.setEnabled(false);

            remButton.setVisibility(View.VISIBLE);
        }

        if(getArguments().containsKey("subject")){
            subjET.setText(getArguments().getString("subject"));
        }
        if(getArguments().containsKey("room")){
            roomET.setText(getArguments().getString("room"));
        }
        if(getArguments().containsKey("teacher")){
            teacherET.setText(getArguments().getString("teacher"));
        }


        // Removal reuses the edit request with an empty subject, room and teacher for the locked
        // day and hour; no separate delete call is made here.
        remButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Click handlers already run on the main thread, so this runs at once; locking
                // both buttons keeps a second request from starting while one is pending.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        remButton.setEnabled(false);
                        button.setEnabled(false);
                        remButton.setText("Lädt...");
                    }
                });

                final EditTimetableAsync async = new EditTimetableAsync();
                async.name = preferences.getString("LOGIN_NAME", "");
                async.password = preferences.getString("LOGIN_PASS", "");

                // The spinner position is zero-based and the request day is one-based, so
                // Wednesday at position 2 becomes "3".
                async.day =   "" + (daySpinner.getSelection() + 1);
                async.hour =  hourET.getText().toString();

                async.subject = "";
                async.room =    "";
                async.teacher = "";

                // Reads async.response once the task hands it over; every UI change inside is
                // posted through runOnUiThread, since this may run off the main thread.
                async.futurerun = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stops if the fragment has been detached in the meantime, because every
                        // step below needs the activity.
                        if(getActivity() == null)
                            return;
                        JSONObject response = async.response;

                        // The buttons are unlocked whatever the outcome, including a missing
                        // response.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Re-enable the buttons
                                remButton.setEnabled(true);
                                button.setEnabled(true);
                                remButton.setText("Löschen");
                            }
                        });

                        try
                        {
                            // Success needs a non-null response whose msg equals OK, ignoring
                            // case; a null response or any other msg shows the failure toast. A
                            // response without msg throws JSONException, which is only logged, so
                            // no toast appears in that case.
                            if(response != null && response.getString("msg").equalsIgnoreCase("OK")){
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finishedDialog();
                                    }
                                });
                            }else{
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(getActivity(), "Stundenplanänderung fehlgeschlagen!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }catch(JSONException ex){
                            ex.printStackTrace();
                        }
                    }
                };

                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });


        // Saves a new or changed entry after validating the form; every field error is set in one
        // pass, so the user sees all problems at once.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean valid = true;

                // The hour must be present and at most 11: "12" sets an error and blocks saving,
                // while "5" passes.
                if(hourET.getText().toString().isEmpty()){
                    hourET.setError("Darf nicht leer sein!");
                    valid = false;
                }
                else if(Integer.parseInt(hourET.getText().toString()) > 11){
                    hourET.setError("Darf nicht über 11 sein!");
                    valid = false;
                }

                // The subject is required; room and teacher may stay empty.
                if(subjET.getText().toString().isEmpty()){
                    subjET.setError("Darf nicht leer sein!");
                    valid = false;
                }

                if(valid){
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            button.setEnabled(false);
                            remButton.setEnabled(false);
                            button.setText("Lädt...");
                        }
                    });

                    final EditTimetableAsync async = new EditTimetableAsync();
                    async.name = preferences.getString("LOGIN_NAME", "");
                    async.password = preferences.getString("LOGIN_PASS", "");

                    // Same day mapping as the remove request, but here all form fields are sent.
                    async.day =  "" + (daySpinner.getSelection() + 1);
                    async.hour =  hourET.getText().toString();
                    async.subject = subjET.getText().toString();
                    async.room = roomET.getText().toString();
                    async.teacher = teacherET.getText().toString();

                    // Same completion handling as the remove request, except that it restores the
                    // save button's label.
                    async.futurerun = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(getActivity() == null)
                                return;
                            JSONObject response = async.response;

                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    //Re-enable the buttons
                                    button.setEnabled(true);
                                    remButton.setEnabled(true);
                                    button.setText("Speichern");
                                }
                            });


                            try
                            {
                                if(response != null && response.getString("msg").equalsIgnoreCase("OK")){
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            finishedDialog();
                                        }
                                    });
                                }else{
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(getActivity(), "Stundenplanänderung fehlgeschlagen!", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }catch(JSONException ex){
                                ex.printStackTrace();
                            }
                        }
                    };

                    // Runs on the shared thread pool rather than the default serial executor, so
                    // it does not wait behind other AsyncTasks.
                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Calls downloadUpdate(true) on the static TimeTable instance, then closes the dialog through
     * the activity's back handling; this needs the fragment attached and TimeTable.instance set.
     */
    public void finishedDialog(){
        TimeTable.instance.downloadUpdate(true);
        getActivity().onBackPressed();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDialogCreated(FullScreenDialogController dialogController)
    {

        this.dialogController = dialogController;
    }

    @Override
    public boolean onConfirmClick(FullScreenDialogController dialogController)
    {
        return false;
    }

    /**
     * Hides the keyboard before the dialog is discarded, so it does not stay open over the screen
     * underneath.
     */
    @Override
    public boolean onDiscardClick(FullScreenDialogController dialogController)
    {
        closeKeyboard();

        return false;
    }

    private void closeKeyboard()
    {
        // this will give us the view
        // which is currently focus
        // in this layout
        View view = getActivity().getCurrentFocus();

        // if nothing is currently
        // focus then this will protect
        // the app from crash
        if (view != null) {

            // now assign the system
            // service to InputMethodManager
            InputMethodManager manager
                    = (InputMethodManager)
                    getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // Flag 0 asks for a plain hide with no extra conditions.
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }
    }
}
