/*
 * Starts MainActivity once and checks the initial screen and globals. It then checks that the
 * clock text changes over real time, that the GPIO pins, the ADC's SPI device and the I2C device
 * are open, and that the MQTT client connects.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.widget.RadioButton;

import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.google.android.things.pio.PeripheralManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void startShowsHomeInLandscapeWithTheClockTickingTheLineOpenAndTheCloudConnected() throws Exception {
        MainActivity activity = App.start().get();

        // The activity is expected to request landscape and to open on the Home tab, with
        // FragmentHome in the content frame.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(activity.findViewById(R.id.frameLayoutContent));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonHome)).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof FragmentHome);
        assertEquals("Home - Stopped", activity.textViewTitle.getText().toString());
        assertEquals(10017, GlobalData.versionCode);
        assertEquals("Default", GlobalData.currentAnalysisSettings.name);
        assertEquals(500, GlobalData.refreshInterval);

        // The time text is read, and after a second of real sleep plus looper time it must differ,
        // which shows the clock tick is running.
        App.idle(1000);
        String first = activity.textViewTime.getText().toString();
        Thread.sleep(1100);
        App.idle(1000);
        assertNotEquals(first, activity.textViewTime.getText().toString());

        // the outputs, the inputs, the ADC's SPI and the RTC's I2C are open on the device
        for (String pin : new String[]{"BCM4", "BCM17", "BCM18", "BCM23", "BCM12", "BCM26"})
            assertNotNull(pin, PeripheralManager.pin(pin));
        // The inner spiDevice held by the ADC device must be non-null after start, not just the
        // outer object.
        assertNotNull(GlobalData.adcDevice.spiDevice.spiDevice);
        assertEquals(0, PeripheralManager.i2c("I2C1", 0x68).registers[7]);
        // and the cloud broker (mosquitto on this machine) is connected
        App.waitFor(() -> GlobalData.mqttClient.client.isConnected(), 10000);
    }
}
