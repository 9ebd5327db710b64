/*
 * Adapts a list of TrackerInfo items for a spinner, showing each item's id, label and icon.
 * getView and getDropDownView share createView, passing 1 for the closed spinner layout and 2 for
 * the drop-down layout. Lookups by id scan the items in order.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import pl.belvofen.carlocator.location.TrackerInfo;

/**
 * Spinner adapter where each TrackerInfo is identified by its id.
 */
public class CategorySpinnerAdapter extends ArrayAdapter<TrackerInfo> {

    /**
     * Overwritten with each item that createView renders, so it holds the last rendered item, not
     * necessarily the spinner's current selection.
     */
    TrackerInfo selectedCategory;
    boolean highlightSelected = false; //if selected element should be displayed in special color

    public CategorySpinnerAdapter(Context context, int resource, int textViewResourceId, ArrayList objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public CategorySpinnerAdapter(Context context, int resource, int textViewResourceId, ArrayList objects, boolean highlightSelected) {
        super(context, resource, textViewResourceId, objects);
        this.highlightSelected = highlightSelected;
    }

    public long getCategoryId(int i) {
        return getItem(i).getId();
    }

    /**
     * Returns the first item with this id, or -1 when none matches or the list is empty.
     */
    public int findPositionById(long id) {

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId() == id)
                return i;
        }
        return -1;
    }

    @Override
    public int getPosition(TrackerInfo category) {
        // Delegates to ArrayAdapter, which matches by equals rather than by id; use
        // findPositionById to match ids.
        return super.getPosition(category);
    }

    public View createView(int position, View convertView, ViewGroup parent, int layout_resource) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // 1 selects the closed spinner layout; any other value selects the drop-down layout.
        if (layout_resource == 1)
            view = inflater.inflate(R.layout.spinner_category, parent, false);
        else
            view = inflater.inflate(R.layout.spinner_category_dropdown, parent, false);
        TextView idText = (TextView) view.findViewById(R.id.spinner_category_id);

        TextView nameText = (TextView) view.findViewById(R.id.spinner_category_text);
        ImageView iconImage = (ImageView) view.findViewById(R.id.spinner_category_image);

        // Highlighting recolours only the closed view's text; drop-down rows keep the layout's
        // colour.
        if (highlightSelected && layout_resource == 1) {
            nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorToolbarText));
        }

        selectedCategory = getItem(position);
        idText.setText(Long.toString(selectedCategory.getId()));
        nameText.setText(selectedCategory.getLabel());
        // The icon is set only when the code maps to a positive drawable id.
        if (AppPrefs.getDrawableId(getContext(), selectedCategory.getCode()) > 0) {
            iconImage.setImageDrawable(ContextCompat.getDrawable(getContext(), AppPrefs.getDrawableId(getContext(),selectedCategory.getCode())));
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createView(position, convertView, parent, 2);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createView(position, convertView, parent, 1);

    }



}
