package com.synonix.glueanalyzerccforstick;

import com.synonix.glueanalyzerccforstick.data.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's host here: runs MainActivity under Robolectric for start.seconds (60 by default),
 * driving its main thread in real time and printing the main window once a second. Not a test;
 * README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
        long nextPrint = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            App.idle(50);
            if (System.currentTimeMillis() >= nextPrint) {
                nextPrint = System.currentTimeMillis() + 1000;
                System.out.println(activity.textViewTime.getText().toString().replace('\n', ' ') + " | " + activity.textViewTitle.getText()
                        + " | " + activity.textViewAlert.getText() + " | output " + GlobalData.currentOutputData.output
                        + " | MQTT " + (GlobalData.mqttClient.client.isConnected() ? "connected" : "disconnected"));
            }
        }
        controller.pause().stop().destroy();
    }
}
