/*
 * Callback for a loaded category list, plus the shared error callback.
 */
package pl.brilevio.brilevio.async.listeners;

import java.util.List;

import pl.brilevio.brilevio.model.Category;

public interface ICategoriesListener extends IBaseAsyncTaskListener {
	void onCategoriesLoaded(List<Category> categories);
}
