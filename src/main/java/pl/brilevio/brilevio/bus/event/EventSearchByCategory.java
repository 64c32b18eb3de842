/*
 * Bus message carrying a Category to search by; a null category, passed in or set later, makes
 * isEndOfSearch report true.
 */
package pl.brilevio.brilevio.bus.event;

import pl.brilevio.brilevio.model.Category;

public class EventSearchByCategory {
    private Category _category;

    public EventSearchByCategory(Category category) {
        this._category = category;
    }

    public Category getCategory() {
        return _category;
    }

    public void setCategory(Category category) {
        this._category = category;
    }

    public boolean isEndOfSearch() {
        return _category == null;
    }
}
