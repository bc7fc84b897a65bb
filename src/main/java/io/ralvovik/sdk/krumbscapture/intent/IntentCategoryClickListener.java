/*
 * Switches the camera fragment to the camera named in the clicked view's preferred-camera tag. The
 * intent panel's page listener sets that tag on its pager and calls onClick directly.
 */
package io.ralvovik.sdk.krumbscapture.intent;

import android.text.TextUtils;
import android.view.View;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;

public class IntentCategoryClickListener  implements View.OnClickListener {
    private KCameraFragment kCamera;

    public IntentCategoryClickListener(KCameraFragment kCameraFragment) {
        this.kCamera = kCameraFragment;
    }

    @Override
    public void onClick(View v) {


        String preferredCamera = (String)v.getTag(R.id.intent_preferred_camera);
        // A null or empty tag leaves the current camera unchanged.
        if(!TextUtils.isEmpty(preferredCamera)) {
            kCamera.switchCamera(preferredCamera);
        }
    }
}
