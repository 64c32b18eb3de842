/*
 * Three coupon list kinds, NEWEST, CLOSE and CATEGORY, carrying no data.
 */
package pl.brilevio.brilevio.util;

public enum QponListType {
    NEWEST,
    CLOSE,
    CATEGORY
}
