/*
 * Shows a system settings screen with the app version, the device id, the MQTT connection state
 * and the current Wi-Fi state, plus actions for updates, setting the clock, rebooting, Wi-Fi and
 * password protection. onCreateView wires every control and registers the fragment with the MQTT
 * client, EsyWifiUtils and MainActivity. onDestroy removes those three registrations in the same
 * order. Work that touches the network runs on plain threads and posts its UI results back through
 * mHandler. A confirmed download stores the APK in external storage and then offers a reboot.
 * Turning the password on goes through a popup dialog, and two flags decide whether a checked
 * switch means "ask for a password" or "password already accepted".
 */
package com.synonix.glueanalyzercc;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.GlobalConst;
import com.synonix.glueanalyzercc.data.GlobalData;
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

public class FragmentSystem extends Fragment implements EsyOneNetMqttClient.EsyMqttListener, EsyWifiUtils.OnWifiStateChangedListener, MainActivity.OnSampleActiveCheckListener {
    public static final String TAG = "FRAGMENT_SYSTEM";
    /**
     * Created on the thread that builds the fragment, normally the main thread, so the update
     * threads use it to run dialog and progress-bar code there.
     */
    public Handler mHandler = new Handler();
    /**
     * Running count of bytes written by download(); the worker thread adds to it and the posted
     * progress runnables read it.
     */
    public int downloadProgress;
    public TextView textViewWifiName;
    public TextView textViewWifiSignalLevel;
    public TextView textViewIpAddress;
    /**
     * While true, switching the password switch on opens the new-password dialog instead of
     * enabling authentication; the dialog's OK handler clears it for one setChecked(true) call so
     * that call takes the enable path.
     */
    private boolean showNewPasswordDialog = true;
    /**
     * Guards against stacking a second new-password popup while one is still open; it is reset by
     * both the OK and the Cancel handlers.
     */
    private boolean isDialogNewPasswordShown = false;
    private Switch switchWifiEnable;
    private TextView spaceWifiEnable;
    private EsyEditText editTextPasswordValidDuration;
    private Switch switchPasswordEnable;
    private TextView spacePasswordEnable;
    /**
     * Last list fetched by checkUpdate(); it is assigned from a background thread.
     */
    public ArrayList<EsyVersionData> mVersionDataList;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_system, container, false);
        // Sets the activity title to the start/stop state right away rather than waiting for the
        // next sample-active callback.
        onSampleActiveCheck();

        final TextView textViewVersion = view.findViewById(R.id.textViewVersion);
        textViewVersion.setText(EsyUtils.versionCode2Str(GlobalData.versionCode));

        final TextView textViewDeviceId = view.findViewById(R.id.textViewDeviceId);
        textViewDeviceId.setText(GlobalData.esyDeviceId);

        // The view is passed in because getView() does not yet return it while onCreateView is
        // still running.
        refreshNetworkState(view);

        final Button buttonCheckUpdate = view.findViewById(R.id.buttonCheckUpdate);
        buttonCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        final Button buttonSetTime = view.findViewById(R.id.buttonSetTime);
        buttonSetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTime();
            }
        });

        final Button buttonReboot = view.findViewById(R.id.buttonReboot);
        buttonReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK result shows the waiting dialog and reboots; cancelling leaves the
                // device untouched.
                MessageBox.show(EsyUtils.app.getResources().getString(R.string.reboot_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View view, int button) {
                        if(button == MessageBox.RESULT_OK) {
                            DialogWaiting.show();
                            EsyUtils.reboot();
                        }
                    }
                });
            }
        });

        final EsyEditText editTextRefreshInterval = view.findViewById(R.id.editTextRefreshInterval);
        editTextRefreshInterval.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText view, String text) {
                // Saves the current GlobalData.refreshInterval as a string under the key
                // "refreshInterval"; the text argument is not read here.
                EsyLocalStorage.setItem("refreshInterval", String.valueOf(GlobalData.refreshInterval));
            }
        });

        final EsyEditText editTextCalibrationNum = view.findViewById(R.id.editTextCalibrationNum);
        editTextCalibrationNum.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText view, String text) {
                // Same pattern as the refresh interval: saves GlobalData.calibrationNum under
                // "calibrationNum".
                EsyLocalStorage.setItem("calibrationNum", String.valueOf(GlobalData.calibrationNum));
            }
        });

        final Button buttonDailyCheckPoint = view.findViewById(R.id.buttonDailyCheckPoint);
        buttonDailyCheckPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)EsyUtils.app).showDailyCheckPoint();
            }
        });

        final Button buttonTimeZone = view.findViewById(R.id.buttonTimeZone);
        buttonTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)EsyUtils.app).showFragmentTimeZone();
            }
        });

        final Button buttonLanguage = view.findViewById(R.id.buttonLanguage);
        buttonLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)EsyUtils.app).showFragmentLanguage();
            }
        });

        // Sets the switch from the real Wi-Fi state before the listener is attached, so this
        // initial setChecked does not call setWifiEnabled.
        final WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        switchWifiEnable = view.findViewById(R.id.switchWifiEnable);
        switchWifiEnable.setChecked(wifiMgr.isWifiEnabled());
        switchWifiEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Asks the radio to follow the switch; the text views are redrawn by
                // onWifiStateChanged, not here.
                final WifiManager wifiMgr = (WifiManager) EsyUtils.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiMgr.setWifiEnabled(isChecked);
            }
        });
        // Tapping the label area flips the switch, which runs the same listener as a direct tap.
        spaceWifiEnable = view.findViewById(R.id.spaceWifiEnable);
        spaceWifiEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchWifiEnable.setChecked(!switchWifiEnable.isChecked());
            }
        });

        editTextPasswordValidDuration = view.findViewById(R.id.editTextPasswordValidDuration);
        // An empty password means protection is off, so the valid-duration field can be edited
        // only while a password exists.
        editTextPasswordValidDuration.setEnabled(GlobalData.password.length() > 0);
        editTextPasswordValidDuration.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText view, String text) {
                // Saves GlobalData.passwordValidDuration under "passwordValidDuration" when
                // editing finishes.
                EsyLocalStorage.setItem("passwordValidDuration", String.valueOf(GlobalData.passwordValidDuration));
            }
        });

        switchPasswordEnable = view.findViewById(R.id.switchPasswordEnable);
        // Set before the listener is attached, so restoring the saved state does not open the
        // dialog or call enableAuth.
        switchPasswordEnable.setChecked(GlobalData.password.length() > 0);
        switchPasswordEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // This branch is taken only during the setChecked(true) made by the dialog's
                    // OK handler, after a password has been stored.
                    if(showNewPasswordDialog == false) {
                        editTextPasswordValidDuration.setEnabled(true);

                        // Restored here as well as by the caller, so a later tap by the user asks
                        // for a password again.
                        showNewPasswordDialog = true;

                        ((MainActivity)EsyUtils.app).enableAuth();
                    } else {
                        // A user tap never leaves the switch on directly: it is reset to off, and
                        // it is turned on only after the dialog accepts a password.
                        buttonView.setChecked(false);

                        // A second tap while the popup is already visible does nothing more.
                        if(isDialogNewPasswordShown == true)
                            return;

                        isDialogNewPasswordShown = true;

                        final LayoutInflater inflater=(LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View contentView=inflater.inflate(R.layout.dialog_new_password, null);
                        // Full-screen, focusable popup that ignores outside touches, so it can
                        // only be closed through its OK or Cancel button.
                        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        popupWindow.setFocusable(true);
                        popupWindow.setOutsideTouchable(false);
                        // Anchored on the activity's decor view, so it covers the whole window no
                        // matter which view was tapped.
                        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                        final Button buttonDialogNewPasswordOk=contentView.findViewById(R.id.buttonOk);
                        buttonDialogNewPasswordOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final EditText editTextPassword = contentView.findViewById(R.id.editTextPassword);
                                final EditText editTextPasswordConfirm = contentView.findViewById(R.id.editTextPasswordConfirm);
                                final TextView textViewResult = contentView.findViewById(R.id.textViewResult);

                                // Checks run in order: first an empty password, then a mismatch
                                // with the confirmation field; each failure leaves the popup open
                                // with a message.
                                if(editTextPassword.getText().length() == 0) {
                                    textViewResult.setText(EsyUtils.app.getString(R.string.password_cannot_be_empty));
                                } else {
                                    // Compares the two fields as strings; only an exact match gets
                                    // past this point.
                                    if (String.valueOf(editTextPassword.getText()).compareTo(String.valueOf(editTextPasswordConfirm.getText())) != 0) {
                                        textViewResult.setText(EsyUtils.app.getString(R.string.password_not_consistant));
                                    } else {
                                        // Stores the password in memory and in local storage
                                        // before the switch is turned on, so enableAuth runs with
                                        // the new password already set.
                                        GlobalData.password = String.valueOf(editTextPassword.getText());
                                        EsyLocalStorage.setItem("password", GlobalData.password);

                                        editTextPasswordValidDuration.setEnabled(true);

                                        // Clearing the flag makes the setChecked(true) call below
                                        // take the enable branch of the listener. Setting it back
                                        // to true afterwards restores the normal dialog behaviour.
                                        showNewPasswordDialog = false;
                                        switchPasswordEnable.setChecked(true);
                                        showNewPasswordDialog = true;

                                        popupWindow.dismiss();
                                        isDialogNewPasswordShown = false;
                                    }
                                }
                            }
                        });
                        final Button buttonDialogNewPasswordCancel = contentView.findViewById(R.id.buttonCancel);
                        buttonDialogNewPasswordCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel leaves the switch off and also wipes any stored password,
                                // so switch and storage agree that protection is off.
                                if(GlobalData.password.length() > 0) {
                                    GlobalData.password = "";
                                    EsyLocalStorage.setItem("password", GlobalData.password);
                                }

                                showNewPasswordDialog = true;

                                isDialogNewPasswordShown = false;

                                popupWindow.dismiss();
                            }
                        });
                    }
                } else {
                    // Turning the switch off always clears the password in memory and in storage,
                    // disables the duration field and turns authentication off in MainActivity.
                    GlobalData.password = "";
                    EsyLocalStorage.setItem("password", GlobalData.password);

                    editTextPasswordValidDuration.setEnabled(false);

                    ((MainActivity)EsyUtils.app).disableAuth();
                }
            }
        });
        spacePasswordEnable = view.findViewById(R.id.spacePasswordEnable);
        spacePasswordEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the switch through setChecked, so a tap on the label goes through the same
                // dialog logic as a tap on the switch.
                switchPasswordEnable.setChecked(!switchPasswordEnable.isChecked());
            }
        });

        // Registers with the MQTT client, EsyWifiUtils and MainActivity; onDestroy removes each of
        // these three registrations.
        GlobalData.mqttClient.addListener(this);

        EsyWifiUtils.addOnWifiStateChangedListener(this);

        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);

        textViewWifiName = view.findViewById(R.id.textViewWifiName);
        textViewWifiSignalLevel = view.findViewById(R.id.textViewWifiSignalLevel);
        textViewIpAddress = view.findViewById(R.id.textViewIpAddress);
        // Needs the three text views found just above, so it has to run after they are assigned.
        refreshWifiState();

        return view;
    }

    @Override
    public void onWifiStateChanged() {
        refreshWifiState();
        // Passing null makes refreshNetworkState look up the fragment's current view itself.
        refreshNetworkState(null);
    }

    public void refreshWifiState() {
        final WifiManager wifiMgr=(WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no Wi-Fi service, all three fields show "--".
        if(wifiMgr==null) {
            textViewWifiName.setText("--");
            textViewWifiSignalLevel.setText("--");
            textViewIpAddress.setText("--");
            return;
        }
        final WifiInfo wifiInfo=wifiMgr.getConnectionInfo();
        // getSSID() wraps a named network in double quotes, and the quotes are stripped before the
        // compare. For example, "\"Lab\"" becomes Lab. With no network the platform reports
        // <unknown ssid>, which becomes "unknown ssid" after stripping the first and last
        // characters, so it falls to the "--" branch.
        if(wifiInfo!=null&&wifiInfo.getSSID().substring(1,wifiInfo.getSSID().length()-1).compareTo("unknown ssid")!=0) {
            final String ssid=wifiInfo.getSSID();
            textViewWifiName.setText(ssid.substring(1,ssid.length()-1));

            // calculateSignalLevel with 101 levels maps the RSSI onto 0 to 100, which is shown
            // directly as a percentage.
            textViewWifiSignalLevel.setText(String.valueOf(WifiManager.calculateSignalLevel(wifiInfo.getRssi(),101))+"%");

            // Shows the LAN address from the helper rather than from WifiInfo, with "--" when it
            // returns null.
            InetAddress ipAddr=EsyUtils.getLocalHostLANAddress();
            textViewIpAddress.setText(ipAddr!=null?ipAddr.getHostAddress():"--");
        } else {
            textViewWifiName.setText("--");
            textViewWifiSignalLevel.setText("--");
            textViewIpAddress.setText("--");
        }
    }

    public void refreshNetworkState(View view) {
        // Callbacks can arrive after the fragment has been detached, so getView() and
        // getResources() are used only while it is added.
        if(isAdded()==false)
            return;

        if(view==null)
            view=getView();

        final TextView textViewNetworkState = view.findViewById(R.id.textViewNetworkState);
        // Reads the live state of the underlying MQTT client each time, rather than keeping its
        // own flag.
        textViewNetworkState.setText(getResources().getText(GlobalData.mqttClient.client.isConnected() ? R.string.connected : R.string.disconnected));
    }

    public void setTime() {
        final LayoutInflater inflater=(LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView=inflater.inflate(R.layout.dialog_set_time, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        final Button buttonOk=contentView.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText editTextTime = contentView.findViewById(R.id.editTextTime);

                try {
                    // The typed text goes straight to the RTC parser; any exception counts as a
                    // bad format.
                    GlobalData.ds3231Rtc.parse(editTextTime.getText().toString());
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The popup stays open after a parse failure, so the user can correct the text
                    // and try again.
                    MessageBox.show(EsyUtils.app.getString(R.string.wrong_format));
                }
            }
        });
        final Button buttonCancel=contentView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    public void checkUpdate() {
        // Network access runs on a new thread; every UI change is posted back through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The version list URL comes from the system property esy.version.check.url
                    // when it is set, and from GlobalConst.VERSION_CHECK_URL otherwise. The
                    // response is parsed as a JSON array of EsyVersionData.
                    mVersionDataList = (ArrayList<EsyVersionData>) EsyUtils.om.readValue(new URL(System.getProperty("esy.version.check.url", GlobalConst.VERSION_CHECK_URL)), new TypeReference<List<EsyVersionData>>() {
                    });
                    EsyVersionData curVersionData = null;
                    // Picks the first entry whose deviceIdArray contains this device's id. The
                    // inner break only leaves the id loop, so the outer loop checks curVersionData
                    // to stop as well.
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

                    // Without a device-specific entry, the first entry of the list is used. An
                    // empty list throws here and ends in the network-error message.
                    if (curVersionData == null)
                        curVersionData = mVersionDataList.get(0);

                    final String urlSpec = curVersionData.url;
                    final int newVersion = curVersionData.versionCode;

                    // An update is offered only for a strictly higher version code. For example, a
                    // local code of 105 with a remote code of 105 reports "already up to date".
                    if (curVersionData.versionCode > GlobalData.versionCode) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MessageBox.show(String.format(EsyUtils.app.getResources().getString(R.string.version_update_prompt), EsyUtils.versionCode2Str(newVersion)), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                                    @Override
                                    public void onResult(View view, int button) {
                                        // Runs on the main thread, so download() can create its
                                        // popup directly.
                                        if (button == MessageBox.RESULT_OK)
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
                } catch (Exception e) {
                    e.printStackTrace();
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

    public void download(final String urlSpec) {
        final LayoutInflater inflater=(LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView=inflater.inflate(R.layout.dialog_download, null);
        // Same full-screen popup as the other dialogs; it is closed only by the worker thread's
        // posted runnables.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        final ProgressBar progressBar=contentView.findViewById(R.id.progressBar);
        // The transfer runs on a plain thread. progressBar is touched only from runnables posted
        // to mHandler, except for setMax.
        new Thread() {
            @Override
            public void run() {
                try {
                    //Get FileSize And Create Local Apk File.
                    URL url = new URL(urlSpec);

                    HttpURLConnection hcont = (HttpURLConnection) url.openConnection();
                    hcont.connect();
                    hcont.setConnectTimeout(GlobalConst.HTTP_CONNECT_TIMEOUT);
                    hcont.setReadTimeout(GlobalConst.HTTP_READ_TIMEOUT);
                    InputStream is = hcont.getInputStream();
                    // Total size as reported by the server; it is the denominator of the progress
                    // ratio.
                    final int contentLength = hcont.getContentLength();
                    // Progress is measured in tenths of a percent, so 1000 means complete.
                    progressBar.setMax(1000);
                    // Always the same fixed file name in the external storage root; an existing
                    // copy is deleted so the new download starts from an empty file.
                    String downloadPath= Environment.getExternalStorageDirectory().toString() + File.separator + "com.synonix.glueanalyzercc.apk";
                    File file = new File(downloadPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    OutputStream os = new FileOutputStream(downloadPath);
                    downloadProgress = 0;
                    int length;
                    // Copies in 1 KB chunks until read() returns -1 at end of stream.
                    byte[] bytes = new byte[1024];
                    long lastShowTime = 0;
                    while ((length = is.read(bytes)) != -1) {
                        os.write(bytes, 0, length);
                        downloadProgress += length;

                        // Posts at most one progress update every 100 ms, instead of one per
                        // chunk.
                        if (System.currentTimeMillis() - lastShowTime >= 100) {
                            lastShowTime = System.currentTimeMillis();

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The 1000L makes the product a long, so large byte counts
                                    // cannot overflow int. For example, 512000 of 1024000 bytes
                                    // gives 512000000 / 1024000 = 500, half the bar.
                                    progressBar.setProgress((int) (downloadProgress * 1000L / contentLength));
                                }
                            });
                        }
                    }
                    is.close();
                    os.close();

                    os.flush();

                    // When the copy finishes, the progress popup is replaced by a prompt; choosing
                    // OK shows the waiting dialog and reboots.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            popupWindow.dismiss();

                            MessageBox.show(EsyUtils.app.getResources().getString(R.string.download_complete_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                                @Override
                                public void onResult(View view, int button) {
                                    if(button == MessageBox.RESULT_OK) {
                                        DialogWaiting.show();
                                        EsyUtils.reboot();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any exception the popup is closed and a network error is shown; the
                    // partly written file stays on disk.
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

        // Undoes the registrations made in onCreateView, so the MQTT client, Wi-Fi utilities and
        // MainActivity stop calling this fragment.
        GlobalData.mqttClient.removeListener(this);

        EsyWifiUtils.removeOnWifiStateChangedListener(this);

        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);
    }

    @Override
    public void onSampleActiveCheck() {
        // Can be called from MainActivity while the fragment is detached, when getResources()
        // would not be usable.
        if(isAdded() == false)
            return;

        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.system) + " - " + getResources().getString((System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime) ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onMqttConnectionLost() {
        // The label is a view, so the update is moved onto the UI thread; the isAdded check runs
        // there because the fragment may have been detached by the time the runnable executes.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isAdded() == false)
                    return;

                refreshNetworkState(null);
            }
        });
    }

    @Override
    public void onMqttMessageArrived(String topic, MqttMessage message) {
    }

    @Override
    public void onMqttConnectSuccess() {
        // Same pattern as onMqttConnectionLost: refresh the connection label on the UI thread if
        // the fragment is still added.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isAdded() == false)
                    return;

                refreshNetworkState(null);
            }
        });
    }

    @Override
    public void onMqttConnectFailed() {
    }

    @Override
    public void onMqttPublishSuccess(IMqttToken asyncActionToken) {
    }

    @Override
    public void onMqttPublishFailed(IMqttToken asyncActionToken) {
    }
}
