/*
 * Feeds a menu list from an ordered map of label to drawable resource id. Position n is the nth
 * entry in insertion order, and an id of 0 means no icon.
 */
package uk.co.ixbelix.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import uk.co.ixbelix.R;

public class MenuAdapter extends BaseAdapter {
    private Context _context;
    private LinkedHashMap<String, Integer> _items;

    public MenuAdapter(Context context, LinkedHashMap<String, Integer> items) {
        _context = context;
        _items = items;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        // Copies the keys into a new list on every call, so each lookup takes time linear in the
        // menu size; LinkedHashMap keeps positions stable.
        return new ArrayList<String>(_items.keySet()).get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View view = inflater.inflate(R.layout.menu_item, parent, false);

        String item = new ArrayList<String>(_items.keySet()).get(position);
        TextView textView = (TextView) view.findViewById(R.id.menu_item_text);
        textView.setText(item);

        // values() iterates in the same order as keySet(), so this icon belongs to the label
        // above.
        int icon = new ArrayList<Integer>(_items.values()).get(position);
        if (icon == 0) {
            // With no icon, the text's margins are set to zero, so no gap is left for one.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)textView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            Drawable iconDrawable = _context.getResources().getDrawable(icon);
            ImageView imageView = (ImageView) view.findViewById(R.id.menu_item_icon);
            imageView.setImageDrawable(iconDrawable);
        }

        return view;
    }
}
