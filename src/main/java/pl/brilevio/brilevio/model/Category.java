/*
 * Read-only data holder for a category: id, name and icon, with getters and no setters.
 */
package pl.brilevio.brilevio.model;

public class Category {
    private int id;
    private String name;
    private String icon;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
