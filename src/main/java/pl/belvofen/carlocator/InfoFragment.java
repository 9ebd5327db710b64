/*
 * Inflates the info layout in onCreateView and, once the host activity exists, appends the
 * installed version name to the app name text and makes the links in the privacy policy text
 * clickable.
 */
package pl.belvofen.carlocator;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/*  A simple {@link Fragment} subclass.
    Shows app version and privacy policy link.
 */

public class InfoFragment extends Fragment {

    /**
     * Runs after onCreateView, so the fragment's views are already in the activity's view
     * hierarchy that findViewById searches here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PackageInfo pinfo = null;
        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = pinfo.versionName;

        ((TextView)getActivity().findViewById(R.id.info_app_name_version)).append(" v" + versionName);
        ((TextView)getActivity().findViewById(R.id.activity_info_privacy_policy)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

}
