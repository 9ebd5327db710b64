/*
 * Binds a list of TrackerInfo items to RecyclerView rows that show the id, the label and an icon
 * looked up by code, and reports a tapped row's item to an edit listener. The list is kept as
 * passed in, so changes to it show only after the caller notifies the adapter.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.belvofen.carlocator.location.TrackerInfo;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final List<TrackerInfo> categories;
    private final CategoryListFragment.OnCategoryEditListener listener;
    private final Context context;

    public CategoryAdapter(List<TrackerInfo> items, CategoryListFragment.OnCategoryEditListener listener, Context context) {
        this.categories = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_categorymodel_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        // Stored on the holder so that the click listener reports whichever item the recycled
        // holder currently shows.
        holder.category = categories.get(position);
        // The ID column shows the id, the same value getItemId uses as the stable row id.
        holder.idText.setText(Long.toString(categories.get(position).id));
        holder.nameText.setText(categories.get(position).label);
        // AppPrefs maps the item's code to a drawable resource id.
        holder.iconImage.setImageResource(AppPrefs.getDrawableId(context, categories.get(position).getCode()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps on rows do nothing.
                if (null != listener) {
                    listener.onCategoryEdit(holder.category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView treats this as a stable id only when stable ids are turned on.
        return categories.get(position).getId();
    }



    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView idText;
        public final TextView nameText;
        public final ImageView iconImage;
        public TrackerInfo category;

        public CategoryViewHolder(View view) {
            super(view);
            itemView = view;
            idText = (TextView) view.findViewById(R.id.id);
            iconImage = (ImageView) view.findViewById(R.id.category_item_icon);
            nameText = (TextView) view.findViewById(R.id.category_item_name);

        }

        @Override
        public String toString() {
            // Adds the row's displayed name to the default description, for log and debug output.
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }
}
