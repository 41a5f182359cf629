/*
 * Base for screens whose subclasses supply text lines through getLines. onCreate injects members
 * and sets the layout. onResume builds a new ArrayAdapter from a fresh getLines result, so the
 * list reflects the current state each time the screen returns to the front.
 */
package net.quaritor.mobicontrol.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;

/**
 * A screen listing lines of text, read again each time it comes to the front.
 */
public abstract class TextListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before the first onResume, so getLines can rely on injected fields.
        BaseApplication.getInjector().injectMembers(this);
        setContentView(R.layout.text_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getLines()));
    }

    protected abstract List<String> getLines();
}
