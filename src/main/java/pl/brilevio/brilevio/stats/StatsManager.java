/*
 * Records app analytics events and sends each one to Mixpanel, Google Analytics and a queue for
 * the app's own backend. The single instance must get init() before events are recorded: init sets
 * the context, the Mixpanel token and the GA tracker, and reloads the persisted queue. Every
 * addition to the API queue rewrites the whole queue as JSON in shared preferences. schedule()
 * starts a 30-second handler loop that copies the queue into a StatsPack and hands it to
 * StatsAsyncTask, whose callback removes exactly the entries it sent. Timed stats wait in
 * waitingStats, keyed by a path id, from startLogging until stopLogging or a redeem event.
 */
package pl.brilevio.brilevio.stats;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.async.StatsAsyncTask;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.SharedPreferencesManager;
import pl.brilevio.brilevio.util.Util;

/**
 * Implements SendStatsListener so that the async sender can report back which pack was delivered.
 */
public class StatsManager implements StatsAsyncTask.SendStatsListener {
  private static final String LOG_TAG = StatsManager.class.getSimpleName();

  /**
   * Created eagerly, but every context-dependent field stays null until init() runs.
   */
  private static final StatsManager instance = new StatsManager();
  private Context _applicationContext;
  /**
   * Null until init(); sendGoogleStatsEvent and sendGoogleStatsScreen skip their hit while it is
   * null.
   */
  private Tracker tracker;
  private String _mixPanelToken;

  private GoogleAnalytics _googleAnalytics;
  /**
   * Category of the screen last entered through add(); later events use it as their category. It
   * is null before the first SHOW_* screen case.
   */
  private String lastScreen;

  /**
   * Created lazily by schedule() on the calling thread, so the send loop runs on that thread's
   * looper.
   */
  private Handler _handler;

  /**
   * Pending API stats; replaced by init() with whatever was persisted, and removed only after a
   * successful send of a pack that holds them.
   */
  private List<StatsSingle> stats = new ArrayList<>(256);
  /**
   * Timed stats waiting for their end time, keyed by path id; read by stopLogging and by the
   * REDEEM_QPON case.
   */
  private SparseArray<StatsSingle> waitingStats = new SparseArray<>(256);

  private Gson gson = new GsonBuilder().create();

  /**
   * Start timestamps keyed by screen name; a second show_start for the same name overwrites the
   * first.
   */
  private HashMap<String, Long> _trackingTimes = new HashMap<>(128);

  private StatsManager() {
  }

  public void init() {
    _applicationContext = BrilevioApplication.getInstance();
    _mixPanelToken = _applicationContext.getString(R.string.mixpanel_token);
    initializeGoogleAnalytics();
    // Replaces the list wholesale, so anything added to the queue before init() is discarded.
    stats = loadLocally();
  }

  /**
   * Sends a snapshot of the queue, then re-posts itself, so the loop keeps going every 30 seconds
   * once started.
   */
  private Runnable _runnableSendStats = new Runnable() {
    @Override
    public void run() {
      // An empty queue skips the network call but still falls through to the reschedule.
      if (stats != null && !stats.isEmpty()) {
        sendApiStats(getStatsPack());
      }

      _handler.postDelayed(_runnableSendStats, 30000);
    }
  };

  /**
   * Removing pending callbacks first means repeated calls restart one loop instead of stacking
   * parallel ones. The first send happens synchronously here.
   */
  public void schedule() {
    if (_handler == null) {
      _handler = new Handler();
    }
    _handler.removeCallbacks(_runnableSendStats);
    _runnableSendStats.run();
  }

  /***
   * Record the click in Mixpanel, Google Analytics and our API stats
   * @param where - from where the click was triggered - for example from "newspaper"
   * @param what  - what was clicked - for example "Play" button
   */
  public void click(String where, String what, String... params) {
    // Params are flat key/value pairs, e.g. ("id","7","page","2") gives {"id":"7","page":"2"} plus
    // where/what. With an odd count the throw is caught below, so the event is still sent but
    // without where and what.
    JSONObject object = new JSONObject();
    try {
      if (params != null) {
        if (params.length % 2 != 0) {
          throw new RuntimeException("params must be like key , value.");
        }
        for (int i = 0; i < params.length; i += 2) {
          object.put(params[i], params[i + 1]);
        }
      }

      // Added after params, so a param using the key "where" or "what" is overwritten.
      object.put("where", where);
      object.put("what", what);

    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
    addEverywhere("click", object);
  }

  /**
   * Record the show of activity as passed in param
   * @param what
   */
  public void show(String what) {
    JSONObject object = new JSONObject();
    try {
      object.put("activity", what);
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
    addEverywhere("show", object);
  }

  /**
   * Record the show of Fragment as passed in param
   * @param where
   * @param what
   */
  public void focus(String where, String what, boolean isFocused) {
    JSONObject object = new JSONObject();
    try {
      object.put("where", where); // tab name
      object.put("what", what); // fragment name
      object.put("is_focused", isFocused);

    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
    // Uses the same "show" event name as show(); the "is_focused" key is what distinguishes
    // fragment focus from activity shows downstream.
    addEverywhere("show", object);
  }

  /**
   * Save the search action
   * @param what  - what did the user search - phrase
   * @param where - from where it was done - search view, search category view, etc
   */
  public void search(String what, String where) {
    JSONObject object = new JSONObject();
    try {
      object.put("what", what);
      object.put("where", where);
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
    addEverywhere("search", object);
  }

  public void show_start(String what) {
    // elapsedRealtime is monotonic, so the measured duration ignores wall-clock changes.
    _trackingTimes.put(what, SystemClock.elapsedRealtime());
  }

  /**
   * Pairs with show_start: start 10000 ms and stop 12500 ms yields show_time_ms 2500. Without a
   * matching start the call only logs; a second stop for the same name also finds nothing, because
   * the first one removed the entry.
   */
  public void show_stop(String what) {
    Long start = _trackingTimes.remove(what);
    if (start == null) {
      Log.e(LOG_TAG, "Sorry no start time. Simply ignore");
      return;
    }
    JSONObject object = new JSONObject();
    try {
      object.put("what", what);
      object.put("show_time_ms", SystemClock.elapsedRealtime() - start);
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
    addEverywhere("show_stop", object);
  }

  /**
   * Routes each StatsType to Google Analytics, to the API queue, or to both. Where a case checks
   * statsParams, a null value or one of the wrong type is silently ignored.
   */
  public void add(StatsType type, Object statsParams) {
    switch (type) {

      case SHOW_START:
        // lastScreen is updated before the screen hit so that later events in this screen carry it
        // as their category.
        lastScreen = StatsConstants.CATEGORY_START;
        addApiStat(StatsSingle.getShowStart());
        sendGoogleStatsScreen(StatsConstants.CATEGORY_START);
        break;
      case SHOW_NEWEST:
        if (statsParams != null && statsParams instanceof GoogleAnalData) {
          sendGoogleStatsEvent((GoogleAnalData) statsParams);
        }

        break;
      case SHOW_LASTMINUTE:
        if (statsParams != null && statsParams instanceof GoogleAnalData) {
          sendGoogleStatsEvent((GoogleAnalData) statsParams);
        }
        break;
      case SHOW_CLOSE:
        lastScreen = StatsConstants.CATEGORY_CLOSE;
        addApiStat(StatsSingle.getShowClose());
        sendGoogleStatsScreen(StatsConstants.CATEGORY_CLOSE);
        break;
      case SHOW_DISCOVER:
        lastScreen = StatsConstants.CATEGORY_DISCOVER;
        addApiStat(StatsSingle.getShowDiscover());
        sendGoogleStatsScreen(StatsConstants.CATEGORY_DISCOVER);
        break;

      case SHOW_NEWSPAPERS:
        lastScreen = StatsConstants.CATEGORY_NEWSPAPERS;
        addApiStat(StatsSingle.getShowNewspapers());
        sendGoogleStatsScreen(StatsConstants.CATEGORY_NEWSPAPERS);
        break;

      case SHOW_NEWSPAPERS_FOLDER:
        if (statsParams != null && statsParams instanceof Integer) {
          addApiStat(StatsSingle.getShowNewspapersFolder((Integer) statsParams));
        }
        break;

      case SHOW_NEWSPAPER:
        if (statsParams != null && statsParams instanceof Newspaper) {
          addApiStat(StatsSingle.getShowNewspaper((Newspaper) statsParams));
        }
        break;

      case SHOW_FAVOURITES:
        // The event uses the previous lastScreen as its category, recording where the user came
        // from, before lastScreen moves to Favourites.
        sendGoogleStatsEvent(new GoogleAnalData(
            lastScreen,
            StatsConstants.ACTION_SHOW_FAVOURITES,
            null));
        lastScreen = StatsConstants.CATEGORY_FAVOURITES;
        sendGoogleStatsScreen(StatsConstants.CATEGORY_FAVOURITES);
        break;

      case SHOW_SEARCH:
        sendGoogleStatsEvent(new GoogleAnalData(lastScreen, StatsConstants.ACTION_SHOW_SEARCH,
            null));
        lastScreen = StatsConstants.CATEGORY_SEARCH;
        sendGoogleStatsScreen(StatsConstants.CATEGORY_SEARCH);
        break;

      case SHOW_CATEGORY:
        if (statsParams != null && statsParams instanceof String) {
          sendGoogleStatsScreen((String) statsParams);
          sendGoogleStatsEvent(
              new GoogleAnalData(lastScreen, StatsConstants.ACTION_CATEGORY, (String) statsParams));
        }
        break;

      case SHOW_FOLDER:
        if (statsParams != null && statsParams instanceof Folder) {
          Folder folder = (Folder) statsParams;
          addApiStat(StatsSingle.getShowFolder(folder));
          sendGoogleStatsScreen(folder.getTitle());
          // lastScreen is not updated for folders, so the category stays the screen the folder was
          // opened from. Folder types outside 0–3 give an empty action.
          sendGoogleStatsEvent(new GoogleAnalData(lastScreen, getActionForFolderType(
                  folder.getType()),
              folder.getTitle()));
        }
        break;

      case SHOW_QPON:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          // Company name and title joined by a space, e.g. "Shop" and "10% off" become "Shop 10%
          // off".
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsScreen(firmAndName);
          sendGoogleStatsEvent(new GoogleAnalData(lastScreen, StatsConstants.ACTION_QPON,
              firmAndName));
        }
        break;

      case USE_QPON:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();

          sendGoogleStatsEvent(new GoogleAnalData(lastScreen, StatsConstants.ACTION_USE_QPON,
              firmAndName));
        }
        break;

      case CLICK_FAVOURITES_ADD:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          addApiStat(StatsSingle.getFavouritesAdd(qpon));
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          // Fixed category ACTION_QPON, unlike the *_MENU variants below, which use lastScreen as
          // category.
          sendGoogleStatsEvent(new GoogleAnalData(StatsConstants.ACTION_QPON,
              StatsConstants.ACTION_FAVOURITES_ADD, firmAndName));
        }
        break;

      case CLICK_FAVOURITES_REMOVE:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          addApiStat(StatsSingle.getFavouritesRemove(qpon));
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsEvent(new GoogleAnalData(StatsConstants.ACTION_QPON,
              StatsConstants.ACTION_FAVOURITES_REMOVE, firmAndName));
        }
        break;

      case CLICK_SHARE:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          addApiStat(StatsSingle.getShareSystem(qpon));
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsEvent(new GoogleAnalData(StatsConstants.ACTION_QPON,
              StatsConstants.ACTION_SHARE, firmAndName));
        }
        break;

      case CLICK_MAP:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsEvent(new GoogleAnalData(StatsConstants.ACTION_QPON,
              StatsConstants.ACTION_MAP, firmAndName));
        }
        break;

      case USE_SEARCH:
        if (statsParams != null && statsParams instanceof String) {
          String city = MyLocationManager.getInstance().getSearchCityName();
          // The current search city becomes the action and the searched phrase the label.
          sendGoogleStatsEvent(new GoogleAnalData(lastScreen, city, (String) statsParams));
        }
        break;

      case SHOW_SINGLE_NEWSPAPER:
        if (statsParams != null && statsParams instanceof Newspaper) {
          Newspaper newspaper = (Newspaper) statsParams;
          String firmAndName = newspaper.getCompany().getName() + " " + newspaper.toString();
          sendGoogleStatsEvent(new GoogleAnalData(lastScreen,
              StatsConstants.ACTION_SHOW_NEWSPAPER, firmAndName));
        }
        break;

      case CLICK_FAVOURITES_ADD_MENU:

        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          addApiStat(StatsSingle.getFavouritesAdd(qpon));
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsEvent(
              new GoogleAnalData(lastScreen,
                  StatsConstants.ACTION_FAVOURITES_ADD,
                  firmAndName));
        }

        break;

      case CLICK_FAVOURITES_REMOVE_MENU:

        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          addApiStat(StatsSingle.getFavouritesRemove(qpon));
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsEvent(
              new GoogleAnalData(lastScreen,
                  StatsConstants.ACTION_FAVOURITES_REMOVE,
                  firmAndName));
        }

        break;

      case CLICK_SHARE_MENU:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          addApiStat(StatsSingle.getShareSystem(qpon));
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsEvent(
              new GoogleAnalData(lastScreen, StatsConstants.ACTION_SHARE, firmAndName));
        }
        break;

      case CLICK_MAP_MENU:
        if (statsParams != null && statsParams instanceof Qpon) {
          Qpon qpon = (Qpon) statsParams;
          String firmAndName = qpon.getCompany().getName() + " " + qpon.getCombinedTitle();
          sendGoogleStatsEvent(
              new GoogleAnalData(lastScreen, StatsConstants.ACTION_MAP, firmAndName));
        }
        break;

      case LOCATION_CHANGE:
        if (statsParams != null && statsParams instanceof String) {
          sendGoogleStatsEvent(
              new GoogleAnalData(lastScreen, StatsConstants.ACTION_CHANGE_LOCATION,
                  (String) statsParams));
        }
        break;

      case REDEEM_QPON:
        if (statsParams != null && statsParams instanceof Integer) {
          int id = (Integer) statsParams;
          // Requires an earlier startLogging with this id; the start time and qpon id are taken
          // from that waiting entry, and the end time is now.
          StatsSingle statsQpon = waitingStats.get(id);
          StatsSingle single = StatsSingle.getRedeemQpon(statsQpon.startTime);
          single.endTime = System.currentTimeMillis();
          single.qponId = statsQpon.qponId;
          single.calculateTime();
          addApiStat(single);
        }
        break;

      case RATE_YES:
        sendGoogleStatsEvent(
            new GoogleAnalData(StatsConstants.CATEGORY_RATE_APP, StatsConstants.ACTION_RATE_YES,
                null));
        break;

      case RATE_NO:
        sendGoogleStatsEvent(
            new GoogleAnalData(StatsConstants.CATEGORY_RATE_APP, StatsConstants.ACTION_RATE_NO,
                null));
        break;
      case PUSH_RECEIVE:
        if (statsParams != null && statsParams instanceof GoogleAnalData) {
          GoogleAnalData data = (GoogleAnalData) statsParams;
          sendGoogleStatsEvent(data);
          addApiStat(StatsSingle.getPushReceive(data.value));
        }
        break;
      case PUSH_SHOW:
        if (statsParams != null && statsParams instanceof GoogleAnalData) {
          GoogleAnalData data = (GoogleAnalData) statsParams;
          sendGoogleStatsEvent(data);
          addApiStat(StatsSingle.getPushShow(data.value));
        }
        break;
      case PUSH_OPEN:
        if (statsParams != null && statsParams instanceof GoogleAnalData) {
          GoogleAnalData data = (GoogleAnalData) statsParams;
          sendGoogleStatsEvent(data);
          addApiStat(StatsSingle.getPushOpen(data.value));
        }
        break;

      case CHANGE_OPTION_NOTIFICATIONS:
        // Casts without a type check, so a non-String param throws ClassCastException to the
        // caller.
        logCross("notification_option", (String) statsParams);
        break;
    }

  }

  /**
   * Sends a named event to Mixpanel, to GA when the tracker exists, and to the API queue as a
   * notification-settings stat.
   */
  private void logCross(String eventName, String eventValue) {
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(_applicationContext, _mixPanelToken);
    JSONObject data = new JSONObject();
    try {
      data.put("value", eventValue);
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
    mixpanel.track(eventName, data);
    if (tracker != null) {
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
          .setCategory("event")
          .setAction(eventName)
          .setLabel(eventValue);

      tracker.send(eventBuilder.build());
    }

    addApiStat(StatsSingle.getNotificationsSettings(eventValue));
  }

  /**
   * ***************MIXPANEL *************
   **/

  public void sendMixPanelEvent(Context context, Qpon qpon) {
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, _mixPanelToken);
    JSONObject object = new JSONObject();
    try {
      object.put(context.getString(R.string.mixpanel_property_company), qpon.getCompany().getName());
      object.put(context.getString(R.string.mixpanel_property_qpon), qpon.getCombinedTitle());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    mixpanel.track(context.getString(R.string.mixpanel_event_redeem), object);
  }

  /**
   * Identifies the Mixpanel person by device id. Null arguments leave the matching profile
   * property untouched.
   */
  public void setMixPanelUser(String userName, String gender, String email) {
    MixpanelAPI mixpanel = MixpanelAPI
        .getInstance(BrilevioApplication.getInstance(), _mixPanelToken);
    String deviceId = Util.getDeviceId(BrilevioApplication.getInstance());
    mixpanel.getPeople().identify(deviceId);

    if (userName != null) {
      mixpanel.getPeople().set("Imię i nazwisko", userName);
    }
    if (gender != null) {
      mixpanel.getPeople().set("Płeć", gender);
    }
    if (email != null) {
      mixpanel.getPeople().set("Mail", email);
    }
  }

  /**
   * *********************** API ********************
   */

  private void addApiStat(StatsSingle stats) {
    // Each addition persists the entire queue, so queued stats survive process death at the cost
    // of one full serialization per event.
    this.stats.add(stats);
    saveLocally();
  }

  /**
   * A second call with the same pathId replaces the earlier waiting entry.
   */
  public void startLogging(StatsSingle single, int pathId, long startTime) {
    single.startTime = startTime;
    waitingStats.put(pathId, single);
  }

  /**
   * Requires an earlier startLogging with this pathId. The entry is queued but stays in
   * waitingStats.
   */
  public void stopLogging(int pathId, long endTime) {
    StatsSingle single = waitingStats.get(pathId);
    single.endTime = endTime;
    single.calculateTime();
    addApiStat(single);
  }

  /**
   * Removes the sent stats from memory and storage; stats added while the send was in flight stay.
   */
  private void reset(StatsPack sent) {
    // Entries are matched with equals() against the copy taken in getStatsPack.
    stats.removeAll(sent.getData());
    saveLocally();
  }

  private void sendGoogleStatsEvent(GoogleAnalData data) {
    if (tracker != null) {
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
        .setCategory(data.category)
        .setAction(data.action)
        .setLabel(data.label);
      if (data.value != null) {
        eventBuilder.setValue(data.value);
      }

      Map<String, String> hit = eventBuilder.build();
      // The screen name stays set on the tracker, so later hits also carry this category until it
      // is changed again.
      tracker.setScreenName(data.category);
      tracker.send(hit);
    }
  }

  private void sendGoogleStatsScreen(String screenName) {
    if (tracker != null) {
      tracker.setScreenName(screenName);
      tracker.send(new HitBuilders.AppViewBuilder().build());
    }
  }

  private void sendApiStats(StatsPack statsPack) {
    // Runs asynchronously; delivery is reported through onStatsSended.
    new StatsAsyncTask(statsPack, this).execute();
  }

  private void saveLocally() {
    String toSave = gson.toJson(stats);
    SharedPreferencesManager.setStats(_applicationContext, toSave);
  }

  private List<StatsSingle> loadLocally() {
    String json = SharedPreferencesManager.getStats(_applicationContext);
    // An absent stored value makes Gson return null, which yields an empty list.
    StatsSingle[] statsSingles = gson.fromJson(json, StatsSingle[].class);
    List<StatsSingle> singlesList = new ArrayList<>();
    if (statsSingles != null) {
      singlesList.addAll(Arrays.asList(statsSingles));
    }
    return singlesList;
  }

  private StatsPack getStatsPack() {
    StatsPack statsPack = new StatsPack();
    // A copy, so events added while the send is in flight neither change the pack nor get removed
    // by reset().
    statsPack.setData(new ArrayList<>(stats));
    statsPack.setDeviceId(UserManager.getInstance().getDeviceId());
    statsPack.setUserId(UserManager.getInstance().getUserId());
    // Index 0 holds latitude and index 1 longitude.
    float[] location = MyLocationManager.getInstance().getLocation();
    statsPack.setLatitude(location[0]);
    statsPack.setLongitude(location[1]);
    return statsPack;
  }

  /**
   * Maps folder type codes 0–3 to GA actions; any other value yields "".
   */
  private String getActionForFolderType(int type) {
    String action = "";
    switch (type) {
      case 0:
        action = StatsConstants.ACTION_FOLDER;
        break;
      case 1:
        action = StatsConstants.ACTION_MALL;
        break;
      case 2:
        action = StatsConstants.ACTION_SPECIAL;
        break;
      case 3:
        action = StatsConstants.ACTION_FOR_YOU;
        break;
    }

    return action;
  }

  @Override
  public void onStatsSended(StatsPack sent) {
    reset(sent);
  }

  /**
   * Uses the tracker directly, so it needs init() to have run first.
   */
  public void sendException(String exceptionClass, String message, String tag) {
    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
        .setCategory("exception")
        .setAction(exceptionClass)
        .set("message", message)
        .set("tag", tag);
    tracker.send(eventBuilder.build());
  }

  /**
   * Mixpanel, then GA, then the API queue; each catches its own exceptions, so a failure in one
   * still lets the others record.
   */
  private void addEverywhere(String event, JSONObject data) {
    addMixpanelStats(event, data);
    addGoogleAnalyticsStats(event, data);
    addOurApiStats(event, data);
  }

  private void addOurApiStats(String event, JSONObject data) {
    try {
      StatsSingle single = new StatsSingle();
      single.date = StatsSingle.getCurrentTime();
      single.event = event;
      single.data = data.toString();
      addApiStat(single);
    } catch (Exception ex) {
      Crashlytics.logException(ex);
      ex.printStackTrace();
    }

  }


  private void addMixpanelStats(String event, JSONObject data) {
    try {
      MixpanelAPI mixpanel = MixpanelAPI.getInstance(_applicationContext, _mixPanelToken);
      mixpanel.track(event, data);
    } catch (Exception ex) {
      Crashlytics.logException(ex);
      ex.printStackTrace();
    }

  }

  private void addGoogleAnalyticsStats(String event, JSONObject data) {
    try {
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
          .setCategory(event);
      // Every JSON key becomes a custom hit parameter; getString turns non-strings to text, e.g.
      // is_focused true becomes "true".
      Iterator<?> keys = data.keys();

      while (keys.hasNext()) {
        String key = (String) keys.next();
        try {
          String value = data.getString(key);
          eventBuilder.set(key, value);
        } catch (JSONException e) {
          e.printStackTrace();
          Crashlytics.logException(e);
        }

      }

      tracker.send(eventBuilder.build());
    } catch (Exception ex) {
      Crashlytics.logException(ex);
      ex.printStackTrace();
    }

  }

  /**
   * Sample rate 100 sends every hit; the session timeout is 300 seconds.
   */
  private void initializeGoogleAnalytics() {
    // Obtain the shared Tracker instance.
    _googleAnalytics = GoogleAnalytics.getInstance(_applicationContext);
    tracker = _googleAnalytics.newTracker(_applicationContext.getString(R.string.ga_tracking_id));
    _googleAnalytics.setDryRun(false);
    tracker.setSampleRate(100);
    tracker.setSessionTimeout(300);
    tracker.enableAdvertisingIdCollection(true);
  }

  public static StatsManager getInstance() {
    return instance;
  }

}
