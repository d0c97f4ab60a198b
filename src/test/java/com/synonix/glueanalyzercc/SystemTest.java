/*
 * Exercises the System page and the dialogs it opens: device and Wi-Fi display, saved numeric
 * settings, password cover, setting the clock, reboot and power off, time zone and language. Every
 * test starts the activity on the System tab; teardown hides any waiting popup before stopping it.
 * Settings are checked in the global data, in local storage and, for time and language, after a
 * stop and fresh start. Setting the time is traced down to the register bytes of the real-time
 * clock on the I2C bus.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.things.device.TimeManager;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.hardware.EsyI2CDevice;
import com.synonix.lib.hardware.SynoNixUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/** System, password, set time, reboot and power off, time zone, language. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = start();
        click(R.id.radioButtonSystem);
    }

    @After
    public void tearDown() {
        // A reboot ends the process on the board; here the waiting popup goes with the test.
        DialogWaiting.hide();
        stop();
    }

    /**
     * Reads the Wi-Fi service from the application context, which is the one the shadow setters
     * below act on.
     */
    private WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void systemShowsTheDeviceAndPersistsItsSettings() throws Exception {
        assertEquals("1.1.2", text(R.id.textViewVersion));
        assertEquals("500001", text(R.id.textViewDeviceId));
        assertEquals(activity.getString(R.string.disconnected), text(R.id.textViewNetworkState));
        assertEquals("--", text(R.id.textViewWifiName));

        // A connection with SSID "plant" and RSSI -50 is installed, and the broadcast makes the
        // page read it again.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("plant");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi()).setConnectionInfo(info);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle(0);
        assertEquals("plant", text(R.id.textViewWifiName));
        assertTrue(text(R.id.textViewWifiSignalLevel).endsWith("%"));

        boolean enabled = wifi().isWifiEnabled();
        // The switch flips whatever state Wi-Fi was in, so the test compares against the opposite
        // of the value read just before.
        click(R.id.spaceWifiEnable);
        assertEquals(!enabled, wifi().isWifiEnabled());

        type(R.id.editTextRefreshInterval, "300");
        type(R.id.editTextCalibrationNum, "7");
        assertEquals(300, GlobalData.refreshInterval);
        assertEquals("300", EsyLocalStorage.getItem("refreshInterval"));
        assertEquals("7", EsyLocalStorage.getItem("calibrationNum"));
        // 199 is below the allowed range, so the box returns to 300 and a message popup must be
        // dismissed before the next edit.
        type(R.id.editTextRefreshInterval, "199");
        assertEquals("300", text(R.id.editTextRefreshInterval));
        click(popup(), R.id.buttonOk);
        type(R.id.editTextRefreshInterval, "500");

        click(R.id.buttonDailyCheckPoint);
        assertEquals(FragmentDailyCheckPoint.class, activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
    }

    @Test
    public void passwordCoversAdvancedAndSystemUntilGiven() {
        // Turning the password on opens a dialog that rejects an empty entry, then a confirmation
        // that does not match, and only then stores the password.
        click(R.id.spacePasswordEnable);
        View dialog = popup();
        click(dialog, R.id.buttonOk);
        assertEquals(activity.getString(R.string.password_cannot_be_empty), text(dialog, R.id.textViewResult));
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText("1234");
        ((EditText) dialog.findViewById(R.id.editTextPasswordConfirm)).setText("1235");
        click(dialog, R.id.buttonOk);
        assertEquals(activity.getString(R.string.password_not_consistant), text(dialog, R.id.textViewResult));
        ((EditText) dialog.findViewById(R.id.editTextPasswordConfirm)).setText("1234");
        click(dialog, R.id.buttonOk);
        assertEquals("1234", EsyLocalStorage.getItem("password"));
        assertTrue(activity.findViewById(R.id.editTextPasswordValidDuration).isEnabled());
        // 60 here is in seconds: the idle of 61000 ms below passes it and the cover comes back.
        type(R.id.editTextPasswordValidDuration, "60");

        click(R.id.radioButtonHome);
        // Home is never covered; Advanced is covered until the password is entered.
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
        click(R.id.radioButtonAdvanced);
        assertEquals(View.VISIBLE, activity.spaceAuth.getVisibility());
        click(R.id.spaceAuth);
        View auth = popup();
        ((EditText) auth.findViewById(R.id.editTextPassword)).setText("0000");
        click(auth, R.id.buttonOk);
        assertEquals(activity.getString(R.string.wrong_password), text(auth, R.id.textViewResult));
        ((EditText) auth.findViewById(R.id.editTextPassword)).setText("1234");
        click(auth, R.id.buttonOk);
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
        idle(61000);
        assertEquals(View.VISIBLE, activity.spaceAuth.getVisibility());

        // Each protected tab needs the password again; once both are open, turning the password
        // off clears it and removes the cover from both.
        click(R.id.spaceAuth);
        ((EditText) popup().findViewById(R.id.editTextPassword)).setText("1234");
        click(popup(), R.id.buttonOk);
        click(R.id.radioButtonSystem);
        click(R.id.spaceAuth);
        ((EditText) popup().findViewById(R.id.editTextPassword)).setText("1234");
        click(popup(), R.id.buttonOk);
        click(R.id.spacePasswordEnable);
        assertEquals("", GlobalData.password);
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
        click(R.id.radioButtonAdvanced);
        assertEquals(View.INVISIBLE, activity.spaceAuth.getVisibility());
    }

    @Test
    public void setTimeWritesTheRtcAndTheSystemClockAndTheNextStartReadsIt() {
        // With the zone at GMT+8, entered local times are eight hours ahead of UTC.
        GlobalData.timeZone = "GMT+8";
        click(R.id.buttonSetTime);
        View dialog = popup();
        ((EditText) dialog.findViewById(R.id.editTextTime)).setText("2027/01/02 03:04");
        // The text must match the full date, time and seconds form with dashes and colons; the
        // slashed form without seconds is refused.
        click(dialog, R.id.buttonOk);
        assertEquals(activity.getString(R.string.wrong_format), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);

        ((EditText) dialog.findViewById(R.id.editTextTime)).setText("2027-01-02 03:04:05");
        click(dialog, R.id.buttonOk);
        // 03:04:05 local at GMT+8 is 19:04:05 UTC on the previous day, which is the expected
        // system time.
        long utc = LocalDateTime.of(2027, 1, 1, 19, 4, 5).toEpochSecond(ZoneOffset.UTC) * 1000;
        assertEquals(utc, TimeManager.getInstance().getTime());
        assertEquals(TimeManager.FORMAT_24, TimeManager.getInstance().getTimeFormat());
        // Reads seven registers from address 0 of the chip on I2C1 to see what was written there.
        byte[] registers = new byte[7];
        ((EsyI2CDevice) SynoNixUtils.pinMap.get("I2C1")).device.readRegBuffer(0, registers, 7);
        // BCD seconds, minutes, hours, weekday, date, month with the century bit, year.
        assertArrayEquals(new byte[]{0x05, 0x04, 0x19, 0x05, 0x01, (byte) 0x81, 0x27}, registers);

        // The chip keeps that time across a restart, and the next start sets the system clock from it.
        TimeManager.getInstance().setTime(0);
        stop();
        start();
        assertEquals(utc, TimeManager.getInstance().getTime());
    }

    @Test
    public void rebootAndPowerOffAskFirstThenWait() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Cancel in the confirmation leaves the reboot count at zero.
        click(R.id.buttonReboot);
        click(popup(), R.id.buttonCancel);
        assertEquals(0, shadowOf(power).getTimesRebooted());
        // The window count is taken before confirming so the waiting popup shows as exactly one
        // more window.
        int windows = windows().size();
        click(R.id.buttonReboot);
        click(popup(), R.id.buttonOk);
        assertEquals(1, shadowOf(power).getTimesRebooted());
        assertEquals(windows + 1, windows().size());

        DialogWaiting.hide();
        // Power off asks with its own prompt and, once confirmed, starts an activity with the
        // shutdown request action.
        click(R.id.buttonPowerOff);
        assertEquals(activity.getString(R.string.power_off_prompt), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);
        Intent shutdown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shutdown.getAction());
        assertEquals(windows + 1, windows().size());
    }

    @Test
    public void timeZoneIsPickedAndSaved() {
        click(R.id.buttonTimeZone);
        // The list has 27 zones; row 19 is the one labelled "GMT-5".
        assertEquals(27, items(R.id.recyclerViewTimeZone).size());
        items(R.id.recyclerViewTimeZone).get(19).performClick();
        assertEquals("GMT-5", text(items(R.id.recyclerViewTimeZone).get(19), R.id.textViewTimeZone));
        // OK saves the label, applies it as the default zone in normalized form, stores it and
        // returns to the System page.
        click(R.id.buttonOk);
        assertEquals("GMT-5", GlobalData.timeZone);
        assertEquals("GMT-05:00", TimeZone.getDefault().getID());
        assertEquals("GMT-5", EsyLocalStorage.getItem("time_zone"));
        assertEquals(FragmentSystem.class, activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
    }

    @Test
    public void languageIsPersistedAndTheNextStartUsesIt() {
        assertEquals("系统", text(R.id.textViewTitle).split(" - ")[0]);
        click(R.id.buttonLanguage);
        // English is row 0; choosing it and confirming triggers one reboot so the new language
        // takes effect.
        assertEquals("English", text(items(R.id.recyclerViewLanguage).get(0), R.id.textViewLanguage));
        items(R.id.recyclerViewLanguage).get(0).performClick();
        click(R.id.buttonOk);
        click(popup(), R.id.buttonOk);
        assertEquals(1, shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());

        DialogWaiting.hide();
        // After the stop and restart the title is in English, so the choice was read back from
        // storage.
        stop();
        activity = start();
        assertEquals("Home - Stopped", text(R.id.textViewTitle));
    }
}
