/*
 * Serializable coupon holder with two derived views, isFolder and getCombinedTitle. The id is its
 * only identity: equals and hashCode ignore every other field. That includes the mutable liked
 * flag and the use response, so changing either keeps a qpon in the same hash bucket.
 */
package pl.brilevio.brilevio.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A coupon. authorize is the redemption type (QponActivityHelper.TYPE_*), time the seconds a
 * time-limited qpon stays valid, limit / limitPerUser 0 for none. Equal by id.
 */
public class Qpon implements Serializable {
    private int id;
    private Company company;
    private Folder folder;
    private Place place;
    private String title;
    private String title2;
    private String description;
    private String restrictions;
    private String image;
    private int imageWidth;
    private int imageHeight;
    private String imageAfterRedemption;
    private int imageAfterRedemptionWidth;
    private int imageAfterRedemptionHeight;
    private String logoUrl;
    private Date endDate;
    private int authorize;
    private String barcodeType;
    private String code;
    private String redemptionText;
    private String trackingUrl;
    private int limit;
    private int limitPerUser;
    private boolean timelimited;
    private int time;
    /**
     * Only liked and useQponResponse have setters; every other field is read-only.
     */
    private boolean liked;
    private String ribbonText;
    private String ribbonColor;
    private String ribbonBorder;
    /**
     * Attached after creation through setUseQponResponse and ignored by equals and hashCode.
     */
    private UseQponResponse useQponResponse;

    public int getId() {
        return id;
    }

    public Company getCompany() {
        return company;
    }

    public Folder getFolder() {
        return folder;
    }

    /**
     * A folder counts only when it holds more than one qpon. For example, count 3 gives true,
     * while count 1, count 0 or a null folder give false.
     */
    public boolean isFolder() {
        return folder != null && folder.getCount() > 1;
    }

    public Place getPlace() {
        return place;
    }

    public String getTitle() {
        return title;
    }

    public String getTitle2() {
        return title2;
    }

    public String getCombinedTitle() {
        // A null or empty title2 returns title alone; otherwise the two are joined with one space,
        // e.g. "20%" and "off shoes" give "20% off shoes".
        return title2 == null || title2.isEmpty() ? title : title + " " + title2;
    }

    public String getDescription() {
        return description;
    }

    public String getRestrictions() {
        return restrictions;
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

    public String getImageAfterRedemption() {
        return imageAfterRedemption;
    }

    public int getImageAfterRedemptionWidth() {
        return imageAfterRedemptionWidth;
    }

    public int getImageAfterRedemptionHeight() {
        return imageAfterRedemptionHeight;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getAuthorize() {
        return authorize;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public String getCode() {
        return code;
    }

    public String getRedemptionText() {
        return redemptionText;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public int getLimit() {
        return limit;
    }

    public int getLimitPerUser() {
        return limitPerUser;
    }

    public boolean isTimelimited() {
        return timelimited;
    }

    public int getTime() {
        return time;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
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

    public UseQponResponse getUseQponResponse() {
        return useQponResponse;
    }

    public void setUseQponResponse(UseQponResponse useQponResponse) {
        this.useQponResponse = useQponResponse;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null, and a subclass with the same id compares equal.
        return o instanceof Qpon && ((Qpon) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which matches equals.
        return id;
    }
}
