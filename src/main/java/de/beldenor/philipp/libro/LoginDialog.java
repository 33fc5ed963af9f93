/*
 * Runs a full-screen sign-in dialog that swaps a login form and a registration form inside the
 * container it is given. Entered names and passwords go to background tasks, and on success they
 * are saved to shared preferences. Fonts for the "Libro Pass™" heading are fetched in parallel on
 * a private handler thread, and each form queues a heading update that runs once both typefaces
 * are present. After a successful answer, the stored credentials are reused to send the Firebase
 * messaging token and to refresh the navigation drawer's static items. A back press then closes
 * the dialog. Every view lookup goes through one field that holds whichever form was inflated
 * last.
 */
package de.beldenor.philipp.libro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.fragment.app.Fragment;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import de.beldenor.philipp.libro.async.FCMSetTokenAsync;
import de.beldenor.philipp.libro.async.LoginAsync;
import de.beldenor.philipp.libro.async.RegisterAsync;
import de.beldenor.philipp.libro.utils.CustomTypefaceSpan;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the content of the full-screen dialog library; onCreateView fills the dialog's
 * container directly instead of returning a view of its own.
 */
public class LoginDialog extends Fragment implements FullScreenDialogContent {

    public static String TAG = "LoginDialog";

    /**
     * Kept from onCreateView so loginView and registerView can inflate a new form into the same
     * container later, whenever a switch link is clicked.
     */
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    /**
     * Preferences file "Splash" holding LOGIN_NAME and LOGIN_PASS. The editor below writes to it
     * from the async callbacks, and connectFCMToken and finishedLogin read it back.
     */
    private SharedPreferences sp;
    /**
     * The form inflated last. Each swap replaces it, and every click handler and heading runnable
     * looks up its widgets through this field at the moment it runs.
     */
    private View v;
    /**
     * Created lazily by getHandlerThreadHandler; its looper is quit in onDestroy.
     */
    private Handler mHandler;
    private SharedPreferences.Editor editor;
    private FullScreenDialogController dialogController;

    /**
     * Both stay null until their font request answers; heading runnables in fontLoadedCallback
     * wait until neither is null.
     */
    private Typeface poppinsBold = null;
    private Typeface poppinsNormal = null;
    private ArrayList<Runnable> fontLoadedCallback = new ArrayList<>();

    /**
     * Starts the "fonts" thread only on first use, so both requests in getFonts share one thread
     * and their callbacks run one after the other, never at the same time.
     */
    private Handler getHandlerThreadHandler() {
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
        return mHandler;
    }

    /**
     * Issues two downloadable-font requests, one bold at weight 700 and one regular. Whichever
     * callback arrives second sees the other typeface already set and runs every queued runnable;
     * the first to arrive runs none. The failure callback is not overridden, so if a request
     * fails, queued headings are never styled.
     */
    public void getFonts() {
        FontRequest request = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "name=Poppins&weight=700",
                R.array.com_google_android_gms_fonts_certs);

        FontsContractCompat.FontRequestCallback cb = new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                poppinsBold = typeface;
                if (poppinsNormal != null) {
                    // Runs on the font handler thread, so the queued runnables also run there and
                    // must post any view change to the UI thread themselves.
                    for (Runnable r : fontLoadedCallback) {
                        r.run();
                    }
                }
            }
        };

        FontsContractCompat.requestFont(getContext(), request, cb, getHandlerThreadHandler());

        FontRequest request2 = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "name=Poppins",
                R.array.com_google_android_gms_fonts_certs);

        FontsContractCompat.FontRequestCallback cb2 = new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                poppinsNormal = typeface;
                if (poppinsBold != null) {
                    for (Runnable r : fontLoadedCallback) {
                        r.run();
                    }
                }
            }
        };

        FontsContractCompat.requestFont(getContext(), request2, cb2, getHandlerThreadHandler());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved for the later form swaps triggered by the links in each form.
        mInflater = inflater;
        mContainer = container;

        sp = getActivity().getSharedPreferences("Splash", Context.MODE_PRIVATE);
        editor = sp.edit();

        // Converts dp to pixels. With density 2.0, 24 * 2.0 + 0.5 = 48.5, which the cast cuts to
        // 48 px; the added 0.5 rounds to the nearest pixel.
        final float scale = getContext().getResources().getDisplayMetrics().density;

        // Styles the dialog layout around the container: 24 dp of top padding, the dark primary
        // color behind it, and a white content area.
        View parent = (View) container.getParent();
        parent.setPadding(0, (int) (24 * scale + 0.5f), 0, 0);
        parent.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        View content = parent.findViewById(R.id.content);
        content.setBackgroundColor(Color.parseColor("#ffffff"));

        // Fonts are requested before the first form is built, so loginView can queue its heading
        // runnable if they have not arrived yet.
        getFonts();

        loginView();

        // loginView has already added the form views to the container, so no separate fragment
        // view is returned.
        return null;
    }

    /**
     * Replaces whatever form the container holds with the login layout, then wires its heading,
     * register link, login button and terms link.
     */
    public void loginView() {
        mContainer.removeAllViews();
        v = mInflater.inflate(R.layout.content_card_overview_login, mContainer, false);
        mContainer.addView(v);

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // "Libro Pass™" is 11 characters long: indexes 0 to 4 are "Libro" in bold, and 5
                // to 10 are " Pass™" in the regular face.
                String libroPassString = "Libro" + " Pass\u2122";
                final Spannable cs = new SpannableString(libroPassString);

                cs.setSpan(new CustomTypefaceSpan("sans-serif", poppinsBold), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cs.setSpan(new CustomTypefaceSpan("sans-serif", poppinsNormal), 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // This may run on the font thread after the fragment has left its activity; the
                // null check skips the update then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) v.findViewById(R.id.textView5)).setText(cs);
                        }
                    });
                }
            }
        };

        // Runs at once when both fonts arrived earlier, for example when switching back from the
        // register form; otherwise it waits in the list for the second font callback.
        if (poppinsBold != null && poppinsNormal != null) {
            r.run();
        } else {
            fontLoadedCallback.add(r);
        }

        v.findViewById(R.id.login_toregister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerView();
            }
        });

        v.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both field errors are cleared before the checks, so messages from an earlier
                // attempt do not linger. A name under 4 characters or a password under 6 gets a
                // message.
                String name = ((TextInputEditText) v.findViewById(R.id.login_name_et)).getText().toString();
                String password = ((TextInputEditText) v.findViewById(R.id.login_pass_et)).getText().toString();

                ((TextInputLayout) v.findViewById(R.id.login_name)).setError(null);
                ((TextInputLayout) v.findViewById(R.id.login_pass)).setError(null);

                if (name.length() < 4) ((TextInputLayout) v.findViewById(R.id.login_name)).setError("Eingegebener Name zu kurz!");
                if (password.length() < 6) ((TextInputLayout) v.findViewById(R.id.login_pass)).setError("Eingegebenes Passwort zu kurz!");

                // Name and password are passed lowercased, and these lowercased values are what
                // login stores on success.
                login(name.toLowerCase(), password.toLowerCase());
            }
        });

        // Opens the terms page in whatever app handles the view intent.
        v.findViewById(R.id.tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/tos.php"));
                startActivity(i);
            }
        });
    }

    /**
     * Same structure as loginView, but with the register layout, its heading in textView6 and a
     * second password field.
     */
    public void registerView() {
        mContainer.removeAllViews();
        v = mInflater.inflate(R.layout.content_card_overview_register, mContainer, false);
        mContainer.addView(v);

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                String libroPassString = "Libro" + " Pass\u2122";
                final Spannable cs = new SpannableString(libroPassString);

                cs.setSpan(new CustomTypefaceSpan("sans-serif", poppinsBold), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cs.setSpan(new CustomTypefaceSpan("sans-serif", poppinsNormal), 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) v.findViewById(R.id.textView6)).setText(cs);
                        }
                    });
                }
            }
        };

        if (poppinsBold != null && poppinsNormal != null) {
            r.run();
        } else {
            fontLoadedCallback.add(r);
        }

        v.findViewById(R.id.register_tologin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginView();
            }
        });

        v.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = ((TextInputEditText) v.findViewById(R.id.register_name_et)).getText().toString();
                String password = ((TextInputEditText) v.findViewById(R.id.register_pass_et)).getText().toString();
                String password2 = ((TextInputEditText) v.findViewById(R.id.register_pass_2_et)).getText().toString();

                // All three checks run regardless of earlier failures, so every wrong field shows
                // its error at once. For example, a 3-character name with mismatching passwords
                // marks both fields, and register is not called.
                boolean ok = true;

                ((TextInputLayout) v.findViewById(R.id.register_pass_2)).setError(null);
                ((TextInputLayout) v.findViewById(R.id.register_pass)).setError(null);
                ((TextInputLayout) v.findViewById(R.id.register_name)).setError(null);

                if (!password.equals(password2)) {
                    ((TextInputLayout) v.findViewById(R.id.register_pass_2)).setError("Passwörter unterschiedlich!");
                    ok = false;
                }

                if (name.length() < 4) {
                    ((TextInputLayout) v.findViewById(R.id.register_name)).setError("Name muss mindestens 4 Zeichen beinhalten!");
                    ok = false;
                }

                if (password.length() < 6) {
                    ((TextInputLayout) v.findViewById(R.id.register_pass)).setError("Passwort muss mindestens 6 Zeichen beinhalten!");
                    ok = false;
                }

                if (ok) register(name.toLowerCase(), password.toLowerCase());
            }
        });

        v.findViewById(R.id.tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/tos.php"));
                startActivity(i);
            }
        });
    }

    /**
     * Disables the button, shows a loading label and hides the register link, then starts
     * LoginAsync on the thread pool executor. The callback reads la.response and treats null as a
     * failed request.
     */
    public void login(final String name, final String pass) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v.findViewById(R.id.login_button).setEnabled(false);
                ((Button) v.findViewById(R.id.login_button)).setText("Lädt...");
                v.findViewById(R.id.login_toregister).setVisibility(View.INVISIBLE);
            }
        });

        final LoginAsync la = new LoginAsync();
        la.name = name;
        la.password = pass;
        // Every UI change in here is posted through runOnUiThread, so it works whichever thread
        // invokes it.
        la.futurerun = new Runnable() {
            @Override
            public void run() {
                // A dialog closed before the answer came shows and stores nothing.
                if (getActivity() == null) return;
                final JSONObject mainObject = la.response;
                if (mainObject != null) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The button is restored before the message is examined, so the
                                // user can retry after a wrong password or a parse error.
                                v.findViewById(R.id.login_button).setEnabled(true);
                                ((Button) v.findViewById(R.id.login_button)).setText("Einloggen");
                                v.findViewById(R.id.login_toregister).setVisibility(View.VISIBLE);
                            }
                        });

                        // Success only when the "msg" field equals OK in any letter case. A
                        // missing field throws JSONException and ends in the generic error toast.
                        if (mainObject.getString("msg").equalsIgnoreCase("OK")) {
                            editor.putString("LOGIN_NAME", name);
                            editor.putString("LOGIN_PASS", pass);
                            // commit writes synchronously, so connectFCMToken, queued after it,
                            // reads the new name and password back from the preferences.
                            editor.commit();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Erfolgreich angemeldet!", Toast.LENGTH_SHORT).show();

                                    // The token is sent with the freshly stored credentials, the
                                    // keyboard is hidden, and finishedLogin, which closes the
                                    // dialog, comes last.
                                    connectFCMToken();

                                    closeKeyboard();
                                    finishedLogin();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Name oder Passwort falsch!", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Ein Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Ein Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };

        la.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Mirrors login, using RegisterAsync. Any non-OK msg is reported as the name already existing,
     * and success stores the credentials exactly as a login does.
     */
    public void register(final String name, final String pass) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v.findViewById(R.id.register_button).setEnabled(false);
                ((Button) v.findViewById(R.id.register_button)).setText("Lädt...");
                v.findViewById(R.id.register_tologin).setVisibility(View.INVISIBLE);
            }
        });

        final RegisterAsync ra = new RegisterAsync();
        ra.name = name;
        ra.password = pass;
        ra.futurerun = new Runnable() {
            @Override
            public void run() {
                // A dialog closed before the answer came shows and stores nothing.
                if (getActivity() == null) return;
                final JSONObject mainObject = ra.response;
                if (mainObject != null) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                v.findViewById(R.id.register_button).setEnabled(true);
                                ((Button) v.findViewById(R.id.register_button)).setText("Registrieren");
                                v.findViewById(R.id.register_tologin).setVisibility(View.VISIBLE);
                            }
                        });

                        if (mainObject.getString("msg").equalsIgnoreCase("OK")) {
                            editor.putString("LOGIN_NAME", name);
                            editor.putString("LOGIN_PASS", pass);
                            editor.commit();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Erfolgreich registriert!", Toast.LENGTH_SHORT).show();

                                    connectFCMToken();

                                    closeKeyboard();
                                    finishedLogin();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Der Name existiert bereits!", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Ein Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Ein Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };

        ra.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the current Firebase instance token together with the stored name and password through
     * FCMSetTokenAsync; missing preferences fall back to empty strings.
     */
    public void connectFCMToken() {
        String token = FirebaseInstanceId.getInstance().getToken();

        FCMSetTokenAsync async = new FCMSetTokenAsync();
        async.name = sp.getString("LOGIN_NAME", "");
        async.password = sp.getString("LOGIN_PASS", "");
        async.token = token;
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drawer's static fields are touched only when its login layout exists. The profile then shows
     * the stored name, or the no-pass text when absent, plus a picture path built from that name,
     * and each login-only item is enabled when LOGIN_NAME is stored. The back press runs in every
     * case.
     */
    public void finishedLogin() {
        if (Drawer.loginLayout != null) {
            Drawer.loginLayout.isLoggedIn = sp.contains("LOGIN_NAME");
            Drawer.loginLayout.updateText();

            Drawer.headerResult.updateProfile((IProfile) Drawer.headerResult.getActiveProfile().withEmail(sp.getString("LOGIN_NAME", "Kein Libro Pass\u2122")));
            Drawer.headerResult.updateProfile((IProfile) Drawer.headerResult.getActiveProfile().withIcon("https://app.example/api/profilepics/" + sp.getString("LOGIN_NAME", "") + ".png"));

            Drawer.result.updateItem(Drawer.memes.withEnabled(sp.contains("LOGIN_NAME")));
            Drawer.result.updateItem(Drawer.stundenplan.withEnabled(sp.contains("LOGIN_NAME")));
            // Trading cards also require Drawer.versionIsCorrect, so they stay disabled while that
            // flag is false, even after login.
            Drawer.result.updateItem(Drawer.tradingcards.withEnabled(Drawer.versionIsCorrect && sp.contains("LOGIN_NAME")));
            Drawer.result.updateItem(Drawer.chats.withEnabled(sp.contains("LOGIN_NAME")));
            Drawer.result.updateItem(Drawer.mod.withEnabled(sp.contains("LOGIN_NAME")));
        }

        getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the font thread's looper so the thread can end with the fragment.
        if (mHandler != null) mHandler.getLooper().quit();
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
        // Hides the keyboard before handing the result back to the dialog controller.
        closeKeyboard();
        return false;
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with nothing focused it does
     * nothing.
     */
    private void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
