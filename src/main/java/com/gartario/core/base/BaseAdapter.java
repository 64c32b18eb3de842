/*
 * android.widget.BaseAdapter whose getView goes through ViewHolderAdapterHelper; subclasses give
 * the count, the items and the four row/holder steps. Item ids are the positions.
 */
package com.gartario.core.base;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseAdapter extends android.widget.BaseAdapter implements ViewHolderAdapterHelper.Adapter {

    private final ViewHolderAdapterHelper _helper = new ViewHolderAdapterHelper(this);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return _helper.getView(position, convertView, parent);
    }
}
