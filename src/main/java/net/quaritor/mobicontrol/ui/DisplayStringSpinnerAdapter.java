/*
 * Lets subclasses show spinner items by a text of their choice. ArrayAdapter builds the closed
 * view and the drop-down rows, and label then replaces their text with toDisplayString. One layout
 * id serves both kinds of view.
 */
package net.quaritor.mobicontrol.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists items in a spinner, each by its display string.
 */
public abstract class DisplayStringSpinnerAdapter<T> extends ArrayAdapter<T> {

    protected DisplayStringSpinnerAdapter(final Context context, final List<T> items, final int layout) {
        super(context, layout, items);
        setDropDownViewResource(layout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    protected abstract String toDisplayString(T item);

    /**
     * The cast requires the layout's root view to be a TextView. The text ArrayAdapter set from
     * toString is overwritten.
     */
    private View label(final View view, final int position) {
        ((TextView) view).setText(toDisplayString(getItem(position)));
        return view;
    }
}
