/*
 * Bus message carrying a search query string; a null query, including from the no-argument
 * constructor, makes isEndOfSearch true.
 */
package pl.brilevio.brilevio.bus.event;

public class EventSearchQueryChanged {
    private String _query;

    public EventSearchQueryChanged(String query) {
        _query = query;
    }

    public EventSearchQueryChanged() {
    }

    public boolean isEndOfSearch() {
        return _query == null;
    }

    public String getQuery() {
        return _query;
    }

    public void setQuery(String query) {
        this._query = query;
    }
}
