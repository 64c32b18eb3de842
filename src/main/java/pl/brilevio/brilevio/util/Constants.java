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
     * Launches between one rating prompt and the next
     */
    public static final int BREAK_BETWEEN_LAUNCHES = 3;

    /**
     * Liczba uruchomień aplikacji, po której pokaże się pierwszy dialog do oceny
     */
    public static final int LAUNCHES_TO_RATE = 9;

}
