/*
 * Drives an ADC over SPI and turns each queued event into an AnalysisResult. open() opens the SPI
 * port, prepares a shared read/write buffer and starts a high-priority worker thread that blocks
 * on eventQueue. For each event the worker either exchanges one parameter frame and reply with the
 * ADC or, on a phone, posts an HTTPS query and reads the JSON reply. It then compares the samples
 * with calibration data, raises alerts, pulses GPIO outputs, accumulates calibration runs and
 * publishes results to listeners. addEvent wakes the worker, close() queues an end event, and
 * settings are snapshotted under GlobalData.lock at the start of every pass.
 */
package com.synonix.glueanalyzercc.device;

import android.util.Log;

import com.synonix.glueanalyzercc.R;
import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.AnalysisResult;
import com.synonix.glueanalyzercc.data.AnalysisSettings;
import com.synonix.glueanalyzercc.data.GlobalConst;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.lib.EsyModbusBuf;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsySpiDevice;
import com.google.android.things.pio.SpiDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EsyAdcDevice {
    /**
     * Notified by dispatchAnalysisResult; the list object itself is the monitor used by add,
     * remove and dispatch, so changes never overlap an iteration from another thread.
     */
    public ArrayList<OnAnalysisResultAvailableListener> onAnalysisResultAvailableListenerList = new ArrayList<>();
    public ArrayList<OnCalibrationEndListener> onCalibrationEndListenerList = new ArrayList<>();
    /**
     * FIFO of pending work guarded by its own monitor: addEvent appends and notifies, and the
     * worker removes from index 0 in arrival order.
     */
    public ArrayList<Event> eventQueue = new ArrayList<>();
    public static final String TAG = "ADC_DEVICE";

    public static final String ADC_SPI_NAME = "SPI0.0";

    public static final String ADC_SPI_DUMMY_NAME = "SPI0.1";
    public static final int ADC_SPI_FREQUENCE = 10500000;
    public static final int ADC_SPI_BIT_PER_WORD = 8;
    public static final int ADC_SPI_MODE = SpiDevice.MODE0;

    // max number of data values accepted in a single SPI communication
    public static final int ADC_DATA_LENGTH_MAX = 1250;
    // STX
    public static final byte ADC_STX = 75;
    // address
    public static final int ADC_ADDRESS = 1;
    // common header
    public static final int ADC_DATA_HEADER_SAMPLE_ACTIVE = 1;
    public static final int ADC_DATA_HEADER_SAMPLE_COUNT = 2;
    // data header
    public static final int ADC_DATA_HEADER_DATA = 3;
    public static final int ADC_DATA_HEADER_TIME_ELAPSED_FROM_OBJ_DETECT = 4;

    // common parameter header
    public static final int ADC_PARAM_HEADER_FACTOR = 1;
    public static final int ADC_PARAM_HEADER_SAMPLE_GAP_SKIP = 2;
    public static final int ADC_PARAM_HEADER_INACTIVE_DATA_SENT_INTERVAL = 3;
    public static final int ADC_PARAM_HEADER_SAMPLE_ACTIVE_VALID_TERM = 4;
    public static final int ADC_PARAM_HEADER_REJECT_DELAY_DISTANCE = 5;
    public static final int ADC_PARAM_HEADER_REJECT_DURATION_PULSE = 6;

    // sample active valid term sent to the ADC
    public static final int ADC_SAMPLE_ACTIVE_VALID_TERM = 3000;

    /**
     * Size given to both SPI buffers, and also the largest reply length the worker will parse; a
     * larger length field discards the reply.
     */
    public static final int ADC_BUFFER_SIZE = 2600;

    /**
     * Owns bufferWrite and bufferRead, which transfer() exchanges in one full-duplex SPI
     * operation.
     */
    public EsySpiDevice spiDevice;
    /**
     * Wraps spiDevice.bufferWrite, so every putShort lands directly in the bytes the next
     * transfer() sends.
     */
    public EsyModbusBuf adcBufferWrite;

    public void open() {

        /*
            for change CS when a string of bytes are sent
         */
        spiDevice = SynoNixUtils.spiDeviceOpen(ADC_SPI_NAME, ADC_SPI_MODE, ADC_SPI_FREQUENCE, ADC_SPI_BIT_PER_WORD, SpiDevice.BIT_JUSTIFICATION_MSB_FIRST);
        // These settings apply only on real hardware; an IOException is printed and opening
        // continues with the port as it is.
        try {
            if (!SynoNixUtils.isPhone) {
                spiDevice.spiDevice.setDelay(0);
                spiDevice.spiDevice.setCsChange(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        SynoNixUtils.spiDeviceOpen(ADC_SPI_DUMMY_NAME, ADC_SPI_MODE, ADC_SPI_FREQUENCE, ADC_SPI_BIT_PER_WORD, SpiDevice.BIT_JUSTIFICATION_MSB_FIRST);

        // Must run before EsyModbusBuf.create, since the wrapper is built over the bufferWrite
        // array that this call prepares.
        spiDevice.bufferPrepare(ADC_BUFFER_SIZE);
        adcBufferWrite = EsyModbusBuf.create(spiDevice.bufferWrite, EsyModbusBuf.MODE_RTU);

        // Phone mode has no ADC: a helper thread sets process-wide HTTPS defaults and then queues
        // two data-ready events for the worker to fetch over the network.
        if (SynoNixUtils.isPhone) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Init with a null KeyStore selects the platform's default trust store;
                        // the first manager returned is used as the X509 delegate.
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory.init((KeyStore) null);
                        final X509TrustManager platformTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                        final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        // Every check is forwarded unchanged to the platform manager, so
                        // certificate validation behaves as the platform's own.
                        TrustManager[] trustCerts = new TrustManager[]{
                                new X509TrustManager() {
                                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                        return platformTrustManager.getAcceptedIssuers();
                                    }

                                    public void checkClientTrusted(
                                            X509Certificate[] certs, String authType) throws CertificateException {
                                        platformTrustManager.checkClientTrusted(certs, authType);
                                    }

                                    public void checkServerTrusted(
                                            X509Certificate[] certs, String authType) throws CertificateException {
                                        platformTrustManager.checkServerTrusted(certs, authType);
                                    }
                                }
                        };

                        // Install the trust manager, which checks certificates as the platform does
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, trustCerts, new SecureRandom());
                        // Changes the default for every HttpsURLConnection created afterwards in
                        // the process, not only the query made by the worker.
                        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                        // Delegates every hostname decision to the verifier that was the default
                        // before this call.
                        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return platformHostnameVerifier.verify(hostname, session);
                            }
                        });
                    } catch (Exception e) {
                    }

                    try {
                        // The two events are queued only after this one-second pause.
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each param is a base-36 literal re-rendered as a decimal string; the phone
                    // branch of the worker sends it as its only query parameter.
                    GlobalData.adcDevice.addEvent(new Event(Event.TYPE_DATA_READY, String.valueOf(Long.parseLong("kk28yjfc", 36))));
                    GlobalData.adcDevice.addEvent(new Event(Event.TYPE_DATA_READY, String.valueOf(Long.parseLong("kk28wnsh", 36))));
                }
            }).start();
        }

        // Single consumer of eventQueue; all analysis, GPIO output and listener callbacks run on
        // this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Negative values raise the thread above default priority on Android, so
                // acquisitions are handled promptly.
                android.os.Process.setThreadPriority(-10);
                // isRunning is rechecked only between events, so a cleared flag is noticed after
                // the next event arrives, which close() supplies.
                while (GlobalData.isRunning) {
                    Event curEvent;
                    synchronized (eventQueue) {
                        // The loop re-waits after spurious wakeups, and interrupts are swallowed,
                        // so only addEvent ends the wait.
                        while (eventQueue.isEmpty()) {
                            try {
                                eventQueue.wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                        curEvent = eventQueue.remove(0);
                    }

                    // An end event or a cleared flag stops the thread; any events still queued
                    // behind it are left unprocessed.
                    if (!GlobalData.isRunning || curEvent.type == Event.TYPE_END) {
                        break;
                    }

                    AnalysisSettings settingsBackup;
                    int calibrationRemainBackup;

                    // The snapshot keeps this whole pass on one consistent settings object and one
                    // calibration count even if another thread swaps them meanwhile.
                    synchronized (GlobalData.lock) {
                        settingsBackup = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
                        calibrationRemainBackup = GlobalData.calibrationRemain;
                    }

                    AnalysisResult result = null;
                    long timeBegin = System.currentTimeMillis();

                    // Counts sample values, not bytes; if it stays 0 the pass produces nothing,
                    // because processing at the check below requires a nonzero count.
                    int validBytesInRead = 0;
                    if (SynoNixUtils.isPhone) {
                        try {
                            // The request carries the event's param as its single query parameter
                            // and is serialized to JSON from the public fields.
                            QueryDataStreamBody body = new QueryDataStreamBody();
                            body.userId = "YOUR_USER_ID";
                            body.auth = "YOUR_AUTH_TOKEN";
                            body.dataStreamId = "analysisResult";
                            body.deviceIdTarget = "YOUR_DEVICE_ID";
                            body.queryParams.add(curEvent.param);

                            // Any failure in posting or parsing is printed and leaves
                            // validBytesInRead at 0, so a partial or null result is skipped.
                            String response = EsyUtils.doPost("https://api.datahub.example:8081/device_datastream_query", EsyUtils.om.writeValueAsString(body).getBytes(), true);
                            result = EsyUtils.om.readValue(response, AnalysisResult.class);

                            // Zero fields in the reply fall back to defaults: glue length from the
                            // snapshot, 50 for elapsed time and checkWidth from a string resource.
                            if(result.settings.glueLength == 0){
                                result.settings.glueLength = settingsBackup.glueLength;
                            }

                            if(result.timeElapsedFromObjDetect == 0){
                                result.timeElapsedFromObjDetect = 50;
                            }

                            // With no calibration in the live settings, the first received samples
                            // become the calibration data, so later replies are compared against
                            // them.
                            if (GlobalData.currentAnalysisSettings.calibrationDataList == null) {
                                GlobalData.currentAnalysisSettings.calibrationDataList = result.adcSampleDataList;
                            }

                            if (result.settings.calibrationDataList == null) {
                                result.settings.calibrationDataList = GlobalData.currentAnalysisSettings.calibrationDataList;
                            }

                            if (result.settings.checkWidth == 0) {
                                result.settings.checkWidth = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_check_width));
                            }

                            // Phone replies carry samples as a list, so the count is simply its
                            // length.
                            validBytesInRead = result.adcSampleDataList.length;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Frame layout: a length short followed by (header, value) short pairs;
                        // writing restarts at position 0 on every event.
                        adcBufferWrite.byteBuffer.position(0);
                        // length, filled in once all parameters are written
                        adcBufferWrite.putShort(0);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_FACTOR);
                        adcBufferWrite.putShort(settingsBackup.sampleFactor);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_SAMPLE_GAP_SKIP);
                        adcBufferWrite.putShort(settingsBackup.sampleGapSkip);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_INACTIVE_DATA_SENT_INTERVAL);
                        adcBufferWrite.putShort(GlobalData.refreshInterval);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_SAMPLE_ACTIVE_VALID_TERM);
                        adcBufferWrite.putShort(ADC_SAMPLE_ACTIVE_VALID_TERM);

                        adcBufferWrite.putShort(ADC_PARAM_HEADER_REJECT_DELAY_DISTANCE);
                        // Converts the reject delay from distance to encoder pulses: stdEncoder
                        // 1000, distance 50, trackLength 200 gives 250 pulses; a zero trackLength
                        // or a result below 1 yields 1.
                        int rejectDelayDistance = settingsBackup.rejectDelayDistance;
                        int rejectDelayDistancePulse = 1;
                        if(settingsBackup.trackLength > 0){
                            rejectDelayDistancePulse = (int)(settingsBackup.stdEncoder * rejectDelayDistance / settingsBackup.trackLength);
                        }
                        if(rejectDelayDistancePulse < 1){
                            rejectDelayDistancePulse = 1;
                        }

                        adcBufferWrite.putShort(rejectDelayDistancePulse);

                        adcBufferWrite.putShort(ADC_PARAM_HEADER_REJECT_DURATION_PULSE);
                        adcBufferWrite.putShort(settingsBackup.rejectDurationPulse);

                        // Back-patches the leading length with the position after the last record,
                        // so the count includes the length field itself: 1 + 6 pairs = 13 shorts,
                        // or 26 bytes for two-byte shorts.
                        int posOld = adcBufferWrite.byteBuffer.position();
                        adcBufferWrite.byteBuffer.position(0);
                        adcBufferWrite.putShort(posOld);
                        adcBufferWrite.byteBuffer.position(posOld);

                        // Called only after the length is patched, so the frame tail is built over
                        // the final contents.
                        adcBufferWrite.prepareTail();

                        // The reply arrives in bufferRead during the same exchange that sends this
                        // frame.
                        spiDevice.transfer();

                        // The reply is little-endian; its first short is the end position in
                        // bytes, measured from the buffer start including that length field.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(spiDevice.bufferRead);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        int length = byteBuffer.getShort() & 0xffff;

                        // A length over ADC_BUFFER_SIZE leaves result null and the event is
                        // dropped.
                        if (length <= ADC_BUFFER_SIZE) {
                            result = new AnalysisResult();
                            result.settings = settingsBackup;

                            boolean errOccured = false;
                            // Each record is a header short followed by its payload; an unknown
                            // header consumes no payload, so the next short is read as a header.
                            while (!errOccured && byteBuffer.position() < length) {
                                int dataHeader = byteBuffer.getShort();

                                switch (dataHeader) {
                                    case ADC_DATA_HEADER_SAMPLE_ACTIVE:
                                        result.adcSampleActive = byteBuffer.getShort() & 0xffff;
                                        break;
                                    case ADC_DATA_HEADER_SAMPLE_COUNT:
                                        result.curSampleRate = byteBuffer.getShort() & 0xffff;
                                        break;
                                    case ADC_DATA_HEADER_DATA:
                                        // A count over ADC_DATA_LENGTH_MAX stops parsing and
                                        // zeroes the count, so the result is later skipped; 1250
                                        // values of two bytes fit in the 2600-byte buffer.
                                        validBytesInRead = byteBuffer.getShort() & 0xffff;
                                        if (validBytesInRead > ADC_DATA_LENGTH_MAX) {
                                            errOccured = true;
                                            validBytesInRead = 0;
                                        } else {
                                            result.adcSampleDataList = new int[validBytesInRead];
                                            for (short i = 0; i < validBytesInRead; i++) {
                                                result.adcSampleDataList[i] = byteBuffer.getShort() & 0xffff;
                                            }
                                        }
                                        break;
                                    case ADC_DATA_HEADER_TIME_ELAPSED_FROM_OBJ_DETECT:
                                        // Unlike the other records, this payload is a four-byte
                                        // int.
                                        result.timeElapsedFromObjDetect = byteBuffer.getInt();
                                        break;
                                }
                            }

                            result.timeStamp = System.currentTimeMillis();

                            // Logs every parsed reply with its time, sample count and active flag.
                            Log.e(TAG,"time = " + System.currentTimeMillis() + " size = " + validBytesInRead + " ative = " + result.adcSampleActive);
                        }
                    }

                    // Both a result and at least one sample are needed; otherwise the event ends
                    // here with no output and no listener call.
                    if (result != null && validBytesInRead != 0) {
                        boolean calibrationEnd = false;
                        // Only active samples are analyzed and drive outputs; inactive ones go
                        // straight to the display step further down.
                        if (result.adcSampleActive == 1) {

                            result.sampleInterval = GlobalData.lastObjDetectLearnInterval;

                            // A positive snapshot count means this run feeds calibration instead
                            // of being judged against it.
                            if (calibrationRemainBackup > 0) {
                                // accumulate the samples into the calibration data
                                if (GlobalData.calibrationSettings.calibrationDataList == null) {
                                    // The first run fixes the calibration length; glue length is
                                    // trackLength × samples × sampleFactor / stdEncoder, e.g. 200
                                    // × 500 × 2 / 1000 = 200, or 0 when stdEncoder is not
                                    // positive.
                                    GlobalData.calibrationSettings.calibrationDataList = result.adcSampleDataList.clone();
                                    if(settingsBackup.stdEncoder > 0) {
                                        GlobalData.calibrationSettings.glueLength =
                                                (settingsBackup.trackLength * result.adcSampleDataList.length * settingsBackup.sampleFactor / settingsBackup.stdEncoder);
                                    }else{
                                        GlobalData.calibrationSettings.glueLength = 0;
                                    }
                                } else {
                                    // Later runs are stretched to the existing length by
                                    // nearest-lower index and added: with 500 stored and 550 new
                                    // points, point i adds sample floor(1.1 × i).
                                    float tempIndex = 0;
                                    for (int i = 0; i < GlobalData.calibrationSettings.calibrationDataList.length; i++) {
                                        GlobalData.calibrationSettings.calibrationDataList[i] += result.adcSampleDataList[(int) tempIndex];
                                        tempIndex += (1.0f * result.adcSampleDataList.length / GlobalData.calibrationSettings.calibrationDataList.length);
                                    }
                                }

                                // Calibration runs are not judged: ratios and flags stay
                                // zero-filled and the normalized list is the raw sample array
                                // itself.
                                result.adcSampleDataSumRatioList = new float[result.adcSampleDataList.length];
                                result.adcSampleDataFlagList = new int[result.adcSampleDataList.length];
                                result.adcSampleDataNormalizeList = result.adcSampleDataList;

                            } else {
                                if (settingsBackup.calibrationDataList != null && settingsBackup.calibrationDataList.length > 0) {
                                    // more samples counted than received
                                    if (result.curSampleRate > validBytesInRead) {
                                        result.setAlert(Alert.TYPE_DATA_OVERFLOW);
                                    }

                                    // sample count outside the glue length tolerance
                                    if (1.0f * result.adcSampleDataList.length / settingsBackup.calibrationDataList.length > 1 + settingsBackup.glueLengthTolerance * 1.0f / settingsBackup.glueLength
                                            || 1.0f * result.adcSampleDataList.length / settingsBackup.calibrationDataList.length < 1 - settingsBackup.glueLengthTolerance * 1.0f / settingsBackup.glueLength) {
                                        // The allowed band is 1 ± tolerance / glueLength:
                                        // glueLength 200 and tolerance 10 give 0.95 to 1.05, so
                                        // 530 samples against 500 calibration points (1.06) is out
                                        // of range.
                                        result.setAlert(Alert.TYPE_WRONG_LENGTH);
                                    }

                                    int[] calibrationDataArray = settingsBackup.calibrationDataList;

                                    result.adcSampleDataSumRatioList = new float[calibrationDataArray.length];
                                    result.adcSampleDataFlagList = new int[calibrationDataArray.length];
                                    result.adcSampleDataNormalizeList = new int[calibrationDataArray.length];

                                    // Calibration point i maps to sample position i × indexStep,
                                    // so the sample list is compared at the calibration length.
                                    float indexStep = 1.0f * result.adcSampleDataList.length / calibrationDataArray.length;
                                    float tempIndex = 0;
                                    int sumStd = 0;
                                    int sum = 0;

                                    int lastFlagIndex = -1;
                                    int lastFlagSumIndex = -1;

                                    // Converts checkWidth from length units to calibration points:
                                    // width 20, 500 points and glueLength 200 give 50 points;
                                    // glueLength 0 leaves 0.
                                    int checkWidthDataCount = 0;
                                    if (settingsBackup.glueLength > 0) {
                                        checkWidthDataCount = (int) (1.0f * settingsBackup.checkWidth * calibrationDataArray.length / settingsBackup.glueLength);
                                    }

                                    // Windows are judged only where calibration values at both
                                    // ends reach this threshold, so weak edge regions are ignored.
                                    int checkThreshold = settingsBackup.getCheckThreshold();

                                    // resample the data to the calibration length by linear interpolation
                                    for (int i = 0; i < calibrationDataArray.length; i++) {
                                        result.adcSampleDataSumRatioList[i] = 0;
                                        result.adcSampleDataFlagList[i] = 0;
                                        // At or past the last sample the floor value is used;
                                        // otherwise values are linearly interpolated, e.g.
                                        // position 2.4 between 100 and 110 gives 104.
                                        if ((int) tempIndex >= result.adcSampleDataList.length - 1) {
                                            result.adcSampleDataNormalizeList[i] = result.adcSampleDataList[(int) tempIndex];
                                        } else {
                                            result.adcSampleDataNormalizeList[i] = (int) (result.adcSampleDataList[(int) tempIndex] + (tempIndex - (int) tempIndex) * (result.adcSampleDataList[(int) tempIndex + 1] - result.adcSampleDataList[(int) tempIndex]));
                                        }

                                        tempIndex += indexStep;
                                    }

                                    // sum values in range a complete check width
                                    for (int i = 0; i < calibrationDataArray.length; i++) {
                                        sumStd += calibrationDataArray[i];
                                        sum += result.adcSampleDataNormalizeList[i];
                                        if (i + 1 >= checkWidthDataCount) {
                                            if (i >= checkWidthDataCount) {

                                                sumStd -= calibrationDataArray[i - checkWidthDataCount];
                                                sum -= result.adcSampleDataNormalizeList[i - checkWidthDataCount];

                                            }

                                            // Judging starts once a point has left the window; the
                                            // sum ratio is compared with the bounds, e.g. 5600 /
                                            // 5000 = 1.12 exceeds an upper bound of 1.1.
                                            if (i >= checkWidthDataCount && i < calibrationDataArray.length
                                                    && calibrationDataArray[i - checkWidthDataCount] >= checkThreshold
                                                    && calibrationDataArray[i] >= checkThreshold) {
                                                boolean alert = false;
                                                // An empty reference with glue present counts as too
                                                // much; both sums zero give NaN, which fails both
                                                // comparisons, so no alert is raised, as also
                                                // happens whenever checkWidthDataCount is 0.
                                                if ((sumStd == 0 && sum != 0) ||
                                                        sum * 1.0f / sumStd > settingsBackup.glueUpperBounds) {
                                                    alert = true;
                                                    // upper bound unsatisfied
                                                    result.setAlert(Alert.TYPE_TOO_MUCH_GLUE);
                                                } else if (sum * 1.0f / sumStd < settingsBackup.glueLowerBounds) {
                                                    alert = true;
                                                    // lower bound unsatisfied
                                                    result.setAlert(Alert.TYPE_TOO_LITTLE_GLUE);
                                                }

                                                if(alert){
                                                // flag all points within the check width that are not flagged yet
                                                    for (int k = Math.max(i - checkWidthDataCount + 1, lastFlagIndex + 1); k <= i; k++) {
                                                        result.adcSampleDataFlagList[k] = 1;
                                                        lastFlagIndex = k;
                                                    }
                                                }
                                            }

                                            // Each point receives a ratio exactly once: the first
                                            // full window fills points 0 to count − 1, and each
                                            // later window fills only its end point; the ratio is
                                            // 0 when sumStd is zero or either window end is below
                                            // the threshold.
                                            for (int k = Math.max(i - checkWidthDataCount + 1, lastFlagSumIndex + 1); k <= i; k++) {
                                                if(sumStd == 0 || calibrationDataArray[i - checkWidthDataCount + 1] < checkThreshold || calibrationDataArray[i] < checkThreshold){
                                                    result.adcSampleDataSumRatioList[k] = 0;
                                                }else{
                                                    result.adcSampleDataSumRatioList[k] = sum * 1.0f / sumStd;
                                                }
                                                lastFlagSumIndex = k;
                                            }
                                        }
                                    }
                                } else {
                                    // Without calibration data nothing is compared, so no shape
                                    // alert is possible and the arrays are filled as in a
                                    // calibration run.
                                    result.adcSampleDataSumRatioList = new float[result.adcSampleDataList.length];
                                    result.adcSampleDataFlagList = new int[result.adcSampleDataList.length];
                                    result.adcSampleDataNormalizeList = result.adcSampleDataList;
                                }
                            }

                            // Reject, indicator and counter outputs are driven only when the
                            // learned object interval is positive.
                            if (GlobalData.lastObjDetectLearnInterval > 0) {
                                if(settingsBackup.rejectEnabled){
                                    // The alert type, including none, is queued as an output
                                    // whenever rejection is enabled.
                                    OutputData.addOutput(result.alert);
                                }

                                if (result.alert != Alert.TYPE_NONE) {
                                    Alert alert = new Alert(result.alert, result.timeStamp);
                                    alert.setResult(result);
                                    Alert.addAlert(alert);
                                    // The indicator pulse is throttled: a new pulse starts only
                                    // after the previous show duration has expired.
                                    if (System.currentTimeMillis() >= GlobalData.alertIndicatorExpiredTime) {
                                        GlobalData.gpioOutAlertIndicator.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, 2000, false), false);
                                        GlobalData.alertIndicatorExpiredTime = System.currentTimeMillis() + GlobalConst.ALERT_INDICATOR_SHOW_DURATION;
                                    }

                                    // Counts consecutive alerted results; the mat-stop pulse fires
                                    // when the count equals the threshold exactly and at most once
                                    // while matStopAlreadySent is set, and any clean result resets
                                    // the count.
                                    ++GlobalData.successiveRejectAmount;
                                    if (settingsBackup.matStopThreshold > 0 && GlobalData.successiveRejectAmount == settingsBackup.matStopThreshold && !GlobalData.matStopAlreadySent) {
                                        GlobalData.gpioOutMatStop.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, 2000, false), true);
                                        GlobalData.matStopAlreadySent = true;
                                    }
                                } else {
                                    GlobalData.successiveRejectAmount = 0;
                                }

                                // The normal line flips only for a clean non-calibration result or
                                // when rejection is disabled, unless a manual reject is pending;
                                // then one request is consumed and the alert line flips instead.
                                if ((result.alert == Alert.TYPE_NONE && calibrationRemainBackup <= 0) || !settingsBackup.rejectEnabled) {
                                    if (GlobalData.manualRejectRemain.get() > 0) {
                                        GlobalData.manualRejectRemain.getAndDecrement();
                                        GlobalData.gpioOutRejectAlertNotify.pushEvent(new EsyGpioOut.GpioEventOutFlip(), true);
                                    } else {
                                        GlobalData.gpioOutRejectNormalNotify.pushEvent(new EsyGpioOut.GpioEventOutFlip(), true);
                                    }
                                } else {
                                    // An alerted result also consumes a pending manual reject,
                                    // since the alert line flips for it anyway.
                                    if (GlobalData.manualRejectRemain.get() > 0) {
                                        GlobalData.manualRejectRemain.getAndDecrement();
                                    }

                                    GlobalData.gpioOutRejectAlertNotify.pushEvent(new EsyGpioOut.GpioEventOutFlip(), true);
                                }
                            }

                            // After the last run the summed calibration is averaged, e.g. three
                            // runs summing to 300 give 100, then installed as the current settings
                            // and saved.
                            if (calibrationRemainBackup > 0) {
                                ++GlobalData.actualCalibrationAmount;
                                --GlobalData.calibrationRemain;

                                if (GlobalData.calibrationRemain <= 0) {
                                    for (int i = 0; i < GlobalData.calibrationSettings.calibrationDataList.length; i++) {
                                        GlobalData.calibrationSettings.calibrationDataList[i] /= GlobalData.actualCalibrationAmount;
                                    }

                                    calibrationEnd = true;

                                    synchronized (GlobalData.lock) {
                                        // Current settings now refer to the same object as
                                        // calibrationSettings, so later changes to either are seen
                                        // through both.
                                        GlobalData.currentAnalysisSettings = GlobalData.calibrationSettings;
                                    }

                                    GlobalData.saveCurrentSettings();
                                }

                            }

                            // Measured from just after dequeueing, so it includes any network wait
                            // in phone mode.
                            result.processTime = (int) (System.currentTimeMillis() - timeBegin);
                        }

                        // A result is published when calibration just ended, the refresh interval
                        // has passed, none is shown yet, or the active state changed; with a 500
                        // ms interval and results every 100 ms, roughly every fifth one is shown.
                        if (result.adcSampleDataList != null) {
                            if (calibrationEnd || System.currentTimeMillis() - GlobalData.lastRefreshTime >= GlobalData.refreshInterval ||
                                    GlobalData.lastAnalysisResult == null ||
                                    GlobalData.lastAnalysisResult.adcSampleActive != result.adcSampleActive) {
                                // The previous result is shifted before dispatch so listeners can
                                // compare the two; calibration-end listeners run only after the
                                // new result is published.
                                GlobalData.lastAnalysisResult = GlobalData.currentAnalysisResult;
                                GlobalData.currentAnalysisResult = result;
                                dispatchAnalysisResult();

                                if (calibrationEnd) {
                                    calibrationEnd();
                                }

                                GlobalData.lastRefreshTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Duplicates, as judged by equals, are ignored, so each listener is called once per dispatch.
     */
    public void addAnalysisResultAvailableListener(OnAnalysisResultAvailableListener onAnalysisResultAvailableListener) {
        synchronized (onAnalysisResultAvailableListenerList) {
            if (onAnalysisResultAvailableListenerList.indexOf(onAnalysisResultAvailableListener) == -1) {
                onAnalysisResultAvailableListenerList.add(onAnalysisResultAvailableListener);
            }
        }
    }

    public void removeAnalysisResultAvailableListener(OnAnalysisResultAvailableListener onAnalysisResultAvailableListener) {
        synchronized (onAnalysisResultAvailableListenerList) {
            onAnalysisResultAvailableListenerList.remove(onAnalysisResultAvailableListener);
        }
    }

    public void addCalibrationEndListener(OnCalibrationEndListener onCalibrationEndListener) {
        synchronized (onCalibrationEndListenerList) {
            if (onCalibrationEndListenerList.indexOf(onCalibrationEndListener) == -1) {
                onCalibrationEndListenerList.add(onCalibrationEndListener);
            }
        }
    }

    public void removeCalibrationEndListener(OnCalibrationEndListener onCalibrationEndListener) {
        synchronized (onCalibrationEndListenerList) {
            onCalibrationEndListenerList.remove(onCalibrationEndListener);
        }
    }

    /**
     * Runs on the worker thread while holding the list monitor; a callback must not add or remove
     * calibration listeners itself, since the for-each iterator would fail.
     */
    public void calibrationEnd() {
        synchronized (onCalibrationEndListenerList) {
            for (OnCalibrationEndListener onCalibrationEndListener : onCalibrationEndListenerList) {
                onCalibrationEndListener.onCalibrationEnd();
            }
        }
    }

    /**
     * notify wakes the single worker waiting on the queue.
     */
    public void addEvent(Event event) {
        synchronized (eventQueue) {
            eventQueue.add(event);
            eventQueue.notify();
        }
    }

    /**
     * Listeners receive no argument and are called after GlobalData.currentAnalysisResult has been
     * set to the new result; they run on the worker thread under the list monitor.
     */
    public void dispatchAnalysisResult() {
        synchronized (onAnalysisResultAvailableListenerList) {
            for (OnAnalysisResultAvailableListener onAnalysisResultAvailableListener : onAnalysisResultAvailableListenerList) {
                onAnalysisResultAvailableListener.onAnalysisResultAvailable();
            }
        }
    }

    /**
     * The end event is queued behind pending events, so those are processed first and the worker
     * exits on reaching it.
     */
    public void close() {
        addEvent(new Event(Event.TYPE_END));
    }

    public interface OnAnalysisResultAvailableListener {
        void onAnalysisResultAvailable();
    }

    public interface OnCalibrationEndListener {
        void onCalibrationEnd();
    }

    /**
     * One unit of work for the worker; param is null when built with the type-only constructor and
     * is read only in phone mode.
     */
    public static final class Event {
        public static final int TYPE_DATA_READY = 1;
        public static final int TYPE_END = 2;
        public int type;
        public String param;

        public Event(int type, String param) {
            this.type = type;
            this.param = param;
        }

        public Event(int type) {
            this.type = type;
        }
    }

    /**
     * Request body serialized to JSON by field name; queryParams holds the triggering event's
     * param.
     */
    public static final class QueryDataStreamBody {
        public String userId;
        public String auth;
        public String dataStreamId;
        public String deviceIdTarget;
        public ArrayList<String> queryParams = new ArrayList<>();
    }
}
