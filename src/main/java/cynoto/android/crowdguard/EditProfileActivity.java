/*
 * Runs a profile screen in one of two modes picked by the "layoutState" intent extra: a relatives
 * list with add and delete, or a password change form. onCreate binds the views into a ViewHolder,
 * then changeLayoutStateTo shows one mode's layout and, for relatives, loads the list from the
 * AccountManager user. Relatives are added through the DialogUtils add-relative dialog, whose
 * confirmed list arrives in onAddRelativeOk, and removed through a DeleteRelativeTask started from
 * each adapter row. Both paths write the new list back onto the stored user and redraw it through
 * setListView. A contact pick with the PICK_CONTACT request code fills a phone field with a
 * normalized number. The password form checks the entered values against AccountManager, animates
 * the button, then stores the new password and closes.
 */
package cynoto.android.crowdguard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.wang.avi.AVLoadingIndicatorView;

import cynoto.android.crowdguard.Modules.User;
import cynoto.android.crowdguard.Utilities.AccountManager;
import cynoto.android.crowdguard.Utilities.DialogUtils;
import cynoto.android.crowdguard.Utilities.ErrorHandler;
import cynoto.android.crowdguard.WebServices.BaseTask;
import cynoto.android.crowdguard.WebServices.DeleteRelativeTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for next, add and back, and as the dialog listener for the
 * add-relative dialog; the countdown and password callbacks of that listener do nothing here.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener, DialogUtils.OnDialogClickListener {

    /**
     * Static, so it is shared by every instance of this activity; changeLayoutStateTo stores
     * whatever value it is given, including one matching neither constant.
     */
    public static int layoutState;
    public static final int LAYOUT_STATE_ADD_NUMBER = 0;
    public static final int LAYOUT_STATE_CHANGE_PASSWORD = 1;

    /**
     * This instance's views; the delayed callbacks below read them, so they must not be shared
     * with a later instance.
     */
    public ViewHolder vh; //view holder

    /**
     * The relatives the list shows; callbacks replace the whole list rather than editing it, and
     * each new RelativeAdapter wraps the list held at that moment.
     */
    List<User> relativeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Must run after setContentView, since it looks views up in that layout, and before
        // changeLayoutStateTo, which dereferences vh.
        initViewHolder(); //initializing the view holder

        layoutState = getIntent().getIntExtra("layoutState", LAYOUT_STATE_CHANGE_PASSWORD); //defaults to the change password layout

        changeLayoutStateTo(layoutState); //changing state of the layout. visibility of certain things

    } //onCreate end

    /**
     * A null or empty list shows the nothing-to-show text instead of the list view.
     */
    public void setListView(){

        if(relativeList != null && !relativeList.isEmpty()){
            vh.nothingToShow.setVisibility(View.GONE);
            vh.listView.setVisibility(View.VISIBLE);
            // A fresh adapter is built on every call, so the list always reflects whatever list
            // the field currently holds.
            vh.listView.setAdapter(new RelativeAdapter());
        }
        else{
            vh.listView.setVisibility(View.GONE);
            vh.nothingToShow.setVisibility(View.VISIBLE);
        }
    }

    //switches between the relatives layout and the change password layout
    public void changeLayoutStateTo(int layoutState){

        // The two checks are separate ifs, so a value matching neither constant changes no
        // visibility. Only this mode sets the title; the password mode keeps the layout's own
        // text.
        if(layoutState == LAYOUT_STATE_ADD_NUMBER){
            vh.title.setText(getResources().getString(R.string.edit_profile_title_relatives));
            vh.relativesLayout.setVisibility(View.VISIBLE);
            vh.changePasswordLayout.setVisibility(View.GONE);
            vh.next.setVisibility(View.GONE);
            vh.add.setVisibility(View.VISIBLE);

            // Uses the stored user's own relatives list, which may be null; setListView then shows
            // the empty text.
            relativeList = AccountManager.getInstance().getUser().relatives;

            setListView();

        }
        //handling the visibility of layouts
        if(layoutState == LAYOUT_STATE_CHANGE_PASSWORD){
            vh.relativesLayout.setVisibility(View.GONE);
            vh.changePasswordLayout.setVisibility(View.VISIBLE);
            vh.next.setVisibility(View.VISIBLE);
            vh.add.setVisibility(View.GONE);
        }

        // Qualified because the parameter shadows the static field of the same name.
        EditProfileActivity.layoutState = layoutState;
    }

    /**
     * Required by DialogUtils.OnDialogClickListener; this screen has nothing to do on these
     * callbacks.
     */
    @Override
    public void onCountdownFinish() {

    }

    @Override
    public void onCountdownEnterPasswordClick() {

    }

    @Override
    public void onEnterPasswordCorrect() {

    }

    @Override
    public void onEnterPasswordDismiss() {

    }

    @Override
    public void onAddRelativeOk(List<User> relativeList) {

        // Replaces the list, copies it onto the user from AccountManager and passes that user back
        // to setUser, so the stored user and the screen hold the same relatives.
        this.relativeList = relativeList;
        User user = AccountManager.getInstance().getUser();
        user.relatives = relativeList;
        AccountManager.getInstance().setUser(user);

        setListView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that is not OK only logs an error, whatever the request code.
        if (resultCode == RESULT_OK) {

            Cursor cursor = null;

            switch (requestCode) {
                // The contact pick is started with this request code; any other code is ignored.
                case DialogUtils.PICK_CONTACT:
                    try{
                        // Queries the picked contact's URI with all columns; a null cursor or an
                        // empty result makes the reads below throw, the catch prints it, and
                        // finally closes any cursor that was opened.
                        cursor = getContentResolver().query( data.getData(), null,
                                null, null, null);
                        cursor.moveToFirst();
                        // Walks every returned row; each one overwrites the same phone field, so
                        // the last row's number is the one left.
                        do {

                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String contactPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            // Each row shows its own toast and schedules its cancel 9000 ms later
                            // on this thread's handler.
                            final Handler handler = new Handler();
                            final Toast toast = Toast.makeText(EditProfileActivity.this, "You selected "+contactName+" has phone number "+contactPhoneNumber, Toast.LENGTH_LONG);
                            toast.show();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toast.cancel();
                                }
                            }, 9000);


                            //modifying phone Number (filtering trough characters etc.)
                            String modifiedPhoneNumber = contactPhoneNumber.trim();
                            // Only one leading plus and then one leading zero are dropped.
                            // Example: " +0 555-12 34" trims to "+0 555-12 34", loses the plus and
                            // the zero to " 555-12 34", loses whitespace to "555-1234", and the
                            // next filter gives "5551234"; "0049 1" becomes "0491".
                            if(modifiedPhoneNumber.startsWith("+")) modifiedPhoneNumber = modifiedPhoneNumber.substring(1);
                            if(modifiedPhoneNumber.startsWith("0")) modifiedPhoneNumber = modifiedPhoneNumber.substring(1);

                            modifiedPhoneNumber = modifiedPhoneNumber.replaceAll("\\s+","");
                            // Whitespace is already gone, so this leaves only letters and digits.
                            modifiedPhoneNumber = modifiedPhoneNumber.replaceAll("[^A-Za-z0-9 ]","");

                            // Finds the phone field as a child of the addContact view's parent; if
                            // either lookup fails, the resulting exception is caught below.
                            EditText phoneNumber = (EditText) ((View) findViewById(R.id.addContact).getParent()).findViewById(R.id.phoneNumber);
                            phoneNumber.setText(modifiedPhoneNumber);

                        } while (cursor.moveToNext());
                    }catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    break;
            }

        } else {
            // gracefully handle failure
            Log.e("EditProfileActivity", "Failed to pick contact");
        }
    }

    @Override
    public void onClick(View v) {

        //CHANGING PASSWORD LAYOUT
        if(v.getId() == R.id.next){

            // The checks run in order, and the first failure shows its error toast and returns:
            // old password against the one AccountManager holds, then new against repeat, then
            // length.
            if(!vh.oldPassword.getText().toString().equals(AccountManager.getInstance().getPassword())){
                MainApplication.displayErrorToast(getString(R.string.edit_profile_password_incorrect), "");
                return;
            }
            //checking if passwords are same
            if(!vh.newPassword.getText().toString().equals(vh.newPasswordRepeat.getText().toString())){
                MainApplication.displayErrorToast(getString(R.string.edit_profile_passwords_not_match), "");
                return;
            }
            //checking if password is long enough
            if(vh.newPassword.getText().toString().length() < 4){
                MainApplication.displayErrorToast(getString(R.string.edit_profile_password_min_character), "");
                return;
            }

            // the new password is only stored locally
            vh.next.setProgress(50);
            // Two chained 1000 ms delays: the button reaches 100 after one second and the save
            // runs after two. The new password text is read only at save time, so edits made
            // during the wait are what gets stored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.next.setProgress(100);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccountManager.getInstance().setPassword(vh.newPassword.getText().toString());
                            MainApplication.displayToast(getString(R.string.edit_profile_password_changed_successfully), "");
                            finish();
                        }
                    }, 1000);
                }
            }, 1000);


        }

        if(v.getId() == R.id.add){
            // The dialog reports its result back through this activity's listener methods, chiefly
            // onAddRelativeOk.
            DialogUtils.makeAddRelativeDialog(this, this);
        }

        if(v.getId() == R.id.back){
            finish();
        }

    } //class onClick ends

    /**
     * Creates a new ViewHolder each time, applies the app font to the text views and the next
     * button, and registers this activity for clicks on next, add and back.
     */
    public void initViewHolder() {
        vh = new ViewHolder();
        vh.oldPassword = (EditText) findViewById(R.id.oldPassword);
        vh.newPassword = (EditText) findViewById(R.id.newPassword);
        vh.newPasswordRepeat = (EditText) findViewById(R.id.newPasswordRepeat);
        vh.title = (TextView) findViewById(R.id.title);
        vh.nothingToShow = (TextView) findViewById(R.id.nothingToShow);
        vh.t1 = (TextView) findViewById(R.id.t1);

        vh.listView = (ListView) findViewById(R.id.listView);

        vh.relativesLayout = (LinearLayout) findViewById(R.id.relativesLayout);
        vh.changePasswordLayout = (LinearLayout) findViewById(R.id.changePasswordLayout);

        vh.add = (ImageView) findViewById(R.id.add);
        vh.back = (ImageView) findViewById(R.id.back);

        vh.next = (CircularProgressButton) findViewById(R.id.next);

        MainApplication.setFont(vh.oldPassword);
        MainApplication.setFont(vh.newPassword);
        MainApplication.setFont(vh.newPasswordRepeat);
        MainApplication.setFont(vh.title);
        MainApplication.setFont(vh.nothingToShow);
        MainApplication.setFont(vh.t1);

        MainApplication.setFont(vh.next);



        // Lets the intermediate value 50 set in onClick show as an ongoing progress state rather
        // than a fixed fraction.
        vh.next.setIndeterminateProgressMode(true);

        vh.next.setOnClickListener(this);
        vh.add.setOnClickListener(this);
        vh.back.setOnClickListener(this);
    } //viewholder init end

    /**
     * Static nested holder, so it keeps only the view references filled in by initViewHolder and
     * no link to the activity itself.
     */
    public static class ViewHolder {
        EditText oldPassword, newPassword, newPasswordRepeat;
        TextView nothingToShow, title, t1;

        LinearLayout relativesLayout, changePasswordLayout;

        ListView listView; // Relatives
        ImageView add; //add new relative

        ImageView back;

        CircularProgressButton next;

    } //END VIEW HOLDER


    /**
     * Inner adapter, so getView reads the activity's current relativeList field and its shared
     * preferences directly.
     */
    public class RelativeAdapter extends ArrayAdapter<User> {

        public RelativeAdapter() {
            // Wraps the list object held at construction; because setListView builds a new adapter
            // whenever the field is replaced, the adapter's list and the field stay the same
            // object.
            super(getApplicationContext(), R.layout.list_item_phone_number, relativeList);
        }


        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = getLayoutInflater();
            // convertView is ignored, so every call inflates a fresh row.
            View listItem = layoutInflater.inflate(R.layout.list_item_phone_number, parent, false);

            final TextView phoneNumber = (TextView) listItem.findViewById(R.id.phoneNumber);
            TextView relativeName = (TextView) listItem.findViewById(R.id.relativeName);
            final ImageView delete = (ImageView) listItem.findViewById(R.id.delete);
            final AVLoadingIndicatorView loading = (AVLoadingIndicatorView) listItem.findViewById(R.id.loading);

            MainApplication.setFont(phoneNumber);
            MainApplication.setFont(relativeName);

            final User relative = relativeList.get(i);
            // The stored number is shown with a plus prefixed to it.
            phoneNumber.setText("+" + relative.phone);

            // Each row shows the name stored for that relative's phone by the name prompt, under
            // the label Name; the default is an empty string.
            SharedPreferences pref = getSharedPreferences("my_prefs", MODE_PRIVATE);
            String name = pref.getString("MID" + relative.phone, "");
            relativeName.setText("Name: " + name);

            // Tapping delete hides the icon and shows the row's loading indicator until the task
            // reports back.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    DeleteRelativeTask deleteRelativeTask = new DeleteRelativeTask(new DeleteRelativeTask.OnTaskCompleteListener() {
                        @Override
                        public void onDeleteRelatives(BaseTask.WebServiceRespond webServiceRespond, List<User> relativeList) {
                            delete.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            if (webServiceRespond.ok) {
                                EditProfileActivity.this.relativeList = relativeList;
                                User user = AccountManager.getInstance().getUser();
                                user.relatives = relativeList;
                                AccountManager.getInstance().setUser(user);

                                setListView();
                            } else {
                                ErrorHandler.handleError(getApplicationContext(), webServiceRespond.error);
                            }
                        }
                    });
                    // Fills the {RELATIVE_id} placeholder with this relative's id and sends the
                    // account token as a bearer credential before starting the task.
                    deleteRelativeTask.addIdParam("{RELATIVE_id}", relative.id);
                    deleteRelativeTask.setBearerAuthentication(AccountManager.getInstance().getToken());
                    deleteRelativeTask.execute();

                    delete.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);

                }
            });

            return listItem;
        }


    }


} //MAIN Class ends
