/*
 * Requests the runtime permissions needed for capture through the Dexter library and reports the
 * outcome to a listener the caller supplies. initialize hands Dexter the context, and
 * checkCapturePermissions then asks for all seven permissions together. The result fans out
 * through a composite listener: one part tells the caller whether everything was granted and shows
 * a rationale dialog when asked, the other shows a snackbar with a settings button whenever any
 * permission is denied.
 */
package io.ralvovik.sdk.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import io.ralvovik.sdk.R;

import java.util.List;

/* This class initializes Dexter and checks the runtime permissions needed for capture */
public class PermissionUtils {

    public static void initialize(Context context) {
        Dexter.initialize(context);
    }

    public static void checkCapturePermissions(final FragmentActivity fragmentActivity, final PermissionCompleteListener permissionCompleteListener) {
        final String[] capturePermissions = {Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};

        // The snackbar is anchored to the activity's root content view; both listeners receive the
        // same permission report through the composite.
        ViewGroup viewGroup = (ViewGroup) fragmentActivity.findViewById(android.R.id.content);
        MultiplePermissionsListener snackbarMultiplePermissionsListener =
                SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(viewGroup, R.string.all_permissions_denied_feedback)
                        .withOpenSettingsButton(R.string.permission_rationale_settings_button_text)
                        .build();
        MultiplePermissionsListener feedbackViewMultiplePermissionListener = new KCaptureMultiplePermissionListener(fragmentActivity, permissionCompleteListener);
        MultiplePermissionsListener compositePermissionListener = new CompositeMultiplePermissionsListener(feedbackViewMultiplePermissionListener, snackbarMultiplePermissionsListener);

        // While another Dexter request is still running this returns at once, and the caller's
        // listener is never called for this attempt.
        if (Dexter.isRequestOngoing()) {
            return;
        }
        // Dexter delivers the callbacks on the thread that made this call.
        Dexter.checkPermissionsOnSameThread(compositePermissionListener, capturePermissions);
    }

    /**
     * Receives a single true or false for the whole set, not one answer per permission.
     */
    public static interface PermissionCompleteListener {
        public void permissionCompleted(boolean status);
    }


    private static class KCaptureMultiplePermissionListener implements MultiplePermissionsListener {

        final FragmentActivity fragmentActivity;
        final PermissionCompleteListener permissionCompleteListener;

        KCaptureMultiplePermissionListener(FragmentActivity fragmentActivity,
                                           PermissionCompleteListener permissionCompleteListener) {
            this.fragmentActivity = fragmentActivity;
            this.permissionCompleteListener = permissionCompleteListener;
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            // Reports true only when no permission was denied; with six granted and one denied the
            // caller gets false.
            permissionCompleteListener.permissionCompleted(report.getDeniedPermissionResponses().size() == 0);
        }

        /**
         * Called when an explanation is due; the request waits on the token until the dialog
         * answers it.
         */
        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            showPermissionRationale(token);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void showPermissionRationale(final PermissionToken token) {
            // Cancel stops the request and OK lets it go on; the dismiss listener also cancels, so
            // closing the dialog with back or an outside touch counts as a refusal.
            new AlertDialog.Builder(fragmentActivity).setTitle(R.string.permission_rationale_title)
                    .setMessage(R.string.permission_rationale_message)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            token.cancelPermissionRequest();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            token.continuePermissionRequest();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            token.cancelPermissionRequest();
                        }
                    })
                    .show();
        }
    }
}
