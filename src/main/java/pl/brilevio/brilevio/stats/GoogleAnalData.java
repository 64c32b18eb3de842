package pl.brilevio.brilevio.stats;

/**
 * One Google Analytics event; value is optional (the push id for push events).
 */
public class GoogleAnalData {
    String category;
    String action;
    String label;
    Long value;

    public GoogleAnalData(String category, String action, String label) {
        this(category, action, label, null);
    }

    public GoogleAnalData(String category, String action, String label, Long value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }
}
