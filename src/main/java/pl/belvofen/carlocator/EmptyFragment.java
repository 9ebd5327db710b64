/*
 * Supplies a placeholder fragment whose whole view is a single TextView with empty text, built on
 * the hosting activity's context.
 */
package pl.belvofen.carlocator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class EmptyFragment extends Fragment {
    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState ) {
        TextView textView = new TextView( getActivity() );
        textView.setText( "" );
        return textView;
    }
}
