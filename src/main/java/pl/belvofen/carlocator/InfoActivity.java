package pl.belvofen.carlocator;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.e;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.t;

public class InfoActivity extends e {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is held in portrait whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        O(toolbar);

        // Puts the info fragment into the container.
        t fragmentTransaction = x().i();
        fragmentTransaction.l(R.id.container, new InfoFragment());
        fragmentTransaction.f();
    }
}
