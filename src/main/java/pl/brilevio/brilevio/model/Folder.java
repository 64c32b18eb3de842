/*
 * Serializable, read-only data holder for a folder of qpons. Its raw int type maps to the nested
 * FolderType enum through getType.
 */
package pl.brilevio.brilevio.model;

import java.io.Serializable;

/**
 * A group of qpons; type is one of FolderType's ordinals, count is how many qpons it holds.
 */
public class Folder implements Serializable {

    /**
     * Declaration order fixes the ordinals: COMPANY 0, MALL 1, SPECIAL_EVENT 2, FOR_YOU 3.
     * Reordering or inserting constants changes which enum value each stored number maps to.
     */
    public enum FolderType {
        COMPANY, MALL, SPECIAL_EVENT, FOR_YOU;

        /**
         * Null for an unknown type.
         */
        public static FolderType getType(int type) {
            // The bounds check keeps values() from throwing ArrayIndexOutOfBoundsException. For
            // example, 2 gives SPECIAL_EVENT, while -1 or 4 give null.
            return type >= 0 && type < values().length ? values()[type] : null;
        }
    }

    private int id;
    /**
     * Kept as a raw number, not the enum; convert it with FolderType.getType.
     */
    private int type;
    private String title;
    private String logo;
    private String image;
    private int imageWidth;
    private int imageHeight;
    private int count;
    private String ribbonText;
    private String ribbonColor;
    private String ribbonBorder;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getLogo() {
        return logo;
    }

    public String getImage() {
        return image;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getCount() {
        return count;
    }

    public String getRibbonText() {
        return ribbonText;
    }

    public String getRibbonColor() {
        return ribbonColor;
    }

    public String getRibbonBorder() {
        return ribbonBorder;
    }
}
