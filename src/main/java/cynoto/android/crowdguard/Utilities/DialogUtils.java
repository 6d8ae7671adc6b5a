/*
 * Builds and shows the app's modal dialogs with DialogPlus and AlertDialog: logout, location and
 * permission prompts, the countdown and keypad password screens, adding a relative or a police
 * number, and joining or leaving an emergency. Each builder inflates a layout, applies the app
 * fonts, wires its buttons and usually shows the dialog before returning it. User choices go back
 * through OnDialogClickListener, or straight to web service tasks and AccountManager. The
 * country-code spinners share one static list, countryCodes, which initCountryCodes must fill
 * before the CountryCodes adapter, getDefaultCountryIndex or getCountryCode read it. The
 * countdown-aware dialogs register listeners with CountdownManager, and the help invitation dialog
 * schedules its own timed close on a Handler.
 */
package cynoto.android.crowdguard.Utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.victor.loading.rotate.RotateLoading;
import com.wang.avi.AVLoadingIndicatorView;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.MapsActivity;
import cynoto.android.crowdguard.Modules.Emergency;
import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.R;
import cynoto.android.crowdguard.RegisterActivity;
import cynoto.android.crowdguard.WebServices.AddRelativeTask;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.JoinEmergencyTask;
import cynoto.android.crowdguard.WebServices.QuitEmergencyTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members. Some builders check activity for null and then return null without
 * showing anything; the rest expect a non-null activity.
 */
public class DialogUtils {
    private static final String FORMAT = "%02d:%02d";
    /**
     * Request code for the contact picker started from the add-relative dialog. The picked contact
     * is delivered to the calling activity's onActivityResult under this code, not to the dialog.
     */
    public final static int PICK_CONTACT = 100;
    /**
     * Set to the activity passed to makeAddRelativeDialog and makeAddPoliceNumberDialog, and keeps
     * the most recent one.
     */
    public static Activity activity;

    /**
     * Show Logout dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeLogoutDialog(final Activity activity) {
        // Stays null when activity is null, so callers get null back and nothing is shown.
        DialogPlus dialog = null;

        if (activity != null) {
            dialog = DialogPlus.newDialog(activity)
                    .setGravity(Gravity.CENTER)
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHolder(new ViewHolder(R.layout.dialog_logout))
                    .create();
            // The layout must provide text, ok and cancel views; each gets the app font through
            // MainApplication.
            TextView text = (TextView) dialog.getHolderView().findViewById(R.id.text);
            TextView ok = (TextView) dialog.getHolderView().findViewById(R.id.ok);
            TextView cancel = (TextView) dialog.getHolderView().findViewById(R.id.cancel);
            MainApplication.setFont(text);
            MainApplication.setFont(ok);
            MainApplication.setFont(cancel);


            final DialogPlus finalDialog = dialog;
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs out through AccountManager before leaving, then finishes this activity
                    // and opens RegisterActivity with the clear-top and clear-task flags.
                    AccountManager.getInstance().logout();
                    activity.finish();
                    Intent intent = new Intent(activity, RegisterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);

                    finalDialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalDialog.dismiss();
                }
            });

            dialog.show();
        }

        return dialog;
    }

    /**
     * Asks the user to turn on location services. There is no null check here, so activity must be
     * non-null; the dialog sits at the bottom of the screen.
     */
    public static DialogPlus makeTurnOnLocationDialog(final Activity activity) {
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setGravity(Gravity.BOTTOM)
                .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHolder(new ViewHolder(R.layout.dialog_turn_on_location))
                .create();
        TextView text = (TextView) dialog.getHolderView().findViewById(R.id.text);
        TextView ok = (TextView) dialog.getHolderView().findViewById(R.id.ok);
        TextView cancel = (TextView) dialog.getHolderView().findViewById(R.id.cancel);
        MainApplication.setFont(text);
        MainApplication.setFont(ok);
        MainApplication.setFont(cancel);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system location settings through Utils using the application context,
                // then closes the prompt. Whether location was actually enabled is not reported
                // back here.
                Utils.openLocationSetting(activity.getApplicationContext());
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Shown after the location permission was refused. setCancelable(false) keeps back and outside
     * taps from closing it, so the user must either request the permission again or leave through
     * cancel.
     */
    public static DialogPlus makeNoPermissionGrantedDialog(final Activity activity) {
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setGravity(Gravity.BOTTOM)
                .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHolder(new ViewHolder(R.layout.dialog_no_permission_granted))
                .setCancelable(false)
                .create();
        TextView text = (TextView) dialog.getHolderView().findViewById(R.id.text);
        TextView ok = (TextView) dialog.getHolderView().findViewById(R.id.ok);
        TextView cancel = (TextView) dialog.getHolderView().findViewById(R.id.cancel);
        MainApplication.setFont(text);
        MainApplication.setFont(ok);
        MainApplication.setFont(cancel);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request code comes back in the activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionUtils.PERMISSIONS_REQUEST_ACCESS_LOCATION);
                // Closes right away; the permission outcome arrives in the activity callback, not
                // here.
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole activity rather than only closing the dialog.
                activity.finish();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Show Countdown dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeCountdownDialog(final Activity activity, final OnDialogClickListener onDialogClickListener) {
        // Returns null when activity is null. When no countdown is running, it returns a dialog
        // that was never shown.
        DialogPlus dialog = null;

        if (activity != null) {
            dialog = DialogPlus.newDialog(activity)
                    .setGravity(Gravity.CENTER)
                    .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHolder(new ViewHolder(R.layout.dialog_countdown))
                    .setCancelable(true)
                    .create();

            TextView text = (TextView) dialog.getHolderView().findViewById(R.id.text);
            TextView enterPass = (TextView) dialog.getHolderView().findViewById(R.id.enterPass);
            final TextView time = (TextView) dialog.getHolderView().findViewById(R.id.time);

            MainApplication.setFont(text);
            MainApplication.setBoldFont(time);
            MainApplication.setFont(enterPass);
            // Cleared so nothing stale shows before the first tick arrives from CountdownManager.
            time.setText("");

            final DialogPlus finalDialog = dialog;
            // A listener is attached only while a countdown is running. Otherwise the dialog is
            // returned without being shown.
            if (CountdownManager.getInstance().timeIsTicking) {
                CountdownManager.getInstance().addOnCountdownListener(new CountdownManager.OnCountdownListener() {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Shows whole seconds left, truncated by integer division: 4999 ms shows
                        // 4, and 999 ms shows 0.
                        time.setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinishTimer() {
                        // Sets 0 explicitly rather than relying on a final tick, notifies the
                        // owner through onCountdownFinish, then closes the dialog.
                        time.setText("0");
                        if (onDialogClickListener != null) {
                            onDialogClickListener.onCountdownFinish();
                        }
                        finalDialog.dismiss();
                    }
                });
            } else {
                return dialog;
            }

            // Hands control to the owner through onCountdownEnterPasswordClick and closes. This
            // dialog does not open the password dialog itself.
            enterPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onDialogClickListener != null) {
                        onDialogClickListener.onCountdownEnterPasswordClick();
                    }
                    finalDialog.dismiss();
                }
            });

            dialog.show();
        }

        return dialog;
    }

    /**
     * Show Enter Password dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeEnterPasswordDialog(final Activity activity, final OnDialogClickListener onDialogClickListener) {
        // Numeric keypad that unlocks when the typed digits equal the stored password. It is not
        // cancelable, so it closes only on a correct entry, the back icon, or the countdown
        // finishing. Returns null for a null activity.
        DialogPlus dialog = null;

        if (activity != null) {
            dialog = DialogPlus.newDialog(activity)
                    .setGravity(Gravity.BOTTOM)
                    .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHolder(new ViewHolder(R.layout.dialog_enter_password))
                    .setCancelable(false)
                    .create();

            final TextView time = (TextView) dialog.getHolderView().findViewById(R.id.time);
            final EditText password = (EditText) dialog.findViewById(R.id.password);
            final Button delete = (Button) dialog.findViewById(R.id.delete);
            final ImageView back = (ImageView) dialog.findViewById(R.id.back);

            Button mainDialButton1 = (Button) dialog.findViewById(R.id.mainDialButton1);
            Button mainDialButton2 = (Button) dialog.findViewById(R.id.mainDialButton2);
            Button mainDialButton3 = (Button) dialog.findViewById(R.id.mainDialButton3);
            Button mainDialButton4 = (Button) dialog.findViewById(R.id.mainDialButton4);
            Button mainDialButton5 = (Button) dialog.findViewById(R.id.mainDialButton5);
            Button mainDialButton6 = (Button) dialog.findViewById(R.id.mainDialButton6);
            Button mainDialButton7 = (Button) dialog.findViewById(R.id.mainDialButton7);
            Button mainDialButton8 = (Button) dialog.findViewById(R.id.mainDialButton8);
            Button mainDialButton9 = (Button) dialog.findViewById(R.id.mainDialButton9);
            Button mainDialButton0 = (Button) dialog.findViewById(R.id.mainDialButton0);

            MainApplication.setFont(time);


            // Each digit button carries its digit as its tag. The shared listener below appends
            // that tag, so one listener serves all ten buttons.
            mainDialButton1.setTag("1");
            mainDialButton2.setTag("2");
            mainDialButton3.setTag("3");
            mainDialButton4.setTag("4");
            mainDialButton5.setTag("5");
            mainDialButton6.setTag("6");
            mainDialButton7.setTag("7");
            mainDialButton8.setTag("8");
            mainDialButton9.setTag("9");
            mainDialButton0.setTag("0");


            final DialogPlus finalDialog = dialog;
            // There is no submit button: the check runs after every digit press.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends the pressed digit and compares the whole field with AccountManager's
                    // password. With a stored password of 1234, pressing 1, 2, 3, 4 matches on the
                    // fourth press and unlocks. A wrong digit is not rejected; after 1235, delete
                    // restores 123 and pressing 4 then matches.
                    password.setText(password.getText().toString() + v.getTag());
                    if (password.getText().toString().equals(AccountManager.getInstance().getPassword())) {
                        if (onDialogClickListener != null) {
                            onDialogClickListener.onEnterPasswordCorrect();
                        }
                        finalDialog.dismiss();
                    }
                }
            };

            mainDialButton1.setOnClickListener(onClickListener);
            mainDialButton2.setOnClickListener(onClickListener);
            mainDialButton3.setOnClickListener(onClickListener);
            mainDialButton4.setOnClickListener(onClickListener);
            mainDialButton5.setOnClickListener(onClickListener);
            mainDialButton6.setOnClickListener(onClickListener);
            mainDialButton7.setOnClickListener(onClickListener);
            mainDialButton8.setOnClickListener(onClickListener);
            mainDialButton9.setOnClickListener(onClickListener);
            mainDialButton0.setOnClickListener(onClickListener);


            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the last character and does nothing on an empty field, so 123
                    // becomes 12. Deleting does not run the password check; only the digit
                    // listener compares.
                    if (password.getText().toString().length() != 0) {
                        password.setText(password.getText().toString().substring(0, password.getText().toString().length() - 1));
                    }
                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tells the owner the user backed out, then closes without looking at the
                    // password.
                    if (onDialogClickListener != null) {
                        onDialogClickListener.onEnterPasswordDismiss();
                    }
                    finalDialog.dismiss();
                }
            });

            time.setText("");
            // Unlike makeCountdownDialog, this dialog is still shown when no countdown runs; only
            // the timer view is hidden.
            if (CountdownManager.getInstance().timeIsTicking) {
                CountdownManager.getInstance().addOnCountdownListener(new CountdownManager.OnCountdownListener() {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        time.setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinishTimer() {
                        // If time runs out before the right password is typed, the owner gets
                        // onCountdownFinish and the keypad closes.
                        time.setText("0");
                        if (onDialogClickListener != null) {
                            onDialogClickListener.onCountdownFinish();
                        }
                        finalDialog.dismiss();
                    }
                });
            } else {
                time.setVisibility(View.GONE);
            }

            dialog.show();
        }

        return dialog;
    }

    /**
     * Show Add Relative dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeAddRelativeDialog(final Activity activity, final OnDialogClickListener onDialogClickListener) {
        // Records the activity in the static field before the null check, so a null argument
        // stores null.
        DialogUtils.activity = activity;
        DialogPlus dialog = null;

        if (activity != null) {
            // The country spinner and phone field feed one submit step, which runs from OK or from
            // the keyboard's editor action. The contact picker only launches the system picker.
            dialog = DialogPlus.newDialog(activity)
                    .setGravity(Gravity.CENTER)
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHolder(new ViewHolder(R.layout.dialog_add_relative))
                    .create();

            final TextView countryCode = (TextView) dialog.getHolderView().findViewById(R.id.countryCode);
            final EditText phoneNumber = (EditText) dialog.findViewById(R.id.phoneNumber);
            final AVLoadingIndicatorView loading = (AVLoadingIndicatorView) dialog.findViewById(R.id.loading);
            final TextView notExist = (TextView) dialog.findViewById(R.id.notExist);
            final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
            final TextView ok = (TextView) dialog.findViewById(R.id.ok);
            final TextView t1 = (TextView) dialog.findViewById(R.id.t1);
            final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
            TextView addFromPhone = (TextView)dialog.findViewById(R.id.addContact);
            MainApplication.setFont(addFromPhone);
            MainApplication.setFont(countryCode);
            MainApplication.setFont(phoneNumber);
            MainApplication.setFont(notExist);
            MainApplication.setFont(cancel);
            MainApplication.setFont(ok);
            MainApplication.setFont(t1);
            //init countryCodes
            initCountryCodes(activity);
            // Attached after initCountryCodes: the spinner takes its item count when the adapter is set.
            spinner.setAdapter(new CountryCodes(activity.getApplicationContext()));
            //set default Country
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Derives the default country from the SIM. The ISO code becomes a display name in the
            // default locale, and getDefaultCountryIndex matches it against the names
            // initCountryCodes built in that same locale; for ISO de in an English locale, both
            // sides read Germany. With no match, Germany's index is used.
            String iso = tm.getSimCountryIso();
            Locale loc = new Locale("", iso);
            String countryName = loc.getDisplayCountry();
            int defaultIndex = getDefaultCountryIndex(countryName);
            // Only a valid index is applied. On -1, this code sets neither the spinner nor the
            // code field.
            if (defaultIndex > -1) {
                spinner.setSelection(defaultIndex);
                countryCode.setText(getCountryCode(defaultIndex));
            }


            final DialogPlus finalDialog = dialog;
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog.dismiss();
                }
            });

            // Keeps the code field in step with the spinner. Submit reads the field, not the
            // spinner, and the field holds the code with a leading plus, such as +49.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    countryCode.setText(getCountryCode(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                // The number last sent, which the name prompt stores the name for.
                String phone;

                @Override
                public void onClick(View v) {
                    // The completion callback first restores the form (loading hidden, OK visible)
                    // on every outcome, then acts on the result. Success with an existing user
                    // reports the updated list, closes, shows a toast and opens the name prompt.
                    // Success with no such user shows the not-exist message and keeps the dialog
                    // open. Failure goes to ErrorHandler.
                    AddRelativeTask addRelativeTask = new AddRelativeTask(new AddRelativeTask.OnTaskCompleteListener() {
                        @Override
                        public void onAddRelatives(BaseTask.WebServiceRespond webServiceRespond, boolean exist, List<User> relativeList) {
                            loading.setVisibility(View.INVISIBLE);
                            notExist.setVisibility(View.GONE);
                            ok.setVisibility(View.VISIBLE);
                            if (webServiceRespond.ok) {
                                if (exist) {
                                    if (onDialogClickListener != null) {
                                        onDialogClickListener.onAddRelativeOk(relativeList);
                                    }
                                    finalDialog.dismiss();
                                    Toast.makeText(activity, "User added succesfully1!", Toast.LENGTH_LONG).show();
                                    // Uses the number held in phone when the request was sent, so
                                    // the name is stored under the same number the server was
                                    // asked about.
                                    relativeNameDialog(activity, phone);
                                } else {
                                    // The server answered, but no account has this number. The
                                    // message stays until the next submit hides it.
                                    notExist.setText(R.string.relative_not_exist);
                                    notExist.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Failed requests go to ErrorHandler; the form is already
                                // restored, so the user can try again.
                                ErrorHandler.handleError(activity, webServiceRespond.error);
                            }
                        }
                    });
                    // Builds the number without any plus: the code loses its leading plus, and the
                    // typed number loses one leading plus and then one leading zero. With +49
                    // selected and 01701234567 typed, the result is 491701234567.
                    String cc = countryCode.getText().toString().trim();
                    cc = cc.substring(1); // remove +
                    String pn = phoneNumber.getText().toString().trim();
                    if (pn.startsWith("+")) {
                        pn = pn.substring(1); // remove +
                    }
                    if (pn.startsWith("0")) {
                        pn = pn.substring(1); // remove 0
                    }
                    addRelativeTask.addPostParam("phone", phone = cc + pn);
                    // Sends the stored token as a bearer header. The task runs asynchronously, so
                    // the lines after execute run before any reply.
                    addRelativeTask.setBearerAuthentication(AccountManager.getInstance().getToken());
                    addRelativeTask.execute();
                    // While the request runs, the spinner is shown and OK is hidden. The
                    // completion callback reverses this, which prevents a second submit through
                    // OK or the editor action.
                    loading.setVisibility(View.VISIBLE);
                    notExist.setVisibility(View.GONE);
                    ok.setVisibility(View.GONE);

                }
            });

            // Starts the system phone picker. Any exception from starting it, such as no app
            // handling the intent, is only printed.
            addFromPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE );
                        activity.startActivityForResult(i, PICK_CONTACT);

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            });

            // Submits on any editor action unless a request is already running (OK hidden), and
            // returns false, so the default IME handling still runs. As on the OK path, a success
            // dismisses the dialog and opens the name prompt.
            phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // The number last sent, which the name prompt stores the name for.
                String phone;

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (ok.getVisibility() != View.VISIBLE) {
                        return false;
                    }
                    // Hides the keyboard before sending. HIDE_IMPLICIT_ONLY hides it only when the
                    // user did not open it explicitly.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneNumber.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    AddRelativeTask addRelativeTask = new AddRelativeTask(new AddRelativeTask.OnTaskCompleteListener() {
                        @Override
                        public void onAddRelatives(BaseTask.WebServiceRespond webServiceRespond, boolean exist, List<User> relativeList) {
                            loading.setVisibility(View.INVISIBLE);
                            notExist.setVisibility(View.GONE);
                            ok.setVisibility(View.VISIBLE);
                            if (webServiceRespond.ok) {
                                if (exist) {
                                    if (onDialogClickListener != null) {
                                        onDialogClickListener.onAddRelativeOk(relativeList);
                                    }
                                    finalDialog.dismiss();
                                    // Unlike the OK path, no success toast appears before the name
                                    // prompt.
                                    relativeNameDialog(activity, phone);
                                } else {
                                    notExist.setText(R.string.relative_not_exist);
                                    notExist.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ErrorHandler.handleError(activity, webServiceRespond.error);
                            }
                        }
                    });
                    String cc = countryCode.getText().toString().trim();
                    cc = cc.substring(1); // remove +
                    String pn = phoneNumber.getText().toString().trim();
                    if (pn.startsWith("+")) {
                        pn = pn.substring(1); // remove +
                    }
                    if (pn.startsWith("0")) {
                        pn = pn.substring(1); // remove 0
                    }
                    addRelativeTask.addPostParam("phone", phone = cc + pn);
                    addRelativeTask.setBearerAuthentication(AccountManager.getInstance().getToken());
                    addRelativeTask.execute();
                    loading.setVisibility(View.VISIBLE);
                    notExist.setVisibility(View.GONE);
                    ok.setVisibility(View.GONE);


                    return false;
                }
            });
            // Shown only after every listener is attached.
            dialog.show();
        }

        return dialog;
    }
    /**
     * Asks whether to name the newly added relative; on Yes, it opens a second AlertDialog with a
     * text field. Neither dialog reports back to the caller; the only effects are a toast and the
     * stored name.
     */
    public static void relativeNameDialog(final Activity activity, final String phone){
        new AlertDialog.Builder(activity)
                .setMessage("Would you like to add name to this user?")

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        LayoutInflater li = LayoutInflater.from(activity);
                        // Inflated with a null parent because AlertDialog supplies the container
                        // when the view is set. As a result, the root element's layout params from
                        // the layout file are not applied.
                        View promptsView = li.inflate(R.layout.dialog_add_relative_name, null);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                activity);
                        alertDialogBuilder.setTitle("Contact Name");

                        alertDialogBuilder.setView(promptsView);

                        final EditText userInput = (EditText) promptsView
                                .findViewById(R.id.relativeNameText);

                        // Not cancelable, so back and outside taps do not close it; the user must
                        // press ADD or Cancel.
                        alertDialogBuilder
                                .setCancelable(false)
                                .setPositiveButton("ADD",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {

                                                // Echoes the entered name. The same text is saved
                                                // below even when the field is empty.
                                                Toast.makeText(activity, "Typed name: "+ userInput.getText().toString(), Toast.LENGTH_LONG).show();
                                                // One "MID" value per relative, keyed by its phone.
                                                SharedPreferences preferences = activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("MID" + phone,userInput.getText().toString());
                                                // commit writes synchronously before returning,
                                                // unlike apply.
                                                editor.commit();
                                            }
                                        })
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // Closes the prompt without storing anything, so any
                                                // name saved earlier for this number stays.
                                                dialog.cancel();
                                            }
                                        });

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // show it
                        alertDialog.show();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .show();
    }
    /**
     * Show Add Police Number dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeAddPoliceNumberDialog(final Activity activity) {
        // As in makeAddRelativeDialog, the static activity field is set before the null check.
        DialogUtils.activity = activity;
        DialogPlus dialog = null;

        if (activity != null) {
            dialog = DialogPlus.newDialog(activity)
                    .setGravity(Gravity.CENTER)
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHolder(new ViewHolder(R.layout.dialog_add_police_number))
                    .create();

            // Read once when the dialog opens. Both save paths change this same User object and
            // pass it back to AccountManager.
            final User user = AccountManager.getInstance().getUser();
            final TextView countryCode = (TextView) dialog.getHolderView().findViewById(R.id.countryCode);
            final EditText policePhoneNumber = (EditText) dialog.findViewById(R.id.policePhone);

            final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
            final TextView ok = (TextView) dialog.findViewById(R.id.ok);
            final TextView t1 = (TextView) dialog.findViewById(R.id.t1);
            final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);

            MainApplication.setFont(countryCode);
            MainApplication.setFont(policePhoneNumber);
            MainApplication.setFont(cancel);
            MainApplication.setFont(ok);
            MainApplication.setFont(t1);
            //init countryCodes
            initCountryCodes(activity);
            spinner.setAdapter(new CountryCodes(activity.getApplicationContext()));
            //set default Country
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm.getSimCountryIso();
            Locale loc = new Locale("", iso);
            String countryName = loc.getDisplayCountry();
            int defaultIndex = getDefaultCountryIndex(countryName);
            if (defaultIndex > -1) {
                spinner.setSelection(defaultIndex);
                countryCode.setText(getCountryCode(defaultIndex));
            }

            //initialize police numbers
            String[] keys = activity.getResources().getStringArray(R.array.country_prefixes);
            // The two resource arrays are paired by index, so country_police_numbers needs at
            // least as many entries as country_prefixes, and a key listed twice keeps its later
            // value. Lookups below use the dial code without its plus.
            String[] values = activity.getResources().getStringArray(R.array.country_police_numbers);
            final HashMap<String, String> policeNumbers = new HashMap<String, String>();
            for (int i = 0; i < keys.length; i++) {
                policeNumbers.put(keys[i], values[i]);
            }

            final DialogPlus finalDialog = dialog;
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog.dismiss();
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a country replaces whatever was typed with that country's police
                    // number, or with null when the code has no entry; selecting +49 looks up 49.
                    countryCode.setText(getCountryCode(position));
                    String cc = countryCode.getText().toString().trim();
                    cc = cc.substring(1, cc.length()); // remove +
                    policePhoneNumber.setText(policeNumbers.get(cc));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the number in the same plus-free form as a relative's phone: code +49
                    // with 110 typed gives 49110. The value is saved through
                    // AccountManager.setUser; no web request is made.
                    String cc = countryCode.getText().toString().trim();
                    cc = cc.substring(1); // remove +
                    String pn = policePhoneNumber.getText().toString().trim();
                    if (pn.startsWith("+")) {
                        pn = pn.substring(1); // remove +
                    }
                    if (pn.startsWith("0")) {
                        pn = pn.substring(1); // remove 0
                    }
                    user.policeNumber = cc + pn;
                    AccountManager.getInstance().setUser(user);
                    finalDialog.dismiss();
                }
            });

            policePhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any editor action saves and closes the same way OK does. Returning false
                    // leaves the IME's own handling in place.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(policePhoneNumber.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    String cc = countryCode.getText().toString().trim();
                    cc = cc.substring(1); // remove +
                    String pn = policePhoneNumber.getText().toString().trim();
                    if (pn.startsWith("+")) {
                        pn = pn.substring(1); // remove +
                    }
                    if (pn.startsWith("0")) {
                        pn = pn.substring(1); // remove 0
                    }
                    user.policeNumber = cc + pn;
                    AccountManager.getInstance().setUser(user);
                    finalDialog.dismiss();
                    return false;
                }
            });

            dialog.show();
        }

        return dialog;
    }

    /**
     * Show Cancel Help Invitation dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeCancelHelpInvitationDialog(final Activity activity, final Emergency emergency) {
        // Confirms ending the user's own help request. activity must be a MapsActivity because
        // both OK branches cast it. There is no null check, and setCancelable(false) keeps back
        // and outside taps from closing it.
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setGravity(Gravity.BOTTOM)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHolder(new ViewHolder(R.layout.dialog_cancel_help_invitation))
                .setCancelable(false)
                .create();

        TextView title = (TextView) dialog.getHolderView().findViewById(R.id.title);
        final TextView text = (TextView) dialog.getHolderView().findViewById(R.id.text);
        TextView ok = (TextView) dialog.getHolderView().findViewById(R.id.ok);
        TextView cancel = (TextView) dialog.getHolderView().findViewById(R.id.cancel);

        MainApplication.setBoldFont(title);
        MainApplication.setFont(text);
        MainApplication.setFont(ok);
        MainApplication.setFont(cancel);

        // The title comes from a string resource; the body keeps the text defined in the layout.
        title.setText(R.string.cancel_invitation_title);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "Help invitation finished!!", Toast.LENGTH_SHORT).show();
                // Without an emergency, only the map layout is refreshed. With one,
                // QuitEmergencyTask is sent with the MapsActivity passed in and the id filling the
                // {emergency_id} placeholder. The toast and dismiss happen at once, before the
                // server answers.
                if (emergency == null) {
                    ((MapsActivity) activity).updateLayoutState();
                } else {
                    QuitEmergencyTask quitEmergencyTask = new QuitEmergencyTask((MapsActivity) activity);
                    quitEmergencyTask.addIdParam("{emergency_id}", emergency.id);
                    quitEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
                    quitEmergencyTask.execute();
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Show Help Invitation dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeHelpInvitationDialog(final Activity activity, final String emergencyId, boolean isRelative) {
        // Invites the user to join another person's emergency, with a different title when the
        // user is a relative. It cannot be closed by back or an outside tap, so it ends through
        // join, cancel or the timed close. Returns null for a null activity.
        DialogPlus dialog = null;

        if (activity != null) {
            dialog = DialogPlus.newDialog(activity)
                    .setGravity(Gravity.BOTTOM)
                    .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHolder(new ViewHolder(R.layout.dialog_help_invitation))
                    .setCancelable(false)
                    .create();

            TextView title = (TextView) dialog.getHolderView().findViewById(R.id.title);
            final TextView text = (TextView) dialog.getHolderView().findViewById(R.id.text);
            final TextView ok = (TextView) dialog.getHolderView().findViewById(R.id.ok);
            final TextView cancel = (TextView) dialog.getHolderView().findViewById(R.id.cancel);
            final RotateLoading loading = (RotateLoading) dialog.getHolderView().findViewById(R.id.loading);
            MainApplication.setBoldFont(title);
            MainApplication.setFont(text);
            MainApplication.setFont(ok);
            MainApplication.setFont(cancel);

            if (isRelative) {
                title.setText(activity.getString(R.string.help_invitation_title_relative));
            } else {
                title.setText(activity.getString(R.string.help_invitation_title));
            }

            final DialogPlus finalDialog = dialog;
            // Created on the calling thread, which must have a Looper, normally the UI thread. It
            // carries only the delayed close, which both a successful join and cancel remove.
            final Handler closeHandler = new Handler();
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables OK and starts the loading view so a second join cannot be sent
                    // while the request runs. The callback re-enables them only on failure, since
                    // success closes the dialog.
                    ok.setEnabled(false);
                    loading.setVisibility(View.VISIBLE);
                    loading.start();
                    // The callback runs when the join request finishes; the dialog stays up
                    // meanwhile.
                    JoinEmergencyTask joinEmergencyTask = new JoinEmergencyTask(new JoinEmergencyTask.OnTaskCompleteListener() {
                        @Override
                        public void onJoinEmergency(BaseTask.WebServiceRespond webServiceRespond, Emergency emergency) {
                            if (webServiceRespond.ok) {
                                // Saves the joined emergency through AccountManager first, then
                                // updates a map screen. That is the live MapsActivity instance
                                // when there is one, otherwise the passed activity if it is a
                                // MapsActivity.
                                AccountManager.setEmergency(emergency);
                                //update map
                                if (MapsActivity.getInstance() != null) {
                                    MapsActivity.getInstance().emergency = emergency;
                                    MapsActivity.getInstance().updateLayoutState();
                                } else {
                                    if (activity != null) {
                                        if (activity instanceof MapsActivity) {
                                            ((MapsActivity) activity).emergency = emergency;
                                            ((MapsActivity) activity).updateLayoutState();
                                        }
                                    }
                                }
                                // Cancels the pending auto-close so it cannot later finish the
                                // activity the user is now using.
                                closeHandler.removeCallbacksAndMessages(null);
                                finalDialog.dismiss();
                            } else {
                                cancel.setEnabled(true);
                                ok.setEnabled(true);
                                loading.setVisibility(View.GONE);
                                loading.stop();
                                ErrorHandler.handleError(activity, webServiceRespond.error);
                                // The error is shown first. ErrorHandler.CODE1 and CODE3 also end
                                // the activity; other errors leave the dialog open for another
                                // try.
                                int code = ErrorHandler.getCode(activity.getApplicationContext(), webServiceRespond.error);
                                if (code == ErrorHandler.CODE1 || code == ErrorHandler.CODE3) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                    // The emergency id fills the {emergency_id} placeholder, and the stored token
                    // is sent as a bearer header.
                    joinEmergencyTask.addIdParam("{emergency_id}", emergencyId);
                    joinEmergencyTask.setBearerAuthentication(AccountManager.getInstance().getToken());
                    // The request timeout comes from a resource integer rather than the task's
                    // default.
                    joinEmergencyTask.setRequestTimeOut(activity.getResources().getInteger(R.integer.join_emergency_from_calculate_distance_timeout));
                    joinEmergencyTask.execute();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the pending auto-close, then finishes the activity as well as the
                    // dialog.
                    closeHandler.removeCallbacksAndMessages(null);
                    activity.finish();
                    finalDialog.dismiss();
                }
            });

            // Starts the alarm through MediaManager when the invitation is built, before the
            // dialog is shown.
            MediaManager.getInstance(activity.getApplicationContext()).playAlarm(1000);
            // Closes the activity and dialog after 300000 ms, which is 5 minutes, unless the user
            // joined or cancelled before.
            closeHandler.postDelayed(
                    new Runnable() {
                        // Runs only if neither a successful join nor cancel removed it, and
                        // finishes the activity before dismissing the dialog.
                        public void run() {
                            activity.finish();
                            finalDialog.dismiss();
                        }
                    },
                    300000);

            dialog.show();
        }

        return dialog;
    }

    /**
     * Show Alarm Canceled By Victim dialog
     *
     * @return the instance of the dialog
     */
    public static DialogPlus makeAlarmCanceledByVictimDialog(final Activity activity) {
        // Tells a helper that the victim cancelled the alarm. A single OK closes it, and
        // setCancelable(false) keeps back and outside taps from doing so. There is no null check.
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setGravity(Gravity.BOTTOM)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setContentHolder(new ViewHolder(R.layout.dialog_alarm_canceled_by_victim))
                .setCancelable(false)
                .create();

        TextView title = (TextView) dialog.getHolderView().findViewById(R.id.title);
        TextView ok = (TextView) dialog.getHolderView().findViewById(R.id.ok);

        MainApplication.setBoldFont(title);
        MainApplication.setFont(ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Spinner adapter over the static countryCodes list. It reads the static field on every call,
     * so initCountryCodes must run before the spinner asks for rows.
     */
    public static class CountryCodes extends BaseAdapter {
        /**
         * Used for new row views, colors and display metrics; the builders here pass the
         * application context.
         */
        private Context context;

        public CountryCodes(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return countryCodes.size();
        }

        @Override
        public Object getItem(int position) {
            return countryCodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id stays meaningful only until the list is
            // rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // A recycled view already has its padding, so padding is set only on new views. Text,
            // colors, gravity and font are reapplied every time because a recycled view may have
            // shown another row.
            if (convertView == null) {
                view = new TextView(context);
                view.setPadding(dpToPx(20), dpToPx(5), dpToPx(20), dpToPx(5));
            } else {
                view = (TextView) convertView;
            }
            // Rows show the country name, the pair's second element; the dial code appears
            // separately in the dialog's code field.
            view.setText(countryCodes.get(position).second);
            view.setTextColor(context.getResources().getColor(R.color.dialog_black_color));
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
            MainApplication.setFont(view);
            return view;
        }

        public int dpToPx(int dp) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Scales by the screen's horizontal dpi over 160: with an xdpi of 320, 20 dp becomes
            // round(20 × 2) = 40 px.
            int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
            return px;
        }

    }

    /**
     * Pairs of dial code (without plus) and country display name, sorted by name. Every spinner
     * and helper here shares it, and initCountryCodes replaces it whole.
     */
    public static List<Pair<String, String>> countryCodes = new ArrayList<Pair<String, String>>();

    public static void initCountryCodes(Activity activity) {
        // Replaces the list on every call rather than appending, so calling this once per dialog
        // does not duplicate entries.
        countryCodes = new ArrayList<Pair<String, String>>();
        // Each resource entry is a dial code and a region code separated by a comma. An entry such
        // as 49,DE becomes the pair (49, Germany) in an English locale. An entry without a comma
        // throws ArrayIndexOutOfBoundsException.
        String[] tmp = activity.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < tmp.length; i++) {
            Locale loc = new Locale("", tmp[i].split(",")[1]);
            String countryFullName = loc.getDisplayCountry();
            countryCodes.add(new Pair<String, String>(tmp[i].split(",")[0], countryFullName));
        }
        // Sorts by display name ignoring case, with a case-sensitive comparison breaking ties, so
        // names that differ only in case still get a fixed order. Spinner positions and
        // getCountryCode indexes refer to this sorted order.
        Collections.sort(countryCodes, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                int x = String.CASE_INSENSITIVE_ORDER.compare(lhs.second, rhs.second);
                if (x == 0) {
                    x = lhs.second.compareTo(rhs.second);
                }
                return x;
            }
        });
    }

    /**
     * Finds a country by display name, ignoring case, and returns its position in countryCodes.
     * With no match, it returns Germany's position.
     */
    public static int getDefaultCountryIndex(String defaultCountry) {
        for (int i = 0; i < countryCodes.size(); i++) {
            if (countryCodes.get(i).second.toUpperCase().equals(defaultCountry.toUpperCase())) {
                return i;
            }
        }
        // fall back to Germany, or -1 when it is not in the list either
        String germany = new Locale("", "DE").getDisplayCountry();
        // Ends the recursion: the fallback call passes Germany's name, so if that is missing too,
        // this check returns -1. For example, an unknown name misses, recurses with Germany, and
        // gets Germany's index or, on a second miss, -1. An empty list also ends at -1.
        if (defaultCountry.toUpperCase().equals(germany.toUpperCase())) {
            return -1;
        }
        return getDefaultCountryIndex(germany);
    }

    /**
     * Turns a spinner position into a dial code with a plus, such as +49. -1, the not-found index,
     * gives null; any other position outside the list throws.
     */
    public static String getCountryCode(int position) {
        if (position == -1) {
            return null;
        }
        return "+" + countryCodes.get(position).first;
    }

    /**
     * Callbacks from the password, countdown and add-relative dialogs. The builders check the
     * listener for null before each call, so a caller may pass null.
     */
    public interface OnDialogClickListener {
        /**
         * Called by the keypad dialog as soon as the typed digits equal the stored password,
         * before it dismisses.
         */
        public void onEnterPasswordCorrect();

        /**
         * Called when the keypad's back icon is pressed, before the dialog closes.
         */
        public void onEnterPasswordDismiss();

        /**
         * Called by both countdown-aware dialogs when CountdownManager reports the timer finished.
         */
        public void onCountdownFinish();

        /**
         * Called by the countdown dialog's enter-password control; that dialog closes itself right
         * after.
         */
        public void onCountdownEnterPasswordClick();

        /**
         * Receives the relative list returned by the server after the entered number matched an
         * existing user.
         */
        public void onAddRelativeOk(List<User> relativeList);
    }
}
