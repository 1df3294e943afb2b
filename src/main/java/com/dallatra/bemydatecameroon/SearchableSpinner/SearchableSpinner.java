/*
 * Replaces the spinner's own dropdown with a search dialog. performClick copies the adapter's
 * items into a list and shows them in a dialog whose text box filters a second adapter on each
 * keystroke. A tapped row is then mapped back to its position in the full list. The chosen flag is
 * set only in setSelectionM, and it is what lets getSelectedItem report no selection.
 */
package com.dallatra.bemydatecameroon.SearchableSpinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose tap opens a dialog with a search box over the adapter's items; the item tapped
 * there becomes the selection. getSelectedItem answers null until an item has been chosen, by the
 * user or through setSelectionM with a position inside the adapter.
 */
public class SearchableSpinner extends AppCompatSpinner {
    private String title;
    /**
     * Stays false until setSelectionM gets a position inside the adapter; a later out-of-range
     * call clears it again.
     */
    private boolean chosen;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Selects the adapter position (-1, a value not in the adapter, selects nothing). */
    public void setSelectionM(int position) {
        setSelection(position);
        chosen = position >= 0 && getAdapter() != null && position < getAdapter().getCount();
    }

    @Override
    public Object getSelectedItem() {
        // The base spinner already sits on position 0 once its adapter has items, so without this
        // check an untouched spinner would report its first item.
        return chosen ? super.getSelectedItem() : null;
    }

    @Override
    public boolean performClick() {
        // A snapshot taken each time the dialog opens; the dialog never reads the spinner's
        // adapter again while it is up.
        final List<Object> items = new ArrayList<>();
        SpinnerAdapter adapter = getAdapter();
        // UpdateProfile sets the adapters only when it gets extras: no adapter, an empty list.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            items.add(adapter.getItem(i));
        }
        final ArrayAdapter<Object> shown = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<>(items));
        EditText search = new EditText(getContext());
        search.setHint("Search");
        ListView list = new ListView(getContext());
        list.setAdapter(shown);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(content)
                .show();
        // Each change rebuilds shown from the full snapshot rather than narrowing the current
        // rows, so deleting characters brings rows back. An empty query keeps every item, since
        // contains("") is true.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().toLowerCase();
                shown.clear();
                for (Object item : items) {
                    if (item.toString().toLowerCase().contains(query)) {
                        shown.add(item);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once the list is filtered, shown's positions differ from the adapter's, so the
                // item is looked up in the snapshot. With Douala and Yaounde, typing "yao" leaves
                // Yaounde at row 0, and indexOf gives 1. Equal items resolve to the first one.
                setSelectionM(items.indexOf(shown.getItem(position)));
                dialog.dismiss();
            }
        });
        // Answers true without calling super, so the stock dropdown never opens.
        return true;
    }
}
