/*
 * Lists the saved categories from the content provider and lets the user add or delete them. A
 * CursorLoader reads the category table, and each row is copied into a TrackerInfo in the shared
 * categories list, which the adapter was given at view creation. The floating button opens a
 * dialog for a new category. Swiping a row right calls deleteCategory, which removes the category
 * only when no places still belong to it. The host activity must implement the edit listener
 * before the view is built, because onAttach stores it and onCreateView hands it to the adapter.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import pl.belvofen.carlocator.data.CarLocatorContract;
import pl.belvofen.carlocator.location.TrackerInfo;

public class CategoryModelFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; the adapter receives whatever value it holds when
     * onCreateView runs.
     */
    private CategoryListFragment.OnCategoryEditListener listener;
    /**
     * A value of 1 or less gives a single-column LinearLayoutManager; a larger value gives a grid
     * with that many columns.
     */
    private int spanCount = 1;
    CategoryAdapter categoryAdapter;
    /**
     * Filled by the loader callbacks and cleared and refilled in place, then the adapter is
     * notified, so the adapter and this field share one list instance.
     */
    ArrayList<TrackerInfo> categories = new ArrayList<>();

    public CategoryModelFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Deletion depends on the stored place count. For example, a count of 0 removes the category,
     * while a count of 3 keeps it and shows the message.
     */
    public void deleteCategory(long id) {
        LocationRepository dataSource = new LocationRepository(getActivity());
        if (dataSource.countPlacesInCategory(id) == 0L) {
            dataSource.removeCategory(id);
        } else {
            // Category still has items: restore the swiped row and inform the user
            categoryAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.cant_delete_category_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throwing here stops the fragment from attaching to a host without the listener, so
     * onCreateView never passes the adapter a listener of the wrong type.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof CategoryListFragment.OnCategoryEditListener)) {
            throw new RuntimeException(context.toString() + " must implement OnCategoryEditListener");
        } else {
            this.listener = (CategoryListFragment.OnCategoryEditListener) context;
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categorymodel_list, container, false);
        RecyclerView categoryList = (RecyclerView) view.findViewById(R.id.category_list);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CategoryDialogFragment dialog = CategoryDialogFragment.newCategoryDialog();
                dialog.show(CategoryModelFragment.this.getActivity().getSupportFragmentManager(), "new_category");
            }
        });
        // The adapter is created before initLoader, because onLoadFinished calls
        // notifyDataSetChanged on it and may run as soon as the loader has data.
        this.categoryAdapter = new CategoryAdapter(this.categories, this.listener, this.getActivity());
        // Loader id 1 names this query in the fragment's LoaderManager, so an existing loader with
        // that id is reused rather than started again.
        this.getLoaderManager().initLoader(1, null, new CategoryLoaderCallbacks());
        if (categoryList != null) {
            Context context = view.getContext();
            if (this.spanCount <= 1) {
                categoryList.setLayoutManager(new LinearLayoutManager(context));
            } else {
                categoryList.setLayoutManager(new GridLayoutManager(context, this.spanCount));
            }

            categoryList.setAdapter(this.categoryAdapter);
            // Rows drag left and swipe right; onMove refuses every move, so nothing is reordered.
            ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT) {
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // The swiped holder's adapter position is turned into the category's row id,
                    // which is then passed to deleteCategory.
                    long id = CategoryModelFragment.this.categoryAdapter.getItemId(viewHolder.getAdapterPosition());
                    CategoryModelFragment.this.deleteCategory(id);
                }

                // The category with id 1 cannot be swiped away
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    long id = CategoryModelFragment.this.categoryAdapter.getItemId(viewHolder.getAdapterPosition());
                    return id == 1 ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
                }
            };
            (new ItemTouchHelper(itemTouchCallback)).attachToRecyclerView(categoryList);
        }

        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public class CategoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            CategoryModelFragment.this.categories.clear();

            // Rewinding to before the first row makes sure the whole cursor is read, even if it
            // was already moved through when an earlier result was delivered.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                TrackerInfo category = new TrackerInfo();
                // The column names must match the category table's columns: _id, category_icon and
                // category_name.
                category.id = cursor.getLong(cursor.getColumnIndex("_id"));
                category.code = cursor.getString(cursor.getColumnIndex("category_icon"));
                category.label = cursor.getString(cursor.getColumnIndex("category_name"));
                CategoryModelFragment.this.categories.add(category);
            }

            CategoryModelFragment.this.categoryAdapter.notifyDataSetChanged();
        }

        /**
         * There is no cleanup here because the list holds values copied out of the cursor, not the
         * cursor itself.
         */
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }

        @NonNull
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // A null projection asks for all columns, and the null selection returns every
            // category, ordered by ascending _id.
            return new CursorLoader(CategoryModelFragment.this.getActivity(), CarLocatorContract.Category.CONTENT_URI, null, null, null, "_id");
        }
    }

    public interface OnCategoryEditListener {
        void onCategoryEdit(TrackerInfo selectedCategory);
    }
}
