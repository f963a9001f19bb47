/*
 * Runs one speed test as a chain of AsyncTask runs steered by a static status. From STATE_INIT or
 * STATE_STOPPED, launch copies the telephony bundle into testInfo, starts a location thread and
 * runs a ping and download. statusFinish then stores the download figures and calls launch again,
 * which now starts the upload because the status is STATE_DOWNLOAD_FINISHED. After the upload
 * result, statusFinish calls onFinish, whose posted FinishTask saves the record and statistics and
 * clears testInfo. Location and note callbacks write into testInfo only while it exists.
 */
package kz.meltetra.speedometer;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.Timer;

public class SpeedTester {
    private static final String TAG = "SpeedTester";
    /**
     * Static so finishRunnable can reach it; getInstance sets it.
     */
    public static SpeedTester instance;
    LocationThread locationThread;
    /**
     * Kept across launches: launch replaces it only when given a non-null activity, which lets
     * statusFinish relaunch with null.
     */
    private SpeedtestActivity context;
    private SpeedTestTask speedtest;
    /**
     * Results gathered for the current run and later turned into a HistoryDBItem. It is null
     * between runs, so late callbacks check it before writing.
     */
    private Bundle testInfo;
    private static Handler finishHandler = new Handler();
    /**
     * Makes loadSpeedNote request a note at most once per run; launch resets it when a new run
     * starts.
     */
    private boolean hasNotes = false;
    /**
     * Only created and cancelled; each getInstance call replaces it.
     */
    private static Timer mTimer;
    /**
     * Posted by onFinish, so FinishTask runs from the handler's message queue instead of inside
     * the caller.
     */
    private static Runnable finishRunnable = new Runnable() {
        public void run() {
            instance.FinishTask();
        }
    };

    public static final int STATE_NOTSTARTED = -1;
    public static final int STATE_INIT = 1;
    public static final int STATE_PING = 10;
    public static final int STATE_DOWNLOAD_STARTED = 20;
    public static final int STATE_DOWNLOAD_FINISHED = 25;
    public static final int STATE_UPLOAD_STARTED = 30;
    public static final int STATE_UPLOAD_FINISHED = 35;
    public static final int STATE_STOPPED = 50;

    /**
     * Shared by all callers and changed only through setStatus; launch and statusFinish branch on
     * it.
     */
    private static int STATUS = STATE_NOTSTARTED;

    private SpeedTester() {
        NotifyUtil.init();
    }

    /**
     * Each call resets the status to STATE_INIT, even during a run, so the next launch starts a
     * fresh test.
     */
    public static SpeedTester getInstance() {
        if (instance == null) {
            instance = new SpeedTester();
        }
        setStatus(STATE_INIT);
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        return instance;
    }

    /**
     * A new task is created every time because an AsyncTask can execute only once. The STATE_INIT
     * or STATE_STOPPED branch needs a context from this or an earlier call. The
     * STATE_DOWNLOAD_FINISHED branch uses neither argument, which is why statusFinish can call
     * launch(null, -1, null). Any other status leaves the new task unstarted.
     */
    public void launch(SpeedtestActivity mContext, int operator,
                       Bundle telephonyParams) {
        if (mContext != null) {
            context = mContext;
        }
        stopCurrentTask();

        speedtest = new SpeedTestTask();

        if (getCurrentStatus() == STATE_INIT
                || getCurrentStatus() == STATE_STOPPED) {
            testInfo = new Bundle(telephonyParams);
            startGeoLocation(context);
            setStatus(STATE_PING);
            // Two URLs make the task ping the first and download the second once.
            speedtest
                    .execute(Constants.URLS.PING,
                            Constants.URLS.HUGE);
            hasNotes = false;
            // The no-ads operator requests no note here; statusFinish requests it later with the
            // measured download speed. Other operators ask now with -1, and hasNotes makes that
            // later call do nothing.
            if (operator != Constants.NOADS_OPERATOR_CODE) {
                NotifyUtil
                        .post("Operator is not ours: " + operator + ". Loading ads", TAG, NotifyUtil.MESSAGE_DEBUG);
                loadSpeedNote(-1);
            }

        } else if (getCurrentStatus() == STATE_DOWNLOAD_FINISHED) {
            setStatus(STATE_UPLOAD_STARTED);
            speedtest.execute(Constants.URLS.UPLOAD);
        }
    }

    /**
     * True while the task is pending or running; false before the first launch.
     */
    public boolean isInProcess() {
        return speedtest != null
                && speedtest.getStatus() != AsyncTask.Status.FINISHED;
    }

    private void stopCurrentTask() {
        if (isInProcess()) {
            NotifyUtil
                    .post("stopping test task", TAG, NotifyUtil.MESSAGE_INFO);
            speedtest.cancel(true);
        }
    }

    private void onFinish() {
        finishHandler.post(finishRunnable);

    }

    /**
     * Runs from the handler after onFinish. The record is saved only when a positive download
     * speed was stored; a failed ping leaves that key unset, which Bundle reads as 0. Statistics
     * are written locally in both branches, but sent to the server with the new row ID only when
     * the upload speed is above the threshold.
     */
    private void FinishTask() {
        mTimer.cancel();
        stopCurrentTask();

        NotifyUtil.post("onFinish()", TAG);

        setStatus(STATE_STOPPED);

        if (testInfo.getInt("download") > 0) {
            HistoryDBItem item = new HistoryDBItem(this.testInfo);
            MyDataBaseAdapter.getInstance().insertLine(item);
            MyDataBaseAdapter
                    .logHisotry(30);

            context.showTestResults(true);

            // send statistics to server in case of good connection
            if (item.getUpload() > Constants.STATICTICS_SEND_THRESHOLD) {
                long _id = MyDataBaseAdapter.getInstance()
                        .insertLineStat(item);
                ServerAdapter.sendStatistics(item, (int) _id);
            } else {
                long _id = MyDataBaseAdapter.getInstance()
                        .insertLineStat(item);
                NotifyUtil.post("inserting statistics to database, id = "
                        + _id);
            }

        }

        NotifyUtil.postSpeed(-10);
        // Clearing testInfo makes late location or note callbacks drop their data.
        testInfo = null;

        if (locationThread != null && locationThread.isAlive()) {
            try {
                // Any Throwable from stopping the thread is ignored.
                locationThread.stop(null);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Stores the default note first, so testInfo has a note even if no server answer comes; a
     * later answer overwrites it.
     */
    private void loadSpeedNote(int speed) {
        if (!hasNotes) {
            testInfo.putString("notes", context.getString(
                    R.string.default_speednote)); // first load default value
            hasNotes = true;
            ServerAdapter.getNotesBySpeed(speed, new NewNotesReciever());
        }
    }

    /*
     * Launch location detection in a separate thread.
     */
    private void startGeoLocation(Activity mContext) {
        locationThread = new LocationThread(mContext);
        locationThread.start();

    }

    /**
     * Called when a location arrives; x stores the longitude and y the latitude.
     */
    private class MyLocationResults extends MyLocation.LocationResult {
        @Override
        public void gotLocation(Location location, String address) {
            if (location != null) {
                if (testInfo != null) {
                    testInfo.putDouble("x", location.getLongitude());
                    testInfo.putDouble("y", location.getLatitude());
                    testInfo.putString("location", address);
                    NotifyUtil
                            .post("Location: " + (address == null ? location.toString() : address), NotifyUtil.MESSAGE_INFO);
                } else {
                    NotifyUtil
                            .post("Location recieved, but Bumdle is null", NotifyUtil.MESSAGE_ERROR);
                }
            } else {
                NotifyUtil.post("Location hasn't been defined", NotifyUtil.MESSAGE_ERROR);
            }
        }
    }

    private class NewNotesReciever extends ServerAdapter.NotesReciver {
        @Override
        public void onNoteRecieve(String note) {
            if (note == null) {
                NotifyUtil.post("Null speed NOTE recieved", NotifyUtil.MESSAGE_ERROR);
            } else if (testInfo != null) {
                testInfo.putString("notes", note);
                NotifyUtil.post("NOTE recieved and saved: " + note, NotifyUtil.MESSAGE_INFO);
            } else {
                NotifyUtil.post(
                        "NOTE recieved, but SpeedTestObject is null", NotifyUtil.MESSAGE_ERROR);
            }
        }
    }

    private class LocationThread extends Thread {
        Context mContext;

        public LocationThread(Context _mContext) {
            mContext = _mContext;
        }

        @Override
        public void run() {
            // Gives this thread a Looper before MyLocation is started on it.
            Looper.prepare();
            MyLocation locationTask = new MyLocation();
            MyLocationResults result = new MyLocationResults();
            if (locationTask.getLocation(mContext, result) == false) {
                NotifyUtil.post("Cannot launch Locate service", NotifyUtil.MESSAGE_ERROR);
            }
            super.run();
        }

    }

    /**
     * More than one URL means a ping followed by downloads, and a single URL means an upload. The
     * result reaches statusFinish through onPostExecute.
     */
    private class SpeedTestTask extends AsyncTask<String, Integer, SpeedTestResult> {
        @Override
        protected SpeedTestResult doInBackground(String... urls) {
            SpeedTestResult res = null;

            if (urls.length > 1) {
                long start_time = System.currentTimeMillis();
                long ping = ServerAdapter.checkPing(urls[0], Constants.PING_REQUESTS_COUNT);
                NotifyUtil.postSpeed(-1);

                // -1 means no ping answer, and the null result makes onPostExecute end the run
                // without saving.
                if (ping == -1) {
                    NotifyUtil.post("Ping had no answer", TAG, NotifyUtil.MESSAGE_ERROR);
                    NotifyUtil.post(
                            R.string.connection_error, NotifyUtil.MESSAGE_URGENT);
                    res = null;
                } else {
                    Constants.PING = (int) ping;
                    testInfo.putLong("connect_time",
                            ping);
                    NotifyUtil.post("Ping set: " + ping, NotifyUtil.MESSAGE_INFO);

                    publishProgress(10);// task set to 10% progress at this point

                    NotifyUtil
                            .post("PING check finished in " + (System.currentTimeMillis() - start_time), TAG, NotifyUtil.MESSAGE_DEBUG);

                    SpeedTester.setStatus(STATE_DOWNLOAD_STARTED);
                    int count = urls.length;
                    // With several download URLs each is fetched in turn and merged. Progress
                    // after i of count is i/count, giving 25, 50, 75 for count 4. If every
                    // download returns null nothing is counted, getSize gives -1 and the result
                    // becomes null.
                    if (count > 2) {
                        res = new SpeedTestResult();
                        for (int i = 1; i < count; i++) {
                            if (isCancelled()) {
                                NotifyUtil
                                        .postSpeed(-1);
                                break;
                            }
                            res.append(ServerAdapter
                                    .startDownloadByURL(urls[i]));
                            publishProgress((int) (((double) i / (double) count) * 100));
                        }
                        res = res.getSize() == -1 ? null : res;
                    } else if (count == 2) {
                        res = ServerAdapter.startDownloadByURL(urls[1]);
                        publishProgress(50);
                    } else {
                        NotifyUtil.post("Cannot start download test, incorrect number of URLs", NotifyUtil.MESSAGE_ERROR);
                    }
                }
            } else if (urls.length == 1) {
                res = ServerAdapter.startUploadTest(urls[0]);
            } else {
                NotifyUtil.post("Cannot start test, incorrect URL params", NotifyUtil.MESSAGE_ERROR);
            }
            return res;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            NotifyUtil.post("Connection progress is " + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(SpeedTestResult result) {
            super.onPostExecute(result);
            if (isCancelled() == false) {
                // Success hands the figures to statusFinish, which picks the next step from the
                // status; a null result ends the run through onFinish.
                if (result != null) {

                    NotifyUtil
                            .post("Task finised! " + result.toString());
                    statusFinish(result.getSpeed(), result.getSize(),
                            result.getDuration());

                } else {
                    NotifyUtil.post("Test unsuccessful !");

                    stopCurrentTask();
                    onFinish();
                }
            }
            System.gc();
        }

    }

    /**
     * Also passes the new status to NotifyUtil.postStatus and logs its name.
     */
    public static void setStatus(int st) {
        STATUS = st;
        NotifyUtil.postStatus(st);
        NotifyUtil.post("Status = " + getCurrentStatusName(), TAG, NotifyUtil.MESSAGE_DEBUG);
    }

    /* after download - start upload test, after upload - finish */
    public void statusFinish(int speed, long data, long duration) {
        // A zero or negative speed is replaced by NotifyUtil.lastAverageSpeed, and data and
        // duration are zeroed because they no longer match it.
        if (speed <= 0) {
            speed = NotifyUtil.lastAverageSpeed;
            data = 0;
            duration = 0;
        }
        switch (STATUS) {
            case STATE_DOWNLOAD_STARTED:
                // The status has to change before the launch call below, which picks the upload
                // branch from it.
                setStatus(STATE_DOWNLOAD_FINISHED);

                loadSpeedNote(speed);
                testInfo.putInt("download", speed);
                testInfo.putLong("download_data", data);
                testInfo.putLong("download_time", duration);
                NotifyUtil.postSpeed(-1);

                launch(null, -1, null);

                break;
            case STATE_UPLOAD_STARTED:
                NotifyUtil.postSpeed(-1);
                NotifyUtil.postSpeed(speed);
                NotifyUtil.postSpeed(-1);
                setStatus(STATE_UPLOAD_FINISHED);

                testInfo.putInt("upload", speed);
                testInfo.putLong("upload_data", data);
                testInfo.putLong("upload_time", duration);
                testInfo.putString("date", new Date().toLocaleString());

                onFinish();
                break;
            // Any other status, for example after getInstance has reset it during a run, only
            // logs.
            default:
                NotifyUtil
                        .post("Error while trying to set up finish status");
        }
    }

    public static int getCurrentStatus() {
        return STATUS;
    }

    /**
     * A value not listed gives an empty string.
     */
    public static String getCurrentStatusName() {
        String res = "";

        switch (STATUS) {
            case STATE_NOTSTARTED:
                res = "STATE_NOTSTARTED";
                break;
            case STATE_INIT:
                res = "STATE_INIT";
                break;
            case STATE_PING:
                res = "STATE_PING";
                break;
            case STATE_DOWNLOAD_STARTED:
                res = "STATE_DOWNLOAD_STARTED";
                break;
            case STATE_DOWNLOAD_FINISHED:
                res = "STATE_DOWNLOAD_FINISHED";
                break;
            case STATE_UPLOAD_STARTED:
                res = "STATE_UPLOAD_STARTED";
                break;
            case STATE_UPLOAD_FINISHED:
                res = "STATE_UPLOAD_FINISHED";
                break;
            case STATE_STOPPED:
                res = "STATE_STOPPED";
                break;
        }
        return res;
    }
}
