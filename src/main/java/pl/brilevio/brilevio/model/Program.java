/*
 * Serializable, read-only data holder for a program: partner id, name, subtitle, description,
 * logo, a background image with its width and height, a web address and a registration flag.
 */
package pl.brilevio.brilevio.model;

import java.io.Serializable;

public class Program implements Serializable {
    private String partnerId;
    private String name;
    private String subtitle;
    private String description;
    private String logo;
    private String background;
    private int backgroundWidth;
    private int backgroundHeight;
    private String www;
    /**
     * Has no setter, so the registration state changes only when the object is filled again.
     */
    private boolean registered;

    public String getPartnerId() {
        return partnerId;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getBackground() {
        return background;
    }

    public int getBackgroundWidth() {
        return backgroundWidth;
    }

    public int getBackgroundHeight() {
        return backgroundHeight;
    }

    public String getWww() {
        return www;
    }

    public boolean isRegistered() {
        return registered;
    }
}
