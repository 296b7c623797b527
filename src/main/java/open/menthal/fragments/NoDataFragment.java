/*
 * Shows a fixed layout for when there is no data; it inflates no_data_available without attaching
 * it to the container and keeps no state.
 */
package open.menthal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import open.menthal.R;

public class NoDataFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.no_data_available, container, false);
    }
}
