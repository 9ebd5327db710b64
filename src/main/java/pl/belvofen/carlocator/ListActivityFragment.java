/*
 * Lists saved locations from the location provider, newest first, through a CursorLoader that is
 * filtered by a favorites toggle and a category spinner. The spinner lives in the activity's
 * toolbar. Changing either filter restarts loader 1, which rebuilds its selection from
 * favoriteOnly and categoryId. Tapping a row toggles which row is selected. When the view is
 * created, the fragment also starts CarLocationAddressService in check_all_db mode, so stored
 * locations that lack a map image get their address and image filled in.
 */
package pl.belvofen.carlocator;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import pl.belvofen.carlocator.data.CarLocatorContract;
import pl.belvofen.carlocator.location.TrackerInfo;

public class ListActivityFragment extends Fragment {

    private ListView listView;
    private CursorAdapter adapter;
    private CursorLoaderCallbacks loaderCallbacks;

    private Spinner spinner;

    /**
     * Filter state read by buildSelection. A categoryId of 0 or less means no category filter.
     */
    private boolean favoriteOnly = false;
    private long categoryId;

    private ProgressBar progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables this fragment's options menu so onCreateOptionsMenu and onOptionsItemSelected are
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list, menu);
        // Sharing is hidden in this list. The favorite icon is set from the current filter so it
        // stays correct when the menu is rebuilt.
        MenuItem shareMenuItem = menu.findItem(R.id.action_share);
        shareMenuItem.setVisible(false);
        MenuItem favoriteMenuItem = menu.findItem(R.id.action_filter_favorite);
        updateFavoriteIcon(favoriteMenuItem, favoriteOnly);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void updateFavoriteIcon(MenuItem item, boolean favoriteOnly) {
        if (favoriteOnly) {
            item.setIcon(R.drawable.ic_star_shine);
        } else {
            item.setIcon(R.drawable.ic_star);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView)rootView.findViewById(R.id.fragment_list_list_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_list);
        // The adapter starts with no cursor, so rows appear only after a load finishes. The loader
        // starts only when the spinner selection or favorite toggle restarts it.
        adapter = new LocationListAdapter(getActivity(), null, -1);
        ((LocationListAdapter) adapter).setShowMap(AppPrefs.isHistoryShowMap(getActivity()));
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the already selected row clears the selection to -1, and any other tap
                // selects that row. For example, with row 2 selected, tapping 2 gives -1 and
                // tapping 5 gives 5.
                if (position == ((LocationListAdapter) adapter).getSelectedPosition()) {
                    ((LocationListAdapter) adapter).setSelectedPosition(-1);
                } else {
                    ((LocationListAdapter) adapter).setSelectedPosition(position);
                }
                adapter.notifyDataSetChanged();
            }
        });

        loaderCallbacks = new CursorLoaderCallbacks();

        ((LocationListAdapter) adapter).setSelectedId(AppPrefs.getCurrentParkingLocationId(getActivity()));

        Intent i = new Intent(getActivity(), CarLocationAddressService.class);
        Bundle b = new Bundle();
        b.putBoolean("check_all_db", true);
        i.putExtras(b);

        // The service is only started while the fragment is attached to an activity.
        if (getActivity() != null) {
            getActivity().startService(i);
        }

        setupCategorySpinner();
        return rootView;
    }

    public void setupCategorySpinner() {
        LocationRepository carLocationRepository = new LocationRepository(getActivity());
        ArrayList<TrackerInfo> categories = new ArrayList<TrackerInfo>();
        carLocationRepository.loadCategories(categories, true);
        final CategorySpinnerAdapter categoryAdapter = new CategorySpinnerAdapter(
                getActivity(), R.layout.spinner_category, R.id.spinner_category_text,
                categories, true);
        // The spinner is looked up in the activity's layout, not the fragment's, so the activity's
        // content view must already contain the toolbar spinner.
        spinner = (Spinner) getActivity().findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(categoryAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Maps the row to a category id, then reloads with the new filter.
                categoryId = categoryAdapter.getCategoryId(position);
                if (getActivity() != null) {
                    LoaderManager.getInstance(getActivity()).restartLoader(1,
                            null, loaderCallbacks);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // This clears the filter but does not restart the loader, so the list keeps its
                // current rows until the next reload.
                categoryId = 0;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter_favorite) {
            // Flips the filter and its icon, then reloads the list.
            favoriteOnly = !favoriteOnly;
            updateFavoriteIcon(item, favoriteOnly);
            if (getActivity() != null) {
                LoaderManager.getInstance(getActivity()).restartLoader(1,
                        null, loaderCallbacks);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public class CursorLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The progress bar shows while loading and is hidden again in onLoadFinished or
            // onLoaderReset.
            progressBar.setVisibility(View.VISIBLE);
            return new CursorLoader(getActivity(),
                    CarLocatorContract.Location.CONTENT_URI,
                    null,
                    buildSelection(), null, "time DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The loader owns the cursors, so the adapter only swaps them in and out.
            adapter.swapCursor(data);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
            progressBar.setVisibility(View.GONE);

        }

    }


    /**
     * Combines the active filters with AND. For example, favoriteOnly with categoryId 3 gives
     * "favorite=1 AND category_id=3", categoryId 3 alone gives "category_id=3", and no filters
     * give an empty string.
     */
    public String buildSelection() {
        StringBuilder selection = new StringBuilder();
        if (favoriteOnly) {
            selection.append("favorite=1");
        }
        if (categoryId > 0) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("category_id=" + Long.toString(categoryId));
        }
        return selection.toString();
    }
}
