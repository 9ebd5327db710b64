package pl.belvofen.carlocator;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/*  This class handles dialog fragment of rate app box.
    Call newRateDialog to create it.
    Version 1 asks for a rating first: ratings above 3 lead to createRateDialog,
    lower ones to showThanksDialog. Other versions show createRateDialog directly.
*/

public class RateAppDialogFragment extends DialogFragment {

    /**
     * The version is stored under key "3". onCreateDialog falls back to version 1 when the key is
     * missing.
     */
    public static RateAppDialogFragment newRateDialog(int version){

        RateAppDialogFragment fragment = new RateAppDialogFragment();

        // Put args to bundle
        Bundle args = new Bundle();
        args.putInt("3", version);

        // Add args to dialog's fragment
        fragment.setArguments(args);

        return fragment;
    }

    public AlertDialog createRateDialog(){

        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_rate_this_app_title);
        builder.setMessage(R.string.dialog_rate_play_store);
        builder.setIcon(R.drawable.ic_map_my_description1);
        builder.setPositiveButton(R.string.dialog_button_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                openPlayStore(activity);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked cancel button.
                declineRating(activity);
            }
        });
        builder.setNeutralButton(R.string.dialog_button_remind_me, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked remind me later button.
                remindLater(activity);
            }
        });

        return builder.create();
    }

    public void showThanksDialog(){

        final Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_rate_this_app_title);
        builder.setMessage(R.string.dialog_thanks_for_rating);
        builder.setIcon(R.drawable.ic_map_my_description1);
        builder.setPositiveButton(R.string.dialog_button_rate_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button.
                declineRating(context);
            }
        });

        AlertDialog dialog = builder.create();
        // This dialog is built and shown directly, not returned from onCreateDialog.
        dialog.show();
    }

    public void openPlayStore(Activity context){
        // The reminder is turned off before launching, so it stays off even if no store page
        // opens.
        AppPrefs.setRemindRate(context,false);
        // The market scheme is tried first. If no app handles it, the web store URL for the same
        // package is opened instead.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public void declineRating(Context context){
        // User declined rating. Update preferences
        AppPrefs.setRemindRate(context,false);
    }

    public void remindLater(Context context){
        // The time of the request is saved along with the flag so a later reminder can be measured
        // from it.
        AppPrefs.setRemindRate(context,true);
        AppPrefs.setRemindRateTime(context,System.currentTimeMillis());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create default dialog version
        int version = 1;

        // Check whether any args for dialog were passed to it
        if (getArguments() != null && getArguments().containsKey("3"))
            version = getArguments().getInt("3");

        // Version 1 shows a rating bar first. Every other version goes straight to the store
        // prompt.
        if (version == 1) {

            LinearLayout dialog_rate = (LinearLayout) ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.dialog_rate_app, null);
            final RatingBar ratingBar = (RatingBar) dialog_rate.findViewById(R.id.ratingBar);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_rate_this_app_title);
            builder.setView(dialog_rate);
            builder.setIcon(R.drawable.ic_map_my_description1);
            builder.setPositiveButton(R.string.dialog_button_rate_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button.
                    if (ratingBar.getRating() > 3) {
                        createRateDialog().show();
                    }
                    else showThanksDialog();
                }
            });

            return builder.create();
        }
        else return createRateDialog();
    }

}
