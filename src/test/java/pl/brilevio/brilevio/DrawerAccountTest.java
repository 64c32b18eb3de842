/*
 * Robolectric tests that drive the main screen's navigation drawer and the account flows reached
 * through it: e-mail sign-in, sign-up and password recovery, Facebook and Google sign-in, and
 * sign-out. launch() keeps the main screen's controller in _main and marks it resumed. openSignIn
 * taps the user row, pauses and stops the main screen through leaveMain, and builds the sign-in
 * screen. returnToMain later restarts and resumes the main screen. Each test that signs someone in
 * ends with signOut, which waits until UserManager reports a different user id. tearDown takes
 * whatever main screen is left through the rest of its lifecycle.
 */
package pl.brilevio.brilevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import pl.brilevio.brilevio.activity.BrandsActivity;
import pl.brilevio.brilevio.activity.CitiesListActivity;
import pl.brilevio.brilevio.activity.EditProfileActivity;
import pl.brilevio.brilevio.activity.FavouritesActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.PasswordRecoveryActivity;
import pl.brilevio.brilevio.activity.ProgramsListActivity;
import pl.brilevio.brilevio.activity.SearchActivity;
import pl.brilevio.brilevio.activity.SettingsActivity;
import pl.brilevio.brilevio.activity.SignInActivity;
import pl.brilevio.brilevio.activity.UserProfileActivity;
import pl.brilevio.brilevio.model.Profile;
import pl.brilevio.brilevio.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.drawerRow;
import static pl.brilevio.brilevio.AppHost.openDrawer;
import static pl.brilevio.brilevio.AppHost.tapDrawerRow;
import static pl.brilevio.brilevio.AppHost.type;
import static pl.brilevio.brilevio.AppHost.waitForToast;

/**
 * Jobs 10-14: the main screen's drawer and the account (e-mail, Facebook, Google+, sign-out).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerAccountTest {

    // Drawer rows, in DrawerAdapter's order.
    private static final int ROW_USER = 0, ROW_LOCATION = 1, ROW_PROGRAMS = 5;

    /**
     * Controller of the main screen launched by the current test; it stays null when a test
     * launches nothing, so tearDown skips it.
     */
    private ActivityController<MainActivity> _main;
    /**
     * True between resume and pause of the main screen; leaveMain clears it, launch and
     * returnToMain set it, and tearDown reads it to pick the lifecycle steps still owed.
     */
    private boolean _mainResumed;

    @After
    public void tearDown() {
        // Called with no field names so the "email" set by
        // facebookAccountWithoutEmailOpensTheProfileEditor does not carry into later tests; it
        // runs whether or not a main screen was launched.
        Request.setMissingFields();
        if (_main != null) {
            // Only a resumed screen is paused and stopped first; one already stopped by leaveMain
            // goes straight to destroy.
            if (_mainResumed) {
                _main.pause().stop();
            }
            _main.destroy();
        }
    }

    /**
     * Each drawer row is tapped while signed out and checked against the screen it starts, then
     * Back is checked to close an open drawer before it finishes the activity.
     */
    @Test
    public void drawerRowsOpenTheirScreensAndBackClosesTheDrawer() throws Exception {
        MainActivity main = launch();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        openDrawer(_main.get());
        // The user row shows the signed-out label, and the location row uses its own label view.
        assertEquals("Zaloguj się", rowText(ROW_USER, R.id.drawer_label));
        assertEquals("Twoja lokalizacja", rowText(ROW_LOCATION, R.id.drawer_label_location));

        // The array index is the drawer row position; the null at position 5 skips the programs
        // row (ROW_PROGRAMS), which drawerRowsFollowTheSignInState taps while signed in.
        Class<?>[] screens = {SignInActivity.class, CitiesListActivity.class, SearchActivity.class,
                BrandsActivity.class, FavouritesActivity.class, null, SettingsActivity.class};
        for (int row = 0; row < screens.length; row++) {
            if (screens[row] != null) {
                tapDrawerRow(_main.get(), row);
                // getNextStartedActivity removes the intent it returns, so each row's check reads
                // only the intent that its own tap queued.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(screens[row].getName(), next.getComponent().getClassName());
            }
        }
        // The drawer is reopened so the first Back has an open drawer to close rather than
        // finishing the screen.
        openDrawer(_main.get());
        main.onBackPressed();
        // The close slide only advances when the screen is drawn, so settle must run before
        // isDrawerOpen reports false.
        settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        // With the drawer now closed, the second Back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * While signed in, the programs row and the user row lead to their own screens; offline, the
     * user row and its logout button do nothing.
     */
    @Test
    public void drawerRowsFollowTheSignInState() throws Exception {
        launch();
        signInByEmail("jan.kowalski@example.pl", "Haslo123");
        tapDrawerRow(_main.get(), ROW_PROGRAMS);
        assertEquals(ProgramsListActivity.class.getName(), nextStarted());
        tapDrawerRow(_main.get(), ROW_USER);
        assertEquals(UserProfileActivity.class.getName(), nextStarted());

        // Offline: neither the profile nor the sign-out is reached.
        ConnectivityManager cm = (ConnectivityManager) _main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be restored before signOut, because the logout
        // click made while offline left the user signed in.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tapDrawerRow(_main.get(), ROW_USER);
        // Offline, the tap starts no activity and only shows the no-connection toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Brak połączenia z Internetem", ShadowToast.getTextOfLatestToast());
        drawerRow(_main.get(), ROW_USER).findViewById(R.id.logout_button).performClick();
        // A condition that is never true turns waitFor into a plain 500 ms wait for background
        // work; the label still showing the signed-in name afterwards proves the offline logout
        // did nothing.
        AppHost.waitFor(() -> false, 500);
        assertEquals("Jan Kowalski", rowText(ROW_USER, R.id.drawer_label));
        shadowOf(cm).setActiveNetworkInfo(online);
        signOut();
    }

    @Test
    public void signInWithEmail() throws Exception {
        launch();
        SignInActivity signIn = openSignIn();
        type(signIn, R.id.sign_in_input_email, "jan.kowalski@example.pl");
        type(signIn, R.id.sign_in_input_password, "Haslo123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // Waits for the server's answer, which finishes the sign-in screen.
        AppHost.waitFor(signIn::isFinishing);
        returnToMain();
        assertEquals("Jan Kowalski", rowText(ROW_USER, R.id.drawer_label));
        // The logout button shows only while signed in; signOutFromTheDrawer checks that it is
        // GONE afterwards.
        assertEquals(View.VISIBLE, drawerRow(_main.get(), ROW_USER).findViewById(R.id.logout_button).getVisibility());
        // The password is no part of any request URL (the app logs each one).
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message is the assertion's failure text, so a failure names the log line
            // that leaked the password.
            assertFalse(item.msg, item.msg.contains("Haslo123"));
        }
        signOut();
    }

    @Test
    public void signUpAndPasswordRecovery() throws Exception {
        launch();
        // System.nanoTime makes the address new on each run, so the first sign-up cannot fail
        // because the address is already registered.
        String email = "ewa." + System.nanoTime() + "@example.pl";
        SignInActivity signIn = openSignIn();
        type(signIn, R.id.sign_up_input_name, "Ewa Nowicka");
        type(signIn, R.id.sign_up_input_email, email);
        type(signIn, R.id.sign_up_input_password, "Tajne456");
        signIn.findViewById(R.id.sign_up_button).performClick();
        AppHost.waitFor(signIn::isFinishing);
        returnToMain();
        assertEquals("Ewa Nowicka", rowText(ROW_USER, R.id.drawer_label));
        signOut();

        // The address is taken now.
        signIn = openSignIn();
        type(signIn, R.id.sign_up_input_name, "Ewa Druga");
        type(signIn, R.id.sign_up_input_email, email);
        type(signIn, R.id.sign_up_input_password, "Inne789");
        signIn.findViewById(R.id.sign_up_button).performClick();
        // A second sign-up with the same address gets the failure toast, and the screen stays
        // open.
        waitForToast("Nie udało się założyć konta. Być może ten adres e-mail jest już zarejestrowany.");
        assertFalse(signIn.isFinishing());

        signIn.findViewById(R.id.sign_in_forgot_password).performClick();
        // The forgot-password link queues the recovery screen's intent, and the screen is built
        // from that intent here.
        ActivityController<PasswordRecoveryActivity> turned = Robolectric.buildActivity(PasswordRecoveryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        type(turned.get(), R.id.password_recovery_input_email, "nikt@example.pl");
        PasswordRecoveryActivity recovery;
        // Turned while the server still answers: the dialog goes with the old window, and the
        // answer comes after.
        synchronized (AppHost.server) {
            // The click and the recreate both run while this thread holds the lock on
            // AppHost.server, so the new window exists before the lock is released and the answer
            // is awaited.
            turned.get().findViewById(R.id.recover_password_button).performClick();
            // recreate() swaps in a new activity instance; every later step uses recovery, not the
            // old turned.get().
            recovery = turned.recreate().get();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // An unknown address gets the error toast and leaves the screen open; the registered
        // address then succeeds and finishes it.
        waitForToast("Nie ma takiego użytkownika");
        assertFalse(recovery.isFinishing());
        type(recovery, R.id.password_recovery_input_email, email);
        recovery.findViewById(R.id.recover_password_button).performClick();
        waitForToast("Wysłaliśmy wiadomość z nowym hasłem");
        assertTrue(recovery.isFinishing());
    }

    /**
     * Client-side validation and a failed login keep the sign-in and recovery screens open, and
     * nobody ends up signed in.
     */
    @Test
    public void emailFormsRefuseEmptyOrBadEmailAndWrongPassword() throws Exception {
        launch();
        SignInActivity signIn = openSignIn();
        // Each row is e-mail, password, expected toast: an empty field, a malformed address, and a
        // password that differs from the real one only in the case of its first letter.
        String[][] signIns = {{"", "Haslo123", "Wypełnij wszystkie pola"},
                {"jan.kowalski(at)example.pl", "Haslo123", "Nieprawidłowy adres e-mail"},
                {"jan.kowalski@example.pl", "haslo123", "Logowanie nie powiodło się"}};
        for (String[] c : signIns) {
            // The toast record is cleared so that waitForToast cannot match a toast left over from
            // the previous case.
            ShadowToast.reset();
            type(signIn, R.id.sign_in_input_email, c[0]);
            type(signIn, R.id.sign_in_input_password, c[1]);
            signIn.findViewById(R.id.sign_in_button).performClick();
            waitForToast(c[2]);
        }
        // Each row is name, e-mail, expected toast; the password is the same for every case.
        String[][] signUps = {{"", "ewa@example.pl", "Wypełnij wszystkie pola"},
                {"Ewa", "ewa@example", "Nieprawidłowy adres e-mail"}};
        for (String[] c : signUps) {
            ShadowToast.reset();
            type(signIn, R.id.sign_up_input_name, c[0]);
            type(signIn, R.id.sign_up_input_email, c[1]);
            type(signIn, R.id.sign_up_input_password, "Tajne456");
            signIn.findViewById(R.id.sign_up_button).performClick();
            waitForToast(c[2]);
        }
        assertFalse(signIn.isFinishing());

        signIn.findViewById(R.id.sign_in_forgot_password).performClick();
        PasswordRecoveryActivity recovery = AppHost.startNext();
        recovery.findViewById(R.id.recover_password_button).performClick();
        // The recovery checks are read right after the click with no wait, so this validation
        // shows its toast during the click itself.
        assertEquals("Podaj adres e-mail", ShadowToast.getTextOfLatestToast());
        type(recovery, R.id.password_recovery_input_email, "jan.kowalski@");
        recovery.findViewById(R.id.recover_password_button).performClick();
        assertEquals("Nieprawidłowy adres e-mail", ShadowToast.getTextOfLatestToast());
        assertFalse(recovery.isFinishing());

        returnToMain();
        // None of the rejected attempts signed anyone in.
        assertEquals("Zaloguj się", rowText(ROW_USER, R.id.drawer_label));
    }

    @Test
    public void signInWithFacebook() throws Exception {
        launch();
        SignInActivity signIn = openSignIn();
        signIn.findViewById(R.id.sign_in_facebook_button).performClick();
        AppHost.waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        returnToMain();
        // The profile's Facebook link is set after the sign-in screen has finished, so the test
        // waits for it before reading the name.
        AppHost.waitFor(() -> UserManager.getInstance().getUser().getProfile().getFacebookConnect());
        Profile profile = UserManager.getInstance().getUser().getProfile();
        // The expected label comes from the profile now held by UserManager, not from a fixed
        // string.
        assertEquals(profile.getName(), rowText(ROW_USER, R.id.drawer_label));
        assertEquals(View.VISIBLE, drawerRow(_main.get(), ROW_USER).findViewById(R.id.logout_button).getVisibility());
        signOut();
        assertEquals("Zaloguj się", rowText(ROW_USER, R.id.drawer_label));
    }

    @Test
    public void facebookAccountWithoutEmailOpensTheProfileEditor() throws Exception {
        launch();
        // Jan signs out: the phone now has a guest user without an e-mail.
        signInByEmail("jan.kowalski@example.pl", "Haslo123");
        signOut();
        // The Facebook answer now comes without the "email" field.
        Request.setMissingFields("email");
        SignInActivity signIn = openSignIn();
        signIn.findViewById(R.id.sign_in_facebook_button).performClick();
        AppHost.waitFor(signIn::isFinishing);
        returnToMain();
        // The editor is started only after the main screen is back, so the test waits until an
        // intent is queued (peek leaves it in place) and then takes it.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Twoje konto na Facebooku nie ma adresu e-mail. Uzupełnij profil."));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editor).setup().get();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_profile_email).getVisibility());
        // INVISIBLE, not GONE: the phone field is hidden but still takes its space in the layout.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.edit_profile_phone).getVisibility());
        // Nothing reached the server: the user is still the guest.
        assertNull(UserManager.getInstance().getUser().getProfile().getEmail());
        signOut();
    }

    @Test
    public void signInWithGooglePlus() throws Exception {
        MainActivity main = launch();
        // While signed out, the user row starts sign-in for a result, with the request code the
        // main screen uses to recognise that result.
        tapDrawerRow(_main.get(), ROW_USER);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SIGN_IN, started.requestCode);
        leaveMain();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        signIn.findViewById(R.id.sign_in_google_button).performClick();
        // Unlike the e-mail and Facebook buttons, the Google button finishes the screen within the
        // click itself.
        assertTrue(signIn.isFinishing());
        // Hands the sign-in screen's result code and intent back to the main screen's
        // onActivityResult, as Android does when the screen closes.
        shadowOf(main).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        returnToMain();
        // The label changes after background work, so the test waits for the new name.
        AppHost.waitFor(() -> "Anna Nowak".equals(rowText(ROW_USER, R.id.drawer_label)));
        assertEquals("Anna Nowak", rowText(ROW_USER, R.id.drawer_label));
        // The Google link is set later than the name, so the test waits for it before checking the
        // e-mail.
        AppHost.waitFor(() -> UserManager.getInstance().getUser().getProfile().getGoogleConnect());
        assertEquals("anna.nowak@example.com", UserManager.getInstance().getUser().getProfile().getEmail());
        signOut();
        assertEquals("Zaloguj się", rowText(ROW_USER, R.id.drawer_label));
    }

    @Test
    public void signOutFromTheDrawer() throws Exception {
        launch();
        signInByEmail("jan.kowalski@example.pl", "Haslo123");
        // The signed-in id is kept so the test can show that the id changes after sign-out.
        String janId = UserManager.getInstance().getUserId();
        signOut();
        assertEquals("Zaloguj się", rowText(ROW_USER, R.id.drawer_label));
        assertEquals(View.GONE, drawerRow(_main.get(), ROW_USER).findViewById(R.id.logout_button).getVisibility());
        // The server gave the phone a new guest user.
        assertNotEquals(janId, UserManager.getInstance().getUserId());
        assertNull(UserManager.getInstance().getUser().getProfile().getEmail());
        // Once signed out, the user row opens the sign-in screen again.
        tapDrawerRow(_main.get(), ROW_USER);
        assertEquals(SignInActivity.class.getName(), nextStarted());
    }

    // ---- helpers

    /** AppHost.launch, keeping the controller to take the main screen through its lifecycle. */
    private MainActivity launch() throws IOException {
        // launchMain returns the controller itself, so the helpers below can pause, stop and
        // restart the main screen.
        _main = AppHost.launchMain();
        _mainResumed = true;
        return _main.get();
    }

    private void leaveMain() {
        // Another screen now covers the main screen, so it is paused and stopped as Android would
        // do.
        _main.pause().stop();
        _mainResumed = false;
    }

    /** The screen on top closed: the main screen comes back. */
    private void returnToMain() {
        // The guard keeps a main screen that is already resumed from being restarted a second
        // time.
        if (!_mainResumed) {
            _main.restart().resume();
            _mainResumed = true;
        }
        // A fixed one-second wait lets the work that follows the resume update the drawer.
        AppHost.waitFor(() -> false, 1000);
    }

    private SignInActivity openSignIn() {
        tapDrawerRow(_main.get(), ROW_USER);
        // The main screen is left before the sign-in screen is built, in the order Android runs
        // the two lifecycles.
        leaveMain();
        return AppHost.startNext();
    }

    private void signInByEmail(String email, String password) {
        SignInActivity signIn = openSignIn();
        type(signIn, R.id.sign_in_input_email, email);
        type(signIn, R.id.sign_in_input_password, password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        AppHost.waitFor(signIn::isFinishing);
        returnToMain();
    }

    private void signOut() {
        // Sign-out counts as done once UserManager holds a different user id; the extra 300 ms
        // lets the drawer redraw after that.
        String before = UserManager.getInstance().getUserId();
        openDrawer(_main.get());
        drawerRow(_main.get(), ROW_USER).findViewById(R.id.logout_button).performClick();
        AppHost.waitFor(() -> !before.equals(UserManager.getInstance().getUserId()));
        AppHost.waitFor(() -> false, 300);
    }

    private String rowText(int position, int textId) {
        // drawerRow returns the row view at that position; textId picks the label inside it, for
        // example drawer_label_location for ROW_LOCATION.
        return ((TextView) drawerRow(_main.get(), position).findViewById(textId)).getText().toString();
    }

    private static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Gives null when nothing was started, so a comparison fails with an assertion error
        // instead of a NullPointerException.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Lets the drawer's slide finish: it moves on each drawing of the screen. */
    private static void settle(Activity activity) {
        // Thirty rounds of a 50 ms wait plus a draw into a bare Canvas give the slide about 1.5 s
        // and thirty frames.
        for (int i = 0; i < 30; i++) {
            AppHost.waitFor(() -> false, 50);
            activity.getWindow().getDecorView().draw(new Canvas());
        }
    }
}
