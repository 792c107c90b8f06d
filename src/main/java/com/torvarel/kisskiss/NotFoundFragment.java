package com.torvarel.kisskiss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown in place of the cards when a search finds no one.
 */
public class NotFoundFragment extends Fragment {

    public NotFoundFragment() {
    }

    /**
     * Both parameters may be null; the screen shows its own text.
     */
    public static NotFoundFragment newInstance(String title, String message) {
        return new NotFoundFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_not_found, container, false);
    }
}
