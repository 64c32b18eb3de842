/*
 * Keeps an in-memory list of Qpon objects for the life of the process, shared through a lazily
 * created singleton. Nothing is removed and duplicates are kept. get returns the first match by id
 * or null, and contains relies on Qpon.equals.
 */
package pl.brilevio.brilevio.util;

import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.model.Qpon;

/**
 * Sesyjny UsedQponsSession uzytych kuponow (lista obiektow Qpon)
 */
public class UsedQponsSession {
    private static UsedQponsSession instance;
    private List<Qpon> usedQpons;

    private UsedQponsSession() {
        usedQpons = new ArrayList<>();
    }

    public void add(Qpon qpon) {
        usedQpons.add(qpon);
    }

    public Qpon get(int qponId) {
        for (Qpon qpon : usedQpons) {
            if (qpon.getId() == qponId) {
                return qpon;
            }
        }
        return null;
    }

    public boolean contains(Qpon qpon) {
        return usedQpons.contains(qpon);
    }

    public static UsedQponsSession getInstance() {
        if (instance == null) {
            instance = new UsedQponsSession();
        }
        return instance;
    }
}
