/*
 * Shows the signed-in user's profile from UserManager in an edit form and, on save, writes the
 * form's values into the profile object read at creation and sends it with
 * UpdateUserProfileAsyncTask. The calendar field holds the birth date: setEditables parses it from
 * the profile text, the date picker changes it, and getBirthDate formats it back into the field.
 * Saving shows a progress dialog that onProfileUpdate dismisses; a valid response replaces the
 * stored user and closes the screen. When started with EDITOR_TYPE_NO_FB_EMAIL, the phone views
 * and both social switches are hidden.
 */
package pl.brilevio.brilevio.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.async.UpdateUserProfileAsyncTask;
import pl.brilevio.brilevio.model.Profile;
import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.Util;

public class EditProfileActivity extends BaseActivity implements UpdateUserProfileAsyncTask.UpdateListener {

    public static final int EDITOR_TYPE_NORMAL = 0;
    /**
     * When the intent carries this value under EDITOR_TYPE_EXTRAS, setUserDataInEditor hides the
     * phone label, phone field, prefix dropdown and both social switches; any other value shows
     * them all.
     */
    public static final int EDITOR_TYPE_NO_FB_EMAIL = 1111;
    public static final String EDITOR_TYPE_EXTRAS = "editor type";
    /**
     * Selectors for getValue: EDIT_TEXT reads an EditText's text and SPINNER reads the text of a
     * Spinner's selected item.
     */
    private static final int EDIT_TEXT = 0;
    private static final int SPINNER = 1;

    /**
     * Starts at the current time and is overwritten by a parsed profile birth date or a picker
     * choice; getBirthDate and the picker dialog both read it.
     */
    private Calendar calendar;
    /**
     * One pattern serves both parsing and formatting, so a stored birth date is only loaded into
     * the calendar when it matches this pattern.
     */
    private String dateFormat;
    private int editorType;
    /**
     * Filled from UserManager in onCreate, changed field by field in saveChangedUserProfileData
     * and then handed to the update task.
     */
    private Profile profile;
    /**
     * A new dialog is created on each save; onProfileUpdate dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        ToolbarHelper.initToolbar(this);
        // EDITOR_TYPE_NORMAL is used when the extra is absent.
        editorType = getIntent().getIntExtra(EDITOR_TYPE_EXTRAS, EDITOR_TYPE_NORMAL);
        getSupportActionBar().setTitle(getString(R.string.edit_profile_title));
        // Both calendar and dateFormat must be set before setUserDataInEditor, because filling the
        // birth date field parses into the calendar with this pattern.
        calendar = Calendar.getInstance();
        dateFormat = getString(R.string.edit_profile_date_format);

        profile = UserManager.getInstance().getUser().getProfile();
        setUserDataInEditor(profile);
        System.gc();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the save item is handled here; any other item, such as home, goes to the base
        // class.
        if (item.getItemId() == R.id.edit_profile_action_save) {
            saveChangedUserProfileData();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    private void setupDropdowns(String currentValue, int spinnerId, int arrayId) {
        Spinner spinner = (Spinner) findViewById(spinnerId);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId, R.layout.edit_profile_spinner_item);
        adapter.setDropDownViewResource(R.layout.edit_profile_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The last array entry is the fallback when there is no stored value; with a three-entry
        // array, position 2 is selected.
        int spinnerDefaultValuePosition = adapter.getCount() - 1;
        // Only the gender dropdown maps its stored value through getGender. If the value is not in
        // the adapter, getPosition returns -1.
        if (null != currentValue && !currentValue.isEmpty())
            spinner.setSelection(adapter.getPosition(spinnerId == R.id.edit_profile_user_gender_dropdown ? getGender(currentValue) : currentValue));
        else
            spinner.setSelection(spinnerDefaultValuePosition);

    }

    private void setIcon(String iconUrl) {
        int placeHolder = R.drawable.ic_sign_in;
        ImageView userIconImageView = (ImageView) findViewById(R.id.edit_profile_user_icon);
        // Picasso loads the avatar asynchronously and shows the sign-in drawable while loading and
        // if loading fails.
        Picasso.with(getApplicationContext())
                .load(iconUrl)
                .placeholder(placeHolder)
                .error(placeHolder)
                .into(userIconImageView);
        Util.setRoundIconInImageView(userIconImageView);
    }

    private void setSwitches(boolean value, int destinationView) {
        CompoundButton socialMediaSwitch = (CompoundButton) findViewById(destinationView);
        // A switch that starts off is also disabled, so a linked account can be turned off here
        // but not turned on.
        if (!value)
            socialMediaSwitch.setEnabled(false);
        socialMediaSwitch.setChecked(value);
    }

    private String getValue(int sourceView, int viewType) {
        String value = null;
        switch (viewType) {
            case EDIT_TEXT:
                EditText et = (EditText) findViewById(sourceView);
                String nameSeparator = " ";
                value = et.getText().toString();
                if (sourceView == R.id.edit_profile_user_name) {
                    // For the name field a space is appended when there is none, so "abc" is
                    // returned as "abc " while "abc def" is kept as is.
                    if (!value.contains(nameSeparator))
                        value += nameSeparator;
                }
                break;
            case SPINNER:
                Spinner dropdown = (Spinner) findViewById(sourceView);
                value = dropdown.getSelectedItem().toString();
                break;
        }
        return value;
    }

    private boolean getSwitchValue(int sourceView) {
        return ((Switch) findViewById(sourceView)).isChecked();

    }

    private void setEditables(String value, int destinationView) {
        EditText editText = (EditText) findViewById(destinationView);
        // Null and empty both leave the field blank.
        if (null == value || value.isEmpty())
            editText.setText("");
        else
            editText.setText(value);
        // The phone field gets a numeric keyboard.
        if (destinationView == R.id.edit_profile_phone)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (destinationView == R.id.edit_profile_birth_date) {
            // If parsing fails, the calendar keeps its earlier date while the text is still shown;
            // an empty value leaves the calendar unchanged.
            if (null != calendar && value != null && !value.isEmpty()) {
                try {
                    calendar.setTime(new SimpleDateFormat(dateFormat).parse(value));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Set on every call, including when the picker writes a new date, so each call
            // replaces the earlier listener.
            editText.setOnTouchListener(getDateEditTextOnTouchListener());
        }
    }

    private String getBirthDate() {
        return new SimpleDateFormat(dateFormat).format(calendar.getTime());
    }

    /**
     * The picked year, zero-based month and day go into the calendar, and the formatted result
     * goes back through setEditables, which parses it again.
     */
    private DatePickerDialog.OnDateSetListener getDatePickerListener() {
        return new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                setEditables(getBirthDate(), R.id.edit_profile_birth_date);
            }
        };
    }

    private View.OnTouchListener getDateEditTextOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the picker on finger down; returning false lets the EditText handle the
                // same touch as well.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    createDatePickDialog().show();
                }
                return false;
            }
        };
    }

    private Dialog createDatePickDialog() {
        // The dialog opens at the date currently in the calendar.
        DatePickerDialog pickerDialog = new DatePickerDialog(this, getDatePickerListener(), calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        DatePicker picker;

        // Before Honeycomb there is no getDatePicker, so the picker is read by reflection. If that
        // fails, the dialog is returned without the limit on future dates or the clear button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            picker = pickerDialog.getDatePicker();
        } else {
            try {
                Field mDatePickerField = pickerDialog.getClass().getDeclaredField("mDatePicker");
                mDatePickerField.setAccessible(true);
                picker = (DatePicker) mDatePickerField.get(pickerDialog);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return pickerDialog;
            }
        }


        // The stored date is captured once; scrolling past today snaps back to it, so any past date
        // can be picked.
        final int storedYear = calendar.get(Calendar.YEAR);
        final int storedMonth = calendar.get(Calendar.MONTH);
        final int storedDay = calendar.get(Calendar.DAY_OF_MONTH);

        // The listener passes itself to view.init when it resets the date, so it stays attached
        // after a reset.
        picker.init(storedYear, storedMonth, storedDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                // dates after today are reset to the stored one
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, day);
                if (newDate.after(Calendar.getInstance())) {
                    view.init(storedYear, storedMonth, storedDay, this);
                }
            }
        });

        // Clearing empties only the text; the calendar keeps its date, so the next opening of the
        // picker starts there.
        pickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.edit_profile_clear_bday_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setEditables("", R.id.edit_profile_birth_date);
                dialog.dismiss();
            }
        });

        return pickerDialog;
    }

    /**
     * Male is checked first, so a value containing both resource strings yields male; a value
     * containing neither yields the default gender string.
     */
    private String getGender(String value) {
        return value.contains(getString(R.string.male)) ? getString(R.string.male) :
                value.contains(getString(R.string.female)) ? getString(R.string.female) :
                        (value.contains(getString(R.string.female))) ? getString(R.string.female) :
                                value.contains(getString(R.string.male)) ? getString(R.string.male) : getString(R.string.edit_profile_default_gender_vale);

    }

    private void setUserDataInEditor(Profile profile) {
        setIcon(profile.getAvatar());
        setEditables(profile.getName(), R.id.edit_profile_user_name);
        setupDropdowns(profile.getGender(), R.id.edit_profile_user_gender_dropdown, R.array.gender_array);
        // Relies on calendar and dateFormat already set in onCreate.
        setEditables(profile.getBirthDate(), R.id.edit_profile_birth_date);
        setEditables(profile.getEmail(), R.id.edit_profile_email);
        setupDropdowns(profile.getPhonePrefix(), R.id.edit_profile_phone_prefix_dropdown, R.array.area_code_array);
        setEditables(profile.getPhone(), R.id.edit_profile_phone);
        setSwitches(profile.getGoogleConnect(), R.id.edit_profile_googlep_switch);
        setSwitches(profile.getFacebookConnect(), R.id.edit_profile_fb_switch);
        if (editorType == EDITOR_TYPE_NO_FB_EMAIL) {
            // INVISIBLE keeps the space these views take in the layout.
            hideElements(new int[]{R.id.edit_profile_phone_label, R.id.edit_profile_phone,
                    R.id.edit_profile_phone_prefix_dropdown, R.id.edit_profile_googlep_switch,
                    R.id.edit_profile_fb_switch});
        }
    }

    private void hideElements(int[] elements) {
        for (int id : elements) {
            findViewById(id).setVisibility(View.INVISIBLE);
        }
    }

    private void saveChangedUserProfileData() {
        // The email must be non-empty and pass Util.emailValidation before any field is written;
        // otherwise only a toast is shown and the profile is unchanged.
        if(!getValue(R.id.edit_profile_email, EDIT_TEXT).isEmpty()) {
            if(Util.emailValidation(getValue(R.id.edit_profile_email, EDIT_TEXT))){
                // Every field is copied into the profile before the request is sent, so the local
                // object holds the edits whatever the server answers.
                profile.setName(getValue(R.id.edit_profile_user_name, EDIT_TEXT));
                profile.setEmail(getValue(R.id.edit_profile_email, EDIT_TEXT));
                // The spinner text is mapped through getGender, as on load.
                profile.setGender(getGender(getValue(R.id.edit_profile_user_gender_dropdown, SPINNER)));
                // The text field is saved as is, so a cleared birth date is sent as an empty
                // string.
                profile.setBirthDate(getValue(R.id.edit_profile_birth_date, EDIT_TEXT));
                profile.setPhone(getValue(R.id.edit_profile_phone, EDIT_TEXT));
                profile.setPhonePrefix(getValue(R.id.edit_profile_phone_prefix_dropdown, SPINNER));
                profile.setFacebookConnect(getSwitchValue(R.id.edit_profile_fb_switch));
                profile.setGoogleConnect(getSwitchValue(R.id.edit_profile_googlep_switch));

                // The task gets this activity as its listener; the progress dialog is created
                // right after it is started.
                new UpdateUserProfileAsyncTask(this, this.profile).execute();
                progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.progress_waiting));
                progressDialog.show();
            } else{
                Toast.makeText(this, getString(R.string.sign_in_error_email), Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(this, getString(R.string.edit_profile_error_no_email), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onProfileUpdate(UserResponse userResponse) {
        // A null response is shown as a network failure, an invalid one as an unknown-user error,
        // and in both cases the screen stays open so the user can retry.
        progressDialog.dismiss();
        if(userResponse == null){
            Toast.makeText(this, getString(R.string.sign_in_network_fail), Toast.LENGTH_LONG).show();
        }else if(userResponse.isValid()) {
            // Only a valid response replaces the user held by UserManager before the screen
            // closes.
            UserManager.getInstance().setUser(userResponse.getUser());
            Toast.makeText(this, getString(R.string.edit_profile_save_ok), Toast.LENGTH_LONG).show();
            finish();
        }else{
            Toast.makeText(this, getString(R.string.password_recovery_no_such_user), Toast.LENGTH_LONG).show();
        }
    }
}
