/*
 * Registers the device by phone number in two steps: the user picks a country and enters a number,
 * SendRegistrationCodeTask asks the server to send a code, then the user types that code (or
 * SmsListener fills it in and presses Next) and CheckRegistrationCodeTask checks it together with
 * the stored GCM token. The static layoutState and the static ViewHolder vh are shared by the
 * click handlers, the task callbacks and the static SmsListener, which reaches the screen only
 * through vh. onCreate first redirects to the tutorial or privacy screen if either is not yet
 * marked shown. On a correct code the token and user are stored in AccountManager and the map
 * screen replaces this task.
 */
package cynoto.android.crowdguard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.eftimoff.androipathview.PathView;

import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.ErrorHandler;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.CheckRegistrationCodeTask;
import cynoto.android.crowdguard.WebServices.SendRegistrationCodeTask;
import cynoto.android.crowdguard.gcm.GCMRegistrationIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, SendRegistrationCodeTask.OnTaskCompleteListener, CheckRegistrationCodeTask.OnTaskCompleteListener
{
    /**
     * Renders the remaining time as two-digit minutes and seconds, e.g. 65000 ms gives "01:05".
     */
    private static final String FORMAT = "%02d:%02d";


    private static final int LAYOUT_STATE_NUMBER = 0;
    private static final int LAYOUT_STATE_CODE = 1;

    /**
     * The current step, read by onClick and onBackPressed to decide what Next and Back do; it is
     * set only at the end of changeLayoutStateTo.
     */
    public static int layoutState;
    /**
     * Limits the wait on the code step; a new timer is created on each switch to that step and
     * cancelled on going back to the number step or in onDestroy.
     */
    CountDownTimer countDownTimer;

    /**
     * Static so the static SmsListener can write the received code into the code field and press
     * Next.
     */
    public static ViewHolder vh;
    public static class ViewHolder
    {
        PathView pathView;

        CircularProgressButton next;
        EditText phoneNumber;
        EditText code;
        TextView countryCode;
        TextView t1;
        TextView t2;
        TextView t3;
        Spinner spinner;
        TextView wrongNumber;
        TextView resendCode;
        TextView time;
        LinearLayout phoneNumberLayout;
        LinearLayout codeLayout;
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves the screen only on the phone number step.
        if(layoutState == LAYOUT_STATE_NUMBER)
            super.onBackPressed();

        if(layoutState == LAYOUT_STATE_CODE)
        {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //If the tutorial is not shown, finish this activity and start tutorial
        if(!MainApplication.preferences.getBoolean(MainApplication.TUTORIAL_IS_SHOWN, false))
        {
            // finish() runs before the redirect so this screen is not left in the back stack under
            // the tutorial.
            finish();
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else if(!MainApplication.preferences.getBoolean(MainApplication.PRIVACY_IS_SHOWN, false))
        {
            finish();
            Intent intent = new Intent(this, PrivacyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else
        {
            // countryCodes must be filled before initViewHolder, which builds the spinner adapter
            // over it and looks up the SIM country in it.
            setContentView(R.layout.activity_register);
            initCountryCodes();
            initViewHolder();

            // The code step in onClick is blocked while the gcm_token preference still equals
            // AccountManager.EXPIRED, so a token must be stored before a code can be checked.
            startService(new Intent(this, GCMRegistrationIntentService.class));
            // Enables the manifest receiver so an incoming code SMS can fill in and submit the
            // code.
            setSmsListenerEnable(true);

            changeLayoutStateTo(LAYOUT_STATE_NUMBER);

        }
    }

    /**
     * Shows one of the two steps and in both resets Next to idle (progress 0, clickable, enabled);
     * entering the code step starts a fresh two-minute countdown. Any other value changes no views
     * but is still stored in layoutState.
     */
    public void changeLayoutStateTo(int state)
    {
        //SHOW PHONE NUMBER LAYOUT
        if(state == LAYOUT_STATE_NUMBER)
        {
            vh.phoneNumberLayout.setVisibility(View.VISIBLE);
            vh.codeLayout.setVisibility(View.GONE);
            vh.wrongNumber.setVisibility(View.GONE);

            vh.next.setIdleText(getString(R.string.next));
            vh.next.setProgress(0);
            vh.next.setClickable(true);
            vh.next.setEnabled(true);

            // Stops the countdown so its onFinish cannot disable Next or show the resend link
            // after the user has gone back.
            if(countDownTimer != null)
                countDownTimer.cancel();
        }

        //SHOW CODE INPUT LAYOUT
        if(state == LAYOUT_STATE_CODE)
        {
            vh.phoneNumberLayout.setVisibility(View.GONE);
            vh.resendCode.setVisibility(View.GONE);
            vh.codeLayout.setVisibility(View.VISIBLE);
            vh.wrongNumber.setVisibility(View.VISIBLE);

            vh.next.setIdleText(getString(R.string.next));
            vh.next.setProgress(0);
            vh.next.setClickable(true);
            vh.next.setEnabled(true);
            // Matches the 120000 ms length of the timer below.
            vh.time.setText("02:00");

            // 120000 ms in total, ticking once per 1000 ms.
            countDownTimer = new CountDownTimer(120000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    // Minutes are taken modulo an hour and seconds modulo a minute: 119500 ms
                    // gives 1 minute and 119 - 60 = 59 seconds, shown as "01:59".
                    vh.time.setText("" + String.format(FORMAT,
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                @Override
                public void onFinish()
                {
                    vh.time.setText("00:00");
                    // Once time runs out Next is disabled and only the resend link leads on.
                    vh.next.setEnabled(false);
                    vh.resendCode.setVisibility(View.VISIBLE);
                }
            };
            countDownTimer.start();
        }

        layoutState = state;
    }

    @Override
    public void onSendCode(BaseTask.WebServiceRespond webServiceRespond)
    {
        if(webServiceRespond.ok)
        {
            vh.next.setProgress(100);

            MainApplication.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Delayed by 1000 ms so the completed button is visible before the layouts
                    // switch.
                    changeLayoutStateTo(LAYOUT_STATE_CODE);
                }
            }, 1000);
        }
        else
        {
            vh.next.setProgress(-1);
            MainApplication.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    vh.next.setProgress(0);
                    vh.next.setClickable(true);
                }
            }, 2000);

            ErrorHandler.handleError(getApplicationContext(), webServiceRespond.error);
        }
    }


    /**
     * Captured when the number is submitted and reused by the code check and by resend, so all of
     * them send the same phone value.
     */
    String countryCode;
    String phoneNumber;
    @Override
    public void onCheckRegistrationCode(BaseTask.WebServiceRespond webServiceRespond, boolean correct, String encryptPass, User user)
    {
        if(webServiceRespond.ok)
        {
            if(correct == false)
            {
                //The code is wrong
                vh.next.setProgress(-1);
                MainApplication.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        vh.next.setProgress(0);
                        vh.next.setClickable(true);
                    }
                }, 2000);
            }
            else
            {
                //Correct code, save the token and the user
                vh.next.setProgress(100);

                AccountManager.getInstance().setToken(encryptPass);
                AccountManager.getInstance().setUser(user);

                MainApplication.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Once registered the SMS receiver is switched off, this screen finishes,
                        // and the map screen starts in a cleared task.
                        setSmsListenerEnable(false);
                        finish();
                        Intent intent = new Intent(RegisterActivity.this, MapsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }, 1000);

            }
        }
        else
        {
            vh.next.setProgress(-1);
            MainApplication.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    vh.next.setProgress(0);
                    vh.next.setClickable(true);
                }
            }, 2000);

            ErrorHandler.handleError(getApplicationContext(), webServiceRespond.error);
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.next)
        {
            // Number step: normalise the input and request a code.
            if(layoutState == LAYOUT_STATE_NUMBER)
            {
                countryCode = vh.countryCode.getText().toString().trim();
                // Drops the first character of the label that getCountryCode writes as "+" plus
                // the code, e.g. "+1" becomes "1".
                countryCode = countryCode.substring(1);

                phoneNumber = vh.phoneNumber.getText().toString().trim();
                // A leading "+" and then a single leading "0" are removed: "+0123" and "0123" both
                // become "123", but "00123" becomes "0123".
                if(phoneNumber.startsWith("+"))
                    phoneNumber = phoneNumber.substring(1);

                if(phoneNumber.startsWith("0"))
                    phoneNumber = phoneNumber.substring(1);

                SendRegistrationCodeTask sendRegistrationCodeTask = new SendRegistrationCodeTask(this);
                // The phone is sent as country code and number joined with no separator, e.g. "1"
                // and "5550100" give "15550100".
                sendRegistrationCodeTask.addPostParam("phone", countryCode+phoneNumber);
                sendRegistrationCodeTask.execute();

                // With indeterminate mode set in initViewHolder, 50 shows the spinning state;
                // clicks stay blocked until a callback restores them.
                vh.next.setProgress(50);
                vh.next.setClickable(false);
            }
            else if(layoutState == LAYOUT_STATE_CODE)
            {
                // Code step: no check is sent until a GCM token has been stored, since the server
                // receives it with the code.
                if(MainApplication.preferences.getString("gcm_token", AccountManager.EXPIRED).equals(AccountManager.EXPIRED))
                {
                    MainApplication.displayToast(getString(R.string.internal_error), "");
                }
                else
                {
                    CheckRegistrationCodeTask checkRegistrationCodeTask = new CheckRegistrationCodeTask(this);
                    checkRegistrationCodeTask.addPostParam("phone", countryCode+phoneNumber);
                    checkRegistrationCodeTask.addPostParam("code", vh.code.getText().toString().trim());
                    checkRegistrationCodeTask.addPostParam("gcm_token", MainApplication.preferences.getString("gcm_token", AccountManager.EXPIRED));
                    checkRegistrationCodeTask.execute();


                    vh.next.setProgress(50);
                    vh.next.setClickable(false);
                }
            }
        }

    }

    /**
     * Pairs of dialling code (first) and localised country name (second), sorted by name; read by
     * the spinner adapter and the index helpers.
     */
    List<Pair<String,String>> countryCodes = new ArrayList<Pair<String,String>>();



    /**
     * Spinner adapter showing only each country name; positions equal countryCodes indices, so a
     * selected position can go straight to getCountryCode.
     */
    public class CountryCodes extends BaseAdapter
    {
        private Context context;

        public CountryCodes(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return countryCodes.size();
        }

        @Override
        public Object getItem(int position){
            return countryCodes.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        public int dpToPx(int dp)
        {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The logical density is the scale from dp to px. On a screen with a density of 2, 20
            // dp becomes 40 px.
            int px = Math.round(dp * displayMetrics.density);
            return px;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView tv;
            // Only new rows get padding; recycled rows keep theirs and only have text and styling
            // reset.
            if (convertView == null)
            {
                tv = new TextView(context);
                tv.setPadding(dpToPx(20), dpToPx(5), dpToPx(20), dpToPx(5));
            }
            else
                tv = (TextView) convertView;

            tv.setText(countryCodes.get(position).second);
            tv.setTextColor(getResources().getColor(R.color.hero_green_blue_1));
            tv.setGravity(Gravity.CENTER);
             tv.setBackgroundColor(getResources().getColor(R.color.white));
            MainApplication.setFont(tv);
            return tv;
        }
    }

    /**
     * Returns the index of the first entry whose country name matches ignoring case, or -1 if none
     * matches.
     */
    public int getDefaultCountryIndex(String name)
    {
        int select = -1;
        for(int i = 0 ; i < countryCodes.size() ; i++)
        {
            if(countryCodes.get(i).second.toUpperCase().equals(name.toUpperCase()))
            {
                select = i;
                break;
            }
        }

        return select;
    }

    public String getCountryCode(int index)
    {
        // -1 is the "not found" result of getDefaultCountryIndex and becomes null here.
        if(index == -1)
            return null;
        else
            return "+"+countryCodes.get(index).first;
    }

    /**
     * Each array item is read as "code,region": part 0 is the dialling code and part 1 is turned
     * into a display name through a Locale with only a country set, so names follow the device
     * language, e.g. "1,US" gives ("1", "United States") in English.
     */
    public void initCountryCodes()
    {
        countryCodes = new ArrayList<Pair<String,String>>();
        String tmp[] = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < tmp.length; i++)
        {
            Locale locale = new Locale("", tmp[i].split(",")[1]);
            String countryFullName = locale.getDisplayCountry();
            countryCodes.add(new Pair<String, String>(tmp[i].split(",")[0], countryFullName));
        }

        // Sorts by name ignoring case; ties fall back to a case-sensitive compare so names
        // differing only in case still get a fixed order.
        Collections.sort(countryCodes, new Comparator<Pair<String, String>>(){

            @Override
            public int compare(Pair<String, String> o1, Pair<String, String> o2)
            {
                int x = String.CASE_INSENSITIVE_ORDER.compare(o1.second, o2.second);
                if (x == 0) {
                    x = o1.second.compareTo(o2.second);
                }
                return x;

            }
        });
    }

    public void initViewHolder()
    {
        vh = new ViewHolder();

        vh.pathView = (PathView)findViewById(R.id.pathView);

        vh.wrongNumber = (TextView)findViewById(R.id.wrongNumber);
        vh.resendCode = (TextView)findViewById(R.id.resendCode);
        vh.time = (TextView)findViewById(R.id.time);
        vh.countryCode = (TextView) findViewById(R.id.countryCode);
        vh.phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        vh.code = (EditText) findViewById(R.id.code);
        vh.t1 = (TextView) findViewById(R.id.t1);
        vh.t2 = (TextView) findViewById(R.id.t2);
        vh.t3 = (TextView) findViewById(R.id.t3);
        vh.spinner = (Spinner) findViewById(R.id.spinner);
        vh.phoneNumberLayout = (LinearLayout) findViewById(R.id.phoneNumberLayout);
        vh.codeLayout = (LinearLayout) findViewById(R.id.codeLayout);
        vh.next = (CircularProgressButton) findViewById(R.id.next);


        //Fonts
        MainApplication.setFont(vh.wrongNumber);
        MainApplication.setFont(vh.resendCode);
        MainApplication.setFont(vh.time);
        MainApplication.setFont(vh.countryCode);
        MainApplication.setFont(vh.phoneNumber);
        MainApplication.setFont(vh.code);
        MainApplication.setFont(vh.t1);
        MainApplication.setFont(vh.t2);
        MainApplication.setFont(vh.t3);
        MainApplication.setFont(vh.next);


        // Lets progress 50 show a spinner instead of a fixed fraction.
        vh.next.setIndeterminateProgressMode(true);

        vh.next.setOnClickListener(this);

        vh.wrongNumber.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Go back to phone number input mode
                changeLayoutStateTo(LAYOUT_STATE_NUMBER);
            }
        });

        vh.resendCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resend reuses the stored number; enabling Next undoes onFinish, and it is then
                // left enabled but unclickable and spinning until onSendCode returns, which on
                // success re-enters the code step and restarts the timer.
                vh.resendCode.setVisibility(View.GONE);

                //Send the code again to the same number
                SendRegistrationCodeTask sendRegistrationCodeTask = new SendRegistrationCodeTask(RegisterActivity.this);
                sendRegistrationCodeTask.addPostParam("phone", countryCode+phoneNumber);
                sendRegistrationCodeTask.execute();

                vh.next.setEnabled(true);
                vh.next.setClickable(true);

                vh.next.setProgress(50);
                vh.next.setClickable(false);
            }
        });

        vh.spinner.setAdapter(new CountryCodes(getApplicationContext()));

        // The SIM country is turned into a display name the same way as the list entries, so both
        // can be compared by name; with no match no selection is set here.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        Locale locale = new Locale("", tm.getSimCountryIso());
        int index = getDefaultCountryIndex(locale.getDisplayCountry());
        if(index > -1)
        {
            Log.e("tag", "set");
            vh.spinner.setSelection(index);
            vh.countryCode.setText(getCountryCode(index));
        }

        // Keeps the shown dialling code in step with the spinner; onClick later strips its leading
        // "+".
        vh.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                vh.countryCode.setText(getCountryCode(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        vh.pathView.getPathAnimator()
                .delay(500)
                .duration(4000)
                .interpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Receiver toggled by setSmsListenerEnable; for each part of an incoming SMS whose sender
     * passes numberEqualsToServerNumber, the last six characters of the body go into the code
     * field and Next is clicked, which runs the code branch of onClick.
     */
    public static class SmsListener extends BroadcastReceiver
    {
        public Context context;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            this.context = context;

            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    try
                    {
                        // The "pdus" extra holds one raw PDU byte array per message part.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        SmsMessage[] msgs = new SmsMessage[pdus.length];

                        for (int i = 0; i < msgs.length; i++)
                        {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            String msg_from = msgs[i].getOriginatingAddress();
                            String msgBody = msgs[i].getMessageBody();

                            if (numberEqualsToServerNumber(msg_from))
                            {
                                // A body shorter than six characters makes substring throw, and
                                // the exception is ignored by the empty catch.
                                try
                                {
                                    //The code is the last six characters of the message
                                    String codeStr = msgBody.substring(msgBody.length() - 6, msgBody.length());
                                    vh.code.setText(codeStr);
                                    vh.next.performClick();
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        /**
         * Matches if the sender, after dropping 0 to 4 leading characters, equals a listed number,
         * so a prefix such as "+" in front of the listed digits is accepted.
         */
        public boolean numberEqualsToServerNumber(String number)
        {
            String serverNumbers[] = {"4900000000000"};
            for (int i = 0; i < serverNumbers.length; i++)
            {
                if (number.equals(serverNumbers[i]) || (number.length() >= 1 && number.substring(1).equals(serverNumbers[i])) || (number.length() >= 2 && number.substring(2).equals(serverNumbers[i])) || (number.length() >= 3 && number.substring(3).equals(serverNumbers[i])) || (number.length() >= 4 && number.substring(4).equals(serverNumbers[i])))
                    return true;
            }
            return false;
        }
    }

    public void setSmsListenerEnable(boolean enable)
    {
        // Toggles the manifest-declared receiver itself, so the setting persists beyond this
        // activity; DONT_KILL_APP keeps the app process running when it changes.
        PackageManager pm = getPackageManager();
        ComponentName compName = new ComponentName(getApplicationContext(), SmsListener.class);
        if (enable)
            pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        else
            pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onDestroy()
    {
        // Leaving the screen ends the code wait: the SMS receiver is turned off and the timer
        // stopped.
        setSmsListenerEnable(false);
        if(countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroy();
    }
}
