package com.solrodor.services.device;

/**
 * The step sources a theme may offer (Theme.stepSourceSet).
 */
public enum StepSource {
    SPARKBAND, PHONE, FITBIT, GARMIN, GOOGLEFIT
}
