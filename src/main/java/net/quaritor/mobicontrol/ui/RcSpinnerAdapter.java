package net.quaritor.mobicontrol.ui;

import android.content.Context;

import java.util.List;

import net.quaritor.mobicontrol.api.RcApi;

/**
 * Lists the remote-control APIs the device supports, by their display string.
 */
public class RcSpinnerAdapter extends DisplayStringSpinnerAdapter<RcApi> {

    public RcSpinnerAdapter(final Context context, final List<RcApi> rcApis, final int layout) {
        super(context, rcApis, layout);
    }

    @Override
    protected String toDisplayString(final RcApi rcApi) {
        return rcApi.toRcDisplayString();
    }
}
