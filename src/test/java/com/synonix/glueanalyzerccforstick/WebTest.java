/*
 * Runs the System tab's update check and time calibration against a WebReplacement that serves a
 * temporary folder, and checks the dialogs, the downloaded file, the reboot count and the clock
 * values kept by the TimeManager and DeviceManager stubs. Each test starts a new server on the
 * port in the web.port property, then the app. The version list is written into the folder before
 * the button is tapped. Stopping the server makes the later requests fail.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.things.device.DeviceManager;
import com.google.android.things.device.TimeManager;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.web.WebReplacement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The System tab's jobs that go to the maker's web servers, here the replacement on this machine
 * (the build's proxy settings send the app's requests there).
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * The server picks a file by the part after the last slash, so a URL here ending in
     * ga-10018.apk reads that file from the temporary folder.
     */
    static final String SERVER = "http://203.0.113.10/iot/glue_analyzer_for_stick/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    WebReplacement web;
    MainActivity activity;

    @Before
    public void startTheServerAndTheApp() throws Exception {
        // web.port must be set, or unboxing its null value to int throws before any test runs.
        web = WebReplacement.start(Integer.getInteger("web.port"), folder.getRoot());
        // TimeManager is one static instance shared across tests, so -1 lets a test tell when the
        // app sets the time again.
        TimeManager.getInstance().time = -1;
        activity = App.start().get();
        App.tap(activity.findViewById(R.id.radioButtonSystem));
    }

    @After
    public void stopTheServer() throws Exception {
        web.stop();
    }

    /**
     * The update check reads this version.json.
     */
    void versions(String json) throws Exception {
        Files.write(new File(folder.getRoot(), "version.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Waits up to 20 s for a shown popup whose message text equals the given text exactly.
     */
    static void message(String text) throws InterruptedException {
        App.waitFor(() -> {
            PopupWindow popup = App.popup();
            TextView content = popup == null || !popup.isShowing() ? null : popup.getContentView().findViewById(R.id.messageBoxContent);
            return content != null && content.getText().toString().equals(text);
        }, 20000);
    }

    @Test
    public void checkUpdateDownloadsTheVersionForThisDeviceAndReboots() throws Exception {
        // 25 characters times 400 gives a 10000-byte file.
        byte[] apk = "a new version of the app ".repeat(400).getBytes("UTF-8");
        Files.write(new File(folder.getRoot(), "ga-10018.apk").toPath(), apk);
        // The first entry has the higher version but names another device, and the dialog must
        // offer 1.0.18, so the entry naming this device wins; versionCode 10018 reads as 1.0.18.
        versions("[{\"versionCode\":10099,\"url\":\"" + SERVER + "other.apk\",\"deviceIdArray\":[\"GA-0002\"]},"
                + "{\"versionCode\":10018,\"url\":\"" + SERVER + "ga-10018.apk\",\"deviceIdArray\":[\"GA-0001\"]}]");

        App.tap(activity.findViewById(R.id.buttonCheckUpdate));
        message("Version 1.0.18 is available. Download it?");
        App.popup().getContentView().findViewById(R.id.buttonOk).performClick();
        // The popup right after OK is the progress dialog, kept to check that it closes once the
        // download ends.
        PopupWindow progress = App.popup();
        assertNotNull(progress.getContentView().findViewById(R.id.progressBar));
        message("Download complete. Reboot to install?");
        assertFalse(progress.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "com.synonix.glueanalyzerccforstick.apk").toPath()));

        // The counter is read first because the DeviceManager instance outlives each test.
        int reboots = DeviceManager.getInstance().rebootRequests;
        App.tapPopup(R.id.buttonOk);
        assertEquals(reboots + 1, DeviceManager.getInstance().rebootRequests);
    }

    @Test
    public void checkUpdateSaysUpToDateOrNetworkError() throws Exception {
        // no entry names this device: the first one counts
        versions("[{\"versionCode\":10017,\"url\":\"" + SERVER + "ga-10017.apk\",\"deviceIdArray\":[\"GA-0002\"]}]");
        App.tap(activity.findViewById(R.id.buttonCheckUpdate));
        message("Already up to date.");
        App.tapPopup(R.id.buttonOk);

        // the APK is not there
        versions("[{\"versionCode\":10018,\"url\":\"" + SERVER + "missing.apk\",\"deviceIdArray\":[]}]");
        App.tap(activity.findViewById(R.id.buttonCheckUpdate));
        message("Version 1.0.18 is available. Download it?");
        App.tapPopup(R.id.buttonOk);
        message("Network error.");
        App.tapPopup(R.id.buttonOk);

        // With the server stopped, the version list request itself fails.
        web.stop();
        App.tap(activity.findViewById(R.id.buttonCheckUpdate));
        message("Network error.");
    }

    @Test
    public void timeCalibrationSetsTheSystemTimeAndTheRtcAtStartAndOnTheButton() throws Exception {
        TimeManager time = TimeManager.getInstance();
        // Waits for the calibration the app runs at start: the time is set and the RTC has
        // finished synchronizing.
        App.waitFor(() -> time.time > 0 && !GlobalData.ds3231Rtc.isSynchronizing, 20000);

        time.time = -1;
        long before = System.currentTimeMillis();
        App.tap(activity.findViewById(R.id.buttonTimeCalibration));
        message("Time calibrated.");
        // The server answers with this machine's clock, so the set time falls between the moment
        // before the tap and the check.
        assertTrue(time.time >= before && time.time <= System.currentTimeMillis());
        assertEquals("UTC", time.timeZone);
        // The RTC keeps whole seconds, so the time is cut to seconds: 1234567 ms becomes 1234000.
        assertEquals(time.time / 1000 * 1000, GlobalData.ds3231Rtc.getEpochTimeMillis());
        App.tapPopup(R.id.buttonOk);

        web.stop();
        App.tap(activity.findViewById(R.id.buttonTimeCalibration));
        message("Network error.");
        App.tapPopup(R.id.buttonOk);

        // a time server that answers without the time
        try (ServerSocket server = new ServerSocket(Integer.getInteger("web.port"))) {
            // Takes the port that web.stop freed and answers one request with {}, which has no
            // data.t time.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    while (!request.readLine().isEmpty()) ; // the request's header
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes("ISO-8859-1"));
                } catch (IOException ignore) {
                }
            }).start();
            App.tap(activity.findViewById(R.id.buttonTimeCalibration));
            message("Network error.");
        }
        // A reply without the time must still end the RTC's synchronizing state.
        assertFalse(GlobalData.ds3231Rtc.isSynchronizing);
    }
}
