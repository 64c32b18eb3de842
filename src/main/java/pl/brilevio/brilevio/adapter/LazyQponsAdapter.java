/*
 * Adds one trailing row to QponsAdapter that shows a loading indicator while more data is fetched.
 * getCount reports the real items plus one. The last position returns a null item, view type 1 and
 * the loading view, while earlier positions defer to QponsAdapter. Callers switch the indicator
 * with setIsLoading and read the count without the extra row from getRealDataCount.
 */
package pl.brilevio.brilevio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.brilevio.brilevio.R;

public class LazyQponsAdapter extends QponsAdapter {

    public static final String TAG = LazyQponsAdapter.class.getSimpleName();

    private int _isLoading = 0;

    public LazyQponsAdapter(QponsAdapter.OnGetColumnWidthListener listener) {
        super(listener);
    }

    public void setIsLoading(boolean isLoading) {
        _isLoading = isLoading ? 1 : 0;
    }

    public int getRealDataCount() {
        return super.getCount();
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // With 5 real items getCount is 6, so position 5 is the loading row and yields null.
        return position + 1 >= getCount() ? null : super.getItem(position);
    }

    public boolean isLoading() {
        return _isLoading != 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position + 1 >= getCount() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position + 1 < getCount()) {
            convertView = super.getView(position, convertView, parent);
        } else {
            // A recycled view carrying R.id.loadingView is already the loading layout and is
            // reused as it is.
            if (convertView != null && convertView.getId() == R.id.loadingView) {
                // no need to inflate
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view, parent, false);
                // Tagging the new view lets a later call recognise it when it is recycled.
                convertView.setId(R.id.loadingView);
            }
            if (isLoading()) {
                convertView.setVisibility(View.VISIBLE);
            } else {
                convertView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
}
