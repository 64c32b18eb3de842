/*
 * Constant strings used as analytics labels in Google Analytics hits. The CATEGORY_ values serve
 * as event categories and screen names, and the ACTION_ values serve as event actions. Several
 * names share the same text. CATEGORY_QPON and ACTION_QPON are identical, and
 * ACTION_FAVOURITES_ADD equals CATEGORY_FAVOURITES, so a report cannot tell those pairs apart by
 * value.
 */
package pl.brilevio.brilevio.stats;

/**
 * Holds only static final strings; StatsManager reads them and also stores the CATEGORY_ ones in
 * its lastScreen field, so changing a value changes both screen names and later event categories.
 */
public class StatsConstants {

  public static final String CATEGORY_START = "Start";

  public static final String CATEGORY_CLOSE = "Blisko";
  public static final String ACTION_SHOW_FAVOURITES = "Ulubione Kupony";

  public static final String CATEGORY_DISCOVER = "Odkrywaj";
  public static final String CATEGORY_RATE_APP = "Oceń aplikację";
  public static final String ACTION_RATE_YES = "Tak";
  public static final String ACTION_RATE_NO = "Nie";

  public static final String CATEGORY_NEWSPAPERS = "Gazetki";
  public static final String ACTION_SHOW_NEWSPAPER = "Wyświetl gazetkę";

  public static final String CATEGORY_FAVOURITES = "Ulubione";

  public static final String CATEGORY_SEARCH = "Search";
  public static final String ACTION_SHOW_SEARCH = "Szukaj";
  public static final String ACTION_CATEGORY = "Kategorie";
  public static final String ACTION_FOLDER = "Firma";
  public static final String ACTION_SPECIAL = "Akcja";
  public static final String ACTION_FOR_YOU = "Dla Ciebie";
  public static final String ACTION_MALL = "Galeria";
  /**
   * Same text as ACTION_QPON, so an event and a screen using the two are indistinguishable in
   * reports.
   */
  public static final String CATEGORY_QPON = "Kupon";
  public static final String ACTION_QPON = "Kupon";
  public static final String ACTION_USE_QPON = "Odbierz kupon";
  public static final String ACTION_MAP = "Mapa";
  public static final String ACTION_SHARE = "Share";
  public static final String ACTION_FAVOURITES_ADD = "Ulubione";
  public static final String ACTION_FAVOURITES_REMOVE = "Usuń ulubione";
  public static final String ACTION_CHANGE_LOCATION = "Zmiana lokalizacji";
  public static final String ACTION_NEWSPAPER = "Gazetka";
  public static final String CATEGORY_PUSH_RECEIVE = "Otrzymanie push";
  public static final String CATEGORY_PUSH_SHOW = "Wyświetlenie Push";
  public static final String CATEGORY_PUSH_OPEN = "Otworzenie Push";


}
