/*
 * Binds each row of a locations cursor to a list item and wires its action buttons.
 * getItemViewType compares the row's position and id with selectedPosition and selectedId; newView
 * inflates and styles a view for that type once and attaches a ViewHolder, and bindView later
 * fills that holder from the cursor columns and loads the map image from map_images/map<id>.jpg
 * under the files directory. Button handlers rebuild a CarLocation from the cursor, and deletion
 * removes the database row, the map file and the selection together.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Date;

import pl.belvofen.carlocator.data.CarLocatorContract;
import pl.belvofen.carlocator.location.CarLocation;

/*
    CursorAdapter to the ListView of all locations.

    Map images of locations are read from files stored in map_images directory
    of app's private files.
 */

public class LocationListAdapter extends CursorAdapter {

    /**
     * Position of the row whose button tab is shown; -1 means no row, since list positions start
     * at 0.
     */
    public int selectedPosition = -1;
    /**
     * Row id compared with column 0 of each row; rows matching it get the highlighted background,
     * and -1 matches no row.
     */
    public long selectedId = -1;
    /**
     * Read both in newView, to hide the map view, and in bindView, to decide whether to load the
     * map image.
     */
    public boolean showMap;
    private Context context;

    /**
     * Built once per inflated view in newView and kept as its tag, so bindView reaches every child
     * view without searching the layout again.
     */
    private class ViewHolder {
        public final TextView nameView;
        public final TextView dateView;
        public final TextView addressView;
        public final TextView descriptionView;
        public final TextView latitudeView;
        public final TextView longitudeView;
        public final ImageView photoView;
        public final ImageView mapView;
        public final ImageView categoryIconView;
        public final ImageView favoriteButton;
        public final ConstraintLayout contentLayout;
        public final Group buttonTabGroup;
        public final ImageButton parkButton;
        public final ImageButton navigateButton;
        public final ImageButton editButton;
        public final ImageButton shareButton;
        public final ImageButton deleteButton;

        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.list_location_item_name);
            dateView = (TextView) view.findViewById(R.id.list_location_item_date);
            addressView = (TextView) view.findViewById(R.id.list_location_item_address);
            descriptionView = (TextView) view.findViewById(R.id.list_location_item_description);
            latitudeView = (TextView) view.findViewById(R.id.list_location_item_latitude);
            longitudeView = (TextView) view.findViewById(R.id.list_location_item_longitude);
            photoView = (ImageView) view.findViewById(R.id.list_location_item_photo);
            mapView = (ImageView) view.findViewById(R.id.list_location_item_map);
            favoriteButton = (ImageView) view.findViewById(R.id.list_location_item_favorite);
            contentLayout = (ConstraintLayout) view.findViewById(R.id.list_location_item_content);
            buttonTabGroup = (Group)view.findViewById(R.id.list_location_item_button_tab);
            parkButton = (ImageButton) view.findViewById(R.id.list_location_item_button_park);
            navigateButton = (ImageButton) view.findViewById(R.id.list_location_item_button_navigate);
            editButton = (ImageButton) view.findViewById(R.id.list_location_item_button_edit);
            shareButton = (ImageButton) view.findViewById(R.id.list_location_item_button_share);
            deleteButton = (ImageButton) view.findViewById(R.id.list_location_item_button_delete);
            categoryIconView = (ImageView) view.findViewById(R.id.list_location_item_category_icon);
        }
    }

    public LocationListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;
    }

    /**
     * Clears the stored current parking id first when it points at this row, so that preference
     * never names a deleted location, then deletes the row by _id and its map image.
     */
    private void deleteLocation(long location_id) {

        if (AppPrefs.getCurrentParkingLocationId(this.context) == location_id)
            AppPrefs.setCurrentParkingLocationId(this.context, 0);

        this.context.getContentResolver().delete(
                CarLocatorContract.Location.CONTENT_URI,
                "_id=?",
                new String[]{Long.toString(location_id)});

        deleteMapImage(location_id);
    }

    private void deleteMapImage(long location_id){

        // Get private access to internal map images directory
        File dir_files = context.getFilesDir();
        // java.io.File normalizes the doubled separator, so this names the map_images directory
        // under the app's files directory, the same place bindView loads from.
        File dir_cache = new File(dir_files.toString() + "//map_images");

        // Delete image if exists
        File file = new File(dir_cache, "map" + Long.toString(location_id) + ".jpg");
        // The return value is ignored, so a row with no saved map image is still deleted without
        // error.
        file.delete();
        // Positions shift once a row is removed, so the old selected position would point at a
        // different row.
        setSelectedPosition(-1); // reset selected item
    }

    /**
     * location_id is final so the Yes listener can use it; nothing is deleted until the user
     * confirms.
     */
    private AlertDialog createDeleteDialog(final long location_id){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_title);
        builder.setIcon(R.drawable.ic_map_delete1);
        builder.setMessage(R.string.dialog_delete_message);
        builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                deleteLocation(location_id);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked cancel button. Return without doing anything.
            }
        });

        return builder.create();
    }

    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        // Set values for this item
        holder.nameView.setText(cursor.getString(1));
        // Column 3 holds the time in milliseconds as text, which is parsed here before formatting.
        holder.dateView.setText(formatDateTime(Long.valueOf(cursor.getString(3))));
        holder.addressView.setText(cursor.getString(6));
        holder.latitudeView.setText(cursor.getString(4));
        holder.longitudeView.setText(cursor.getString(5));

        String category_icon = cursor.getString(cursor.getColumnIndex("category_icon"));
        // The icon name is resolved to a drawable id at runtime; a null or empty name clears the
        // image so a reused view does not keep the previous row's icon.
        if (category_icon != null && !category_icon.isEmpty()) {
            Resources res = this.context.getResources();
            int resourceId = res.getIdentifier(category_icon, "drawable", this.context.getPackageName());
            holder.categoryIconView.setImageDrawable(ContextCompat.getDrawable(this.context, resourceId));
        }
        else
            holder.categoryIconView.setImageDrawable(null);

        // Load map image
        File dir_files = this.context.getFilesDir();
        File file_map = new File(dir_files.toString() + "//map_images");
        String directory_map = file_map.toString();
        // Column 0 is the row id, so row 42 loads map42.jpg; deleteMapImage builds the same name.
        String imageNameMap = directory_map + "/map" + cursor.getString(0) + ".jpg";

        if (showMap) {
            // The no_image placeholder is shown while the file is loading.
            Glide.with(this.context).load(Uri.fromFile(new File(imageNameMap))).placeholder(R.drawable.no_image).into(holder.mapView);
        }

        bindButtons(holder, cursor);

        // Column 9 holds the favorite flag read by setFavoriteIcon.
        setFavoriteIcon(holder.favoriteButton, cursor.getInt(9));
    }

    /**
     * A timestamp from today prints the date_today string instead of a date, any other prints the
     * localized numeric date; either way two spaces and the time follow, e.g. "Today  14:05".
     */
    public String formatDateTime(long timestamp){

        Date date = new Date();
        date.setTime(timestamp);

        // Format date - check if today is on phone
        date.setTime(System.currentTimeMillis());

        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);

        StringBuilder formatted = new StringBuilder();
        if (DateUtils.isToday(timestamp))
            formatted.append(context.getString(R.string.date_today));
        else
            formatted.append(DateUtils.formatDateTime(
                    context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE));

        formatted.append("  ").append(DateUtils.formatDateTime(
                context, timestamp, DateUtils.FORMAT_SHOW_TIME));

        return formatted.toString();
    }

    /*
        Class LocationListAdapter needs to provide Android ListView
        not one view type, but 4 types. Here I specify them by
        overriding two methods.
        First is getViewTypeCount ():
    */

    @Override
    public int getViewTypeCount(){
        // ListView keeps a separate pool of reused views per type, so getItemViewType must return
        // only values from 0 to 3.
        return 4;
    }

    /*
        Then I override getItemViewType ((cursor.getPosition ()):
        1. Always when called,   it gets id from Cursor.
        2. If this id is equal to user saved location (selectedId), then it is current
           parking location in ListView.
        3. If both conditions are met, item has type 3.
        4. If item parking location only - its type is 2.
        5. If it is selected by user in ListView, then it has type 1. User does it
           by simply selecting item in ListView.
        6. For any other instances, its type is 0.
    */
    @Override
    public int getItemViewType(int position){

        // CursorAdapter.getItem moves the shared cursor to this position before the id is read.
        Cursor cursor = (Cursor) getItem(position);
        long cur_id = cursor.getLong(0);

        // Example: with selectedPosition 2 and selectedId 15, the row at position 2 with id 15 is
        // type 3, a row at position 5 with id 15 is type 2, and the row at position 2 with id 8 is
        // type 1.
        if (position == selectedPosition && cur_id == selectedId)
            return 3;
        else if (cur_id == selectedId)
            return 2;
        else if (position == selectedPosition)
            return 1;
        else return 0;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {

        View view;
        // The background and button tab are set only here, at inflation; bindView never changes
        // them, so this relies on ListView reusing a view only for rows of the same type.
        switch (getItemViewType(cursor.getPosition())) {

            case 3:
                view = LayoutInflater.from(context).inflate(R.layout.list_location_item1, parent, false);
                view.findViewById(R.id.list_location_item_content).
                        setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorCurrentItem));
                view.findViewById(R.id.list_location_item_button_tab).setVisibility(View.VISIBLE);
                break;
            case 2: // Parking location items
                view = LayoutInflater.from(context).inflate(R.layout.list_location_item1, parent, false);
                view.findViewById(R.id.list_location_item_content).
                        setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorCurrentItem));
                break;
            case 1: // User selected item (but not the one selected at 2)
                view = LayoutInflater.from(context).inflate(R.layout.list_location_item1, parent, false);
                view.findViewById(R.id.list_location_item_button_tab).setVisibility(View.VISIBLE);
                break;
            case 0: // Default view type.
                view = LayoutInflater.from(context).inflate(R.layout.list_location_item1, parent, false);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.list_location_item, parent, false);
                break;
        }

        // Visibility is decided at inflation; views reused from the pool keep the visibility they
        // were created with.
        if (!showMap) view.findViewById(R.id.list_location_item_map).setVisibility(View.GONE);

        // Set tag to view item - it will be used to fill content of this view
        view.setTag(new ViewHolder(view));

        return view;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the value without notifying the list, so rows keep their view type until the
     * list redraws them.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    public void setFavoriteIcon(ImageView view, int isFavorite){

        if (isFavorite == 1)
            view.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_star_shine));
        else
            view.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_star));
    }

    /**
     * Each bind replaces every button listener, so a reused view acts on the row it now shows
     * rather than the one it was created for.
     */
    public void bindButtons(ViewHolder holder, Cursor cursor){

        /*
        Binding buttons of list item view.
         */

        final CarLocation location = LocationRepository.cursorToPlace(cursor);

        // ImageView favoriteButton
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggle favorite state
                int currentFavorite = location.getFavorite() == 0 ? 1: 0;
                LocationRepository locationRepository = new LocationRepository(context);
                locationRepository.setFavorite(currentFavorite, location.getId());
                // Asks the list to bind its rows again.
                notifyDataSetChanged();
            }
        });

        // ImageButton parkButton
        holder.parkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (context != null) {
                    // Makes this row the current parking location; page 1 is then shown only when
                    // the context is MainActivity.
                    AppPrefs.setCurrentParkingLocationId(context, location.getId());
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).showPage(1);
                    }
                }
            }
        });

        // ImageButton navigateButton
        holder.navigateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For latitude 52.1 and longitude 21.0 the URI is "google.navigation:q=52.1,21.0";
                // the intent is limited to the Google Maps package, and a toast is shown instead
                // when nothing on the device can handle it.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + location.getLatitude() + "," + location.getLongitude());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (AppPrefs.isIntentResolvable(context, mapIntent))
                    context.startActivity(mapIntent);
                else
                    Toast.makeText(context, R.string.no_navigation_application, Toast.LENGTH_SHORT).show();
            }
        });

        // ImageButton editButton
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            // The dialog edits a CarLocation built from this row's cursor data when the row was
            // bound.
            public void onClick(View v) {
                // The context must be an AppCompatActivity, otherwise this cast throws.
                DescriptionDialogFragment.newDescriptionDialog(location).
                        show(((AppCompatActivity)context).getSupportFragmentManager(), "tag");
            }
        });

        // ImageButton shareButton
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareSub = context.getString(R.string.app_name);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);

                StringBuilder shareBody = new StringBuilder();
                // The address, latitude and longitude fill the share_text format string; the
                // chooser then lets the user pick the receiving app.
                shareBody.append(context.getString(R.string.share_text,
                        location.getAddress(),
                        Double.toString(location.getLatitude()),
                        Double.toString(location.getLongitude())));

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody.toString());
                context.startActivity(Intent.createChooser(shareIntent,
                        context.getString(R.string.select_share_application)));
            }
        });

        // ImageButton deleteButton
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The confirmation preference decides whether a Yes/No dialog comes first or the
                // row is deleted at once.
                if (AppPrefs.isHistoryDeleteConfirm(context)) {
                    AlertDialog alert = createDeleteDialog(location.getId());
                    alert.show();
                }
                else
                    deleteLocation(location.getId());
            }
        });
    }

    public void setShowMap(boolean showMap) {
        // Like the selection setters, only stores the flag; it is read the next time newView or
        // bindView runs.
        this.showMap = showMap;
    }
}
