/*
 * Shows one tutorial page whose layout resource id is passed in through newInstance as a fragment
 * argument, so the system can recreate the fragment with the same page. onCreate reads the id back
 * and onCreateView inflates it.
 */
package com.lannolix.eprintgo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TutorialFragment extends Fragment {

    /* _____________________________________________________________________________________________
       Declarations
     ________________________________________________________________________________________________
     */

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private int layoutResId;

    /* _____________________________________________________________________________________________
       Public Methods
     ________________________________________________________________________________________________
     */

    public static TutorialFragment newInstance(int layoutResId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, layoutResId stays 0, which inflate cannot resolve to a layout.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResId, container, false);
    }
}
