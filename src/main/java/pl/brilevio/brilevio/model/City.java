/*
 * Data holder for a city and its coordinates; only the name can be changed after construction.
 */
package pl.brilevio.brilevio.model;

/**
 * A city from res/raw/cities; toString() is its name, for spinners.
 */
public class City {
    private int id;
    private String name;
    private double latitude;
    private double longitude;

    /**
     * Leaves every field at its default: id 0, name null, both coordinates 0.0.
     */
    public City() {
    }

    /**
     * Sets only the name; id and coordinates stay at their defaults.
     */
    public City(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns null when no name was ever set.
     */
    @Override
    public String toString() {
        return name;
    }
}
