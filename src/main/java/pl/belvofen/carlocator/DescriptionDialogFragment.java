package pl.belvofen.carlocator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import pl.belvofen.carlocator.location.CarLocation;
import pl.belvofen.carlocator.location.TrackerInfo;

/*
    This class handles car location description dialog.
    Call newDescriptionDialog to create it.
 */

public class DescriptionDialogFragment extends DialogFragment {

    private ArrayList<TrackerInfo> categories = new ArrayList<>();

    /**
     * The location is stored as a parcelable under "car_location", the key onCreateDialog reads it
     * back from.
     */
    public static DescriptionDialogFragment newDescriptionDialog(CarLocation there){

        // Put args to bundle
        Bundle args = new Bundle();
        args.putParcelable("car_location", there);

        // Create fragment dialog
        DescriptionDialogFragment fragment = new DescriptionDialogFragment();

        // Add args to dialog's fragment
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate layout spec for dialog
        LinearLayout dialog_description = (LinearLayout) ((LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_description, null);
        final EditText carNoteName = dialog_description.findViewById(R.id.dialog_description_name);
        final EditText carNoteDescription = dialog_description.findViewById(R.id.dialog_description_description);
        final Spinner categorySpinner = dialog_description.findViewById(R.id.dialog_description_category);

        // Default texts
        String name = "";
        String description = "";
        final CarLocation there;

        // Check whether CarLocation object was passed to dialog
        if (getArguments() == null || !getArguments().containsKey("car_location")) there = null;
        else {
            there = getArguments().getParcelable("car_location");
            name = there.getName();
            description = there.getDescription();
        }

        LocationRepository repo = new LocationRepository(getActivity());
        repo.loadCategories(categories, false);

        // Fill spinner with all categories
        CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(
                getActivity(),
                R.layout.spinner_category,
                R.id.spinner_category_text,
                categories);
        categorySpinner.setAdapter(adapter);
        // The spinner preselects the location's category.
        categorySpinner.setSelection(adapter.findPositionById(there.categoryId));

        // Prefill name and description fields
        carNoteName.setText(name);
        carNoteDescription.setText(description);

        // Add items to this dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_description_title);
        builder.setView(dialog_description);
        builder.setIcon(R.drawable.ic_map_my_description1);
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked cancel button
                // Return without doing anything
            }
        });
        builder.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateCarInfo(carNoteName.getText().toString(), carNoteDescription.getText().toString());
                    ((MainActivity) getActivity()).refreshToolbar();
                }

                there.setName(carNoteName.getText().toString());
                there.setDescription(carNoteDescription.getText().toString());
                // The category is taken by spinner position from the same list the adapter shows,
                // so positions line up.
                TrackerInfo category = categories.get(categorySpinner.getSelectedItemPosition());
                // The category's id, name and icon are copied into the location.
                there.setCategoryId(category.getId());
                there.setCategoryName(category.getLabel());
                there.setCategoryIcon(category.getCode());

                LocationRepository repo = new LocationRepository(getActivity());
                repo.updatePlace(there);

                // Broadcast the updated description
                Intent mIntent = new Intent("pl.belvofen.carlocator.intent.update_description");
                Bundle bundle = new Bundle();
                bundle.putParcelable("car_location", there);
                mIntent.putExtras(bundle);
                // The local broadcast is sent after the repository update and carries the edited
                // location under the same "car_location" key.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mIntent);
            }
        });

        return builder.create();
    }

}
