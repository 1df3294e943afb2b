/*
 * Shows a fixed list of ten titled icons in a vertical scrolling list. onCreateView inflates the
 * layout, gives its RecyclerView a linear layout manager, builds the items in place and hands them
 * to ItemAdapter. Nothing is loaded from elsewhere, and nothing is kept between calls.
 */
package com.dallatra.bemydatecameroon.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatra.bemydatecameroon.ItemAdapter;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.TitledIconItem;

public class HomeFragmentbkp extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        // getActivity() is the context here, so the fragment must be attached when the view is
        // created; LinearLayoutManager lays items out vertically by default.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        // Ten items; the two drawables alternate, and "Blue", "Green", "Amber" and "Deep Orange"
        // each appear twice. The array is rebuilt every time the view is created.
        TitledIconItem[] items = new TitledIconItem[]{
                new TitledIconItem("Indigo", R.drawable.heartaardd),
                new TitledIconItem("Red",R.drawable.heartxxx),
                new TitledIconItem("Blue",R.drawable.heartaardd),
                new TitledIconItem("Green",R.drawable.heartxxx),
                new TitledIconItem("Amber",R.drawable.heartaardd),
                new TitledIconItem("Deep Orange",R.drawable.heartxxx),
                new TitledIconItem("Blue",R.drawable.heartaardd),
                new TitledIconItem("Green",R.drawable.heartxxx),
                new TitledIconItem("Amber",R.drawable.heartaardd),
                new TitledIconItem("Deep Orange",R.drawable.heartxxx)

        };

        recyclerView.setAdapter(new ItemAdapter(items));
        // The default animator animates adapter changes, though this list never changes after
        // setup.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }
}
