/*
 * Shows a fixed placeholder section: onCreateView only inflates the fragment_main_dummy layout
 * without attaching it to the container, and the class keeps no state.
 */
package open.menthal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import open.menthal.R;

public class DummySectionFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_main_dummy, container, false);

    }
}
