package it.valrador.pizzaboyscpro;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter whose rows show the item's icon beside its name.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<RowWithIconItem> {

    public ArrayAdapterWithIcon(Context context, int resource, List<RowWithIconItem> items) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        RowWithIconItem item = getItem(position);
        BitmapDrawable icon = item.getIcon() == null ? null : new BitmapDrawable(getContext().getResources(), item.getIcon());
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        textView.setCompoundDrawablePadding(16);
        return textView;
    }
}
