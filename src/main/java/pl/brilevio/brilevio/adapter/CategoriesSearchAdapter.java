/*
 * Lists search categories through the core BaseAdapter's row recycling: a row is inflated from
 * list_item_category_search, its icon and name views are found once into a Holder, and each bind
 * loads the icon with Picasso and sets the name. The list starts empty and is replaced by
 * setCategories.
 */
package pl.brilevio.brilevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartario.core.base.BaseAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.Category;

/**
 * Category list of the search screen: one row (icon and name) per category, so row positions are
 * the category list's indices.
 */
public class CategoriesSearchAdapter extends BaseAdapter {

    /**
     * Views looked up once per inflated row and kept in the row's tag for reuse.
     */
    private static class Holder {
        ImageView icon;
        TextView name;
    }

    private final Context _context;
    /**
     * Starts as an empty list, so before setCategories the count is 0 and no row is bound.
     */
    private List<Category> _categories = new ArrayList<>();

    public CategoriesSearchAdapter(Context context) {
        _context = context;
    }

    /**
     * Keeps the given list as it is; the caller notifies the change.
     */
    public void setCategories(List<Category> categories) {
        // The list is not copied, so later changes the caller makes to it also show once the
        // adapter is notified.
        _categories = categories;
    }

    @Override
    public int getCount() {
        return _categories.size();
    }

    @Override
    public Object getItem(int position) {
        return _categories.get(position);
    }

    @Override
    public View getInflatedRow(int position, ViewGroup parent) {
        // attachToRoot is false; the parent only gives layout params and the list adds the row.
        return LayoutInflater.from(_context).inflate(R.layout.list_item_category_search, parent, false);
    }

    @Override
    public Object getNewHolder(int position) {
        return new Holder();
    }

    @Override
    public void inflateHolder(Object yourHolder, View view, int position) {
        Holder holder = (Holder) yourHolder;
        holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
        holder.name = (TextView) view.findViewById(R.id.textViewName);
    }

    @Override
    public View setHolder(Object yourHolder, View view, ViewGroup parent, int position) {
        Holder holder = (Holder) yourHolder;
        Category category = _categories.get(position);
        // Picasso cancels an earlier load into the same ImageView, so a recycled row shows only
        // this category's icon.
        Picasso.with(_context).load(category.getIcon()).into(holder.icon);
        holder.name.setText(category.getName());
        return view;
    }
}
