/*
 * Places a camera fragment in a container of a FragmentActivity, removes it, and routes back
 * presses to it. launch and onBackPress use the same fragment tag, so onBackPress finds only a
 * fragment that launch added. A single lazily created instance is the only state.
 */
package io.ralvovik.sdk;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import io.ralvovik.sdk.krumbscapture.KCaptureProgressListener;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;

 class RalvovikCamera {

    private final static String CAMERA_FRAGMENT_TAG = "camera_fragment_tag";

    /**
     * INSTANCE is created the first time getInstance touches this holder class, and the JVM runs
     * that class initialization once.
     */
    private static class SingletonHolder {
        private static final RalvovikCamera INSTANCE = new RalvovikCamera();
    }

    static RalvovikCamera getInstance() {

        return SingletonHolder.INSTANCE;
    }

    private RalvovikCamera() {}

    void launch(int layoutId,
                         final KCaptureProgressListener captureProgressListener,
                         final FragmentActivity fragmentActivity,
                         KCameraFragment kCameraFragment) {

        // Set before the transaction commits, so the listener is already in place when the
        // fragment is attached.
        kCameraFragment.setCaptureCompleteListener(captureProgressListener);
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(layoutId, kCameraFragment, CAMERA_FRAGMENT_TAG);
        transaction.commit();
    }

    void remove(FragmentActivity fragmentActivity, KCameraFragment kCameraFragment) {

        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.remove(kCameraFragment);
        transaction.commit();
    }

    boolean onBackPress(FragmentActivity fragmentActivity) {

        KCameraFragment kCameraFragment = (KCameraFragment) fragmentActivity.getSupportFragmentManager()
                .findFragmentByTag(CAMERA_FRAGMENT_TAG);

        // Returns false only when no camera fragment is found; if the fragment does not consume
        // the press, it is removed and the press still counts as handled.
        if (kCameraFragment != null) {
            if (kCameraFragment.onBackPressed()) {
                return true;
            } else {
                remove(fragmentActivity, kCameraFragment);
                return true;
            }
        }
        return false;
    }
}
