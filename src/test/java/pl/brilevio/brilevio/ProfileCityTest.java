/*
 * Tests the user profile and its editor, the city list and the device's location, each reached
 * from the main screen's drawer. The main screen is kept as an ActivityController so helpers can
 * stop it when another screen opens and restart it on return. _mainResumed records which of those
 * states it is in, so closeMain can shut it down in a legal order. Shared state is reset between
 * tests: tearDown clears the location singleton, and newProcess clears the static flag that limits
 * the location question to once per process. A shadow geocoder turns coordinates into text, so the
 * location header can be checked without a geocoding service.
 */
package pl.brilevio.brilevio;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.brilevio.brilevio.activity.CitiesListActivity;
import pl.brilevio.brilevio.activity.EditProfileActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.SignInActivity;
import pl.brilevio.brilevio.activity.UserProfileActivity;
import pl.brilevio.brilevio.dialog.LocationDialogFragment;
import pl.brilevio.brilevio.fragment.LocationFragment;
import pl.brilevio.brilevio.location.MyLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.drawerRow;
import static pl.brilevio.brilevio.AppHost.findView;
import static pl.brilevio.brilevio.AppHost.openDrawer;
import static pl.brilevio.brilevio.AppHost.tapDrawerRow;
import static pl.brilevio.brilevio.AppHost.type;
import static pl.brilevio.brilevio.AppHost.waitForToast;

/**
 * Jobs 15-17: the profile and its editor, the city list, the device's location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileCityTest {

    /**
     * Drawer positions. The user row opens sign-up before sign-in and the profile after it. The
     * location row opens the city list.
     */
    private static final int ROW_USER = 0, ROW_LOCATION = 1;

    private ActivityController<MainActivity> _main;
    /**
     * True between launch or returnToMain and the next leaveMain. closeMain pauses and stops only
     * when it is set, because pause and stop apply only to a resumed screen.
     */
    private boolean _mainResumed;

    @After
    public void tearDown() {
        closeMain();
        // The app's singleton keeps the device's position: the next test starts without it.
        MyLocationManager.getInstance().setLocation(null);
        MyLocationManager.getInstance().updateLocation();
    }

    private void closeMain() {
        if (_main != null) {
            if (_mainResumed) {
                _main.pause().stop();
            }
            _main.destroy();
            _main = null;
        }
    }

    @Test
    public void viewEditAndSaveTheProfile() throws Exception {
        launch();
        signUp("Ewa Nowicka");
        ActivityController<UserProfileActivity> profile = openProfile();
        // The trailing newline makes the match end right after the name.
        assertTrue(AppHost.screenText(profile.get()).contains("Ewa Nowicka\n"));
        // Sign-up stores no gender, so the field starts hidden.
        assertEquals(View.GONE, profile.get().findViewById(R.id.user_gender).getVisibility());

        EditProfileActivity edit = openEditor(profile);
        type(edit, R.id.edit_profile_user_name, "Ewa Kowalczyk");
        choose(edit, R.id.edit_profile_user_gender_dropdown, "Kobieta");
        choose(edit, R.id.edit_profile_phone_prefix_dropdown, "+420");
        type(edit, R.id.edit_profile_phone, "600700800");
        save(edit);
        waitForToast("Profil zapisany");
        // A successful save closes the editor after its toast.
        assertTrue(edit.isFinishing());

        // Pause and resume are what make the profile show the saved values here.
        profile.pause().resume();
        assertEquals("Ewa Kowalczyk", text(profile.get(), R.id.user_name));
        assertEquals("Kobieta", text(profile.get(), R.id.user_gender));
        assertTrue(profile.get().findViewById(R.id.user_gender).isShown());
        // What the server keeps comes back in a new editor.
        edit = openEditor(profile);
        assertEquals("600700800", text(edit, R.id.edit_profile_phone));
        assertEquals("Kobieta", selected(edit, R.id.edit_profile_user_gender_dropdown));
    }

    @Test
    public void editorShowsTheStoredPrefixAndTakesPastBirthDates() throws Exception {
        launch();
        signUp("Ewa Nowicka");
        ActivityController<UserProfileActivity> profile = openProfile();
        EditProfileActivity edit = openEditor(profile);
        // No date stored: the picker starts on today and takes any earlier day, not a later one.
        DatePickerDialog picker = openDatePicker(edit);
        DatePicker view = picker.getDatePicker();
        Calendar today = Calendar.getInstance();
        // Asks for 1 January of next year. The year stays at the current one, so the picker
        // refuses later dates.
        view.updateDate(today.get(Calendar.YEAR) + 1, 0, 1);
        assertEquals(today.get(Calendar.YEAR), view.getYear());
        // Months are zero-based: 4 is May, so 1985-4-10 shows as "1985-05-10".
        view.updateDate(1985, 4, 10);
        assertEquals(1985, view.getYear());
        ok(picker);
        assertEquals("1985-05-10", text(edit, R.id.edit_profile_birth_date));
        // The prefix is set here so the reopened editor can show that it came back from storage.
        choose(edit, R.id.edit_profile_phone_prefix_dropdown, "+420");
        save(edit);
        waitForToast("Profil zapisany");

        edit = openEditor(profile);
        assertEquals("+420", selected(edit, R.id.edit_profile_phone_prefix_dropdown));
        assertEquals("1985-05-10", text(edit, R.id.edit_profile_birth_date));
        // A stored date: the picker opens on it and still takes an earlier one.
        picker = openDatePicker(edit);
        assertEquals(1985, picker.getDatePicker().getYear());
        // Month 11 is December, so 1979-11-24 shows as "1979-12-24".
        picker.getDatePicker().updateDate(1979, 11, 24);
        assertEquals(1979, picker.getDatePicker().getYear());
        ok(picker);
        assertEquals("1979-12-24", text(edit, R.id.edit_profile_birth_date));
    }

    @Test
    public void editorRefusesMissingBadOrTakenEmail() throws Exception {
        launch();
        signUp("Ewa Nowicka");
        ActivityController<UserProfileActivity> profile = openProfile();
        EditProfileActivity edit = openEditor(profile);
        // Each case pairs an e-mail with the toast it must produce: empty, without a domain, and
        // an address that matches no user.
        String[][] cases = {{"", "Podaj adres e-mail"}, {"ewa@", "Nieprawidłowy adres e-mail"},
                {"jan.kowalski@example.pl", "Nie ma takiego użytkownika"}};
        for (String[] c : cases) {
            // Reset for each case, so waitForToast matches this case's toast and not the one
            // before.
            ShadowToast.reset();
            type(edit, R.id.edit_profile_user_name, "Ewa Zmieniona");
            type(edit, R.id.edit_profile_email, c[0]);
            save(edit);
            waitForToast(c[1]);
            // A refused save leaves the editor open.
            assertFalse(edit.isFinishing());
        }
    }

    @Test
    public void pickACityFromTheDrawer() throws Exception {
        MainActivity main = launch();
        tapDrawerRow(_main.get(), ROW_LOCATION);
        // Main is paused and stopped before the city list starts, as the system does when another
        // screen covers it.
        leaveMain();
        CitiesListActivity cities = AppHost.startNext();
        ListView list = findView(cities.getWindow().getDecorView(), ListView.class);
        // The unfiltered list, with "my location" as its first row.
        assertEquals(33, list.getAdapter().getCount());
        ((SearchView) cities.findViewById(R.id.searchView)).setQuery("kra", false);
        // "kra" leaves two rows: "my location" and Kraków.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        // The lazy DOTALL pattern drops everything before the first "Moja", so only the list's
        // text is compared: "X\nMoja lokalizacja\nKraków\n" becomes "Moja lokalizacja\nKraków\n".
        assertEquals("Moja lokalizacja\nKraków\n", AppHost.screenText(cities).replaceFirst("(?s)^.*?(Moja)", "$1"));
        // Row 1 of the filtered list is Kraków, and choosing it closes the city list.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(cities.isFinishing());
        returnToMain();

        // Both the header and the drawer label show the chosen city.
        assertEquals("Kraków", text(main, R.id.textViewLocation));
        openDrawer(_main.get());
        assertEquals("Kraków", ((TextView) drawerRow(_main.get(), ROW_LOCATION).findViewById(R.id.drawer_label_location)).getText().toString());
        // The lists now load Kraków's coupons only: so does the next start.
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(main).contains("-25% na pielęgnację")));
        // A new main screen must still load the chosen city's coupons only, so the choice outlives
        // the activity.
        closeMain();
        String screen = AppHost.screenText(launch());
        assertFalse(screen.contains("-25% na pielęgnację"));
        assertTrue(screen.contains("Lodziarnia Bambino\nTrzecia gałka gratis"));
    }

    @Test
    public void cityFilterMatchesNamePrefixesWithoutPolishLetters() throws Exception {
        launch();
        tapDrawerRow(_main.get(), ROW_LOCATION);
        leaveMain();
        // Turned before typing: the recreated screen filters too.
        CitiesListActivity cities = Robolectric.buildActivity(CitiesListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().recreate().get();
        ListView list = findView(cities.getWindow().getDecorView(), ListView.class);
        SearchView search = (SearchView) cities.findViewById(R.id.searchView);
        // Typed without Polish letters too; a name must start with it; "my location" stays first.
        String[][] cases = {{"Gd", "Gdańsk,Gdynia"}, {"lodz", "Łódź"}, {"xyz", ""}};
        for (String[] c : cases) {
            search.setQuery(c[0], false);
            String expected = c[1].isEmpty() ? "Moja lokalizacja" : "Moja lokalizacja," + c[1];
            AppHost.waitFor(() -> expected.equals(names(list)));
            // The wait's result is not checked. This assert carries the query as its message, so a
            // failing case names itself.
            assertEquals(c[0], expected, names(list));
        }
        // An empty query brings back all 33 rows.
        search.setQuery("", false);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 33);
        assertEquals(33, list.getAdapter().getCount());
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void deviceLocationReachesMyLocationManager() throws Exception {
        // The permission, the location setting and the GPS provider are all turned on so the app
        // can receive the simulated fix below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = launch();
        // From a chosen city back to "my location": the header names where the phone is.
        pickCity(1);
        assertEquals("Warszawa", text(main, R.id.textViewLocation));
        pickCity(0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2319);
        here.setLongitude(21.0067);
        here.setTime(System.currentTimeMillis());
        // Hands the fix to the registered listeners. The header then shows the text that
        // PlaceGeocoder builds from the coordinates.
        shadowOf(lm).simulateLocation(here);
        AppHost.waitFor(() -> "52.2319, 21.0067".equals(text(main, R.id.textViewLocation)));
        assertEquals("52.2319, 21.0067", text(main, R.id.textViewLocation));
        float[] location = MyLocationManager.getInstance().getLocation();
        // getLocation gives latitude then longitude as floats, so they are compared within 1e-4
        // after the doubles were narrowed.
        assertEquals(52.2319f, location[0], 1e-4);
        assertEquals(21.0067f, location[1], 1e-4);
    }

    /** The phone's geocoder: names a point by its coordinates. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Returns one Address whatever maxResults asks for. Locale.US keeps a dot as the decimal
         * separator, so 52.2319 and 21.0067 become "52.2319, 21.0067"; a Polish format would print
         * commas.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(new Locale("pl", "PL"));
            address.setAddressLine(0, String.format(Locale.US, "%.4f, %.4f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    @Test
    public void locationOffAsksToTurnItOnUnlessACityIsChosen() throws Exception {
        // Clears the static flag left by an earlier test, so the question can be asked in this
        // one.
        newProcess();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off, launch shows the LocationDialogFragment.
        shadowOf(lm).setLocationEnabled(false);
        MainActivity main = launch();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(LocationDialogFragment.TAG);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertTrue(alert.isShowing());
        assertEquals("Włącz lokalizację w ustawieniach telefonu, aby zobaczyć kupony w pobliżu.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system location settings.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !alert.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // Asked once: not again on the next screen with the location.
        tapDrawerRow(_main.get(), ROW_LOCATION);
        leaveMain();
        CitiesListActivity cities = AppHost.startNext();
        // The flag set by the first question keeps the dialog off the city list.
        assertNull(cities.getSupportFragmentManager().findFragmentByTag(LocationDialogFragment.TAG));
        // A city chosen instead of the location: the next start asks nothing.
        ListView list = findView(cities.getWindow().getDecorView(), ListView.class);
        // Row 1 is a city, not "my location".
        list.performItemClick(list.getChildAt(1), 1, 1);
        returnToMain();
        closeMain();
        // A fresh flag and a fresh main screen: with a city chosen, the question stays away even
        // though location is off.
        newProcess();
        assertNull(launch().getSupportFragmentManager().findFragmentByTag(LocationDialogFragment.TAG));
    }

    // ---- helpers

    /** The app's process starts anew: the location question has not been asked in it yet. */
    private static void newProcess() throws Exception {
        // Reflection reaches the private static field, and it is set with a null target because
        // the field is static. The name must match the field in LocationFragment, or
        // getDeclaredField throws.
        Field shown = LocationFragment.class.getDeclaredField("_locationDialogShown");
        shown.setAccessible(true);
        shown.set(null, false);
    }

    /** Row 0 of the city list is "my location". */
    private void pickCity(int row) {
        tapDrawerRow(_main.get(), ROW_LOCATION);
        leaveMain();
        CitiesListActivity cities = AppHost.startNext();
        ListView list = findView(cities.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(row), row, row);
        returnToMain();
    }

    /** AppHost.launch, keeping the controller to take the main screen through its lifecycle. */
    private MainActivity launch() throws IOException {
        // The controller from launchMain is treated as resumed, so the flag is set to match.
        _main = AppHost.launchMain();
        _mainResumed = true;
        return _main.get();
    }

    private void leaveMain() {
        _main.pause().stop();
        _mainResumed = false;
    }

    private void returnToMain() {
        _main.restart().resume();
        _mainResumed = true;
        // The condition is never true, so this lets pending work run for the full 1000 limit
        // before the test goes on.
        AppHost.waitFor(() -> false, 1000);
    }

    private void signUp(String name) {
        tapDrawerRow(_main.get(), ROW_USER);
        leaveMain();
        SignInActivity signIn = AppHost.startNext();
        type(signIn, R.id.sign_up_input_name, name);
        // nanoTime gives each sign-up a new address, so repeated sign-ups do not run into an
        // address already taken on the server.
        type(signIn, R.id.sign_up_input_email, "ewa." + System.nanoTime() + "@example.pl");
        type(signIn, R.id.sign_up_input_password, "Tajne456");
        signIn.findViewById(R.id.sign_up_button).performClick();
        // The form finishes once sign-up succeeds, and only then does main come back.
        AppHost.waitFor(signIn::isFinishing);
        returnToMain();
    }

    private ActivityController<UserProfileActivity> openProfile() {
        tapDrawerRow(_main.get(), ROW_USER);
        leaveMain();
        // The profile is built from the intent main queued, not through startNext, so that its
        // controller is kept for the later pause and resume.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
    }

    private static EditProfileActivity openEditor(ActivityController<UserProfileActivity> profile) {
        ((Toolbar) profile.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.user_profile_action_edit, 0);
        // The editor is the screen that the profile's edit menu item started.
        return AppHost.startNext();
    }

    private static void save(EditProfileActivity edit) {
        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.edit_profile_action_save, 0);
    }

    private static DatePickerDialog openDatePicker(EditProfileActivity edit) {
        View field = edit.findViewById(R.id.edit_profile_birth_date);
        // Raw touch events rather than performClick: a down and an up 50 ms apart at (5,5) inside
        // the field. The picker is then the latest dialog.
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (DatePickerDialog) dialog;
    }

    private static void ok(DatePickerDialog picker) {
        // Waits until the dialog is dismissed, so the field shows the new date before the caller
        // reads it.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !picker.isShowing());
    }

    private static void choose(Activity activity, int spinnerId, String value) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // Items are matched by their toString. A value not in the list fails with the value itself
        // as the message.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(value);
    }

    private static String selected(Activity activity, int spinnerId) {
        Object item = ((Spinner) activity.findViewById(spinnerId)).getSelectedItem();
        // Null when nothing is selected.
        return item == null ? null : item.toString();
    }

    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Joins the items' toString with commas and no separator before the first, giving for
            // example "Moja lokalizacja,Gdańsk,Gdynia".
            sb.append(i == 0 ? "" : ",").append(list.getAdapter().getItem(i));
        }
        return sb.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
