package com.branelor;

import android.support.v4.app.Fragment;

/**
 * BaseFragment
 * A page of the app: sets the host's title and hears when it shows and leaves.
 */
public class BaseFragment extends Fragment {

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onResume() {
        super.onResume();
        onVisibilityChanged(true);
    }

    @Override
    public void onPause() {
        onVisibilityChanged(false);
        super.onPause();
    }
}
