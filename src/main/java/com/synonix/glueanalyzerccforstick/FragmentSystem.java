/*
 * Builds the device's system settings screen and keeps its status labels current. onCreateView
 * inflates the layout, wires buttons for update checks, clock sync, reboot and Wi-Fi, and
 * registers the fragment with the MQTT client, the Wi-Fi utility and the main activity; onDestroy
 * removes the same registrations. Those callbacks refresh the Wi-Fi, connection-state and title
 * labels. checkUpdate runs on a worker thread: it picks the version entry for this device and, if
 * the user agrees, hands its URL to download, which streams the package to external storage.
 * Worker threads reach the UI only through runnables posted to mHandler, which read the shared
 * downloadProgress counter.
 */
package com.synonix.glueanalyzerccforstick;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.device.EsyDs3231Rtc;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.EsyVersionData;
import com.synonix.lib.EsyWifiUtils;
import com.synonix.lib.ui.EsyEditText;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Besides drawing the screen, the fragment receives MQTT connection events, Wi-Fi state changes
 * and sample-activity checks from the main activity, so every callback first checks that it is
 * still attached before touching views.
 */
public class FragmentSystem extends Fragment implements EsyOneNetMqttClient.EsyMqttListener, EsyWifiUtils.OnWifiStateChangedListener, MainActivity.OnSampleActiveCheckListener {
    public static final String TAG = "FRAGMENT_SYSTEM";
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment; worker
     * threads post their UI work through it.
     */
    public Handler mHandler = new Handler();
    public ArrayList<EsyVersionData> mVersionDataList;
    /**
     * Byte count written so far by the download thread and read by the progress runnables it
     * posts; it is reset to 0 at the start of each download.
     */
    public int downloadProgress;
    public TextView textViewWifiName;
    public TextView textViewWifiSignalLevel;
    public TextView textViewIpAddress;
    private Switch switchWifiEnable;
    private TextView spaceWifiEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is passed straight to refreshNetworkState below because getView() still returns
        // null until this method returns.
        final View view = inflater.inflate(R.layout.fragment_system, container, false);

        // Sets the activity title to the machine start or stop state as soon as the screen opens,
        // without waiting for the activity's next check.
        onSampleActiveCheck();
        ((TextView) view.findViewById(R.id.textViewVersion)).setText(EsyUtils.versionCode2Str(GlobalData.versionCode));
        ((TextView) view.findViewById(R.id.textViewDeviceId)).setText(GlobalData.esyDeviceId);
        refreshNetworkState(view);
        view.findViewById(R.id.buttonCheckUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
        view.findViewById(R.id.buttonTimeCalibration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeCalibration();
            }
        });
        view.findViewById(R.id.buttonReboot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reboots only after the user confirms with OK; the waiting dialog is shown first
                // so the screen is covered while EsyUtils.reboot runs.
                MessageBox.show(EsyUtils.app.getResources().getString(R.string.reboot_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int ret) {
                        if (ret == MessageBox.RESULT_OK) {
                            DialogWaiting.show();
                            EsyUtils.reboot();
                        }
                    }
                });
            }
        });
        ((EsyEditText) view.findViewById(R.id.editTextRefreshInterval)).setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText v, String text) {
                // Saves GlobalData.refreshInterval under the "refreshInterval" key when editing
                // ends; the text argument itself is not stored.
                EsyLocalStorage.setItem("refreshInterval", String.valueOf(GlobalData.refreshInterval));
            }
        });
        ((EsyEditText) view.findViewById(R.id.editTextCalibrationNum)).setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText v, String text) {
                // Saves GlobalData.calibrationNum under the "calibrationNum" key in the same way.
                EsyLocalStorage.setItem("calibrationNum", String.valueOf(GlobalData.calibrationNum));
            }
        });
        view.findViewById(R.id.buttonDailyCheckPoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) EsyUtils.app).showDailyCheckPoint();
            }
        });
        view.findViewById(R.id.buttonEsyCloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View contentView = inflater.inflate(R.layout.dialog_esycloud, null);
                // Full-screen, focusable popup anchored to the activity's decor view; touches
                // outside do not dismiss it, so the only way out is the textViewScreen handler
                // below.
                final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                contentView.findViewById(R.id.textViewScreen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            }
        });

        // The switch starts from the radio's real state, so turning the screen on does not change
        // Wi-Fi.
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        switchWifiEnable = view.findViewById(R.id.switchWifiEnable);
        switchWifiEnable.setChecked(wifiMgr.isWifiEnabled());
        switchWifiEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WifiManager wifiMgr = (WifiManager) EsyUtils.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Turns the Wi-Fi radio on or off to match the switch; the labels update later
                // through onWifiStateChanged.
                wifiMgr.setWifiEnabled(isChecked);
            }
        });
        spaceWifiEnable = view.findViewById(R.id.spaceWifiEnable);
        spaceWifiEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the wider area beside the switch flips it, which fires the listener
                // above and so toggles the radio too.
                switchWifiEnable.setChecked(!switchWifiEnable.isChecked());
            }
        });

        // These three registrations are undone in onDestroy; removing one without the other would
        // leave callbacks pointing at a discarded fragment.
        GlobalData.mqttClient.addListener(this);

        EsyWifiUtils.addOnWifiStateChangedListener(this);

        ((MainActivity) EsyUtils.app).addOnSampleActiveCheckListener(this);

        textViewWifiName = view.findViewById(R.id.textViewWifiName);
        textViewWifiSignalLevel = view.findViewById(R.id.textViewWifiSignalLevel);
        textViewIpAddress = view.findViewById(R.id.textViewIpAddress);
        // Must run after the three label fields are assigned, because refreshWifiState writes to
        // them.
        refreshWifiState();
        return view;
    }

    @Override
    public void onWifiStateChanged() {
        // A Wi-Fi change can also change MQTT connectivity, so both labels are refreshed; null
        // makes refreshNetworkState look up the current view.
        refreshWifiState();
        refreshNetworkState(null);
    }

    public void refreshWifiState() {
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With no WifiManager, all three labels show "--".
        if (wifiMgr == null) {
            textViewWifiName.setText("--");
            textViewWifiSignalLevel.setText("--");
            textViewIpAddress.setText("--");
            return;
        }

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // getSSID() wraps the name in quotes or angle brackets, so the first and last characters are stripped
        if (wifiInfo != null && wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1).compareTo("unknown ssid") != 0) {
            String ssid = wifiInfo.getSSID();
            textViewWifiName.setText(ssid.substring(1, ssid.length() - 1));
            // calculateSignalLevel with 101 levels returns 0 to 100, used directly as a
            // percentage: an RSSI of -50 dBm gives 100% and -100 dBm or lower gives 0%.
            textViewWifiSignalLevel.setText(WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101) + "%");
            InetAddress address = EsyUtils.getLocalHostLANAddress();
            // The LAN address comes from EsyUtils; when it returns null the label shows "--".
            textViewIpAddress.setText(address != null ? address.getHostAddress() : "--");
        } else {
            textViewWifiName.setText("--");
            textViewWifiSignalLevel.setText("--");
            textViewIpAddress.setText("--");
        }
    }

    public void refreshNetworkState(View view) {
        // Called from Wi-Fi and MQTT callbacks that can arrive after the fragment is detached,
        // when getResources() and getView() can no longer be used.
        if (!isAdded())
            return;
        if (view == null)
            view = getView();
        ((TextView) view.findViewById(R.id.textViewNetworkState)).setText(getResources().getText(GlobalData.mqttClient.client.isConnected() ? R.string.connected : R.string.disconnected));
    }

    public void timeCalibration() {

        // Shows either the success text or the network error text depending on the result the RTC
        // reports.
        GlobalData.ds3231Rtc.syncWithNet(new EsyDs3231Rtc.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    MessageBox.show(EsyUtils.app.getResources().getString(R.string.time_calibration_success));
                } else {
                    MessageBox.show(EsyUtils.app.getResources().getString(R.string.network_error));
                }
            }
        });
    }

    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(GlobalConst.VERSION_CHECK_URL);
                    // Jackson opens the URL itself and parses the response as a JSON list of
                    // version entries; any network or parse error falls to the catch below.
                    mVersionDataList = (ArrayList<EsyVersionData>) EsyUtils.om.readValue(url, new TypeReference<List<EsyVersionData>>() {
                    });
                    EsyVersionData curVersionData = null;
                    // The inner break only leaves the device-id loop, so the outer loop stops via
                    // the null check after it; the first entry listing this device wins.
                    for (EsyVersionData versionData : mVersionDataList) {
                        for (String targetDeviceId : versionData.deviceIdArray) {
                            if (targetDeviceId.compareTo(GlobalData.esyDeviceId) == 0) {
                                curVersionData = versionData;
                                break;
                            }
                        }
                        if (curVersionData != null)
                            break;
                    }
                    // With no entry naming this device, the first entry is the default; an empty
                    // list makes get(0) throw, which shows the network error.
                    if (curVersionData == null)
                        curVersionData = mVersionDataList.get(0);
                    final String urlSpec = curVersionData.url;
                    final int newVersion = curVersionData.versionCode;

                    // Only a strictly higher version code offers an update; an equal or lower one
                    // reports the app as up to date.
                    if (curVersionData.versionCode > GlobalData.versionCode) {
                        // MessageBox is shown through mHandler because this code runs on the
                        // worker thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MessageBox.show(String.format(EsyUtils.app.getResources().getString(R.string.version_update_prompt), EsyUtils.versionCode2Str(newVersion)), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                                    @Override
                                    public void onResult(View v, int ret) {
                                        if (ret == MessageBox.RESULT_OK)
                                            download(urlSpec);
                                    }
                                });
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MessageBox.show(getResources().getString(R.string.already_up_to_date));
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Every failure in the check, including a bad URL or missing entries, appears
                    // to the user as the same network error.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MessageBox.show(EsyUtils.app.getResources().getString(R.string.network_error));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows a full-screen progress popup on the calling thread, then copies the file on a new
     * thread; the popup is dismissed on both the success and failure paths.
     */
    public void download(final String urlSpec) {
        LayoutInflater inflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.dialog_download, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        final ProgressBar progressBar = contentView.findViewById(R.id.progressBar);

        new Thread() {
            public void run() {
                try {
                    URL url = new URL(urlSpec);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(GlobalConst.HTTP_CONNECT_TIMEOUT);
                    connection.setReadTimeout(GlobalConst.HTTP_READ_TIMEOUT);
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    // getContentLength returns -1 when the server sends no length; the progress
                    // math below then shows 0.
                    final int contentLength = connection.getContentLength();

                    // Progress is kept in tenths of a percent, so 1000 means complete.
                    progressBar.setMax(1000);

                    // A fixed file name under external storage is used, and any earlier copy is
                    // deleted first so the new download replaces it.
                    String path = Environment.getExternalStorageDirectory().toString() + File.separator + "com.synonix.glueanalyzerccforstick.apk";
                    File file = new File(path);
                    if (file.exists())
                        file.delete();
                    OutputStream os = new FileOutputStream(path);
                    downloadProgress = 0;
                    int length;
                    byte[] bytes = new byte[1024];
                    long lastShowTime = 0;
                    while ((length = is.read(bytes)) != -1) {
                        os.write(bytes, 0, length);
                        downloadProgress += length;
                        // UI updates are limited to one post per 100 ms so a fast download does
                        // not flood the main thread's queue.
                        if (System.currentTimeMillis() - lastShowTime >= 100) {
                            lastShowTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: 512,000 of 2,048,000 bytes gives 512000 * 1000 /
                                    // 2048000 = 250. The 1000L keeps the product in long range,
                                    // since an int would overflow once more than about 2.1 MB had
                                    // been read.
                                    progressBar.setProgress(contentLength > 0 ? (int) (downloadProgress * 1000L / contentLength) : 0);
                                }
                            });
                        }
                    }
                    is.close();
                    os.close();
                    os.flush();
                    // After the whole stream is written, the popup closes and the user may confirm
                    // a reboot, the same way as the reboot button.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            popupWindow.dismiss();
                            MessageBox.show(EsyUtils.app.getResources().getString(R.string.download_complete_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                                @Override
                                public void onResult(View v, int ret) {
                                    if (ret == MessageBox.RESULT_OK) {
                                        DialogWaiting.show();
                                        EsyUtils.reboot();
                                    }
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Any failure, whether in the connection or in writing the file, closes the
                    // progress popup and shows the network error.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            popupWindow.dismiss();
                            MessageBox.show(EsyUtils.app.getResources().getString(R.string.network_error));
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the three registrations made in onCreateView.
        GlobalData.mqttClient.removeListener(this);
        EsyWifiUtils.removeOnWifiStateChangedListener(this);
        ((MainActivity) EsyUtils.app).removeOnSampleActiveCheckListener(this);
    }

    @Override
    public void onSampleActiveCheck() {
        // The main activity calls this for each listener, and it may run while the fragment is
        // detached, when getResources() can no longer be used.
        if (!isAdded())
            return;

        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.system) + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onMqttConnectionLost() {
        // The view is touched here, so the refresh goes to the UI thread; isAdded is checked again
        // when the runnable runs because the fragment may have been removed in the meantime.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                refreshNetworkState(null);
            }
        });
    }

    /**
     * This screen does not use incoming messages; the method only meets the listener interface.
     */
    @Override
    public void onMqttMessageArrived(String topic, MqttMessage message) {

    }

    @Override
    public void onMqttConnectSuccess() {
        // Same UI-thread handoff and attachment check as onMqttConnectionLost, so the label
        // changes to connected.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                refreshNetworkState(null);
            }
        });
    }

    /**
     * A failed connection attempt leaves the label as it is; it was already set by the last lost
     * or success event.
     */
    @Override
    public void onMqttConnectFailed() {

    }

    /**
     * Publishing results do not affect this screen.
     */
    @Override
    public void onMqttPublishSuccess(IMqttToken asyncActionToken) {

    }

    /**
     * Publish failures are likewise not shown here.
     */
    @Override
    public void onMqttPublishFailed(IMqttToken asyncActionToken) {

    }
}
