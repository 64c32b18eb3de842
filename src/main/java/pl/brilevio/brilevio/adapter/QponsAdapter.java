package pl.brilevio.brilevio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gartario.core.base.ViewHolderAdapterHelper;

import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.model.Qpon;

/**
 * Qpon grid adapter. Each row is bound through QponsListAdapterCommon as a qpon, a folder or a
 * special (event) folder. Row creation and holder reuse go through ViewHolderAdapterHelper.
 */
public class QponsAdapter extends BaseAdapter implements ViewHolderAdapterHelper.Adapter {

    public static final String TAG = QponsAdapter.class.getSimpleName();

    /**
     * Gives the list's column width; 0 while the list has not been measured yet.
     */
    public interface OnGetColumnWidthListener {
        int getColumntWidth();
    }

    private ArrayList<Qpon> _qpons = new ArrayList<Qpon>(32);
    private OnGetColumnWidthListener _listener;
    private ViewHolderAdapterHelper _helper;

    private QponsListAdapterCommon _common;

    public QponsAdapter(OnGetColumnWidthListener listener) {
        _common = new QponsListAdapterCommon();
        _listener = listener;
        _helper = new ViewHolderAdapterHelper(this);
    }

    public QponsListAdapterCommon.Config getConfig() {
        return _common.getConfig();
    }

    @Override
    public int getCount() {
        return _qpons.size();
    }

    @Override
    public Object getItem(int position) {
        return _qpons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The qpons are copied, so later changes to the caller's list (such as the live favourites)
     * do not reach the adapter. Like clear and update, this does not notify observers.
     */
    public void addQpons(List<Qpon> qpons) {
        _qpons.addAll(qpons);
    }

    public void clear() {
        _qpons.clear();
    }

    /**
     * Replaces all items, as after a refresh.
     */
    public void update(List<Qpon> qpons) {
        _qpons.clear();
        _qpons.addAll(qpons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return _helper.getView(position, convertView, parent);
    }

    @Override
    public View getInflatedRow(int position, ViewGroup parent) {
        // As in RefactoredNewspapersAdapter: the width is asked for until a positive one is
        // stored, then the listener is dropped.
        if (!_common.isWidthMeasured()) {
            _common.setItemWidth(_listener.getColumntWidth());
        } else {
            _listener = null;
        }

        return LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_main, parent, false);
    }

    @Override
    public Object getNewHolder(int position) {
        return new QponsListAdapterCommon.Holder();
    }

    @Override
    public void inflateHolder(Object yourHolder, View view, int position) {
        ((QponsListAdapterCommon.Holder) yourHolder).inflate(view);
    }

    @Override
    public View setHolder(Object yourHolder, View view, ViewGroup parent, int position) {
        QponsListAdapterCommon.Holder holder = (QponsListAdapterCommon.Holder) yourHolder;
        Qpon qpon = _qpons.get(position);

        // As in QponClickListener, only a folder holding more than one qpon is a folder row;
        // otherwise the qpon itself is shown.
        if (qpon.isFolder()) {
            if (Folder.FolderType.getType(qpon.getFolder().getType()) == Folder.FolderType.SPECIAL_EVENT) {
                _common.prepareSpecialFolderView(qpon, holder);
            } else {
                _common.prepareFolderView(qpon, holder);
            }
        } else {
            _common.prepareQponView(qpon, holder);
        }

        return view;
    }
}
