/*
 * Serializable data holder for a company. Only subscribed has a setter; all other fields are read
 * through getters.
 */
package pl.brilevio.brilevio.model;

import java.io.Serializable;

/**
 * The company behind a qpon or a newspaper; count is how many newspapers it has.
 */
public class Company implements Serializable {
    private int id;
    private String name;
    private String logo;
    private int logoWidth;
    private int logoHeight;
    private String www;
    private int count;
    /**
     * The one mutable field, changed through setSubscribed.
     */
    private boolean subscribed;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public String getWWW() {
        return www;
    }

    public int getCount() {
        return count;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
