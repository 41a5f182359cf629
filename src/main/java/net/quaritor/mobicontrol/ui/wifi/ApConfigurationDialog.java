/*
 * Shows an access point's name and security type plus the details for that type, and returns the
 * result as WifiSettings through the activity result. If the intent carries any extras, the name
 * and type come from the intent and are shown as read-only text. Otherwise the user types a name
 * and picks a type from the spinner. Spinner positions, security modes and securityViews slots are
 * tied together by two static maps. Only the details panel of the selected slot is shown. The
 * panels report validity through onModification, and onOkClick merges the UI values and the active
 * panel's values into one builder.
 */
package net.quaritor.mobicontrol.ui.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.wifi.WiFiSecurity;
import net.quaritor.mobicontrol.wifi.WifiSettings;

public class ApConfigurationDialog extends Activity implements ModificationListener
{
    /**
     * Maps a security mode to its spinner position and securityViews slot (NONE 0, WEP 1, WPA 2,
     * EAP 3). The order must match R.array.wifi_security_list, because setWifiSettings indexes
     * that array with the same position.
     */
    private static final SparseArray<Integer> MODE_TO_INDEX;
    /**
     * Inverse of MODE_TO_INDEX, used to turn the spinner position back into a mode when a new
     * access point is saved.
     */
    private static final SparseArray<Integer> INDEX_TO_MODE;

    private EditText wifiName;
    private Spinner wifiSecurity;

    private TextView wifiNameRo;
    private TextView wifiSecurityRo;

    private Button okButton;

    private WifiSettings.WifiSettingsBuilder builder;

    private SecurityDetailsView[] securityViews;

    private SecurityDetailsView activeSecurityView;

    /**
     * -1 means no panel is currently shown, so hidePrevious has nothing to hide.
     */
    private int previousSelected = -1;

    /**
     * True only when the activity was started without extras; it decides whether
     * prepareWifiSettings reads the name and type from the UI.
     */
    private boolean newSsid;

    static
    {
        MODE_TO_INDEX = new SparseArray<Integer>();
        MODE_TO_INDEX.put(WiFiSecurity.NONE.getMode(), 0);
        MODE_TO_INDEX.put(WiFiSecurity.WEP.getMode(), 1);
        MODE_TO_INDEX.put(WiFiSecurity.WPA.getMode(), 2);
        MODE_TO_INDEX.put(WiFiSecurity.EAP.getMode(), 3);
        INDEX_TO_MODE = new SparseArray<Integer>();
        INDEX_TO_MODE.put(0, WiFiSecurity.NONE.getMode());
        INDEX_TO_MODE.put(1, WiFiSecurity.WEP.getMode());
        INDEX_TO_MODE.put(2, WiFiSecurity.WPA.getMode());
        INDEX_TO_MODE.put(3, WiFiSecurity.EAP.getMode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_ap_configuration_dialog);

        wifiName = (EditText)findViewById(R.id.wifi_network_name);
        wifiSecurity = (Spinner)findViewById(R.id.wifi_network_security);

        wifiNameRo = (TextView)findViewById(R.id.wifi_network_name_text);
        wifiSecurityRo = (TextView)findViewById(R.id.wifi_network_security_text);
        okButton = (Button)findViewById(R.id.wifi_config_ok_button);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            this, R.array.wifi_security_list, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wifiSecurity.setAdapter(adapter);
        wifiSecurity.setOnItemSelectedListener(securityItemSelectedListener);

        // Size is EAP's index plus one, 3 + 1 = 4 slots, which holds only while EAP keeps the
        // highest index.
        securityViews = new SecurityDetailsView[
            MODE_TO_INDEX.get(WiFiSecurity.EAP.getMode()) + 1
        ];

        securityViews[MODE_TO_INDEX.get(WiFiSecurity.NONE.getMode())]
            = new OpenDetailsView((LinearLayout)findViewById(R.id.wifi_open_panel), this);
        // WEP, WPA and EAP each get their own PasswordDetailsView over the same password panel, so
        // these three modes show one shared layout.
        securityViews[MODE_TO_INDEX.get(WiFiSecurity.WEP.getMode())]
            = new PasswordDetailsView((LinearLayout)findViewById(R.id.wifi_password_panel), this);
        securityViews[MODE_TO_INDEX.get(WiFiSecurity.WPA.getMode())]
            = new PasswordDetailsView((LinearLayout)findViewById(R.id.wifi_password_panel), this);
        securityViews[MODE_TO_INDEX.get(WiFiSecurity.EAP.getMode())]
            = new PasswordDetailsView((LinearLayout)findViewById(R.id.wifi_password_panel), this);

        // Placeholder until setWifiSettings calls selectItem and picks the slot for the real mode.
        activeSecurityView = securityViews[0];

        builder = new WifiSettings.WifiSettingsBuilder();

        // Any extras at all switch to read-only mode; if "ssid" is absent, the builder's SSID is
        // simply left unset.
        if (getIntent().getExtras() != null)
        {
            String ssid = getIntent().getStringExtra("ssid");
            if (ssid != null)
                builder.setSsid(ssid);

            WiFiSecurity security =
                    WiFiSecurity.byMode(getIntent().getIntExtra("security", WiFiSecurity.NONE.getMode()));

            builder.setMode(security);

            wifiName.setVisibility(View.GONE);
            wifiSecurity.setVisibility(View.GONE);

            wifiNameRo.setVisibility(View.VISIBLE);
            wifiSecurityRo.setVisibility(View.VISIBLE);

            newSsid = false;
        }
        else
        {
            builder.setMode(WiFiSecurity.NONE);

            newSsid = true;
        }

        // The builder is kept after this call, so prepareWifiSettings later adds to the same
        // values.
        setWifiSettings(builder.build());
    }

    private void setWifiSettings(WifiSettings settings)
    {
        wifiName.setText(settings.getSsid());
        wifiNameRo.setText(settings.getSsid());
        wifiSecurityRo.setText(getResources().getStringArray(
                R.array.wifi_security_list)[MODE_TO_INDEX.get(settings.getMode().getMode())]);

        wifiSecurity.setSelection(MODE_TO_INDEX.get(settings.getMode().getMode()));

        // Called directly rather than left to the spinner listener, so activeSecurityView points
        // at the right panel before the next line. The listener may later fire for the same
        // position and simply shows that panel again.
        selectItem(MODE_TO_INDEX.get(settings.getMode().getMode()));

        // Must come after selectItem so the details go to the panel of the selected mode.
        activeSecurityView.setWifiSettings(settings);
    }

    public void onOkClick(View okButton)
    {
        WifiSettings settings = prepareWifiSettings();

        Intent resultData = new Intent();

        resultData.putExtra("settings", settings);
        // Tells the caller whether the dialog was opened without extras.
        resultData.putExtra("new_ap", newSsid);

        setResult(RESULT_OK, resultData);

        finish();
    }

    /**
     * For an existing access point, the SSID and mode stay as read from the intent. In every case
     * the active panel then writes its own fields into the shared builder before it is built.
     */
    private WifiSettings prepareWifiSettings()
    {
        if (newSsid)
        {
            builder.setSsid(wifiName.getText().toString());
            builder.setMode(WiFiSecurity.byMode(INDEX_TO_MODE.get(wifiSecurity.getSelectedItemPosition())));
        }

        activeSecurityView.updateWifiSettings(builder);

        return builder.build();
    }

    public void onCancelClick(View cancelButton)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    private final AdapterView.OnItemSelectedListener securityItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            selectItem(position);
        }

        // Hides the panel but leaves activeSecurityView at the last selection, so OK still reads
        // from it.
        public void onNothingSelected(AdapterView<?> parent)
        {
            hidePrevious();
            previousSelected = -1;
        }
    };

    /**
     * position must be 0 to 3. The old panel is hidden before the new one is shown and recorded.
     */
    private void selectItem(int position)
    {
        hidePrevious();
        activeSecurityView = securityViews[position];
        securityViews[position].show();
        previousSelected = position;
    }

    private void hidePrevious()
    {
        if (previousSelected >= 0)
        {
            securityViews[previousSelected].hide();
        }
    }

    /**
     * Invoked by the details views, which received this activity as their listener in onCreate.
     */
    public void onModification(boolean isValid)
    {
        okButton.setEnabled(isValid);
    }
}
