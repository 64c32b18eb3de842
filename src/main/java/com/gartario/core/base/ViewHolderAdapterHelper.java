/*
 * Row recycling for list adapters: a new row is inflated and given a holder (kept as the row's
 * tag) only when there is no view to reuse; a reused row brings its holder back from the tag. The
 * adapter then binds the position through setHolder, which may return another view.
 */
package com.gartario.core.base;

import android.view.View;
import android.view.ViewGroup;

public class ViewHolderAdapterHelper {

    public interface Adapter {
        View getInflatedRow(int position, ViewGroup parent);

        Object getNewHolder(int position);

        void inflateHolder(Object yourHolder, View view, int position);

        View setHolder(Object yourHolder, View view, ViewGroup parent, int position);
    }

    private final Adapter _adapter;

    public ViewHolderAdapterHelper(Adapter adapter) {
        _adapter = adapter;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Object holder;
        if (convertView == null) {
            convertView = _adapter.getInflatedRow(position, parent);
            holder = _adapter.getNewHolder(position);
            _adapter.inflateHolder(holder, convertView, position);
            convertView.setTag(holder);
        } else {
            holder = convertView.getTag();
        }
        return _adapter.setHolder(holder, convertView, parent, position);
    }
}
