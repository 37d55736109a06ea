/*
 * Runs the app's single landscape screen and connects it to the device pins, the ADC and an MQTT
 * link. Startup forces landscape. Then initData loads settings and saved state into GlobalData,
 * initUI builds the tab bar and a one-second tick, and initDevice connects MQTT and opens the GPIO
 * pins, RTC and ADC. The tick reports stored history one entry at a time: it sets
 * isReportingHistory, and the publish callbacks clear it. Object-detect edges open a three-second
 * sample window, and its expiry resets the reject state. Shared state lives in GlobalData, partly
 * guarded by GlobalData.lock.
 */
package com.synonix.glueanalyzerccforstick;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.AnalysisSettings;
import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.glueanalyzerccforstick.device.EsyAdcDevice;
import com.synonix.lib.SynoNixListener;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.ui.EsyEditText;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.things.pio.Gpio;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.a.PluginAppCompatActivity;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MainActivity extends PluginAppCompatActivity implements EsyOneNetMqttClient.EsyMqttListener, SynoNixListener {
    public static final String TAG="MAIN_ACTIVITY";
    /**
     * Bound to the thread that creates the activity. It runs the clock tick, the alert expiry and
     * the sample-window checks, and onDestroy removes all of them.
     */
    private Handler handler=new Handler();
    public TextView textViewTime=null;
    public TextView textViewTitle=null;
    public TextView textViewAlert=null;
    /**
     * Maps each tab RadioButton id to the Fragment class shown for it. initUI fills it, and it is
     * used both to switch tabs and to uncheck them.
     */
    public HashMap<Integer,Class> tabConfigMap=new HashMap<Integer, Class>();

    public interface OnSampleActiveCheckListener{void onSampleActiveCheck();}
    /**
     * Run on every sample-window check after an object-detect edge. Adding, removing and iterating
     * all synchronize on this list, so they never overlap.
     */
    public ArrayList<OnSampleActiveCheckListener> onSampleActiveCheckListenerList=new ArrayList<OnSampleActiveCheckListener>();

    /**
     * setAlert reposts this on each call, so the alert text stays for ALERT_SHOW_DURATION after
     * the latest alert.
     */
    private Runnable alertExpiredCallback=new Runnable() {
        @Override
        public void run() {
            textViewAlert.setText("");
        }
    };

    /**
     * Its looper receives object-detect edges at urgent-audio priority. It is started in
     * initDevice and quit in onDestroy.
     */
    private HandlerThread handlerThreadZSignal=new HandlerThread("SynoNixUtils", Process.THREAD_PRIORITY_URGENT_AUDIO);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads default_language and default_country from the manifest metadata into GlobalData
        // and wraps the base context with that locale. If any step throws, the unwrapped context
        // is attached, so the activity still starts in the system locale.
        try {
            Application app=EsyUtils.getApplication();
            ApplicationInfo ai=app.getApplicationContext().getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            GlobalData.defaultLanguage=String.valueOf(ai.metaData.get("default_language"));
            GlobalData.defaultCountry=String.valueOf(ai.metaData.get("default_country"));
            newBase=EsyUtils.changeLang(newBase,GlobalData.defaultLanguage,GlobalData.defaultCountry);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.attachBaseContext(newBase);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The UI thread runs below default priority, while object-detect edges are handled on
        // handlerThreadZSignal at urgent-audio priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
        SynoNixUtils.isPhone=false;
        EsyUtils.init(MainActivity.this, GlobalConst.PACKAGE_NAME, GlobalConst.DESIGN_WIDTH, GlobalConst.DESIGN_HEIGHT, GlobalConst.DESIGN_DENSITY);
        EsyEditText.initStatic(GlobalData.lock, GlobalData.class.getName(), GlobalData.settingsConstraintMap, new EsyEditText.OnEditTextExceedLimitListener() {
            @Override
            public void onEditTextExceedLimit(EsyEditText v) {
                // The tag keys settingsConstraintMap, and the pair holds the two limits shown in
                // the message. Tag type "S" selects the string-length wording.
                if(v.getTag()==null) return;
                Pair pair=GlobalData.settingsConstraintMap.get(String.valueOf(v.getTag()));
                if(pair==null) return;
                MessageBox.show(String.format(getResources().getString(v.tagType.compareTo("S")==0?R.string.input_string_length_exceed_limit:R.string.input_exceed_limit),String.valueOf(pair.first),String.valueOf(pair.second)));
            }
        });
        // Until the window is landscape, only a placeholder layout is set and no init runs.
        // onConfigurationChanged loads the main layout and calls initAll once landscape is
        // reported.
        if(this.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.dummy);
            return;
        }
        setContentView(R.layout.activity_main);
        initAll();
    }

    /**
     * The order matters. initDevice connects MQTT with the device id, product id and auth read in
     * initData, and the tick built in initUI reads the history lists that initData loads.
     */
    private void initAll(){
        initData();
        initUI();
        initDevice();
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void initData(){
        try{
            // Sets the connect and read timeouts for the JDK network client.
            System.setProperty("sun.net.client.defaultConnectTimeout",String.valueOf(GlobalConst.HTTP_CONNECT_TIMEOUT));
            System.setProperty("sun.net.client.defaultReadTimeout",String.valueOf(GlobalConst.HTTP_READ_TIMEOUT));
            //通过RePlugin来获取版本号
            PluginInfo pi=RePlugin.getPluginInfo(EsyUtils.packageName);
            // When RePlugin has no record for this package, the installed package's versionCode is
            // used instead.
            if(pi==null) {
                PackageInfo pif=EsyUtils.getPackageInfo(EsyUtils.app);
                GlobalData.versionCode = pif.versionCode;
            }
            else GlobalData.versionCode=(int)pi.getVersion();

            // Any exception in this try block skips every later step, for example a missing
            // metadata bundle or a stored number that does not parse. The GlobalData fields set by
            // those steps then keep their earlier values.
            ApplicationInfo ai=getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
            GlobalData.esyChannel=ai.metaData.getString("esy_channel");
            GlobalData.esyProductId=String.valueOf(ai.metaData.get("esy_product_id"));
            GlobalData.esyDeviceId=String.valueOf(ai.metaData.get("esy_device_id"));
            GlobalData.esyDeviceAuth=String.valueOf(ai.metaData.get("esy_device_auth"));
            GlobalData.timeZone=String.valueOf(ai.metaData.get("time_zone"));

            GlobalData.uiRtl=ai.metaData.getBoolean("ui_rtl");

            // A default object is set first, so currentAnalysisSettings is non-null even if
            // loading throws before the lookup below.
            GlobalData.currentAnalysisSettings=new AnalysisSettings(true);

            OutputData.load();
            AnalysisSettings.load();
            HistoryCheckPoint.load();

            // If getByName returns null for the saved name, the next check falls back to defaults.
            if(EsyLocalStorage.getItem("last_settings_name")!=null)
                GlobalData.currentAnalysisSettings=AnalysisSettings.getByName(EsyLocalStorage.getItem("last_settings_name"),true);
            if(GlobalData.currentAnalysisSettings==null)
                GlobalData.currentAnalysisSettings=new AnalysisSettings(true);

            // A stored value wins over the default string resource. Both are parsed as decimal
            // integers, so "500" gives 500.
            if(EsyLocalStorage.getItem("refreshInterval")!=null)
                GlobalData.refreshInterval=Integer.parseInt(EsyLocalStorage.getItem("refreshInterval"));
            else GlobalData.refreshInterval=Integer.parseInt(getResources().getString(R.string.default_refresh_interval));

            if(EsyLocalStorage.getItem("calibrationNum")!=null)
                GlobalData.calibrationNum=Integer.parseInt(EsyLocalStorage.getItem("calibrationNum"));
            else GlobalData.calibrationNum=Integer.parseInt(getResources().getString(R.string.default_calibration_num));

            // With 0, every stored history entry with a positive timestamp that is not in the
            // future counts as unreported.
            if(EsyLocalStorage.getItem("reportedHistoryTimeStamp")!=null)
                GlobalData.reportedHistoryTimeStamp=Long.parseLong(EsyLocalStorage.getItem("reportedHistoryTimeStamp"));
            else GlobalData.reportedHistoryTimeStamp=0;

            // Lives on external storage as the package name plus ".tmp". It keeps
            // currentOutputData across restarts and is written when a sample window expires.
            GlobalData.tempDataFile=new EsyLocalFile(Environment.getExternalStorageDirectory().toString()+File.separator+EsyUtils.packageName+".tmp");
            GlobalData.tempDataFile.init();

            String tempStr=GlobalData.tempDataFile.getItem("currentOutputData");
            // An empty or missing entry leaves currentOutputData untouched. For a restored entry
            // whose check time is 3600000 while now is 3600500, the current output list is cleared
            // at 3600000.
            if(tempStr!=null&&tempStr.length()>0){
                GlobalData.currentOutputData=EsyUtils.om.readValue(tempStr,OutputData.class);
                //如果新的小时开始，或者新的一天开始，则清空所有过时的数据
                long currentTime=System.currentTimeMillis();
                if(!GlobalData.historyCheckPointList.isEmpty()) {
                    long checkTime = HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.currentOutputData.timeStamp);
                    if (currentTime >= checkTime) OutputData.clearCurrentOutputList(checkTime, null);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * All opens run in order inside one try, so a failure stops the rest. A failing GPIO open, for
     * example, leaves the ADC closed and this activity unregistered for edge callbacks.
     */
    private void initDevice(){
        try{
            GlobalData.mqttClient.addListener(this);
            GlobalData.mqttClient.connect(GlobalData.esyDeviceId,GlobalData.esyProductId,GlobalData.esyDeviceAuth,GlobalConst.MQTT_RECONNECT_INTERVAL);

            // The alert lamp, reject valve and mat-stop outputs start low. The valve-enable output
            // starts high, and its state is then shown on screen.
            GlobalData.gpioOutAlertIndicator=SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ALERT_INDICATOR,Gpio.DIRECTION_OUT_INITIALLY_LOW,Gpio.ACTIVE_HIGH,true);
            GlobalData.gpioOutRejectSolenoidValve=SynoNixUtils.gpioOutOpen(GlobalConst.PIN_REJECT_SOLENOID_VALVE,Gpio.DIRECTION_OUT_INITIALLY_LOW,Gpio.ACTIVE_HIGH,true);
            GlobalData.gpioOutMatStop=SynoNixUtils.gpioOutOpen(GlobalConst.PIN_MAT_STOP,Gpio.DIRECTION_OUT_INITIALLY_LOW,Gpio.ACTIVE_HIGH,true);
            GlobalData.gpioOutRejectSolenoidValveEnable=SynoNixUtils.gpioOutOpen(GlobalConst.PIN_REJECT_SOLENOID_VALVE_ENABLE,Gpio.DIRECTION_OUT_INITIALLY_HIGH,Gpio.ACTIVE_HIGH,true);
            GlobalData.displayRejectSolenoidValveEnable();

            // getLooper returns null on a thread that has not started, so the thread must start
            // before the object-detect handler is built.
            handlerThreadZSignal.start();
            SynoNixUtils.gpioInOpen(GlobalConst.PIN_OBJ_DETECT,Gpio.ACTIVE_HIGH,Gpio.EDGE_RISING,new Handler(handlerThreadZSignal.getLooper()));
            // Registered for both rising and falling edges. onGpioEdgeCallback turns each edge
            // into an ADC data-ready event.
            SynoNixUtils.gpioInOpen(GlobalConst.PIN_DATA_SYNC,Gpio.ACTIVE_HIGH,Gpio.EDGE_BOTH);

            GlobalData.ds3231Rtc.open();

            GlobalData.adcDevice.open();
            // Registered last, so edge callbacks reach this activity only after the ADC is opened.
            SynoNixUtils.addListener(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    private void initUI(){
        // Makes the tab buttons mutually exclusive by hand. Checking one unchecks every other tab
        // in tabConfigMap and shows a fresh instance of its fragment. An uncheck fires this
        // listener with isChecked false, which returns at once, so the calls do not loop.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) return;
                for(Map.Entry<Integer,Class> entry:tabConfigMap.entrySet()){
                    if(entry.getKey()!=buttonView.getId()){
                        ((RadioButton)findViewById(entry.getKey())).setChecked(false);
                        continue;
                    }
                    Fragment newFragment=null;
                    try {
                        // newInstance needs a public no-argument constructor. If it fails, the
                        // exception is printed and the current fragment stays.
                        newFragment = (Fragment)entry.getValue().newInstance();
                        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frameLayoutContent, newFragment);
                        transaction.commit();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        tabConfigMap.put(R.id.radioButtonHome,FragmentHome.class);
        tabConfigMap.put(R.id.radioButtonOscilloscope,FragmentOscilloscope.class);
        tabConfigMap.put(R.id.radioButtonAdvanced,FragmentAdvanced.class);
        tabConfigMap.put(R.id.radioButtonAdjustment,FragmentAdjustment.class);
        tabConfigMap.put(R.id.radioButtonHistory,FragmentHistoryOutput.class);
        tabConfigMap.put(R.id.radioButtonSystem,FragmentSystem.class);
        for(Integer id:tabConfigMap.keySet())
            ((RadioButton)findViewById(id)).setOnCheckedChangeListener(onCheckedChangeListener);
        findViewById(R.id.buttonAlert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert view has no tab, so every tab is unchecked before FragmentAlert
                // replaces the content.
                uncheckAllTabs();
                Fragment newFragment = new FragmentAlert();
                FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameLayoutContent, newFragment);
                transaction.commit();
            }
        });

        textViewAlert=findViewById(R.id.textViewAlert);
        textViewTime=findViewById(R.id.textViewTime);
        textViewTitle=findViewById(R.id.textViewTitle);

        // Runs once a second on the handler. Under GlobalData.lock it clears outputs whose check
        // point has passed and may start one history report; it then stores the tick time and
        // shows the clock. It reposts itself until onDestroy removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentTime=System.currentTimeMillis();
                synchronized(GlobalData.lock){
                    //如果新的小时开始，或者新的一天开始，则清空所有过时的数据
                    if(!GlobalData.historyCheckPointList.isEmpty()){
                        // The check point comes from the previous tick's time. If lastTickTime
                        // maps to check time T and now is T+200 ms, the current output list is
                        // cleared at T.
                        long checkTime= HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.lastTickTime);
                        if(currentTime>=checkTime) OutputData.clearCurrentOutputList(checkTime,null);
                        if(GlobalData.mqttClient.client.isConnected() && !GlobalData.isReportingHistory){
                            // The history list is scanned from the end. The first entry that is
                            // not in the future and is newer than the last reported timestamp is
                            // reported. At most one report runs per tick, and isReportingHistory
                            // blocks the next until the publish succeeds or fails.
                            for(int i=GlobalData.historyOutputDataList.size()-1;i>=0;--i){
                                OutputData historyOutputData=GlobalData.historyOutputDataList.get(i);
                                if(currentTime>=historyOutputData.timeStamp && historyOutputData.timeStamp>GlobalData.reportedHistoryTimeStamp){
                                    GlobalData.isReportingHistory=true;
                                    EsyOneNetMqttClient.DataStreamType1 dsType1=new EsyOneNetMqttClient.DataStreamType1();
                                    EsyOneNetMqttClient.DataStreamType1.DataStream ds=new EsyOneNetMqttClient.DataStreamType1.DataStream();
                                    dsType1.datastreams.add(ds);
                                    ds.id="output";
                                    EsyOneNetMqttClient.DataStreamType1.DataPoint dp=new EsyOneNetMqttClient.DataStreamType1.DataPoint();
                                    dp.at=String.valueOf(historyOutputData.timeStamp);
                                    dp.value=historyOutputData;
                                    ds.datapoints.add(dp);
                                    try{
                                        // The publish callbacks act only when the token's user
                                        // context is an OutputData, and this entry is passed along
                                        // with the report.
                                        GlobalData.mqttClient.report1(dsType1,0,historyOutputData);
                                    }catch(Exception e){
                                        // If report1 throws, the flag is cleared so the next tick
                                        // retries the same entry.
                                        GlobalData.isReportingHistory=false;
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Set outside the lock. The next tick derives its check point from this value.
                GlobalData.lastTickTime =currentTime;
                textViewTime.setText(new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss").format(new Date(currentTime)));
                handler.postDelayed(this,1000);
            }
        },1000);

        //关机
        findViewById(R.id.buttonPowerOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does nothing. Only RESULT_OK shows the waiting dialog and then powers the
                // device off.
                MessageBox.show(getResources().getString(R.string.power_off_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int result) {
                        if(result!=MessageBox.RESULT_OK) return;
                        DialogWaiting.show();
                        EsyUtils.powerOff();
                    }
                });
            }
        });

        ((RadioButton)findViewById(R.id.radioButtonHome)).setChecked(true);
    }

    /**
     * Each setChecked(false) fires the tab listener with isChecked false, which does nothing. So
     * this only clears the selection before a screen without a tab is shown.
     */
    public void uncheckAllTabs(){
        for(Map.Entry<Integer,Class> entry:tabConfigMap.entrySet())
            ((RadioButton)findViewById(entry.getKey())).setChecked(false);
    }

    /**
     * Same pattern as showDailyCheckPoint and showFragmentPreset: these screens have no tab, so
     * the tabs are cleared before a new instance fills the content frame.
     */
    public void showFragmentOscilloscope(){
        uncheckAllTabs();
        Fragment newFragment = new FragmentOscilloscope();
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showDailyCheckPoint(){
        uncheckAllTabs();
        Fragment newFragment = new FragmentDailyCheckPoint();
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showFragmentPreset(){
        uncheckAllTabs();
        Fragment newFragment = new FragmentPreset();
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    /**
     * Goes through the tab listener, so the Advanced tab shows as checked and the listener creates
     * FragmentAdvanced.
     */
    public void showFragmentAdvanced(){((RadioButton)findViewById(R.id.radioButtonAdvanced)).setChecked(true);}

    public void setTitle(String title){
        // Red ARGB 0xFFC50500 while GlobalData.isHistorySettings is set, black otherwise. The text
        // is rewritten only when it differs.
        textViewTitle.setTextColor(GlobalData.isHistorySettings?0xFFC50500:Color.BLACK);
        if(textViewTitle.getText().toString().compareTo(title)!=0) textViewTitle.setText(title);
    }
    public void setAlert(String alert){
        // Removing the pending clear restarts the timer. With a duration D, two alerts one second
        // apart leave the text showing until D after the second one.
        handler.removeCallbacks(alertExpiredCallback);
        if(alert.compareTo(textViewAlert.getText().toString())!=0) textViewAlert.setText(alert);
        handler.postDelayed(alertExpiredCallback,GlobalConst.ALERT_SHOW_DURATION);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Portrait changes are ignored. A landscape change reloads the main layout and reruns the
        // whole initAll sequence, which is how setup finishes after onCreate set only the
        // placeholder.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setContentView(R.layout.activity_main);
                initAll();
                break;
        }
    }

    @Override
    public void onMqttConnectionLost() {
        Log.e(TAG,"MQTT 连接断开，开始重新连接");
    }

    @Override
    public void onMqttMessageArrived(String topic, MqttMessage message) {
        EsyOneNetMqttClient.EsyMqttCmd cmd=null;
        // A command runs only if the payload parses as EsyMqttCmd and its auth equals the device
        // auth from the manifest. Anything else is dropped, after printing any parse error.
        try{
            cmd=EsyUtils.om.readValue(message.getPayload(), EsyOneNetMqttClient.EsyMqttCmd.class);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(cmd==null) return;
        if(cmd.auth==null || cmd.auth.compareTo(GlobalData.esyDeviceAuth)!=0) return;
        MqttCmdHandler.process(cmd);
    }

    @Override
    public void onMqttConnectSuccess() {
        Log.e(TAG,"MQTT 连接成功");
    }

    @Override
    public void onMqttConnectFailed() {
        Log.e(TAG,"MQTT 连接失败");
    }

    @Override
    public void onMqttPublishSuccess(IMqttToken asyncActionToken) {
        // Only publishes that carry an OutputData context are history reports. Their timestamp is
        // persisted, so after a restart reporting continues with entries newer than it.
        if(asyncActionToken.getUserContext()==null) return;
        if(asyncActionToken.getUserContext() instanceof OutputData){
            OutputData outputData=(OutputData)asyncActionToken.getUserContext();
            GlobalData.reportedHistoryTimeStamp=outputData.timeStamp;
            EsyLocalStorage.setItem("reportedHistoryTimeStamp",String.valueOf(GlobalData.reportedHistoryTimeStamp));
            GlobalData.isReportingHistory=false;
            Log.e(TAG, "output published "+outputData.timeStamp);
        }
    }

    @Override
    public void onMqttPublishFailed(IMqttToken asyncActionToken) {
        if(asyncActionToken.getUserContext()==null) return;
        // A failed history report lets the next tick try the same entry again.
        if(asyncActionToken.getUserContext() instanceof OutputData) GlobalData.isReportingHistory=false;
    }

    @Override
    public void onGpioEdgeCallback(Gpio gpio) {
        // The two input pins are told apart by name.
        if(gpio.getName().compareTo(GlobalConst.PIN_DATA_SYNC)==0){
            // Ignored until the ADC has an SPI device. Otherwise each edge queues a data-ready
            // event for the ADC.
            if(GlobalData.adcDevice.spiDevice==null) return;
            GlobalData.adcDevice.addEvent(new EsyAdcDevice.Event(EsyAdcDevice.Event.TYPE_DATA_READY));
        }else if(gpio.getName().compareTo(GlobalConst.PIN_OBJ_DETECT)==0){
            // Each detection moves the sample-window expiry to 3000 ms from now. The learned
            // interval is the gap between two expiries, which equals the gap between detections:
            // detections at 10000 and 12500 give expiries 13000 and 15500, so the interval is
            // 2500. A previous expiry of 0 marks the first detection, and then no interval is set.
            GlobalData.lastSampleActiveExpiredTime=GlobalData.sampleActiveExpiredTime;
            GlobalData.sampleActiveExpiredTime=System.currentTimeMillis()+3000L;
            if(GlobalData.lastSampleActiveExpiredTime!=0) GlobalData.lastObjDetectLearnInterval=(int)(GlobalData.sampleActiveExpiredTime-GlobalData.lastSampleActiveExpiredTime);
            // 3000 ms later this notifies the listeners. It ends the window only if no newer
            // detection moved the expiry forward. It then resets the reject counters, turns the
            // reject valve off, and saves the current output to the temp file when that output is
            // above zero.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (onSampleActiveCheckListenerList){
                        for(OnSampleActiveCheckListener listener:onSampleActiveCheckListenerList)
                            listener.onSampleActiveCheck();
                    }
                    if(System.currentTimeMillis()>=GlobalData.sampleActiveExpiredTime){
                        GlobalData.lastSampleActiveExpiredTime=0;
                        GlobalData.sampleActiveExpiredTime=0;
                        GlobalData.successiveRejectAmount=0;
                        GlobalData.matStopAlreadySent=false;
                        GlobalData.gpioOutRejectSolenoidValve.pushEvent(new EsyGpioOut.GpioEventOutGpio(false),true);
                        synchronized (GlobalData.lock){
                            if(GlobalData.currentOutputData.output>0){
                                try {
                                    GlobalData.tempDataFile.setItem("currentOutputData",EsyUtils.om.writeValueAsString(GlobalData.currentOutputData));
                                } catch (JsonProcessingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            },3000L);
            // Runs at once on each detection, before the delayed check.
            GlobalData.adcDevice.handleReject();
        }
    }

    @Override
    public void onGpioKeyCallback(String name, boolean value) {

    }

    /**
     * Adding the same listener twice keeps a single entry, and removing one that is absent changes
     * nothing.
     */
    public void addOnSampleActiveCheckListener(OnSampleActiveCheckListener listener){synchronized (onSampleActiveCheckListenerList){if(onSampleActiveCheckListenerList.indexOf(listener)==-1) onSampleActiveCheckListenerList.add(listener);}}
    public void removeOnSampleActiveCheckListener(OnSampleActiveCheckListener listener){synchronized (onSampleActiveCheckListenerList){onSampleActiveCheckListenerList.remove(listener);}}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // GlobalData.isRunning is cleared first, then the ADC is closed and the listeners are
        // detached, before the shared utilities and the temp file are released. The clock tick and
        // the other posted work end here, and so does the BCM12 edge thread.
        GlobalData.isRunning=false;
        handler.removeCallbacksAndMessages(null);
        handlerThreadZSignal.quit();
        GlobalData.adcDevice.close();
        SynoNixUtils.removeListener(this);
        GlobalData.mqttClient.removeListener(this);
        EsyUtils.cleanup();
        if(GlobalData.tempDataFile!=null) GlobalData.tempDataFile.cleanup();
    }
}
