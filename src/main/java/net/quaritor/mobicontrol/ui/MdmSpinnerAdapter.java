package net.quaritor.mobicontrol.ui;

import android.content.Context;

import java.util.List;

import net.quaritor.mobicontrol.api.ApiConfiguration;

/**
 * Lists the MDM API configurations the device supports, by their display string.
 */
public class MdmSpinnerAdapter extends DisplayStringSpinnerAdapter<ApiConfiguration> {

    public MdmSpinnerAdapter(final Context context, final List<ApiConfiguration> configurations, final int layout) {
        super(context, configurations, layout);
    }

    @Override
    protected String toDisplayString(final ApiConfiguration configuration) {
        return configuration.toDisplayString();
    }
}
