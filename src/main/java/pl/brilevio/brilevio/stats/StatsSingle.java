/*
 * Builds one analytics event record per call. Each static factory stamps the current local time
 * and an event name, then copies in whichever ids fit that event: coupon, company, place, folder,
 * newspaper or push. Free-form settings text goes into the data field. A duration can also be
 * carried: a caller sets the start and end millisecond marks, and calculateTime turns their
 * difference into seconds. Every id field a factory leaves alone stays null.
 */
package pl.brilevio.brilevio.stats;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.model.Qpon;

public class StatsSingle {

    /**
     * These are the values written into the event field. Each factory below picks one, and the
     * string is what identifies the kind of event in the recorded data.
     */
    private static final String EVENT_SHOW_START = "ShowStart";
    private static final String EVENT_SHOW_CLOSE = "ShowClose";
    private static final String EVENT_SHOW_DISCOVER = "ShowDiscover";
    private static final String EVENT_SHOW_NEWSPAPERS = "ShowNewspapers";
    private static final String EVENT_SHOW_NEWSPAPERS_FOLDER = "ShowNewspapersCompany";
    private static final String EVENT_SHOW_NEWSPAPER = "ShowSingleNewspaper";
    private static final String EVENT_SHOW_FOLDER = "ShowFolder";
    private static final String EVENT_SHOW_SINGLE_QPON = "ShowSingleQpon";
    private static final String EVENT_SHARE_SYSTEM = "QponShareSystem";
    private static final String EVENT_FAVOURITES_ADD = "AddQponToFavourites";
    private static final String EVENT_FAVOURITES_REMOVE = "RemoveQponFromFavourites";

    private static final String EVENT_APP_ACTTIVE = "AppBecomeActive";
    private static final String EVENT_APP_BACKGROUND = "AppEnterBackground";
    private static final String EVENT_APP_TERMINATE = "AppTerminate";

    private static final String EVENT_REDEEM_QPON = "RedeemQpon";

    private static final String EVENT_PUSH_SHOW = "PushShow";
    private static final String EVENT_PUSH_OPEN = "PushOpen";
    private static final String EVENT_PUSH_RECEIVE = "PushReceive";

    /**
     * Boxed types are used so that any id a factory does not set stays null instead of 0.
     */
    Integer newspaperId;
    String date;
    String event;
    Integer companyId;
    Integer folderId;
    Integer qponId;
    Float time;
    String data;
    Long pushId;
    Integer placeId;

    /**
     * These are transient, so the raw millisecond marks stay out of serialized output. Only the
     * derived time field carries the duration.
     */
    transient long startTime;
    transient long endTime;

    /**
     * Converts the millisecond span to seconds as a float. With startTime 12000 and endTime 14500
     * the result is 2500 / 1000f = 2.5. Both marks must come from the same millisecond clock.
     */
    public void calculateTime() {
        time = (endTime - this.startTime) / 1000f;
    }

    public static StatsSingle getAppActive() {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_APP_ACTTIVE;
        return stats;
    }

    public static StatsSingle getAppBackground() {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_APP_BACKGROUND;
        return stats;
    }

    public static StatsSingle getAppTerminate() {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_APP_TERMINATE;
        return stats;
    }

    /**
     * The coupon's company must be set, because its id is read without a null check. Place and
     * folder are optional, and their ids stay null when absent. getFavouritesRemove,
     * getShareSystem and getShowSingleQpon fill the same fields the same way.
     */
    public static StatsSingle getFavouritesAdd(Qpon qpon) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_FAVOURITES_ADD;
        stats.qponId = qpon.getId();
        stats.companyId = qpon.getCompany().getId();
        if (qpon.getPlace() != null) {
            stats.placeId = qpon.getPlace().getId();
        }
        if (qpon.getFolder() != null) {
            stats.folderId = getFolderId(qpon);
        }

        return stats;
    }

    public static StatsSingle getFavouritesRemove(Qpon qpon) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_FAVOURITES_REMOVE;
        stats.qponId = qpon.getId();
        stats.companyId = qpon.getCompany().getId();
        if (qpon.getPlace() != null) {
            stats.placeId = qpon.getPlace().getId();
        }
        if (qpon.getFolder() != null) {
            stats.folderId = getFolderId(qpon);
        }

        return stats;
    }

    public static StatsSingle getShareSystem(Qpon qpon) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHARE_SYSTEM;
        stats.qponId = qpon.getId();
        stats.companyId = qpon.getCompany().getId();
        if (qpon.getPlace() != null) {
            stats.placeId = qpon.getPlace().getId();
        }
        if (qpon.getFolder() != null) {
            stats.folderId = getFolderId(qpon);
        }

        return stats;
    }

    public static StatsSingle getShowFolder(Folder folder) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_FOLDER;
        stats.folderId = folder.getId();
        return stats;
    }

    public static StatsSingle getShowSingleQpon(Qpon qpon) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_SINGLE_QPON;
        stats.qponId = qpon.getId();
        stats.companyId = qpon.getCompany().getId();
        if (qpon.getPlace() != null) {
            stats.placeId = qpon.getPlace().getId();
        }
        if (qpon.getFolder() != null) {
            stats.folderId = getFolderId(qpon);
        }

        return stats;
    }

    public static StatsSingle getShowStart() {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_START;

        return stats;
    }

    public static StatsSingle getShowClose() {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_CLOSE;

        return stats;
    }

    public static StatsSingle getShowDiscover() {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_DISCOVER;

        return stats;
    }

    public static StatsSingle getShowNewspapers() {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_NEWSPAPERS;

        return stats;
    }

    /**
     * Takes a primitive id, which is boxed into the field, so this event always carries a company
     * id.
     */
    public static StatsSingle getShowNewspapersFolder(int companyId) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_NEWSPAPERS_FOLDER;
        stats.companyId = companyId;

        return stats;
    }

    /**
     * Stores the caller's settings text unchanged in the data field. The event name here is a
     * literal, not one of the constants above.
     */
    public static StatsSingle getNotificationsSettings(String data) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = "NotificationsSettings";
        stats.data = data;

        return stats;
    }

    /**
     * The newspaper's company must be set. Both the company id and the newspaper id are recorded.
     */
    public static StatsSingle getShowNewspaper(Newspaper newspaper) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.event = EVENT_SHOW_NEWSPAPER;
        stats.companyId = newspaper.getCompany().getId();
        stats.newspaperId = newspaper.getId();

        return stats;
    }

    /**
     * Only the start mark is filled here. The time field stays null until endTime is set and
     * calculateTime runs.
     */
    public static StatsSingle getRedeemQpon(long startTime) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.startTime = startTime;
        stats.event = EVENT_REDEEM_QPON;

        return stats;
    }

    /**
     * Shared setup for the three push events. It stamps the date and push id but leaves event
     * null, so each public push factory must set it.
     */
    private static StatsSingle getPushCommon(Long id) {
        StatsSingle stats = new StatsSingle();
        stats.date = getCurrentTime();
        stats.pushId = id;

        return stats;
    }

    public static StatsSingle getPushReceive(Long id) {
        StatsSingle stats = getPushCommon(id);
        stats.event = EVENT_PUSH_RECEIVE;

        return stats;
    }

    public static StatsSingle getPushShow(Long id) {
        StatsSingle stats = getPushCommon(id);
        stats.event = EVENT_PUSH_SHOW;

        return stats;
    }

    public static StatsSingle getPushOpen(Long id) {
        StatsSingle stats = getPushCommon(id);
        stats.event = EVENT_PUSH_OPEN;

        return stats;
    }

    /**
     * Reads the folder id without a check; every caller tests getFolder for null first.
     */
    private static int getFolderId(Qpon qpon) {
        return qpon.getFolder().getId();
    }

    /**
     * A new formatter is built on each call, so no formatter object is shared between callers. The
     * device's default time zone is used; for example, 9:05:03 and 7 ms renders its time part as
     * 09:05:03.007.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime());
    }
}
