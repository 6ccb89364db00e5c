/*
 * Rotates which one of several views is shown by sliding the old one out and the next one in. A
 * background loop started by start() wakes each second and swipes forward in two cases: when
 * thirty seconds have passed since the last swipe and it is not paused, or when resume() has asked
 * for a swipe. showNext() and showPrevious() swipe by hand. Every index change and swipe runs
 * under this object's lock, and swipeImmediately posts the view changes to the UI thread. stop()
 * ends the loop after its current sleep.
 */
package com.ralrolor.common.ui.buttons;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralrolor.common.R;

import java.util.Random;

public class AnimationButtonThread implements Runnable {
    volatile boolean isRunning = true;
    private static final long SHOWING_TIME = 30000; // start animation every 30 s
    /**
     * One-shot request set by resume() and cleared by each swipe, so a resume causes one forward
     * swipe on the next poll.
     */
    private volatile boolean showNext = false;
    private View[] viewArray;
    private final int viewCount;
    private Animation animationFromRight;
    private Animation animationToLeft;
    private Animation animationFromLeft;
    private Animation animationToRight;
    private int currentIndex;
    /**
     * Stays 0 until the first swipe, so the first poll after the first start() is already past
     * thirty seconds and swipes about a second in.
     */
    private long lastShownTimeMillis;
    /**
     * Holds back only the timed swipe; a pending resume request and the manual calls still swipe.
     */
    private volatile boolean paused;
    private volatile Thread thread;


    public AnimationButtonThread(Context context, View[] viewArray) {

        this.viewArray = viewArray;
        viewCount = viewArray.length;

        animationFromRight = AnimationUtils.loadAnimation(context, R.anim.button_animation_from_right);
        animationFromRight.setRepeatMode(Animation.RESTART);
        animationFromRight.setDuration(500);

        animationToLeft = AnimationUtils.loadAnimation(context, R.anim.button_animation_to_left);
        animationToLeft.setRepeatMode(Animation.RESTART);
        animationToLeft.setDuration(500);

        animationFromLeft = AnimationUtils.loadAnimation(context, R.anim.button_animation_from_left);
        animationFromLeft.setRepeatMode(Animation.RESTART);
        animationFromLeft.setDuration(500);

        animationToRight = AnimationUtils.loadAnimation(context, R.anim.button_animation_to_right);
        animationToRight.setRepeatMode(Animation.RESTART);
        animationToRight.setDuration(500);

        currentIndex = 0;
    }


    @Override
    public void run() {

        // A loop whose thread start() has replaced ends, so a stop() and start() within its
        // sleep leave one loop running.
        while (isRunning && thread == Thread.currentThread()) {

            SystemClock.sleep(1000L);

            synchronized (this) {
                if ((System.currentTimeMillis() - lastShownTimeMillis > SHOWING_TIME && !paused) || showNext) {
                    currentIndex = currentIndex + 1;
                    swipeImmediately(true, animationToLeft, animationFromRight);
                }
            }
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void showPrevious() {
        currentIndex = currentIndex - 1;
        swipeImmediately(false, animationToRight, animationFromLeft);
    }

    public synchronized void showNext() {
        currentIndex = currentIndex + 1;
        swipeImmediately(true, animationToLeft, animationFromRight);
    }

    public void start() {
        isRunning = true;
        paused = false;
        currentIndex = random();
        // A fresh thread is made on each start, and storing it here makes any loop from an earlier
        // start() leave at its next check.
        thread = new Thread(this, "");
        thread.start();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Asks the loop for a forward swipe on its next poll, even before thirty seconds have
        // passed.
        showNext = true;
    }

    public void stop() {
        // The loop sees this only after its current one-second sleep; the thread is not
        // interrupted.
        isRunning = false;
    }

    private int random() {
        Random random = new Random();

        boolean first = random.nextBoolean();
        boolean second = random.nextBoolean();

        // Two coin flips give 0 when both are true, 1 for only the first, 2 for only the second
        // and 3 for neither, each with a chance of one in four.
        return first && second ? 0 : first ? 1 : second ? 2 : 3;
    }


    /**
     * The caller passes the outgoing and incoming animations for the chosen direction: to-left
     * and from-right going forward, to-right and from-left going back.
     */
    private void swipeImmediately(boolean forward, Animation outAnimation, Animation inAnimation) {

        int previous;
        int hidden;
        int visible;
        int afterVisible;

        // Cleared here so that whichever swipe comes first, manual or timed, uses up a pending
        // resume request.
        showNext = false;

        lastShownTimeMillis = System.currentTimeMillis();
        currentIndex = makeNumberInRange(currentIndex);
        int preVisible = makeNumberInRange(currentIndex);
        if(forward) {
            // Forward with four views and currentIndex 3: visible 3 slides in, afterVisible 2
            // slides out, hidden is 0 and previous is 2.
            previous = makeNumberInRange(preVisible - 1);
            hidden = makeNumberInRange(currentIndex - 3);
            visible = makeNumberInRange(currentIndex);
            afterVisible = makeNumberInRange(currentIndex - 1);
        } else {
            // Back with four views and currentIndex 1: visible 1 slides in, afterVisible 2 slides
            // out, hidden is 0 and previous is 3.
            previous = makeNumberInRange(preVisible + 2);
            hidden = makeNumberInRange(currentIndex - 1);
            visible = makeNumberInRange(currentIndex);
            afterVisible = makeNumberInRange(currentIndex + 1);
        }

        final View previousV = viewArray[previous];
        final View hiddenV = viewArray[hidden];
        final View visibleV = viewArray[visible];
        final View afterVisibleV = viewArray[afterVisible];
        // run() calls this from the background loop, but views may only be changed on the UI
        // thread, so the changes are posted through the incoming view.
        visibleV.post(new Runnable() {
            @Override
            public void run() {
                hiddenV.setVisibility(View.INVISIBLE);
                previousV.setVisibility(View.INVISIBLE);
                visibleV.startAnimation(inAnimation);

                afterVisibleV.startAnimation(outAnimation);
                // Set after its animation starts, so the outgoing view ends hidden and the
                // incoming one ends visible.
                afterVisibleV.setVisibility(View.INVISIBLE);
                visibleV.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Wraps by a single viewCount only, so inputs must lie within one length of the range; with
     * four views, 4 becomes 0 and -1 becomes 3.
     */
    private int makeNumberInRange(int current) {
        if (current >= viewCount) {
            current -= viewCount;
        } else if (current < 0) {
            current += viewCount;
        }
        return current;
    }
}
