/*
 * Binds navigation-drawer entries to rows holding a text label and an icon drawn as a glyph in a
 * symbol font. Rows are always inflated from row_drawer_list; the constructor's layout id only
 * goes to ArrayAdapter. Fonts are applied only when a row is first inflated, and recycled rows
 * keep them.
 */
package open.menthal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import open.menthal.R;
import open.menthal.models.DrawerItem;
import open.menthal.utils.FontsUtils;

import timber.log.Timber;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    private Context mContext;
    private List<DrawerItem> drawerItems;


    public DrawerAdapter(Context context, int layoutResourceId, List<DrawerItem> items) {
        super(context, layoutResourceId, items);
        this.mContext = context;
        // This is the same list handed to ArrayAdapter, so both read the same elements.
        this.drawerItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        try {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ViewHolder holder;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.row_drawer_list, parent, false);

                holder = new ViewHolder();
                holder.category = rowView.findViewById(R.id.categoryName);
                holder.category.setTypeface(FontsUtils.LATO_LIGHT(getContext()));
                holder.icon = rowView.findViewById(R.id.iconView);
                holder.icon.setTypeface(FontsUtils.SYMBOL_FONT(getContext()));
                rowView.setTag(holder);

            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            holder.category.setText(drawerItems.get(position).getName());
            // The icon text comes out as a glyph because of the symbol font set when the row was
            // inflated.
            holder.icon.setText(drawerItems.get(position).getIcon());
        } catch (NullPointerException e) {
            Timber.e("NullPointerException " + e.getMessage());
        }
        return rowView;
    }

    private static class ViewHolder {

        TextView category;
        TextView icon;

    }

}
