/*
 * Shows the categories in a RecyclerView that is filled from a CursorLoader over the category
 * content URI, in _id order. Each load rebuilds the shared categories list in place, and the
 * adapter was built on that same list, so notifyDataSetChanged is enough to show the new rows. A
 * floating button opens the new-category dialog. Swiping a row to the right deletes that category
 * through LocationRepository, but only when no place uses it. The category with id 1 cannot be
 * swiped. The host activity receives edit events through OnCategoryEditListener and must implement
 * it, or attaching fails.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

/**
 * A fragment listing the categories.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnCategoryEditListener} interface.
 */
public class CategoryListFragment extends Fragment {
    /**
     * The adapter and categories share the same list object, so neither may be replaced by a new
     * list after onCreateView.
     */
    CategoryAdapter adapter;
    ArrayList<TrackerInfo> categories = new ArrayList<>();
    private int columnCount = 1;
    private OnCategoryEditListener listener;

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // Failing right away at attach makes a host without the listener break on screen entry,
        // not later on an edit.
        if (context instanceof OnCategoryEditListener) {
            listener = (OnCategoryEditListener)context;
        } else {
            throw new RuntimeException( context.toString() +
                                        " must implement OnCategoryEditListener" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState ) {
        View                  view       = inflater.inflate( R.layout.fragment_categorymodel_list, container, false );
        RecyclerView          recyclerView = (RecyclerView)view.findViewById( R.id.category_list );
        FloatingActionButton  fab = (FloatingActionButton)view.findViewById( R.id.fab );

        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                CategoryDialogFragment categoryDialogFragment = CategoryDialogFragment.newCategoryDialog();
                categoryDialogFragment.show( getActivity().getSupportFragmentManager(), "new_category" );
            }
        } );

        // The listener is handed to the adapter here, so the adapter keeps the reference it had at
        // view creation.
        adapter = new CategoryAdapter( categories, listener, getActivity() );

        // Loader id 1 is the only loader this fragment uses. Its results arrive in
        // CategoryLoaderCallbacks.onLoadFinished.
        getLoaderManager().initLoader( 1, null, new CategoryLoaderCallbacks() );
        // Set the adapter
        if (recyclerView != null) {
            Context context = view.getContext();
            // columnCount is never changed from 1 here, so the linear layout branch is the one
            // taken.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager( new LinearLayoutManager( context ) );
            } else {
                recyclerView.setLayoutManager( new GridLayoutManager( context, columnCount ) );
            }
            recyclerView.setAdapter( adapter );


            ItemTouchHelper.SimpleCallback simpleItemTouchCallback
                    = new ItemTouchHelper.SimpleCallback( ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT ) {
                @Override
                public boolean onMove( RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target ) {
                    return false;
                }

                @Override
                public void onSwiped( RecyclerView.ViewHolder viewHolder,
                               int direction ) {

                    long categoryId;
                    // Gets the database id that the adapter reports for the swiped row's current
                    // position.
                    categoryId = adapter.getItemId( viewHolder.getAdapterPosition() );

                    deleteCategory( categoryId );

                }

                @Override
                public int getSwipeDirs( RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder ) {
                    // Returning 0 swipe directions makes this row ignore swipes entirely. Every
                    // other row keeps the right swipe given to the constructor.
                    if (adapter.getItemId( viewHolder.getAdapterPosition() ) == 1) { // The category with id 1 cannot be swiped
                        return 0;
                    }
                    return super.getSwipeDirs( recyclerView, viewHolder );
                }
            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper( simpleItemTouchCallback );
            itemTouchHelper.attachToRecyclerView( recyclerView );
        }
        return view;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Deletes the category only when countPlacesInCategory reports zero places in it. In that case
     * nothing is removed from categories here: the list changes only when onLoadFinished rebuilds
     * it. When places still use the category, the whole list is rebound so the swiped row is drawn
     * again, and a long toast explains why it stays.
     */
    public void deleteCategory( long categoryId ) {
        LocationRepository locationRepository =new LocationRepository( getActivity() );

        if (locationRepository.countPlacesInCategory( categoryId ) == 0) {
            locationRepository.removeCategory( categoryId );
        } else {
            adapter.notifyDataSetChanged();
            Toast.makeText( getActivity(),
                            R.string.cant_delete_category_message,
                            Toast.LENGTH_LONG
                          )
                 .show();
        }
    }

    /**
     * Implemented by the host activity and passed to the adapter, which receives the category to
     * edit.
     */
    public interface OnCategoryEditListener {
        void onCategoryEdit( TrackerInfo item );
    }

    public class CategoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader( int id,
                                              Bundle args ) {
            // Requests all columns of the category table, ordered by _id, on the hosting
            // activity's context.
            return new CursorLoader( getActivity(),
                                     CarLocatorContract.Category.CONTENT_URI,
                                     null,
                                     null,
                                     null,
                                     "_id"
            );
        }

        @Override
        public void onLoadFinished( Loader<Cursor> loader,
                                    Cursor data ) {
            // Rebuilt from scratch on every load so removed categories disappear from the list; a
            // cursor handed on again after the view is recreated is read from its first row.
            categories.clear();
            data.moveToPosition( -1 );
            while (data.moveToNext()) {
                TrackerInfo category = new TrackerInfo();

                // Columns are looked up by name, so the provider's column order does not matter
                // here.
                category.id = data.getLong( data
                                                         .getColumnIndex(
                                                                 "_id" ) );
                category.code = data.getString( data
                                                      .getColumnIndex(
                                                              "category_icon" ) );
                category.label = data.getString( data
                                                       .getColumnIndex(
                                                               "category_name" ) );
                categories.add( category );
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset( Loader<Cursor> loader ) {
        }
    }
}
