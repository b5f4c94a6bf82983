/*
 * Lists screen elements in the platform's one-line item layout; each row shows the element's
 * toString, which is its name.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quamelia.entity.ScreenElement;

import java.util.List;

public class ScreenAdapter extends ArrayAdapter<ScreenElement> {

    public ScreenAdapter(Context context, List<ScreenElement> elements) {
        super(context, android.R.layout.simple_list_item_1, elements);
    }
}
