package net.quaritor.mobicontrol.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.quaritor.mobicontrol.api.RcApi;

/**
 * Lists the remote-control APIs the device supports, by their display string.
 */
public class RcSpinnerAdapter extends ArrayAdapter<RcApi> {

    public RcSpinnerAdapter(final Context context, final List<RcApi> rcApis, final int layout) {
        super(context, layout, rcApis);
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

    private View label(final View view, final int position) {
        ((TextView) view).setText(getItem(position).toRcDisplayString());
        return view;
    }
}
