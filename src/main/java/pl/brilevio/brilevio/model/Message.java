package pl.brilevio.brilevio.model;

/**
 * A server message for this app version (GET /messages).
 */
public class Message {
    private int id;
    private String title;
    private String text;
}
