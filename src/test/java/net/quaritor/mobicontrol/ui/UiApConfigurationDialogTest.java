/*
 * Robolectric tests of the access point dialog. Each test builds the activity, drives its views or
 * its cancel handler, and reads the result code and result intent through the activity's shadow. A
 * typed-in network needs its password before OK enables, while an existing network comes in
 * through the "ssid" and "security" extras and goes back unchanged. The result holds a
 * WifiSettings under "settings" and a "new_ap" flag that tells the two cases apart.
 */
package net.quaritor.mobicontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.ui.wifi.ApConfigurationDialog;
import net.quaritor.mobicontrol.wifi.WiFiSecurity;
import net.quaritor.mobicontrol.wifi.WifiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dialog uses no injected parts, so it runs without the agent application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiApConfigurationDialogTest {

    @Test
    public void newAccessPointReturnsTypedSsidAndSecurity() {
        // No intent is given, so the dialog opens in its new-network form with an editable name
        // field.
        ApConfigurationDialog dialog = Robolectric.buildActivity(ApConfigurationDialog.class).setup().get();
        ((EditText) dialog.findViewById(R.id.wifi_network_name)).setText("Office");
        ((Spinner) dialog.findViewById(R.id.wifi_network_security)).setSelection(2);
        // Idling delivers the spinner's posted selection callback, so the dialog has applied the
        // secured choice before OK is checked.
        shadowOf(Looper.getMainLooper()).idle();

        View ok = dialog.findViewById(R.id.wifi_config_ok_button);
        assertFalse("a secured network needs its password first", ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.wifi_password)).setText("secret123");
        // No idle is needed here: the password text change alone re-enables OK.
        assertTrue(ok.isEnabled());
        ok.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        // The settings object is read back from the extras by key and cast to WifiSettings.
        WifiSettings settings = (WifiSettings) result.getExtras().get("settings");
        assertEquals("Office", settings.getSsid());
        assertEquals(WiFiSecurity.WPA, settings.getMode());
        assertEquals("secret123", settings.getPassword());
        assertTrue(result.getBooleanExtra("new_ap", false));
    }

    @Test
    public void existingAccessPointIsReadOnlyAndKeepsItsSettings() {
        // The security extra carries the getMode() value of the enum.
        Intent intent = new Intent().putExtra("ssid", "Lobby").putExtra("security", WiFiSecurity.NONE.getMode());
        ApConfigurationDialog dialog = Robolectric.buildActivity(ApConfigurationDialog.class, intent).setup().get();

        // For an existing network the editable name field is hidden and a read-only text view
        // shows the SSID.
        assertEquals(View.GONE, dialog.findViewById(R.id.wifi_network_name).getVisibility());
        assertEquals("Lobby", ((TextView) dialog.findViewById(R.id.wifi_network_name_text)).getText().toString());
        // With open security no password is needed, so OK can be clicked at once.
        dialog.findViewById(R.id.wifi_config_ok_button).performClick();

        Intent result = shadowOf(dialog).getResultIntent();
        WifiSettings settings = (WifiSettings) result.getExtras().get("settings");
        assertEquals("Lobby", settings.getSsid());
        assertEquals(WiFiSecurity.NONE, settings.getMode());
        // The default of true makes this fail unless the dialog wrote false explicitly.
        assertFalse(result.getBooleanExtra("new_ap", true));
    }

    @Test
    public void cancelReturnsNothing() {
        ApConfigurationDialog dialog = Robolectric.buildActivity(ApConfigurationDialog.class).setup().get();
        // Called with a null view, so cancelling must not use its view argument.
        dialog.onCancelClick(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
    }
}
