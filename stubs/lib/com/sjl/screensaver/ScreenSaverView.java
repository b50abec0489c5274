// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sjl.screensaver.animator.AdvAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ad carousel. Shows the loaded items one at a time: an image for the image interval (or, with no
 * interval set, its own duration), a video until it completes. Items are switched with the
 * animator; after the last one it starts over from the first.
 *
 * <p>load()/setNewData() show the first item at once; nothing advances until play(). pause()
 * stops the clock and a video, resume() (only after a play()) and play() continue the current
 * item where it stopped. destroy()/onActivityDestroyed() are final. All timing is a Handler on the
 * main looper.
 *
 * <p>Listener calls, in order, when an item ends: onSingleFinish(index, seconds it ran, pauses
 * not counted), then onPeriodFinish() if it was the last item, then onPlayChange(next index).
 * onPlayChange also fires when load()/setNewData() put up the first item. Items cut short by
 * setNewData()/load()/destroy() are not reported; a video that fails is skipped after a second
 * without onSingleFinish.
 */
public class ScreenSaverView extends FrameLayout {

    public interface PlayListener {
        void onSingleFinish(int index, int playSeconds);

        void onPeriodFinish();

        void onPlayChange(int index);
    }

    private static final int DEFAULT_IMAGE_MS = 5000;
    private static final long FAILED_VIDEO_SKIP_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdvModel> advModels = new ArrayList<>();
    private DefaultLoader advLoader = new DefaultLoader();
    private AdvAnimator advAnimator;
    private PlayListener playListener;
    private int imgIntervalSeconds;

    private int currentIndex = -1;
    private View currentView;
    private boolean currentFailed;
    private Animator transition;
    /** Bumped whenever the list is replaced or the view destroyed, so stale callbacks stop. */
    private int generation;

    private boolean started;
    private boolean paused;
    private boolean pausedByDetach;
    private boolean destroyed;

    /** Run time of the current item up to the last stop. */
    private long playedMs;
    /** Uptime at which the current item's clock last started; -1 while stopped. */
    private long runningSince = -1;

    private final Runnable finishCurrent = () -> onItemFinished(true);
    private final Runnable skipCurrent = () -> onItemFinished(false);

    public ScreenSaverView(Context context) {
        super(context);
    }

    public ScreenSaverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenSaverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdvLoader(DefaultLoader advLoader) {
        this.advLoader = advLoader != null ? advLoader : new DefaultLoader();
    }

    /** null switches items without a transition. */
    public void setAdvAnimator(AdvAnimator advAnimator) {
        this.advAnimator = advAnimator;
    }

    /** Seconds each image stays up; 0 or less means each image's own duration. */
    public void setImgIntervalTime(int seconds) {
        this.imgIntervalSeconds = seconds;
    }

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    public List<AdvModel> getAdvModels() {
        return Collections.unmodifiableList(advModels);
    }

    /** The item on screen, or null when the list is empty. */
    public AdvModel getCurrentAdvModel() {
        return currentIndex >= 0 && currentIndex < advModels.size() ? advModels.get(currentIndex) : null;
    }

    public void load(List<AdvModel> models) {
        replaceList(models, false);
    }

    /** Replaces the list and starts again from its first item, animating away from the old one. */
    public void setNewData(List<AdvModel> models) {
        replaceList(models, true);
    }

    public void play() {
        if (destroyed) {
            return;
        }
        started = true;
        paused = false;
        if (isRunning()) {
            startClock();
        }
    }

    public void resume() {
        if (destroyed || !started) {
            return;
        }
        paused = false;
        if (isRunning()) {
            startClock();
        }
    }

    public void pause() {
        paused = true;
        stopClock();
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        stopClock();
        destroyed = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        clearViews();
    }

    public void onActivityDestroyed() {
        destroy();
        playListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pausedByDetach) {
            pausedByDetach = false;
            if (isRunning()) {
                startClock();
            }
        }
    }

    /** Leaving the window while playing pauses; coming back continues. */
    @Override
    protected void onDetachedFromWindow() {
        if (isRunning()) {
            stopClock();
            pausedByDetach = true;
        }
        super.onDetachedFromWindow();
    }

    private boolean isRunning() {
        return started && !paused && !pausedByDetach && !destroyed;
    }

    private void replaceList(List<AdvModel> models, boolean animate) {
        if (destroyed) {
            return;
        }
        stopClock();
        generation++;
        advModels.clear();
        if (models != null) {
            for (AdvModel model : models) {
                if (model != null) {
                    advModels.add(model);
                }
            }
        }
        if (advModels.isEmpty()) {
            currentIndex = -1;
            resetClock();
            clearViews();
            return;
        }
        int gen = generation;
        showItem(0, animate);
        if (gen == generation && isRunning()) {
            startClock();
        }
    }

    private void onItemFinished(boolean report) {
        if (!isRunning() || currentIndex < 0) {
            return;
        }
        int finished = currentIndex;
        int seconds = Math.round(currentPlayedMs() / 1000f);
        int next = (finished + 1) % advModels.size();
        int gen = generation;
        if (report && playListener != null) {
            playListener.onSingleFinish(finished, seconds);
            if (gen != generation) {
                return;
            }
        }
        if (next == 0 && playListener != null) {
            playListener.onPeriodFinish();
            if (gen != generation) {
                return;
            }
        }
        if (next == finished && !currentFailed) {
            restartCurrent();
        } else {
            showItem(next, true);
        }
        if (gen == generation && isRunning()) {
            startClock();
        }
    }

    /** A one-item list plays its item again in place rather than transitioning to itself. */
    private void restartCurrent() {
        resetClock();
        if (currentView instanceof VideoView) {
            ((VideoView) currentView).seekTo(0);
        }
        if (playListener != null) {
            playListener.onPlayChange(currentIndex);
        }
    }

    private void showItem(int index, boolean animate) {
        resetClock();
        endTransition();
        View outgoing = currentView;
        AdvModel model = advModels.get(index);
        final View incoming = advLoader.createView(getContext(), model);
        if (incoming instanceof VideoView) {
            watchVideo((VideoView) incoming);
        }
        currentIndex = index;
        currentView = incoming;
        currentFailed = false;
        addView(incoming, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        if (outgoing != null) {
            if (animate && advAnimator != null) {
                startTransition(outgoing, incoming);
            } else {
                releaseView(outgoing);
            }
        }
        if (playListener != null) {
            playListener.onPlayChange(index);
        }
    }

    private void watchVideo(final VideoView videoView) {
        videoView.setOnCompletionListener(mp -> {
            if (videoView == currentView) {
                onItemFinished(true);
            }
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            if (videoView == currentView) {
                currentFailed = true;
                handler.removeCallbacks(skipCurrent);
                if (isRunning()) {
                    handler.postDelayed(skipCurrent, FAILED_VIDEO_SKIP_MS);
                }
            }
            return true;
        });
    }

    private void startClock() {
        if (runningSince >= 0 || currentIndex < 0 || currentView == null) {
            return;
        }
        runningSince = SystemClock.uptimeMillis();
        if (currentFailed) {
            handler.postDelayed(skipCurrent, FAILED_VIDEO_SKIP_MS);
        } else if (currentView instanceof VideoView) {
            ((VideoView) currentView).start();
        } else {
            handler.postDelayed(finishCurrent, Math.max(0, imageDurationMs() - playedMs));
        }
    }

    private void stopClock() {
        if (runningSince < 0) {
            return;
        }
        playedMs += SystemClock.uptimeMillis() - runningSince;
        runningSince = -1;
        handler.removeCallbacks(finishCurrent);
        handler.removeCallbacks(skipCurrent);
        if (currentView instanceof VideoView) {
            ((VideoView) currentView).pause();
        }
    }

    private void resetClock() {
        handler.removeCallbacks(finishCurrent);
        handler.removeCallbacks(skipCurrent);
        playedMs = 0;
        runningSince = -1;
    }

    private long currentPlayedMs() {
        return playedMs + (runningSince >= 0 ? SystemClock.uptimeMillis() - runningSince : 0);
    }

    private long imageDurationMs() {
        if (imgIntervalSeconds > 0) {
            return imgIntervalSeconds * 1000L;
        }
        int own = advModels.get(currentIndex).getDurationMs();
        return own > 0 ? own : DEFAULT_IMAGE_MS;
    }

    private void startTransition(final View outgoing, final View incoming) {
        Animator animator = advAnimator.createAnimator(outgoing, incoming);
        if (animator == null) {
            releaseView(outgoing);
            return;
        }
        transition = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (transition == animation) {
                    transition = null;
                }
                releaseView(outgoing);
                restView(incoming);
            }
        });
        animator.start();
    }

    /** Jumps a running transition to its end, which drops its outgoing view. */
    private void endTransition() {
        Animator running = transition;
        transition = null;
        if (running != null) {
            running.end();
        }
    }

    private static void restView(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setRotation(0f);
        view.setRotationX(0f);
        view.setRotationY(0f);
    }

    private void releaseView(View view) {
        advLoader.release(view);
        removeView(view);
    }

    private void clearViews() {
        endTransition();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            advLoader.release(getChildAt(i));
        }
        removeAllViews();
        currentView = null;
    }
}
