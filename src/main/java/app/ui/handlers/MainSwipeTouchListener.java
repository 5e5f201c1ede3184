/*
 * Drives a horizontal swipe handle that connects or disconnects. A press records the finger's
 * start position and the handle's offset. A move of more than 10 pixels turns into a drag that
 * follows the finger within the given bounds. On release the handle either snaps to one end and
 * toggles the connection, or, for a plain tap, sends a null toggle request. Drag state lives in
 * the activity's touchStartX, touchStartTranslation and dragging fields, so the DOWN branch must
 * run before MOVE and release read them.
 */
package app.ui.handlers;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import app.vpn.ConnectionState;
import app.vpn.StatusManager;
import net.milelia.android.ui.MainActivity;
import ui.binding.MainBinding;
import kotlin.jvm.internal.Intrinsics;

public final class MainSwipeTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final float minTranslation;
    public final float maxTranslation;
    public final float snapThreshold;

    public MainSwipeTouchListener(MainActivity mainActivity, float minTranslation, float maxTranslation, float snapThreshold) {
        this.activity = mainActivity;
        this.minTranslation = minTranslation;
        this.maxTranslation = maxTranslation;
        this.snapThreshold = snapThreshold;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        MainActivity mainActivity = this.activity;
        float minTranslation = this.minTranslation;
        float maxTranslation = this.maxTranslation;
        float snapThreshold = this.snapThreshold;
        // Touch is refused when no login mode is set, or when there is neither an imported config
        // nor identity data. Only the DOWN branch checks this.
        boolean touchDisabled = mainActivity.loginMode == LoginMode.NONE || (mainActivity.importedConfig == null && mainActivity.certData == null);
        int action = motionEvent.getAction();
        // UP and CANCEL share the release path below.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    float rawX = motionEvent.getRawX() - mainActivity.touchStartX;
                    // A drag starts only after the finger has moved more than 10 pixels in either
                    // direction. Smaller moves keep the gesture a tap.
                    if (!mainActivity.dragging && Math.abs(rawX) > 10.0f) {
                        mainActivity.dragging = true;
                    }
                    if (mainActivity.dragging) {
                        // The offset is the handle's start position plus the finger's travel,
                        // clamped to the bounds. For example, start 20, travel 300 and bounds
                        // 0..250 give 250. Bounds with min above max throw instead.
                        float translation = mainActivity.touchStartTranslation + rawX;
                        if (minTranslation > maxTranslation) {
                            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maxTranslation + " is less than minimum " + minTranslation + '.');
                        } else if (translation < minTranslation) {
                            translation = minTranslation;
                        } else {
                            if (translation > maxTranslation) {
                                translation = maxTranslation;
                            }
                        }
                        MainBinding mainBinding3 = mainActivity.binding;
                        if (mainBinding3 != null) {
                            mainBinding3.swipeHandle.setTranslationX(translation);
                            return true;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    return true;
                }
                // Any action other than the four handled here is not consumed.
                if (action != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
            }
            if (mainActivity.dragging) {
                MainBinding mainBinding = mainActivity.binding;
                if (mainBinding != null) {
                    // On release the handle's current offset is compared with snapThreshold. Above
                    // it the handle snaps to max, otherwise to min, with a 150 ms animation.
                    boolean pastThreshold = mainBinding.swipeHandle.getTranslationX() > snapThreshold;
                    ConnectionState connectionState = StatusManager.status.status;
                    // GETTING_READY counts as active, so a release past the threshold while
                    // connecting sends no second connect request.
                    boolean active = connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.GETTING_READY;
                    float target = pastThreshold ? maxTranslation : minTranslation;
                    MainBinding mainBinding2 = mainActivity.binding;
                    if (mainBinding2 != null) {
                        ObjectAnimator duration = ObjectAnimator.ofFloat(mainBinding2.swipeHandle, "translationX", target).setDuration(150L);
                        duration.start();
                        // Only a change is sent. Past the threshold while inactive connects
                        // (TRUE), and short of it while active disconnects (FALSE). The two
                        // matching cases only animate.
                        if (pastThreshold && !active) {
                            mainActivity.handleConnectToggle(Boolean.TRUE);
                        } else if (pastThreshold || !active) {
                            return true;
                        } else {
                            mainActivity.handleConnectToggle(Boolean.FALSE);
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            } else {
                // A press and release that never crosses the dead zone is a tap. It passes null
                // and leaves the choice to handleConnectToggle.
                mainActivity.handleConnectToggle(null);
            }
            return true;
        } else if (touchDisabled) {
            return false;
        } else {
            // Raw screen coordinates stay stable while the handle moves under the finger, unlike
            // coordinates relative to the view.
            mainActivity.touchStartX = motionEvent.getRawX();
            MainBinding mainBinding4 = mainActivity.binding;
            if (mainBinding4 != null) {
                mainActivity.touchStartTranslation = mainBinding4.swipeHandle.getTranslationX();
                mainActivity.dragging = false;
                return true;
            }
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }
}
