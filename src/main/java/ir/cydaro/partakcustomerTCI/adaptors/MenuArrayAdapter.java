/*
 * Wraps the platform's one-line list row, whose view is a single TextView, and sets the BYekan
 * font on every row it hands out, recycled ones included. The font is loaded once per adapter, not
 * once per row.
 */
package ir.cydaro.partakcustomerTCI.adaptors;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The drawer's rows: one text each, in the app's font.
 */
public class MenuArrayAdapter extends ArrayAdapter<String> {
    private final Typeface typeFace;

    public MenuArrayAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_1, values);
        typeFace = Typeface.createFromAsset(context.getAssets(), "BYekan.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setTypeface(typeFace);
        return row;
    }
}
