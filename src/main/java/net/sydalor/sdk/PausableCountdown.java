/*
 * Runs an Android CountDownTimer that can be stopped and resumed. Each tick saves the time left,
 * and start builds a fresh timer from that saved time. Ticks and the end are passed on to a
 * subclass through onTick2 and onFinish2.
 */
package net.sydalor.sdk;

import android.os.CountDownTimer;

abstract class PausableCountdown {
    private long remainingMillis = 0;
    private long intervalMillis = 0;
    private CountDownTimer timer = null;
    private boolean stopped = true;
    private boolean finished = false;

    PausableCountdown(long millisInFuture, long countDownInterval) {
        this.remainingMillis = millisInFuture;
        this.intervalMillis = countDownInterval;
    }

    private void createTimer() {
        // CountDownTimer cannot resume, so each start counts down from remainingMillis. For
        // example, a 10000 ms countdown stopped after a tick reporting 6000 ms restarts with 6000
        // ms.
        timer = new CountDownTimer(remainingMillis, intervalMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                onTick2(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                onFinish2();

                // finished is set only after onFinish2 returns, so the subclass still reads false
                // inside that callback.
                finished = true;
            }
        };
    }

    abstract void onTick2(long millisUntilFinished);

    abstract void onFinish2();

    final synchronized void start() {
        // A start while the countdown is already running is ignored.
        if (stopped) {
            createTimer();
            timer.start();

            stopped = false;
            finished = false;
        }
    }

    void stop() {
        if (!stopped && timer != null) {
            timer.cancel();
        }
        stopped = true;
    }

    void finish() {
        reset();
        finished = true;
    }

    boolean isStopped() {
        return stopped;
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * Arrête le CountDownTimer et réinitialise à 0 le temps restant.
     */
    final void reset() {
        if (timer != null) {
            timer.cancel();
        }

        remainingMillis = 0;
        finished = false;
    }
}
