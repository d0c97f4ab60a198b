/*
 * Runs the device's main landscape screen: it loads build info, manifest metadata and persisted
 * values into GlobalData, opens the GPIO pins, RTC, microwave controller, ADC and an MQTT
 * connection, and builds a tab bar whose buttons swap fragments into one content frame. A
 * one-second tick on the main handler does three things: it clears the current output at history
 * checkpoints, publishes at most one pending history record over MQTT, and redraws the clock. GPIO
 * edges either queue ADC data-ready events or drive an object-detect counter that marks a sample
 * as present and checks three seconds later whether it has left. The tick, the edge callback and
 * the delayed expiry check share GlobalData fields under GlobalData.lock. Full initialization only
 * happens once the activity is in landscape, either directly in onCreate or later through
 * onConfigurationChanged.
 */
package com.synonix.glueanalyzercc;

import android.annotation.SuppressLint;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.AnalysisSettings;
import com.synonix.glueanalyzercc.data.GlobalConst;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.HistoryCheckPoint;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.glueanalyzercc.device.EsyAdcDevice;
import com.synonix.lib.SynoNixListener;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyLocaleHelper;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.ui.EsyEditText;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.android.things.pio.Gpio;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.a.PluginAppCompatActivity;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Registers itself as listener for MQTT client events and GPIO callbacks in initDevice, and
 * unregisters from both in onDestroy.
 */
public class MainActivity extends PluginAppCompatActivity
        implements EsyOneNetMqttClient.EsyMqttListener, SynoNixListener {
    public final static String TAG = "MAIN_ACTIVITY";

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity, the
     * main thread; it carries the clock tick, alert expiry, password-window restore and sample
     * expiry checks, all of which onDestroy drops with removeCallbacksAndMessages.
     */
    private Handler handler = new Handler();

    public TextView textViewTime = null;
    public TextView textViewTitle = null;
    public TextView textViewAlert = null;

    /**
     * Overlay that is visible while the protected tabs need a password; clicking it opens the
     * password popup, and isAuthPopupShown keeps a second popup from opening while one is up.
     */
    public TextView spaceAuth = null;
    public boolean isAuthPopupShown = false;

    /**
     * Maps each tab radio button id to the Fragment class it shows; initUI fills it and walks it
     * both to attach the shared listener and to uncheck every other tab, and HashMap gives no
     * fixed iteration order.
     */
    public HashMap<Integer, Class> tabConfigMap = new HashMap<Integer, Class>();
    /**
     * Callbacks run on the main thread three seconds after each counted object-detect edge; every
     * access synchronizes on the list itself, because add and remove can come from other code
     * while the check iterates.
     */
    public ArrayList<OnSampleActiveCheckListener> onSampleActiveCheckListenerList = new ArrayList<OnSampleActiveCheckListener>();

    /**
     * Clears the alert line; setAlert re-posts it on every call, so the text disappears
     * ALERT_SHOW_DURATION ms after the most recent alert rather than the first.
     */
    private Runnable alertExpiredCallback = new Runnable() {
        @Override
        public void run() {
            textViewAlert.setText("");
        }
    };

    @Override
    @SuppressLint({"SourceLockedOrientationActivity", "SwitchIntDef"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 软键盘弹出时平移窗口
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Lowers the UI thread slightly, while the object-detect thread opened in initDevice runs
        // at urgent-audio priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

        // Must run before anything below, since initConstData and initUI use EsyUtils.app,
        // EsyUtils.packageName and EsyUtils.om.
        EsyUtils.init(this, GlobalConst.PACKAGE_NAME, GlobalConst.DESIGN_WIDTH, GlobalConst.DESIGN_HEIGHT, GlobalConst.DESIGN_DENSITY);
        // Gives every EsyEditText the shared lock, the GlobalData class name and the constraint
        // map, keyed by a field's tag string; the listener reports an over-limit edit using the
        // two values of that field's pair.
        EsyEditText.initStatic(GlobalData.lock, GlobalData.class.getName()
                , GlobalData.settingsContraintMap, new EsyEditText.OnEditTextExceedLimitListener() {
            @Override
            public void onEditTextExceedLimit(EsyEditText v) {
                // A field with no tag, or whose tag is not in the map, exceeds silently with no
                // message.
                if(v.getTag() == null) {
                    return;
                }
                Pair pair = GlobalData.settingsContraintMap.get(String.valueOf(v.getTag()));
                if (pair == null) {
                    return;
                }
                // tagType "S" selects the string-length message, any other type the value-limit
                // message; the pair's first and second fill the two format arguments in that
                // order.
                MessageBox.show(String.format(getResources().getString(v.tagType.compareTo("S") == 0 ? R.string.input_string_length_exceed_limit : R.string.input_exceed_limit)
                                , String.valueOf(pair.first), String.valueOf(pair.second)));
            }
        });

        // Only a landscape activity gets the real layout and initAll; any other orientation
        // requests landscape and shows a placeholder layout, and onConfigurationChanged builds the
        // real screen once told the orientation is landscape.
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                setContentView(R.layout.activity_main);
                initAll();
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.dummy);
                break;
        }
    }

    /**
     * Order matters: initUI reads GlobalData.password and timeZone set by initConstData, and
     * initDevice connects with the device id and auth read there.
     */
    private void initAll() {
        initConstData();
        initUI();
        initDevice();
    }

    /**
     * All steps share one try, so the first exception (missing metaData, non-numeric stored text,
     * unreadable snapshot) is printed and every later step is skipped, leaving those GlobalData
     * fields as they were.
     */
    private void initConstData() {
        try {
            // Sets JVM-wide default connect and read timeouts that URL connections honoring these
            // properties pick up.
            System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(GlobalConst.HTTP_CONNECT_TIMEOUT));
            System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(GlobalConst.HTTP_READ_TIMEOUT));

            // When the code is loaded as a RePlugin plugin, the version comes from the plugin
            // info; when getPluginInfo returns null it falls back to the package's own
            // versionCode.
            PluginInfo pi = RePlugin.getPluginInfo(EsyUtils.packageName);
            if (pi == null) {
                PackageInfo packageInfo = EsyUtils.getPackageInfo(EsyUtils.app);
                GlobalData.versionCode = packageInfo.versionCode;
            } else {
                GlobalData.versionCode = pi.getVersion();
            }

            // GET_META_DATA is needed for metaData to be filled; the values read here stay fixed
            // for the life of the process.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            GlobalData.esyChannel = app.metaData.getString("esy_channel");

            // String.valueOf on get turns numeric metadata into text and a missing key into the
            // literal "null" rather than a null reference.
            GlobalData.esyProductId = String.valueOf(app.metaData.get("esy_product_id"));
            GlobalData.esyDeviceId = String.valueOf(app.metaData.get("esy_device_id"));
            GlobalData.esyDeviceAuth = String.valueOf(app.metaData.get("esy_device_auth"));
            GlobalData.uiRtl = app.metaData.getBoolean("ui_rtl");

            // Replaced below by the last-used settings if they load by name; otherwise this
            // default stays.
            GlobalData.currentAnalysisSettings = new AnalysisSettings(true);

            OutputData.load();
            AnalysisSettings.load();
            HistoryCheckPoint.load();

            // getByName can return null, for example when the stored name no longer exists, and
            // the next check then builds a fresh default.
            if (EsyLocalStorage.getItem("last_settings_name") != null) {
                GlobalData.currentAnalysisSettings = AnalysisSettings.getByName(EsyLocalStorage.getItem("last_settings_name"), true);
            }
            if (GlobalData.currentAnalysisSettings == null) {
                GlobalData.currentAnalysisSettings = new AnalysisSettings(true);
            }
            // Each stored number falls back to a default from string resources; a stored value
            // that is not an integer makes parseInt throw and ends the method through the catch.
            if (EsyLocalStorage.getItem("refreshInterval") != null) {
                GlobalData.refreshInterval = Integer.parseInt(EsyLocalStorage.getItem("refreshInterval"));
            } else {
                GlobalData.refreshInterval = Integer.parseInt(getResources().getString(R.string.default_refresh_interval));
            }
            if (EsyLocalStorage.getItem("calibrationNum") != null) {
                GlobalData.calibrationNum = Integer.parseInt(EsyLocalStorage.getItem("calibrationNum"));
            } else {
                GlobalData.calibrationNum = Integer.parseInt(getResources().getString(R.string.default_calibration_num));
            }
            // 0 means nothing has been reported yet, so in the tick every past history record
            // counts as newer than the last reported one.
            if (EsyLocalStorage.getItem("reportedHistoryTimeStamp") != null) {
                GlobalData.reportedHistoryTimeStamp = Long.parseLong(EsyLocalStorage.getItem("reportedHistoryTimeStamp"));
            } else {
                GlobalData.reportedHistoryTimeStamp = 0;
            }
            if (EsyLocalStorage.getItem("passwordValidDuration") != null) {
                GlobalData.passwordValidDuration = Integer.parseInt(EsyLocalStorage.getItem("passwordValidDuration"));
            } else {
                GlobalData.passwordValidDuration = Integer.parseInt(getResources().getString(R.string.default_password_valid_duration));
            }
            // An empty password turns the auth overlay off: initUI, the tab listener and the
            // password timer show spaceAuth only when the length is above 0.
            if (EsyLocalStorage.getItem("password") != null) {
                GlobalData.password = EsyLocalStorage.getItem("password");
            } else {
                GlobalData.password = "";
            }

            // The zone also becomes the JVM default, so date formatting elsewhere that uses the
            // default follows the chosen zone.
            if (EsyLocalStorage.getItem("time_zone") != null) {
                GlobalData.timeZone = EsyLocalStorage.getItem("time_zone");
            } else {
                GlobalData.timeZone = String.valueOf(app.metaData.get("default_time_zone"));
            }
            TimeZone.setDefault(TimeZone.getTimeZone(GlobalData.timeZone));

            // The file sits on external storage, named after the package; the sample expiry check
            // writes the running output snapshot into it, so counts survive an unexpected power
            // loss.
            GlobalData.tempDataFile = new EsyLocalFile(Environment.getExternalStorageDirectory().toString()
                    + File.separator + EsyUtils.packageName + ".tmp");
            GlobalData.tempDataFile.init();

            String tempStr = GlobalData.tempDataFile.getItem("currentOutputData");
            // A restored snapshot whose period has already passed is cleared at once; for example,
            // if getCurrentCheckPointTimeStamp maps the snapshot's time stamp to 08:00 and the
            // device restarts at 09:00, currentTime is at least checkTime and
            // clearCurrentOutputList runs with 08:00.
            if (tempStr != null && tempStr.length() > 0) {
                GlobalData.currentOutputData = EsyUtils.om.readValue(tempStr, OutputData.class);
                long currentTime = System.currentTimeMillis();
                if (!GlobalData.historyCheckPointList.isEmpty()) {
                    long checkTime = HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.currentOutputData.timeStamp);
                    if (currentTime >= checkTime) {
                        OutputData.clearCurrentOutputList(checkTime, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its own looper receives object-detect edges, so edge counting does not wait behind UI work
     * on the main thread.
     */
    private HandlerThread handlerThreadZSignal = new HandlerThread("SynoNixUtils", android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

    /**
     * Any exception stops the remaining opens, and because the GPIO listener is added last, such a
     * failure also means onGpioEdgeCallback is never called.
     */
    private void initDevice() {
        // onDestroy clears isRunning; a restart in the same process runs the device loops again.
        GlobalData.isRunning = true;
        try {
            // Adding the listener before connect lets the connect-success and connect-failed
            // callbacks reach this activity.
            GlobalData.mqttClient.addListener(this);
            GlobalData.mqttClient.connect(GlobalData.esyDeviceId, GlobalData.esyProductId, GlobalData.esyDeviceAuth, GlobalConst.MQTT_RECONNECT_INTERVAL);

            // Four outputs start low; the reject solenoid valve enable is the one that starts
            // high.
            GlobalData.gpioOutAlertIndicator = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_ALERT_INDICATOR, Gpio.DIRECTION_OUT_INITIALLY_LOW, Gpio.ACTIVE_HIGH, true);
            GlobalData.gpioOutRejectAlertNotify = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_REJECT_ALERT_NOTIFY, Gpio.DIRECTION_OUT_INITIALLY_LOW, Gpio.ACTIVE_HIGH, true);
            GlobalData.gpioOutRejectNormalNotify = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_REJECT_NORMAL_NOTIFY, Gpio.DIRECTION_OUT_INITIALLY_LOW, Gpio.ACTIVE_HIGH, true);
            GlobalData.gpioOutMatStop = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_MAT_STOP, Gpio.DIRECTION_OUT_INITIALLY_LOW, Gpio.ACTIVE_HIGH, true);
            GlobalData.gpioOutRejectSolenoidValveEnable = SynoNixUtils.gpioOutOpen(GlobalConst.PIN_REJECT_SOLENOID_VALVE_ENABLE, Gpio.DIRECTION_OUT_INITIALLY_HIGH, Gpio.ACTIVE_HIGH, true);
            GlobalData.displayRejectSolenoidValveEnable();

            // The thread must be running before getLooper is called for the object-detect handler.
            handlerThreadZSignal.start();
            // Object detect fires on rising edges only, while data sync fires on both edges.
            SynoNixUtils.gpioInOpen(GlobalConst.PIN_OBJ_DETECT, Gpio.ACTIVE_HIGH, Gpio.EDGE_RISING, new Handler(handlerThreadZSignal.getLooper()));
            SynoNixUtils.gpioInOpen(GlobalConst.PIN_DATA_SYNC, Gpio.ACTIVE_HIGH, Gpio.EDGE_BOTH);

            GlobalData.ds3231Rtc.open();

            GlobalData.microwaveController.open();

            GlobalData.adcDevice.open();

            SynoNixUtils.addListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUI() {
        // Makes the tab buttons exclusive by hand: a checked button shows its fragment and
        // unchecks every other button in tabConfigMap, and those unchecks call back here with
        // isChecked false, which does nothing.
        CompoundButton.OnCheckedChangeListener tabChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (Map.Entry<Integer, Class> entry : tabConfigMap.entrySet()) {
                        // Integer keys are unboxed against the int id, so this compares values,
                        // not references.
                        if (entry.getKey() == buttonView.getId()) {
                            try {
                                // newInstance needs a public no-argument constructor; if it fails,
                                // the error is printed and the old content stays under the newly
                                // checked tab.
                                Fragment newFragment = (Fragment) entry.getValue().newInstance();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.frameLayoutContent, newFragment);
                                transaction.commit();

                                // Advanced and System are the only tabs that show the password
                                // overlay, and only while a password is set; every other tab hides
                                // it.
                                if (GlobalData.password.length() > 0
                                        && (entry.getValue().equals(FragmentAdvanced.class)
                                        || entry.getValue().equals(FragmentSystem.class))) {
                                    enableAuth();
                                } else {
                                    disableAuth();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ((RadioButton) findViewById(entry.getKey())).setChecked(false);
                        }
                    }
                }
            }
        };
        tabConfigMap.put(R.id.radioButtonHome, FragmentHome.class);
        tabConfigMap.put(R.id.radioButtonOscilloscope, FragmentOscilloscope.class);
        tabConfigMap.put(R.id.radioButtonAdvanced, FragmentAdvanced.class);
        tabConfigMap.put(R.id.radioButtonAdjustment, FragmentAdjustment.class);
        tabConfigMap.put(R.id.radioButtonHistory, FragmentHistoryOutput.class);
        tabConfigMap.put(R.id.radioButtonSystem, FragmentSystem.class);
        for (Integer id : tabConfigMap.keySet()) {
            ((RadioButton) findViewById(id)).setOnCheckedChangeListener(tabChangeListener);
        }

        // The alert page is not a tab, so every tab is unchecked first; otherwise the tab that
        // stayed checked would not react to being chosen again.
        findViewById(R.id.buttonAlert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckAllTabs();
                Fragment newFragment = new FragmentAlert();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameLayoutContent, newFragment);
                transaction.commit();
            }
        });
        textViewAlert = ((TextView) findViewById(R.id.textViewAlert));
        textViewTime = ((TextView) findViewById(R.id.textViewTime));
        textViewTitle = ((TextView) findViewById(R.id.textViewTitle));
        // The first tick runs one second after initUI and then every second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final long currentTime = System.currentTimeMillis();
                // Holds the lock because the object-detect edge and its expiry check change the
                // same GlobalData values.
                synchronized (GlobalData.lock) {
                    if (!GlobalData.historyCheckPointList.isEmpty()) {
                        // The checkpoint is taken from the previous tick's time, so one crossed
                        // between two ticks is caught; for example, a tick at 07:59:59 maps to
                        // 08:00:00, and the tick at 08:00:00 then clears the output at that time.
                        long checkTime = HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.lastTickTime);
                        if (currentTime >= checkTime) {
                            OutputData.clearCurrentOutputList(checkTime, null);
                        }

                        // 尝试上报历史数据
                        if (GlobalData.mqttClient.client.isConnected() && !GlobalData.isReportingHistory) {
                            // At most one history entry is published per tick, and the scan runs
                            // from the end of the list. An entry is sent only if it is not in the
                            // future and is newer than reportedHistoryTimeStamp.
                            // isReportingHistory blocks further sends until onMqttPublishSuccess
                            // confirms this one or the send fails.
                            for (int i = GlobalData.historyOutputDataList.size() - 1; i >= 0; i--) {
                                OutputData historyOutputData = GlobalData.historyOutputDataList.get(i);
                                if (currentTime < historyOutputData.timeStamp) {
                                    continue;
                                }
                                if (historyOutputData.timeStamp <= GlobalData.reportedHistoryTimeStamp) {
                                    continue;
                                }
                                GlobalData.isReportingHistory = true;
                                EsyOneNetMqttClient.DataStreamType1 dsType1 = new EsyOneNetMqttClient.DataStreamType1();
                                EsyOneNetMqttClient.DataStreamType1.DataStream ds = new EsyOneNetMqttClient.DataStreamType1.DataStream();
                                dsType1.datastreams.add(ds);
                                ds.id = "output";
                                EsyOneNetMqttClient.DataStreamType1.DataPoint dp = new EsyOneNetMqttClient.DataStreamType1.DataPoint();
                                // The data point carries the record's millisecond time stamp as
                                // its "at" text and the record itself as its value.
                                dp.at = String.valueOf(historyOutputData.timeStamp);
                                dp.value = historyOutputData;
                                ds.datapoints.add(dp);

                                try {
                                    // The record is passed as the token's user context, which is
                                    // how onMqttPublishSuccess tells a history publish apart and
                                    // learns its time stamp.
                                    GlobalData.mqttClient.report1(dsType1, 0, historyOutputData);
                                } catch (Exception e) {
                                    // The flag is cleared on a synchronous failure here, and on an
                                    // asynchronous one in onMqttPublishFailed.
                                    GlobalData.isReportingHistory = false;
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }
                // Stored outside the lock; the next tick reads it to find the checkpoint.
                GlobalData.lastTickTime = currentTime;
                // Draws date and time on two lines in the configured zone.
                textViewTime.setText(EsyUtils.getDateFormat("yyyy-MM-dd\nHH:mm:ss", GlobalData.timeZone).format(new Date(currentTime)));
                // The tick reschedules itself every second until onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        findViewById(R.id.buttonPowerOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Powers off only after OK; the waiting dialog is shown first so the screen shows
                // the shutdown in progress.
                MessageBox.show(getResources().getString(R.string.power_off_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int button) {
                        if (button == MessageBox.RESULT_OK) {
                            DialogWaiting.show();
                            EsyUtils.powerOff();
                        }
                    }
                });
            }
        });

        spaceAuth = ((TextView)findViewById(R.id.spaceAuth));
        // Starts visible whenever a password exists, and the tab listener then sets it for the
        // Home tab checked at the end of initUI.
        spaceAuth.setVisibility(GlobalData.password.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        spaceAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a click while a popup is already open.
                if(isAuthPopupShown) {
                    return;
                }
                isAuthPopupShown = true;
                final View contentView = ((LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dialog_auth, null);
                // A full-screen focusable popup lets the password field take the keyboard, and the
                // popup does not close on outside touches.
                final PopupWindow popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                // The back key dismisses the popup without a button, so the flag is cleared here too.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        isAuthPopupShown = false;
                    }
                });
                contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText editTextPassword = (EditText)contentView.findViewById(R.id.editTextPassword);
                        TextView textViewResult = (TextView)contentView.findViewById(R.id.textViewResult);
                        // Exact text comparison; a mismatch only shows the error line and leaves
                        // the popup open for another try.
                        if(String.valueOf(editTextPassword.getText()).compareTo(GlobalData.password) != 0) {
                            textViewResult.setText(EsyUtils.app.getString(R.string.wrong_password));
                        } else {
                            // Hides the overlay for passwordValidDuration seconds, then restores
                            // it if a password is still set; for example, a duration of 300 posts
                            // the restore after 300000 ms.
                            spaceAuth.setVisibility(View.INVISIBLE);
                            isAuthPopupShown = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    spaceAuth.setVisibility(GlobalData.password.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                                }
                            }, GlobalData.passwordValidDuration * 1000);
                            popupWindow.dismiss();
                        }
                    }
                });

                // Cancel closes without changing the overlay.
                contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        isAuthPopupShown = false;
                    }
                });
            }
        });

        ((RadioButton)findViewById(R.id.radioButtonHome)).setChecked(true);
    }

    /**
     * Each uncheck calls the tab listener with false, which changes nothing.
     */
    public void uncheckAllTabs() {
        for (Map.Entry<Integer, Class> entry : tabConfigMap.entrySet()) {
            ((RadioButton) findViewById(entry.getKey())).setChecked(false);
        }
    }

    /**
     * Non-tab screens follow one pattern: uncheck every tab, then replace the content frame with a
     * new fragment instance.
     */
    public void showFragmentOscilloscope() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentOscilloscope();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showDailyCheckPoint() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentDailyCheckPoint();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showFragmentPreset() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentPreset();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    /**
     * Advanced and System are opened by checking their tab, so the tab listener also applies the
     * password overlay rule.
     */
    public void showFragmentAdvanced() {
        ((RadioButton) findViewById(R.id.radioButtonAdvanced)).setChecked(true);
    }

    public void showFragmentSystem() {
        ((RadioButton) findViewById(R.id.radioButtonSystem)).setChecked(true);
    }

    public void showFragmentTimeZone() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentTimeZone();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    public void showFragmentLanguage() {
        uncheckAllTabs();
        Fragment newFragment = new FragmentLanguage();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutContent, newFragment);
        transaction.commit();
    }

    /**
     * The title turns red while history settings are shown and black otherwise; the text is only
     * set when it differs from the current text.
     */
    public void setTitle(String title) {
        textViewTitle.setTextColor(GlobalData.isHistorySettings ? 0xFFC50500 : Color.BLACK);
        if (textViewTitle.getText().toString().compareTo(title) != 0) {
            textViewTitle.setText(title);
        }
    }

    /**
     * Removing the pending expiry first gives each call the full display time; identical text is
     * not set again, but its timer still restarts.
     */
    public void setAlert(String alert) {
        handler.removeCallbacks(alertExpiredCallback);
        if (alert.compareTo(textViewAlert.getText().toString()) != 0) {
            textViewAlert.setText(alert);
        }
        handler.postDelayed(alertExpiredCallback, GlobalConst.ALERT_SHOW_DURATION);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape rebuilds the layout and reruns initAll; other orientations are ignored.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setContentView(R.layout.activity_main);
                initAll();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isRunning stops the device loops before the ADC closes; the handler and the
        // edge thread are stopped, and both listeners removed, before the shared resources are
        // cleaned up.
        GlobalData.isRunning = false;
        GlobalData.adcDevice.close();
        // A null token removes every pending runnable: the tick, alert expiry, password restore
        // and sample checks.
        handler.removeCallbacksAndMessages(null);
        handlerThreadZSignal.quitSafely();
        SynoNixUtils.removeListener(this);
        GlobalData.mqttClient.removeListener(this);
        EsyUtils.cleanup();
        if (GlobalData.dbHelper != null) {
            GlobalData.dbHelper.close();
        }
        if (GlobalData.tempDataFile != null) {
            GlobalData.tempDataFile.cleanup();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String defaultLanguage = app.metaData.getString("default_language");
            if (defaultLanguage == null) {
                defaultLanguage = "zh";
            }
            String defaultCountry = app.metaData.getString("default_country");
            if (defaultCountry == null) {
                defaultCountry = "CN";
            }
            GlobalData.language = EsyLocaleHelper.getPersistedLanguage(getBaseContext(), defaultLanguage);
            GlobalData.country = EsyLocaleHelper.getPersistedCountry(getBaseContext(), defaultCountry);
            EsyLocaleHelper.updateResourcesLegacy(getBaseContext(), GlobalData.language, GlobalData.country);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableAuth() {
        spaceAuth.setVisibility(View.VISIBLE);
    }

    public void disableAuth() {
        spaceAuth.setVisibility(View.INVISIBLE);
    }

    /**
     * Only logs; reconnection uses the interval passed to connect in initDevice.
     */
    @Override
    public void onMqttConnectionLost() {
        Log.e(TAG, "MQTT 连接断开，开始重新连接");
    }

    @Override
    public void onMqttMessageArrived(String topic, MqttMessage message) {
        EsyOneNetMqttClient.EsyMqttCmd cmd = null;
        try {
            cmd = EsyUtils.om.readValue(message.getPayload(), EsyOneNetMqttClient.EsyMqttCmd.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cmd == null) {
            return;
        }
        if (cmd.auth == null || cmd.auth.compareTo(GlobalData.esyDeviceAuth) != 0) {
            return;
        }

        MqttCmdHandler.process(cmd);
    }

    @Override
    public void onMqttConnectSuccess() {
        Log.e(TAG, "MQTT 连接成功");
    }

    @Override
    public void onMqttConnectFailed() {
        Log.e(TAG, "MQTT 连接失败");
    }

    @Override
    public void onMqttPublishSuccess(IMqttToken asyncActionToken) {
        if (asyncActionToken.getUserContext() == null) {
            return;
        }
        if (asyncActionToken.getUserContext() instanceof OutputData) {
            OutputData outputData = (OutputData) asyncActionToken.getUserContext();
            GlobalData.reportedHistoryTimeStamp = outputData.timeStamp;
            EsyLocalStorage.setItem("reportedHistoryTimeStamp", String.valueOf(GlobalData.reportedHistoryTimeStamp));
            GlobalData.isReportingHistory = false;
            Log.e(TAG, "output published " + outputData.timeStamp);
        }
    }

    @Override
    public void onMqttPublishFailed(IMqttToken asyncActionToken) {
        if(asyncActionToken.getUserContext() == null) {
            return;
        }
        // A history record that failed is sent again at a later tick.
        if (asyncActionToken.getUserContext() instanceof OutputData) {
            GlobalData.isReportingHistory = false;
        }
    }

    @Override
    public void onGpioEdgeCallback(Gpio gpio) {
        if (gpio.getName().compareTo(GlobalConst.PIN_DATA_SYNC) == 0) {
            // SPI-DRDY引脚（BCM26）只有在SPI设备已打开时才处理
            if (GlobalData.adcDevice.spiDevice == null) {
                return;
            }

            // Each edge becomes a data-ready event queued to the ADC device.
            GlobalData.adcDevice.addEvent(new EsyAdcDevice.Event(EsyAdcDevice.Event.TYPE_DATA_READY));
        } else if (gpio.getName().compareTo(GlobalConst.PIN_OBJ_DETECT) == 0) {
            // 如果跳过分频（sampleGapSkip）不为0，那么只会检测sampleGapSkip+1个Z信号中的一个
            // 检测到的信号有效后：
            //     1. 更新（或初始化）当前物料过检时间sampleActiveExpiredTime为当前时间+3s，
            //        这意味着如果Z信号在3s之内没有再次触发则视为物料已离开；
            //     2. 将上一个物料过检时间记入lastSampleActiveExpiredTime用于计算侦测和学习时间；
            // Held while the edge is counted, so the expiry check below cannot reset the values
            // half way.
            synchronized (GlobalData.lock) {
                // Only edges that leave gapSkipRemain at 0 count; with sampleGapSkip 2, edges 1, 2
                // and 3 give 2, 1 and 0, so edge 3 counts and the next edge reloads 2; with 0,
                // every edge counts.
                if (GlobalData.gapSkipRemain == 0) {
                    GlobalData.gapSkipRemain = GlobalData.currentAnalysisSettings.sampleGapSkip;
                } else {
                    GlobalData.gapSkipRemain--;
                }
                if (GlobalData.gapSkipRemain == 0) {
                    GlobalData.lastSampleActiveExpiredTime = GlobalData.sampleActiveExpiredTime;
                    GlobalData.sampleActiveExpiredTime = System.currentTimeMillis() + 3000;
                    if(GlobalData.lastSampleActiveExpiredTime != 0) {
                        // Because each count adds the same 3000 ms, this interval equals the
                        // milliseconds between two counted edges; 0 means no earlier one.
                        GlobalData.lastObjDetectLearnInterval = (int)(GlobalData.sampleActiveExpiredTime - GlobalData.lastSampleActiveExpiredTime);
                    }
                    // Each counted edge posts its own check to the main handler; listeners run
                    // every time, but the reset only happens when no later counted edge has pushed
                    // the expiry time forward.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (onSampleActiveCheckListenerList) {
                                for (OnSampleActiveCheckListener listener : onSampleActiveCheckListenerList) {
                                    listener.onSampleActiveCheck();
                                }
                            }
                            synchronized (GlobalData.lock) {
                                // The sample has left: counters and the skip count reset, so the
                                // next edge starts a fresh cycle.
                                if (System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime) {
                                    GlobalData.lastSampleActiveExpiredTime = 0;
                                    GlobalData.sampleActiveExpiredTime = 0;
                                    GlobalData.gapSkipRemain = 0;
                                    GlobalData.successiveRejectAmount = 0;
                                    GlobalData.matStopAlreadySent = false;
                                    // 将当前产量数据存本地，用于意外断电系统重启恢复
                                    if(GlobalData.currentOutputData.output > 0) {
                                        try {
                                            GlobalData.tempDataFile.setItem("currentOutputData"
                                                    , EsyUtils.om.writeValueAsString(GlobalData.currentOutputData));
                                        } catch (JsonProcessingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }, 3000);
                }
            }
        }
    }

    @Override
    public void onGpioKeyCallback(String name, boolean isPressed) {
    }

    /**
     * Implemented by screens that need to act on each sample expiry check.
     */
    public interface OnSampleActiveCheckListener {
        void onSampleActiveCheck();
    }

    /**
     * A listener already in the list is not added twice, so it is called once per check.
     */
    public void addOnSampleActiveCheckListener(OnSampleActiveCheckListener listener) {
        synchronized (onSampleActiveCheckListenerList) {
            if (onSampleActiveCheckListenerList.indexOf(listener) == -1) {
                onSampleActiveCheckListenerList.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not in the list has no effect.
     */
    public void removeOnSampleActiveCheckListener(OnSampleActiveCheckListener listener) {
        synchronized (onSampleActiveCheckListenerList) {
            onSampleActiveCheckListenerList.remove(listener);
        }
    }
}
