/*
 * Provides the content of a full-screen dialog for uploading an image, an mp4 video or plain text
 * together with a description. onCreateView styles the host layout, and mainView swaps in the
 * upload form and opens a choice dialog. The choice starts the image picker or the video picker,
 * or switches the form to text mode. onActivityResult stores the picked uri, shows a preview and
 * enables the upload button. The button runs UploadMemeAsync with the stored login; on an "OK"
 * reply it requests L-Bucks with AddBucksAsync and closes the dialog through the controller from
 * onDialogCreated. Cancelling the choice, a failed or cancelled pick and the close icon all close
 * the dialog as well.
 */
package de.beldenor.philipp.libro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import de.beldenor.philipp.libro.async.AddBucksAsync;
import de.beldenor.philipp.libro.async.UploadMemeAsync;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MemeUploadDialog extends Fragment implements FullScreenDialogContent{

    private FullScreenDialogController dialogController;
    public static String TAG = "MemeUploadDialog";
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private View contentView;

    /**
     * This request code, like SELECT_VIDEO, routes picker results in onActivityResult.
     */
    private static final int SELECT_PIC = 1;
    /**
     * The choice dialog starts only one picker, so normally only one of imageUri and videoUri is
     * set. If both are set, the upload sends the video path, because it is assigned second.
     */
    private Uri imageUri;
    private ImageView memePreviewPic;
    private VideoView memePreviewVideo;
    private static final int SELECT_VIDEO = 2;
    private Uri videoUri;
    /**
     * The button starts disabled. A successful pick or non-empty text in text mode enables it, and
     * it is disabled again while an upload runs.
     */
    MaterialButton button;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;
        prefs = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = prefs.edit();
        float scale = getContext().getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (24*scale + 0.5f);
        View parentLayout = (View) container.getParent();
        parentLayout.setPadding(0,dpAsPixels,0,0);
        parentLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        parentLayout.findViewById(R.id.content).setBackgroundColor(Color.parseColor("#ffffff"));

        mainView();


        return null;
    }

    /**
     * This needs mInflater and mContainer from onCreateView. The container is emptied first so
     * that a second call does not stack two forms.
     */
    public void mainView(){
        ViewGroup parentLayout = (ViewGroup) mContainer.getParent();
        Toolbar toolbar = parentLayout.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishedDialog();
            }
        });


        mContainer.removeAllViews();
        contentView = mInflater.inflate(R.layout.content_meme_upload, mContainer, false);
        mContainer.addView(contentView);


        closeKeyboard();

        memePreviewPic = contentView.findViewById(R.id.memePreviewPic);
        memePreviewVideo = contentView.findViewById(R.id.memePreviewVideo);




        TextInputEditText descET = contentView.findViewById(R.id.meme_upload_desc);

        // onItemSelected matches these entries by position 0, 1 and 2, so reordering them means
        // changing those branches too.
        String[] uploadTypes = new String[]{ "Bild/GIF", "Video (mp4)", "Text"};
        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1, uploadTypes);

        new LovelyChoiceDialog(getContext())
                .setTopColor(Color.parseColor("#3150b9"))
                .setIconTintColor(Color.WHITE)
                .setTitle("Meme hochladen")
                .setIcon(R.drawable.ic_file_upload_black_24dp)
                .setMessage("Was möchtest du hochladen?")
                .setItems(itemsAdapter, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        if (position == 0){
                            // ImagePicker returns its result to this fragment's onActivityResult
                            // under SELECT_PIC. Only the gallery is offered, not the camera.
                            ImagePicker.Companion.with(MemeUploadDialog.this)
                                    .compress(1024)  			//Final image size will be less than 1 MB(Optional)
                                    .maxResultSize(1080, 1080)	//Final image resolution will be less than 1080 x 1080(Optional)
                                    .galleryOnly()
                                    .start(SELECT_PIC);
                        } else if (position == 1){
                            // Only mp4 files from the external video store are offered, and the
                            // result comes back under SELECT_VIDEO.
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("video/mp4");
                            startActivityForResult(intent, SELECT_VIDEO);
                        } else if (position == 2){
                            // In text mode no media is picked, so the button depends only on the
                            // description field. That field is relabelled "Text" and given 16 dp
                            // margins on the left, top and right.
                            TextInputLayout textInputLayout = getActivity().findViewById(R.id.textInputLayout);
                            textInputLayout.setHint("Text");

                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getActivity().findViewById(R.id.textInputLayout).getLayoutParams();
                            params.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), 0); //substitute parameters for left, top, right, bottom
                            getActivity().findViewById(R.id.textInputLayout).setLayoutParams(params);
                            descET.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // Any non-empty text enables the button, including text made
                                    // only of spaces.
                                    if (descET.getText().toString().isEmpty()){
                                        button.setEnabled(false);
                                    } else {
                                        button.setEnabled(true);
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });

                        }
                    }
                })
                .show()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishedDialog();
                    }
                });

        button = contentView.findViewById(R.id.meme_upload_button);
        button.setEnabled(false);

        // The button is disabled and relabelled at once, which keeps a second tap from starting a
        // second upload.
        contentView.findViewById(R.id.meme_upload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(false);
                        button.setText("Bitte warten...");
                    }
                });

                final UploadMemeAsync uploadMemeAsync = new UploadMemeAsync();
                uploadMemeAsync.name = prefs.getString("LOGIN_NAME", "");
                uploadMemeAsync.password = prefs.getString("LOGIN_PASS", "");
                // Escaping lets newlines and quotes travel as escape sequences; MemeTopFragment
                // unescapes them when it reads the feed.
                uploadMemeAsync.description = StringEscapeUtils.escapeJava(descET.getText().toString());
                // A text upload sets no sourceFileUri, so UploadMemeAsync keeps its own default.
                // getPath() sends only the path part of the uri.
                if (imageUri != null) {
                    uploadMemeAsync.sourceFileUri = imageUri.getPath();
                }
                if (videoUri != null){
                    uploadMemeAsync.sourceFileUri = videoUri.getPath();
                }

                // Unless the dialog was closed, the button is re-enabled on every reply. A reply
                // that is not JSON or has no "msg" field ends in the catch below with a failure
                // toast.
                uploadMemeAsync.futurerun = new Runnable() {
                    @Override
                    public void run() {
                        String result = uploadMemeAsync.response;
                        // Closed during the upload: the dialog has no screen left to answer on.
                        if (getActivity() == null) return;
                        //get JSON Message Objekts from result


                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button.setEnabled(true);
                                button.setText("Hochladen");
                            }
                        });




                        try {
                            JSONObject jsonobj = new JSONObject(result);
                            String msg = jsonobj.getString("msg");
                            // "OK" is compared without regard to case here, unlike the exact check
                            // on the L-Bucks reply.
                            if (msg.equalsIgnoreCase("OK")){
                                //Daten wurden bei Server angekommen

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The dialog closes below, so the L-Bucks reply is shown through the activity.
                                        final Activity activity = getActivity();
                                        // The L-Bucks request starts before finishedDialog runs in
                                        // this same UI step, so its reply always arrives after the
                                        // dialog has closed.
                                        final AddBucksAsync addBucksAsync = new AddBucksAsync();
                                        addBucksAsync.name = prefs.getString("LOGIN_NAME", "");
                                        addBucksAsync.password = prefs.getString("LOGIN_PASS", "");
                                        addBucksAsync.futurerun = new Runnable() {
                                            @Override
                                            public void run() {
                                                JSONObject finalResult = addBucksAsync.response;
                                                // If finalResult is null or lacks a field, the
                                                // exception is caught and printed and no toast
                                                // appears.
                                                try {
                                                    if (finalResult.getString("msg").equals("OK")){
                                                        final int amount = finalResult.getInt("bucks");
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // The singular is used only for exactly 1: 1 shows
                                                                // "+1 L-Buck", while 0 or 5 show "+0 L-Bucks" or "+5
                                                                // L-Bucks".
                                                                if (amount == 1){
                                                                    android.widget.Toast toast= android.widget.Toast.makeText( activity, "+"+amount+" L-Buck", android.widget.Toast.LENGTH_SHORT);
                                                                    toast.setGravity( Gravity.CENTER, 0, 0);
                                                                    toast.show();
                                                                } else {
                                                                    android.widget.Toast toast= android.widget.Toast.makeText( activity, "+"+amount+" L-Bucks", android.widget.Toast.LENGTH_SHORT);
                                                                    toast.setGravity( Gravity.CENTER, 0, 0);
                                                                    toast.show();
                                                                }

                                                            }
                                                        });
                                                    }
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        addBucksAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        Toast.makeText(getActivity(), "Meme wurde hochgeladen!", Toast.LENGTH_LONG).show();
                                        finishedDialog();
                                    }
                                });

                            } else {
                                // Any other "msg" keeps the dialog open with the button
                                // re-enabled, so the user can try again.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Fehler bei Verarbeitung des Memes!", Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Meme konnte nicht hochgeladen werden!", Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }
                };
                uploadMemeAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
    }

    /**
     * The system density is used and the fraction is truncated: 16 dp at density 2.625 is 42.0,
     * which gives 42 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp *  Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_PIC){
            if (resultCode == Activity.RESULT_OK) {
                // The image uri is kept as it is, and at upload only its path part is sent.
                imageUri = data.getData();
                memePreviewPic.setVisibility(View.VISIBLE);
                memePreviewPic.setImageURI(imageUri);
                button.setEnabled(true);
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                Toast.makeText(getContext(), "Bild konnte nicht geladen werden!", Toast.LENGTH_SHORT).show();
                finishedDialog();
            } else {
                finishedDialog();
            }
        } else if (requestCode == SELECT_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                // Where the media store gives no file path (no cursor, as for a file:// answer, or
                // no DATA), the picked uri is used as it is.
                String path = getPath(data.getData());
                videoUri = path != null ? Uri.parse(path) : data.getData();
                memePreviewVideo.setVisibility(View.VISIBLE);
                memePreviewVideo.setVideoURI(videoUri);
                // The listener is set before start so the preview loops once the player is ready.
                memePreviewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(true);
                    }
                });
                memePreviewVideo.start();
                button.setEnabled(true);
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                Toast.makeText(getContext(), "Video konnte nicht geladen werden!", Toast.LENGTH_SHORT).show();
                finishedDialog();
            } else {
                finishedDialog();
            }
        }
    }


    /**
     * This asks the media store for the DATA column of the picked video and returns that column
     * from the first row as a file path. managedQuery ties the cursor to the activity's lifecycle.
     * getColumnIndexOrThrow throws if the column is absent from the result.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }


    @Override
    public void onDialogCreated(FullScreenDialogController dialogController) {
        // finishedDialog closes the dialog through this stored controller.
        this.dialogController = dialogController;
    }

    /**
     * Neither button handler does any work; closing goes through finishedDialog instead.
     */
    @Override
    public boolean onConfirmClick(FullScreenDialogController dialogController) {

        return false;
    }

    @Override
    public boolean onDiscardClick(FullScreenDialogController dialogController) {

        return false;
    }


    /**
     * The keyboard is hidden before discard so it does not stay on screen after the dialog's views
     * are gone.
     */
    public void finishedDialog(){
        closeKeyboard();
        dialogController.discard();
    }

    private void closeKeyboard() {
        // The focus is taken from the activity's window, because the form lives inside the host's
        // container.
        View view = getActivity().getCurrentFocus();
        // Only hide the keyboard when a view currently has focus
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
