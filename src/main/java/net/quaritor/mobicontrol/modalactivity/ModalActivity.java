package net.quaritor.mobicontrol.modalactivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.quaritor.mobicontrol.BaseApplication;

/**
 * Base of the screens that ask the user for something. It tells the {@link ModalActivityManager}
 * while it is open and, given a timeout, counts it down second by second ({@link #onTimerTick(int)})
 * and closes itself with the timeout result code when it runs out. A subclass may ask to be closed
 * when it goes to the background ({@link #doFinishOnPause()}).
 */
public abstract class ModalActivity extends Activity {

    private static final long ONE_SECOND = 1000;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            onTimerElapsed();
        }
    };

    private ModalActivityManager modalActivityManager;
    private int defaultTimeout;
    private int timeLeft;
    private int timeoutResultCode = RESULT_CANCELED;
    private boolean timerStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modalActivityManager = BaseApplication.getInjector().getInstance(ModalActivityManager.class);
        modalActivityManager.onModalActivityCreated(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (defaultTimeout > 0 && !timerStarted && !isFinishing()) {
            timerStarted = true;
            timeLeft = defaultTimeout;
            onTimerTick(timeLeft);
            timerHandler.postDelayed(timerTick, ONE_SECOND);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (doFinishOnPause()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeCallbacks(timerTick);
        if (modalActivityManager != null) {
            modalActivityManager.onModalActivityDestroyed(this);
        }
        super.onDestroy();
    }

    /**
     * Seconds after which the screen closes by itself; 0 keeps it open.
     */
    protected void setDefaultTimeout(int seconds) {
        this.defaultTimeout = seconds;
    }

    protected void setTimeoutResultCode(int resultCode) {
        this.timeoutResultCode = resultCode;
    }

    /**
     * Whether the screen closes when it goes to the background; it stays by default.
     */
    protected boolean doFinishOnPause() {
        return false;
    }

    /**
     * The result the screen closes with, given by the user's choice.
     */
    protected void setDialogResult(int resultCode) {
        setResult(resultCode);
    }

    /**
     * Seconds left before the screen closes by itself; 0 when there is no countdown.
     */
    protected int getTimeLeft() {
        return timeLeft;
    }

    /**
     * Called every second of the countdown with the seconds left.
     */
    protected void onTimerTick(int timeLeft) {
    }

    private void onTimerElapsed() {
        timeLeft--;
        if (timeLeft > 0) {
            onTimerTick(timeLeft);
            timerHandler.postDelayed(timerTick, ONE_SECOND);
        } else {
            onTimerTick(0);
            setDialogResult(timeoutResultCode);
            finish();
        }
    }
}
