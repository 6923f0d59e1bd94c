/*
 * Runs one signing job at a time and reports its progress. signCMS claims a process-wide busy
 * flag, estimates the signing time from the declared size, downloads the content through
 * loadBinaryFile and hands it to SignCms. getProcessPercent, called by a separate poller,
 * estimates progress from the shared static timings and refreshes lastCheckTime on each call.
 * checkNeedStopProcess aborts the job when that timestamp is older than ten seconds, so the client
 * must keep polling for signing to finish.
 */
package kz.calverix.osgi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.calverix.osgi.common.BundleLog;
import kz.calverix.osgi.dictionary.Errors;

public class SignProcessor {
    //time since  of last check. limit 10 sec.
    static final int TIME_TO_STOP_MS = 1000 * 10;
    static final int MAX_PACKAGE_SIZE = 1024 * 128;

    public static final boolean IS_DEBUG = false;


    private static long calculatedTimeToSignMs;
    private static long startDownloadTime;
    private static long startSignTime;
    private static volatile long lastCheckTime;
    private static int downloadedBytes;
    private static int signFilesSize;
    private static volatile boolean inProcess;
    private static Object lock = new Object();

    private static void debugLog(String message) {
        if(IS_DEBUG) {
            BundleLog.LOG.info(message);
        }
    }

    public synchronized static int getProcessPercent() {
        // When no job is running, including after a job has failed, the poller sees 100.
        if(!inProcess) {
            return 100;
        } else {
            lastCheckTime = System.currentTimeMillis();
            // startSignTime stays zero until the download finishes, so zero means the job is still
            // downloading.
            boolean isDownload = startSignTime == 0;
            long timeToDownloadMs;
            long spentTime = System.currentTimeMillis() - startDownloadTime;
            if(isDownload) {
                //recalc timeToDownloadMs
                long downloadSpeed = spentTime > 0 ? downloadedBytes / spentTime : 0;
                if(downloadSpeed > 0) {
                    timeToDownloadMs = signFilesSize / downloadSpeed;
                } else {
                    // Below one byte per millisecond the speed rounds to zero, and a fixed 1000000
                    // ms download time keeps the percentage low.
                    timeToDownloadMs = 1000000;
                }
            } else {
                timeToDownloadMs = startSignTime - startDownloadTime;
            }
            debugLog("timeToDownloadMs:"+timeToDownloadMs);
            long totalPlanTime = timeToDownloadMs + calculatedTimeToSignMs;
            debugLog("calculatedTimeToSignMs:"+calculatedTimeToSignMs);
            //max percent is 99
            long percent = Math.round(spentTime * 99d / totalPlanTime);
            if(percent < 0) {
                percent = 0;
            }
            if(percent > 99) {
                percent = 99;
            }
            return (int) percent;
        }
    }

    private static void resetValues() {
        calculatedTimeToSignMs = 0;
        startDownloadTime = 0;
        startSignTime = 0;
        lastCheckTime = 0;
        downloadedBytes = 0;
        signFilesSize = 0;
    }

    public static byte[] signCMS(KalkanProvider provider, String fileName, String password, String signFilesLink, String signFileNames, int signFilesSize, String caCertB64, String tokenPassword, String keyPassword, String alias) throws SignException {
        boolean started = false;
        try {
            // The check and the claim happen together under the lock, so two concurrent requests
            // cannot both start.
            synchronized (lock) {
                if(inProcess) {
                    // This is thrown before started is set, so the finally block leaves the
                    // running job's flag alone.
                    throw new SignException(Errors.ALREADY_PROCESSING);
                } else {
                    inProcess = true;
                    started = true;
                    resetValues();
                }
            }
            calculatedTimeToSignMs = getSignTimeMs(signFilesSize);
            // These are set before the download, so the first stop check measures from now.
            startDownloadTime = System.currentTimeMillis();
            lastCheckTime = startDownloadTime;
            SignProcessor.signFilesSize = signFilesSize;
            byte[] bigFile = loadBinaryFile(signFilesLink, signFilesSize, true);
            // Setting startSignTime switches getProcessPercent from the speed estimate to the
            // measured download time.
            startSignTime = System.currentTimeMillis();
            return SignCms.signCMS(provider, fileName, password, bigFile, signFileNames, caCertB64, true, tokenPassword, keyPassword, alias);
        } catch (SignException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SignException(Errors.PROCESS_ERROR, e.getMessage());
        } finally {
            if(started) {
                inProcess = false;
            }
        }
    }

    static void checkNeedStopProcess(boolean isStoppable) throws SignException {
        if(isStoppable) {
            if(System.currentTimeMillis() - lastCheckTime > TIME_TO_STOP_MS) {
                throw new SignException(Errors.PROCESS_STOPPED);
            }
        }
    }

    public static byte[] loadBinaryFile(String url, int totalSize, boolean isStoppable) throws SignException {
        // A declared size of zero is accepted: the loop never runs, and an empty array is returned
        // unless the stream still has bytes available.
        if(totalSize < 0) {
            throw new SignException(Errors.CONTEXT_SIZE_ERROR);
        }
        try(BufferedInputStream inputStream = new BufferedInputStream(new URL(url).openStream());) {
            ByteArrayOutputStream body = new ByteArrayOutputStream(MAX_PACKAGE_SIZE > totalSize ? totalSize : MAX_PACKAGE_SIZE);
            byte[] buffer = new byte[MAX_PACKAGE_SIZE];
            int curByteContent;
            downloadedBytes = 0;
            int available = totalSize;
            int readSize = MAX_PACKAGE_SIZE > available ? available : MAX_PACKAGE_SIZE;
            // readSize shrinks to what remains, so no more than totalSize bytes are read. For
            // 300000 bytes the reads ask for at most 131072, 131072 and 37856, and then readSize
            // reaches zero.
            while (readSize > 0 && (curByteContent = inputStream.read(buffer, 0, readSize)) != -1) {
                body.write(buffer, 0, curByteContent);
                downloadedBytes += curByteContent;
                available -= curByteContent;
                readSize = MAX_PACKAGE_SIZE > available ? available : MAX_PACKAGE_SIZE;
                checkNeedStopProcess(isStoppable);
            }
            if(downloadedBytes < totalSize) {
                throw new SignException(Errors.CONTEXT_CAN_NOT_DOWNLOAD_ALL_BYTES);
            }
            // Bytes still available after the declared size mean the content is larger than
            // declared.
            if(inputStream.available() > 0) {
                throw new SignException(Errors.CONTEXT_SIZE_ERROR);
            }
            return body.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw new SignException(Errors.CONTEXT_DOWNLOAD_ERROR, e.getMessage());
        }
    }

    public static long getSignTimeMs(int bodySizeBytes) {
        //estimated signing time from the body size
        return 1000 + bodySizeBytes / 10485 * 2;
    }

}
