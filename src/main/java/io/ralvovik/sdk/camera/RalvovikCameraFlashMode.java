/*
 * Flash settings that a camera fragment maps to Camera1 flash modes, skipping modes the camera
 * lacks.
 */
package io.ralvovik.sdk.camera;

/**
 * The ordinal is persisted under KCameraFragment.FLASH_MODE, so keep this order.
 */
public enum RalvovikCameraFlashMode {
    OFF,
    ON,
    AUTO
}
