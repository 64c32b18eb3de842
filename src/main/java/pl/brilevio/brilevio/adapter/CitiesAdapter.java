/*
 * Lists cities for a picker with a "my location" entry always first, and narrows the list by a
 * typed prefix that ignores case and accents. The constructor copies the given cities, puts that
 * entry at index 0 and keeps the full list in _citiesFull, while _cities holds what is shown now.
 * ArrayFilter matches on the filter thread against a normalized name list that runs parallel to
 * the full list. publishResults then swaps _cities and notifies the view. The BaseAdapter hooks
 * below inflate rows and bind holders, and only row 0 shows the location icon.
 */
package pl.brilevio.brilevio.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.gartario.core.base.BaseAdapter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.City;

public class CitiesAdapter extends BaseAdapter implements Filterable {

    private static class Holder {
        TextView textView;
        View icon;
    }

    private final Context _context;
    /**
     * Read by getCount, getItem and setHolder; publishResults replaces it with each filter result.
     */
    private ArrayList<City> _cities;
    /**
     * The unfiltered list, with the location entry at index 0; every filter pass starts from a
     * copy of it.
     */
    private ArrayList<City> _citiesFull;
    /**
     * Lowercased, pattern-normalized names at the same indices as _citiesFull; it stays null until
     * the first filter with a non-empty prefix builds it.
     */
    private ArrayList<String> _citiesNormalized;
    private Filter _filter = new ArrayFilter();
    /**
     * Guards the copies of the source lists and the lazy build of _citiesNormalized, because
     * filtering runs off the UI thread.
     */
    private final Object _lock = new Object();

    public CitiesAdapter(Context context, List<City> cities) {
        _context = context;
        _cities = new ArrayList<>(cities);

        // setHolder relies on the location entry being at index 0 to show the icon on the first
        // row only.
        _cities.add(0, new City(_context.getString(R.string.my_location)));
        _citiesFull = new ArrayList<>(_cities);
    }

    @Override
    public Filter getFilter() {
        return _filter;
    }

    @Override
    public View getInflatedRow(int position, ViewGroup parent) {
        return LayoutInflater.from(_context).inflate(R.layout.list_item_city, parent, false);
    }

    @Override
    public Object getNewHolder(int position) {
        return new Holder();
    }

    @Override
    public View setHolder(Object yourHolder, View convertView, ViewGroup parent, int position) {
        Holder holder = (Holder) yourHolder;
        // Both branches set visibility because a recycled row may still carry the other state.
        if (position == 0) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.textView.setText(_cities.get(position).getName());
        return convertView;
    }

    @Override
    public void inflateHolder(Object yourHolder, View convertView, int position) {
        Holder holder = (Holder) yourHolder;
        holder.icon = convertView.findViewById(R.id.imageViewIcon);
        holder.textView = (TextView) convertView.findViewById(R.id.city_name);
    }

    @Override
    public int getCount() {
        return _cities.size();
    }

    @Override
    public Object getItem(int position) {
        return _cities.get(position);
    }

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix. Each item that does not start with the supplied prefix
     * is removed from the list.</p>
     */
    private class ArrayFilter extends Filter {

        /**
         * Reused by every normalize call so that no buffer is made per name; its content is valid
         * only until the next call.
         */
        private StringBuilder _builder = new StringBuilder(64);
        /**
         * Each pair maps one accented character to the plain letter that normalize writes in its
         * place.
         */
        private final Pair<String, String>[] _patterns = new Pair[] {
                new Pair<>("\u0119", "e"),
                new Pair<>("\u0119", "e"),
                new Pair<>("\u00F3", "o"),
                new Pair<>("\u0105", "a"),
                new Pair<>("\u015B", "s"),
                new Pair<>("\u0142", "l"),
                new Pair<>("\u017C", "z"),
                new Pair<>("\u017A", "z"),
                new Pair<>("\u0107", "c"),
                new Pair<>("\u0144", "n")
        };

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // A null or empty prefix restores a full copy, location entry included.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<City> list;
                synchronized (_lock) {
                    list = new ArrayList<>(_citiesFull);
                }
                results.values = list;
                results.count = list.size();
            } else {
                synchronized (_lock) {
                    // Built once, under the lock, so two filter passes don't both build it.
                    if (_citiesNormalized == null) {
                        initNormalized();
                    }
                }
                // The prefix is lowercased, decomposed to NFD and stripped of combining marks
                // before the pattern pass, so an accented letter and its plain form select the
                // same names.
                String prefixString = prefix.toString().toLowerCase();
                prefixString = Normalizer.normalize(prefixString, Normalizer.Form.NFD);
                prefixString = prefixString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                prefixString = normalize(_builder, prefixString, _patterns);

                final ArrayList<City> values;
                final ArrayList<String> valuesNormalized;
                synchronized (_lock) {
                    values = new ArrayList<>(_citiesFull);
                    valuesNormalized = new ArrayList<>(_citiesNormalized);
                }
                final ArrayList<City> newValues = new ArrayList<>();
                // The location entry is added fresh at the top of each result. Its normalized name
                // was blanked, so a prefix such as "kr" never matches index 0 and the entry
                // appears only once.
                newValues.add(new City(_context.getString(R.string.my_location)));
                final int count = values.size();
                for (int i = 0; i < count; i++) {
                    final String cityNameNormalized = valuesNormalized.get(i);
                    final City city = values.get(i);

                    if (cityNameNormalized.startsWith(prefixString)) {
                        newValues.add(city);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            _cities = (ArrayList<City>) results.values;
            // A zero count invalidates the view instead of refreshing it.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        private void initNormalized() {
            _citiesNormalized = new ArrayList<>(_cities.size());
            for (City city : _cities) {
                _citiesNormalized.add(normalize(_builder, city.getName(), _patterns));
            }
            // Blanks the location entry's name so that no non-empty prefix can match it in the
            // filter loop.
            _citiesNormalized.set(0, "");
        }

        private String normalize(StringBuilder builder, String string, Pair<String, String>[] patterns) {
            builder.setLength(0);
            builder.append(string.toLowerCase());
            for (Pair<String, String> pattern : patterns) {
                String from = pattern.first;
                String to = pattern.second;
                int fromLength = from.length();
                int toLength = to.length();
                // Searching resumes after the inserted text, so a replacement is never matched
                // again. For example, a one-character match at index 3 replaced by "e" continues
                // the search from index 4.
                for (int index = builder.indexOf(from, 0); index != -1; index = builder.indexOf(from, index)) {
                    builder.replace(index, index + fromLength, to);
                    index += toLength;
                }
            }
            return builder.toString();
        }
    }
}
