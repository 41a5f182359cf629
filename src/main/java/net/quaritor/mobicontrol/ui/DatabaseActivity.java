package net.quaritor.mobicontrol.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;

/**
 * Debug viewer of the settings database: every setting as "Section.Key=value", sorted.
 */
public class DatabaseActivity extends ListActivity {

    @Inject
    private SettingsStorage storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.getInjector().injectMembers(this);
        setContentView(R.layout.text_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final List<String> lines = new ArrayList<String>();
        for (SettingsStorageSection section : storage.getAllSections()) {
            for (String key : section.keySet()) {
                lines.add(section.getName() + "." + key + "=" + section.get(key).getString(""));
            }
        }
        Collections.sort(lines);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }
}
