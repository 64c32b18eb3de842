/*
 * Serializable data holder for a newspaper: its company, the image URLs of its pages, its validity
 * dates and its ribbon styling. All fields are read-only through getters. toString builds a
 * display title from a string resource and the two dates through Util.getNewspaperTitle.
 */
package pl.brilevio.brilevio.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.util.Util;

/**
 * A store newspaper; pages are the image URLs of its pages.
 */
public class Newspaper implements Serializable {
    private int id;
    private Company company;
    /**
     * getPages returns this list itself, not a copy, so changes made by a caller show up here.
     */
    private List<String> pages;
    private Date startDate;
    private Date endDate;
    private String image;
    private int imageWidth;
    private int imageHeight;
    private String ribbonText;
    private String ribbonColor;
    private String ribbonBorder;

    public int getId() {
        return id;
    }

    public Company getCompany() {
        return company;
    }

    public List<String> getPages() {
        return pages;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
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

    public String getRibbonText() {
        return ribbonText;
    }

    public String getRibbonColor() {
        return ribbonColor;
    }

    public String getRibbonBorder() {
        return ribbonBorder;
    }

    /**
     * The newspaper's title, as its reader shows it.
     */
    @Override
    public String toString() {
        // Reads the resource through the application singleton, so this needs
        // BrilevioApplication.getInstance() to be available. The text follows the string resource
        // chosen for the current configuration.
        return Util.getNewspaperTitle(BrilevioApplication.getInstance().getString(R.string.newspaper_action_bar_title),
                startDate, endDate);
    }
}
