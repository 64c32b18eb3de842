/*
 * Keeps the liked coupons in one process-wide list and mirrors it to shared preferences. The list
 * is stored as JSON alongside an MD5 digest of that JSON plus a fixed suffix. add and remove
 * change the list only when membership actually changes; they then save and record a stats event.
 * load accepts stored data only when its digest still matches.
 */
package pl.brilevio.brilevio.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.util.SharedPreferencesManager;
import pl.brilevio.brilevio.util.UtilHash;

public class FavouritesManager {

    private final static FavouritesManager _instance = new FavouritesManager();
    public static FavouritesManager getInstance() {
        return _instance;
    }

    /**
     * List.contains decides membership, so the liked check depends on how Qpon defines equals.
     */
    private List<Qpon> _qpons = new ArrayList<Qpon>();
    private FavouritesManager() {}


    public void add(Qpon qpon) {
        if (!isLiked(qpon)) {
            _qpons.add(qpon);
            save();
            StatsManager.getInstance().add(StatsType.CLICK_FAVOURITES_ADD, qpon);
        }
        // The flag is set even when the coupon was already in the list, which keeps the object's
        // flag in step with the list.
        qpon.setLiked(true);
    }

    public boolean isLiked(Qpon qpon) {
        return _qpons.contains(qpon);
    }

    /**
     * Returns the internal list itself, so changes made through it bypass save and stats.
     */
    public List<Qpon> getAll() {
        return _qpons;
    }

    public void remove(Qpon qpon) {
        if (isLiked(qpon)) {
            _qpons.remove(qpon);
            save();
            StatsManager.getInstance().add(StatsType.CLICK_FAVOURITES_REMOVE, qpon);
        }
        qpon.setLiked(false);
    }
    @Deprecated
    public void setQponsFromAPI(List<Qpon> favoritesQpons) {
    }

    public void switchQpon(Qpon qpon) {
        // Decides by the coupon's own liked flag, not by list membership.
        if(qpon.isLiked()) {
            remove(qpon);
        } else {
            add(qpon);
        }

    }
    private void addQpons(List<Qpon> qpons) {
        for (Qpon qpon : qpons) {
            if (!_qpons.contains(qpon))
                _qpons.add(qpon);
        }
    }

    /**
     * Returns false only on a digest mismatch, leaving the list untouched. A missing digest or
     * missing JSON counts as success with nothing loaded. Loaded coupons are merged into the
     * current list, skipping duplicates, rather than replacing it.
     */
    public boolean load() {
        String hash = SharedPreferencesManager.getHash(".favorites");
        if (hash != null) {
            String json = SharedPreferencesManager.getFavoritesQpons();

            if (json != null) {
                String computedHash = UtilHash.md5(json + "HASH_SALT_PLACEHOLDER");
                if (!hash.equals(computedHash)) {
                    return false;
                }
                Type typeOfQpons = new TypeToken<ArrayList<Qpon>>(){}.getType();
                Gson gson = new GsonBuilder().create();
                ArrayList<Qpon> qpons = gson.fromJson(json, typeOfQpons);
                addQpons(qpons);

            }
        }
        return true;
    }

    public void save() {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(_qpons);

        // Must use the same suffix as load, or every later load fails its digest check.
        String hash = UtilHash.md5(json + "HASH_SALT_PLACEHOLDER");

        SharedPreferencesManager.saveFavoritesQpons(json);
        SharedPreferencesManager.saveHash(".favorites", hash);
    }
}
