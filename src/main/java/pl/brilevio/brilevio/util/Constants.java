package pl.brilevio.brilevio.util;

public class Constants {

    /**
     * Liczba przedmiotów na stronę
     */
    public static final int ITEMS_PER_PAGE = 20;

    /**
     * Brak rzeczywistej wartości
     */
    public static final int UNDEFINED = -1;

    /**
     * Not read by any code shown here; it is kept beside LAUNCHES_TO_RATE as a launch count.
     */
    public static final int BREAK_BETWEEN_LAUNCHES = 3;

    /**
     * Liczba uruchomień aplikacji, po której pokaże się pierwszy dialog do oceny
     */
    public static final int LAUNCHES_TO_RATE = 9;

}
