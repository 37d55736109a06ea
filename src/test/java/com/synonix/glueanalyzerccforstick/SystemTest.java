/*
 * Covers the System tab and the daily check point screen. The first test fakes the Wi-Fi
 * connection through Robolectric shadows before starting, checks the device and network fields,
 * toggles Wi-Fi, and opens and closes the cloud popup. It then edits two settings, waits until
 * they reach the JSON file in external storage, and restarts to see them loaded. The second test
 * adds check points as typed text, checks how they are sorted and padded, refuses a malformed
 * time, and checks the list stored after a delete.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;

import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    @Test
    public void systemShowsTheDeviceAndKeepsItsSettingsAcrossARestart() throws Exception {
        // The shadowed connection info is set up before the activity starts, so the tab finds it
        // when it is shown.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo line = ShadowWifiInfo.newInstance();
        shadowOf(line).setSSID("Line 1");
        shadowOf(line).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(line);
        ActivityController<MainActivity> controller = App.start();
        View screen = controller.get().findViewById(android.R.id.content);
        App.tap(screen, R.id.radioButtonSystem);

        assertEquals("System - Stopped", controller.get().textViewTitle.getText().toString());
        assertEquals("1.0.17", App.text(screen, R.id.textViewVersion));
        assertEquals("GA-0001", App.text(screen, R.id.textViewDeviceId));
        assertEquals("Line 1", App.text(screen, R.id.textViewWifiName));
        // The expected percentage uses the platform calculation with 101 levels, which maps -50
        // dBm onto the range 0 to 100.
        assertEquals(WifiManager.calculateSignalLevel(-50, 101) + "%", App.text(screen, R.id.textViewWifiSignalLevel));
        InetAddress address = EsyUtils.getLocalHostLANAddress();
        // The expected IP comes from EsyUtils.getLocalHostLANAddress, with "--" expected when it
        // returns null.
        assertEquals(address != null ? address.getHostAddress() : "--", App.text(screen, R.id.textViewIpAddress));
        boolean wifiOn = wifi.isWifiEnabled();
        App.tap(screen, R.id.spaceWifiEnable);
        assertEquals(!wifiOn, wifi.isWifiEnabled());

        App.tap(screen, R.id.buttonEsyCloud);
        PopupWindow cloud = App.popup();
        App.tapPopup(R.id.textViewScreen);
        assertFalse(cloud.isShowing());

        // 100 lies below the range 200 to 1000, so the message appears and refreshInterval keeps
        // 500. Next, "-" is not a number and the field goes back to 500.
        App.type(screen, R.id.editTextRefreshInterval, "100");
        assertEquals("The value must lie between 200 and 1000.", App.message());
        App.tapPopup(R.id.buttonOk);
        assertEquals(500, GlobalData.refreshInterval);
        App.type(screen, R.id.editTextRefreshInterval, "-");
        assertEquals("500", App.text(screen, R.id.editTextRefreshInterval));
        App.tapPopup(R.id.buttonOk);
        App.type(screen, R.id.editTextRefreshInterval, "300");
        App.type(screen, R.id.editTextCalibrationNum, "5");
        // The settings file sits in external storage and is named after the package. Writing it
        // happens in the background, so the test polls its text until the calibration number
        // appears, and only then stops the activity.
        Path stored = Environment.getExternalStorageDirectory().toPath().resolve(EsyUtils.packageName + ".json");
        App.waitFor(() -> {
            try {
                return new String(Files.readAllBytes(stored)).contains("\"calibrationNum\":\"5\"");
            } catch (IOException e) {
                return false;
            }
        }, 5000);

        // A full pause, stop and destroy followed by a new start, so the values checked below can
        // only have come from storage.
        controller.pause().stop().destroy();
        screen = App.start().get().findViewById(android.R.id.content);
        App.tap(screen, R.id.radioButtonSystem);
        assertEquals("300", App.text(screen, R.id.editTextRefreshInterval));
        assertEquals("5", App.text(screen, R.id.editTextCalibrationNum));
    }

    @Test
    public void checkPointsAreAddedInOrderDeletedAndSavedAndAWrongTimeIsRefused() throws Exception {
        MainActivity activity = App.start().get();
        View screen = activity.findViewById(android.R.id.content);
        App.tap(screen, R.id.radioButtonSystem);
        App.tap(screen, R.id.buttonDailyCheckPoint);
        assertEquals("Daily check points", activity.textViewTitle.getText().toString());

        // "8:00" is accepted and shown as "08:00", while "25:61" is refused with the format
        // message. The list is sorted, so 08:00 ends up in row 0 even though it was added second.
        for (String time : new String[]{"20:00", "8:00", "25:61"}) {
            App.type(screen, R.id.editTextCheckPoint, time);
            App.tap(screen, R.id.buttonAdd);
        }
        assertEquals("Enter the time as HH:mm.", App.message());
        App.tapPopup(R.id.buttonOk);
        assertEquals(2, App.rows(screen, R.id.recyclerViewCheckPoint));
        assertEquals("08:00", App.text(App.row(screen, R.id.recyclerViewCheckPoint, 0), R.id.textViewContent));
        assertEquals("20:00", App.text(App.row(screen, R.id.recyclerViewCheckPoint, 1), R.id.textViewContent));

        // Deleting 20:00 is written to local storage under dailyShiftEndList as a JSON array of
        // hhmmText entries.
        App.tap(App.row(screen, R.id.recyclerViewCheckPoint, 1));
        App.tap(screen, R.id.buttonDelete);
        assertEquals(1, App.rows(screen, R.id.recyclerViewCheckPoint));
        assertEquals("[{\"hhmmText\":\"08:00\"}]", EsyLocalStorage.getItem("dailyShiftEndList"));
    }
}
