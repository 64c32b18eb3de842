/*
 * Lists newspapers in a grid through ViewHolderAdapterHelper, filling its row callbacks and using
 * QponsListAdapterCommon for logo, footer style, image scaling and ribbon. Before the first row is
 * inflated, the column width comes from the listener and is stored in the common helper. A company
 * with more than one newspaper becomes a folder row while logos are shown; otherwise the footer
 * shows the company and the validity dates.
 */
package pl.brilevio.brilevio.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartario.core.base.ViewHolderAdapterHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.util.RibbonView;
import pl.brilevio.brilevio.util.Util;

public class RefactoredNewspapersAdapter extends BaseAdapter implements ViewHolderAdapterHelper.Adapter {
    public static final String TAG = RefactoredNewspapersAdapter.class.getSimpleName();
    private int _itemWidth = 0;
    /**
     * Filled by addNewspapers and emptied by clear; positions index straight into it.
     */
    private ArrayList<Newspaper> _newspapers = new ArrayList<Newspaper>(32);
    private QponsAdapter.OnGetColumnWidthListener _listener;
    private ViewHolderAdapterHelper _helper;

    private QponsListAdapterCommon _common;

    /**
     * Loaded once by the first constructor call and shared by all instances.
     */
    private static String TEXT_NEWSPAPERS_COUNT;
    private static String TEXT_EXPIRATION_DATE_FROM;
    private static String TEXT_TO;

    public RefactoredNewspapersAdapter(final QponsAdapter.OnGetColumnWidthListener listener) {
        _common = new QponsListAdapterCommon();
        _listener = listener;
        _helper = new ViewHolderAdapterHelper(this);

        if (TEXT_NEWSPAPERS_COUNT == null) {
            TEXT_NEWSPAPERS_COUNT = BrilevioApplication.getInstance().getResources().getString(R.string.newspapers_folder_count_label);
            TEXT_EXPIRATION_DATE_FROM = BrilevioApplication.getInstance().getResources().getString(R.string.newspapers_folder_scope_label);
            TEXT_TO = BrilevioApplication.getInstance().getResources().getString(R.string.newspapers_folder_scope_label_2);
        }
    }

    /**
     * Also decides whether multi-newspaper companies appear as folder rows, since setHolder checks
     * this flag.
     */
    public void showCompanyLogo(boolean show) {
        _common.getConfig().showCompanyImage = show;
    }

    @Override
    public int getCount() {
        return _newspapers.size();
    }

    public void clear() {
        _newspapers.clear();
    }

    @Override
    public Object getItem(int position) {
        return _newspapers.get(position);
    }

    public void addNewspapers(List<Newspaper> newspapers) {
        _newspapers.addAll(newspapers);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return _helper.getView(position, convertView, parent);
    }

    @Override
    public View getInflatedRow(int position, ViewGroup parent) {
        // The width is asked for until a positive value is stored; once measured, the listener
        // reference is dropped on the next inflation.
        if (!_common.isWidthMeasured()) {
            _common.setItemWidth(_listener.getColumntWidth());
        } else {
            _listener = null;
        }

        return LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_main, parent, false);
    }

    @Override
    public Object getNewHolder(int position) {
        return new Holder();
    }

    @Override
    public View setHolder(Object yourHolder, View view, ViewGroup parent, int position) {
        Holder holder = (Holder) yourHolder;
        Context context = holder.imageViewCompanyLogo.getContext();

        Newspaper newspaper = _newspapers.get(position);

        _common.prepareLogo(holder.imageViewCompanyLogo, newspaper.getCompany().getLogo(), newspaper.getCompany()
                .getLogoWidth(), newspaper.getCompany().getLogoHeight());

        int count = newspaper.getCompany().getCount();
        // Example: count 3 with logos shown gives a folder row whose footer reads the count label,
        // a space and "3"; count 1, or logos hidden, gives a data row.
        boolean isFolder = count > 1 && _common.getConfig().showCompanyImage;

        if (isFolder) {
            // The is_folder tag on the row view records which kind of row it is.
            view.setTag(R.id.is_folder, true);

            StringBuilder builder = _common.getBuilder();
            builder.setLength(0);

            builder.append(TEXT_NEWSPAPERS_COUNT).append(" ").append(count);

            _common.prepareTextForFolder(holder.textViewFooter);
            holder.textViewFooter.setText(builder.toString());
        } else {
            view.setTag(R.id.is_folder, false);

            _common.prepareTextForData(holder.textViewFooter);
            holder.textViewFooter.setText(getFooterSpannadText(newspaper));
        }

        // Height scales with the measured item width, e.g. width 300 and a 400x600 image gives 450
        // px.
        holder.imageViewQpon.getLayoutParams().height = _common.calculateImageHeight(newspaper.getImageWidth(), newspaper.getImageHeight());
        Picasso.with(context).load(newspaper.getImage()).placeholder(null).into(holder.imageViewQpon);
        _common.prepareRibbonView(holder.ribbonView, newspaper.getRibbonText(), newspaper.getRibbonColor(), newspaper.getRibbonBorder());

        return view;
    }

    @Override
    public void inflateHolder(Object yourHolder, View view, int position) {
        Holder holder = (Holder) yourHolder;
        holder.imageViewQpon = (ImageView) view.findViewById(R.id.imageViewImage);
        holder.imageViewCompanyLogo = (ImageView) view.findViewById(R.id.imageViewCompanyLogo);
        holder.ribbonView = (RibbonView) view.findViewById(R.id.ribbon);
        holder.textViewFooter = (TextView) view.findViewById(R.id.textViewFooter);
    }

    private Spanned getFooterSpannadText(Newspaper newspaper) {
        // Reuses the common helper's shared builder; it is reset here and turned into a String
        // before returning.
        StringBuilder b = _common.getBuilder();
        b.setLength(0);

        if (_common.getConfig().showCompanyImage) {
            b.append("<B>");
            b.append(newspaper.getCompany().getName());
            b.append("</B><BR>");
        }

        // Reads "from" label, short start date, "to" label, short end date, after the bold company
        // name when logos show.
        b.append(TEXT_EXPIRATION_DATE_FROM).append(" ").append(Util.getShortDate(newspaper.getStartDate()));
        b.append(" ").append(TEXT_TO).append(" ").append(Util.getShortDate(newspaper.getEndDate()));

        return Html.fromHtml(b.toString());
    }

    private static class Holder {
        public Newspaper newspaper;
        public ImageView imageViewCompanyLogo;
        public ImageView imageViewQpon;
        public RibbonView ribbonView;
        public TextView textViewFooter;
    }
}
