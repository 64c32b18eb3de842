/*
 * Holds the current user, the device id and the GCM registration id for the whole process. init
 * reads the device and registration ids, then restores the user from shared preferences. setUser
 * stores the user as JSON and posts EventUserUpdated. requestNewUser asks the server for a user
 * through UserAsyncTask, and onUserLoaded closes that request.
 */
package pl.brilevio.brilevio.user;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.async.UserAsyncTask;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventUserUpdated;
import pl.brilevio.brilevio.model.User;
import pl.brilevio.brilevio.push.GcmUtils;
import pl.brilevio.brilevio.util.SharedPreferencesManager;
import pl.brilevio.brilevio.util.Util;

public class UserManager implements UserAsyncTask.UserLoadedListener {

    private final static UserManager _instance = new UserManager();

    public static UserManager getInstance() {
        return _instance;
    }

    private User _user;
    private String _gcmRegistrationId;
    private String _deviceId;
    /**
     * Stays true while a UserAsyncTask is running, so repeated requestNewUser calls do not start a
     * second one.
     */
    private boolean _creatingUserInProgress = false;

    private UserManager() {
    }

    public void init() {
        _deviceId = Util.getDeviceId(BrilevioApplication.getInstance());
        GcmUtils gcmUtils = new GcmUtils();
        setGcmRegistrationId(gcmUtils.getRegistrationId());

        loadLocally();
    }

    @Override
    public void onUserLoaded(User result) {
        // Cleared even when the result is null, so a later request can retry. A null result keeps
        // the current user.
        _creatingUserInProgress = false;
        if (result != null) {
            setUser(result);
        }
    }

    public boolean isUserInitialized() {
        // True only when a user is loaded and that user has a non-null id.
        return getUserId()!=null;
    }

    public void requestNewUser() {
        if (_creatingUserInProgress) {
            Log.d("User", "Waiting for server response with user");
        } else {
            _creatingUserInProgress = true;
            // Sends the current user id, which is null when no user is stored.
            new UserAsyncTask(this, getUserId(), _deviceId, _gcmRegistrationId).execute();
        }
    }

    public String getUserId() {
        return _user==null ? null : _user.getUserId();
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        Log.i("GCM Device", "id:" + gcmRegistrationId);
        this._gcmRegistrationId = gcmRegistrationId;
    }

    public boolean isGcmRegistrationIdInited() {
        return _gcmRegistrationId != null;
    }

    public String getDeviceId() { return _deviceId; }

    public User getUser() {
        return _user;
    }

    /**
     * Every call persists the user and posts an update event, even when the same user is passed
     * again.
     */
    public void setUser(User user) {
        _user = user;
        saveLocally();
        GlobalEventBus.get().post(new EventUserUpdated());
    }

    private void saveLocally() {
        Gson gson = new GsonBuilder().create();
        String userJson = gson.toJson(_user);

        SharedPreferencesManager.setUser(BrilevioApplication.getInstance(), userJson);
    }

    private void loadLocally() {
        String userJson = SharedPreferencesManager.getUser(BrilevioApplication.getInstance());
        Gson gson = new GsonBuilder().create();
        // Gson returns null for a null string, so with no stored JSON _user stays null. Unlike
        // setUser, this posts no event.
        _user = gson.fromJson(userJson, User.class);
    }

}
