/*
 * Data holder for a brand. Only liked can change after the object is filled; id, name and logo
 * have getters only.
 */
package pl.brilevio.brilevio.model;

public class Brand {
    private int id;
    private String name;
    private String logo;
    private boolean liked;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
