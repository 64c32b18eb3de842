/*
 * Shows brands in a grid through the core BaseAdapter's row recycling: a row is inflated from
 * list_item_brand and its logo, heart and name views are found once into a Holder; each bind then
 * loads the logo with Picasso, sets the name and picks the heart drawable. The data is a list
 * handed in by setBrands, which may be null.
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

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.Brand;

/**
 * Brand grid of BrandsActivity: logo, name and a heart showing whether the brand is liked.
 */
public class BrandsAdapter extends BaseAdapter {

    /**
     * Found once per inflated row and reused through the row's tag, so binding does no view
     * lookups.
     */
    private static class Holder {
        ImageView logo;
        ImageView liked;
        TextView name;
    }

    private final Context _context;
    /**
     * Null until setBrands is called, and after a failed load.
     */
    private List<Brand> _brands;

    public BrandsAdapter(Context context) {
        _context = context;
    }

    /**
     * Keeps the given list, so liked flags the activity changes in it show after
     * notifyDataSetChanged. A failed load gives null, shown as an empty grid.
     */
    public void setBrands(List<Brand> brands) {
        _brands = brands;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the grid asks for no rows to bind.
        return _brands == null ? 0 : _brands.size();
    }

    @Override
    public Object getItem(int position) {
        return _brands.get(position);
    }

    @Override
    public View getInflatedRow(int position, ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and the grid adds the row
        // itself.
        return LayoutInflater.from(_context).inflate(R.layout.list_item_brand, parent, false);
    }

    @Override
    public Object getNewHolder(int position) {
        return new Holder();
    }

    @Override
    public void inflateHolder(Object yourHolder, View view, int position) {
        Holder holder = (Holder) yourHolder;
        holder.logo = (ImageView) view.findViewById(R.id.imageViewBrandLogo);
        holder.liked = (ImageView) view.findViewById(R.id.imageViewBrandLiked);
        holder.name = (TextView) view.findViewById(R.id.textViewBrandName);
    }

    @Override
    public View setHolder(Object yourHolder, View view, ViewGroup parent, int position) {
        Holder holder = (Holder) yourHolder;
        Brand brand = _brands.get(position);
        // Picasso cancels any earlier request into the same ImageView, so a recycled row does not
        // end up with the previous brand's logo.
        Picasso.with(_context).load(brand.getLogo()).into(holder.logo);
        holder.name.setText(brand.getName());
        // Set on every bind, red when liked and gray otherwise, so a reused row never keeps the
        // last brand's heart.
        holder.liked.setImageResource(brand.getLiked() ? R.drawable.ic_action_heart_red : R.drawable.ic_action_heart_gray);
        return view;
    }
}
