/*
 * Shows program logos in a list. Each row's height is a fixed ratio of the screen width, and a row
 * is dimmed and shows an activate button when its program is not registered. The height is
 * computed once, on the first getView, from the screen width less a gap on each side, and every
 * bind applies it to the row's holder. Picasso loads each logo into the row's image view, and
 * setPrograms swaps the backing list.
 */
package pl.brilevio.brilevio.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.Program;
import pl.brilevio.brilevio.util.Util;

public class ProgramsAdapter extends BaseAdapter {

    private static final float HOLDER_RATIO = 0.546875f;
    private Context context;
    private List<Program> programs;
    /**
     * Only tested for null, to run the size calculation once.
     */
    private ViewGroup parentView;    // for holder height calculations
    private int holderHeight;
    private int holderWidth;

    public ProgramsAdapter(Context context, List<Program> programs) {
        this.context = context;
        this.programs = programs;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for rows.
        return programs == null ? 0 : programs.size();
    }

    @Override
    public Program getItem(int position) {
        return programs == null ? null : programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (parentView == null) {
            parentView = parent;
            calculateHolderSize();
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_program, parent, false);
        }

        View holder = convertView.findViewById(R.id.program_holder);
        // Set on every bind, because every row shares the single height computed earlier.
        holder.getLayoutParams().height = holderHeight;

        ImageView imageView = (ImageView) convertView.findViewById(R.id.program_logo);
        Picasso.with(context).load(programs.get(position).getLogo()).into(imageView);

        // Both branches set the button and the alpha, so a recycled row never keeps the previous
        // program's state.
        if (programs.get(position).isRegistered()) {
            convertView.findViewById(R.id.program_activate_button).setVisibility(View.GONE);
            // View.setAlpha exists only from API level 11, so older devices keep the logo at full
            // opacity.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                convertView.findViewById(R.id.program_logo).setAlpha(1f);
            }
        } else {
            convertView.findViewById(R.id.program_activate_button).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                convertView.findViewById(R.id.program_logo).setAlpha(0.4f);
            }
        }

        return convertView;
    }

    private void calculateHolderSize() {
        int screenWidth = Util.getScreenSize().x;
        int gap = context.getResources().getDimensionPixelSize(R.dimen.gap);
        // For example, a 720 px screen with a 16 px gap gives holderWidth = 688 and holderHeight =
        // (int)(688 * 0.546875) = 376.
        holderWidth = screenWidth - 2 * gap;
        holderHeight = (int) (holderWidth * HOLDER_RATIO);
    }

    /**
     * Does not call notifyDataSetChanged; the caller must call it for the list to show the new
     * data.
     */
    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }
}
