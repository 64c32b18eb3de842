// Stand-in for Google Maps' SupportMapFragment (Google Play services is missing here): its view is
// a plain vertical layout that the stand-in GoogleMap fills with marker views.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap _map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        _map = new GoogleMap(layout);
        return layout;
    }

    /** Null until the fragment's view exists, like the real one. */
    public GoogleMap getMap() {
        return _map;
    }
}
