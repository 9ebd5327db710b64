/*
 * Feeds a spinner with icon-only rows built from a list of category code strings. The count comes
 * from that list rather than from the ArrayAdapter's own items, and both the closed view and the
 * drop-down rows are built by createImageView.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import pl.belvofen.carlocator.location.TrackerInfo;

// Spinner adapter that shows only the category icon.
public class CategoryImageAdapter extends ArrayAdapter<TrackerInfo> {
    Context context;
    /**
     * Must hold Strings, because createImageView casts each element.
     */
    ArrayList categoryNames; //only codes

    public CategoryImageAdapter(Context context, int resource, int textViewResourceId, ArrayList categoryCodes) {
        super(context, resource, textViewResourceId);
        this.context = context;
        this.categoryNames = categoryCodes;
    }

    @Override
    public int getCount() {
        return categoryNames.size();
    }


    public View createImageView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // A new view is inflated on every call.
        view = inflater.inflate(R.layout.spinner_category_image, parent, false);

        ImageView iconImage = (ImageView) view.findViewById(R.id.spinner_category_image_image);

        String categoryName = (String) categoryNames.get(position);
        // An id of 0 or less means the code has no drawable, so the layout's default image stays.
        if (AppPrefs.getDrawableId(context, categoryName) > 0) {
            iconImage.setImageDrawable(ContextCompat.getDrawable(context, AppPrefs.getDrawableId(context, categoryName)));
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createImageView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createImageView(position, convertView, parent);
    }

}
