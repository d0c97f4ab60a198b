/*
 * Reads and writes the date and time of a DS3231-style real-time clock at address 0x68 on I2C bus
 * I2C1, and pushes that time into the system clock through TimeManager. The chip keeps the time as
 * UTC in BCD registers. open must run first, because it opens the device that the read and write
 * methods use; on a phone build it returns without opening anything. parse takes a local
 * wall-clock string, converts it to UTC using GlobalData.timeZone, writes it to the chip, then
 * reads it back to set the system time.
 */
package com.synonix.glueanalyzercc.device;

import android.os.Handler;

import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.hardware.EsyI2CDevice;
import com.synonix.lib.hardware.SynoNixUtils;
import com.google.android.things.device.TimeManager;

public class EsyDs3231Rtc
{
    public interface Callback {
        void onResult(boolean isOk);
    }

    private static final String TAG = EsyDs3231Rtc.class.getSimpleName();

    public Handler mHandler = new Handler();

    // I2C bus name and device address
    private static final String I2C_NAME = "I2C1";
    private static final int I2C_ADDRESS = 0x68;

    private static final int DS3231_TIME_REGS = 0x00;
    private static final int DS3231_ALARM_REGS = 0x07;

    // Device
    private EsyI2CDevice esyI2CDevice;

    public boolean isSyncWithNet = false;
    public boolean isSyncronizing = false;

    /**
     * Opens the device, writes 0 to register 0x07, then sets the system clock in 24-hour format
     * from the chip's time. Any failure, including a failed open, is printed and swallowed.
     */
    public void open() {
        if (SynoNixUtils.isPhone) {
            return;
        }

        try {
            esyI2CDevice = SynoNixUtils.i2cDeviceOpen(I2C_NAME, I2C_ADDRESS);
            esyI2CDevice.device.writeRegByte(DS3231_ALARM_REGS, (byte)0);

            TimeManager timeManager = TimeManager.getInstance();
            timeManager.setTimeFormat(TimeManager.FORMAT_24);
            timeManager.setTime(getEpochTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packed BCD to decimal, with the high nibble as tens and the low nibble as units: 0x59 gives
     * 5*10+9 = 59.
     */
    private static int bcdToDec(byte bcd) {
        return ((bcd >>> 4) * 10) + (bcd & 0x0F);
    }

    /**
     * Decimal 0 to 99 to packed BCD: 45 gives (4<<4)+5 = 0x45.
     */
    private static byte decToBcd(int dec) {
        return (byte) ((dec / 10 << 4) + (dec % 10));
    }

    public java.time.LocalDateTime getUtcDateTime() throws Exception {
        // Registers 0x00 to 0x06 are read in one burst: seconds, minutes, hours, weekday, date,
        // month with century flag, and year.
        byte[] buffer = new byte[7];
        // read time and date
        esyI2CDevice.device.readRegBuffer(DS3231_TIME_REGS, buffer, buffer.length);

        // extract time
        int sec = bcdToDec(buffer[0]);
        int min = bcdToDec(buffer[1]);
        int hour = bcdToDec(buffer[2]);

        // ignore day buffer[3]

        // extract date
        int date = bcdToDec(buffer[4]);
        // Bit 7 of the month register is the century flag, so only the low five bits hold the
        // month.
        int month = bcdToDec((byte)(buffer[5] & (byte)0x1F));
        // The century flag adds 100 to 1900 plus the two-digit year: flag 1 with year byte 0x24
        // gives 100+1900+24 = 2024.
        int year = ((buffer[5] & 0x80)>>>7)*100+1900+bcdToDec(buffer[6]);

        // build date time
        return java.time.LocalDateTime.of(year, month, date, hour, min, sec);
    }

    public long getEpochTimeMillis() throws Exception {
        // The chip's time is taken as UTC in whole seconds, so the millisecond part is always
        // zero.
        return getUtcDateTime().toEpochSecond(java.time.ZoneOffset.UTC) * 1000;
    }

    public void setUtcDateTime(java.time.LocalDateTime utc) throws Exception {
        byte[] buffer = new byte[7];
        buffer[0] = decToBcd(utc.getSecond());
        buffer[1] = decToBcd(utc.getMinute());
        buffer[2] = decToBcd(utc.getHour());

        // weekday
        buffer[3] = decToBcd(utc.getDayOfWeek().getValue());

        buffer[4] = decToBcd(utc.getDayOfMonth());
        buffer[5] = decToBcd(utc.getMonthValue());
        // For 2024, (2024-1900)/100 = 1, shifted to bit 7, sets the century flag on top of the BCD
        // month.
        buffer[5] += ((utc.getYear() - 1900) / 100) << 7;
        buffer[6] = decToBcd(utc.getYear() % 100);
        esyI2CDevice.device.writeRegBuffer(DS3231_TIME_REGS, buffer, buffer.length);
    }

    public void parse(String str) throws Exception {
        // Input must match exactly, e.g. "2024-03-01 08:00:00"; a mismatch throws before anything
        // is written.
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        java.time.LocalDateTime localDateTime = java.time.LocalDateTime.parse(str, formatter);

        java.time.ZoneId localZoneId = java.time.ZoneId.of(GlobalData.timeZone);
        java.time.ZonedDateTime localZonedDateTime = localDateTime.atZone(localZoneId);
        // With GlobalData.timeZone at UTC+8, the example above becomes 00:00:00 UTC on the same
        // day.
        java.time.ZonedDateTime utcZonedDateTime = localZonedDateTime.withZoneSameInstant(java.time.ZoneOffset.UTC);

        setUtcDateTime(utcZonedDateTime.toLocalDateTime());

        // update system time
        TimeManager timeManager = TimeManager.getInstance();
        timeManager.setTimeFormat(TimeManager.FORMAT_24);
        // The system time is read back from the chip after the write, not taken from the parsed
        // value.
        timeManager.setTime(getEpochTimeMillis());
    }

    public static class ProofTimeResult {

        public String v;
        public String api;
        public Data data;
        public String[] ret;

        public static class Data {

            public String t;
        }
    }
}
