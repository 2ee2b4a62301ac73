/*
 * Replacement for uCrop's UCrop builder: starts this folder's UCropActivity on a source picture
 * with an output Uri and an aspect ratio, and reads its answer.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    /**
     * These extra keys are short bare names, whereas uCrop's own keys carry the library's package
     * name as a prefix. Only this folder's UCropActivity, getOutput and getError read them.
     */
    static final String EXTRA_INPUT_URI = "input";
    static final String EXTRA_OUTPUT_URI = "output";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_ASPECT_RATIO_X = "ratioX";
    static final String EXTRA_ASPECT_RATIO_Y = "ratioY";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(extras), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /** The look of the crop screen; this replacement crops without a screen and keeps them only. */
    public static class Options {
        final Bundle bundle = new Bundle();

        public void setAllowedGestures(int scale, int rotate, int ratio) {
            bundle.putIntArray("allowedGestures", new int[]{scale, rotate, ratio});
        }

        public void setToolbarTitle(String title) {
            bundle.putString("toolbarTitle", title);
        }

        public void setCropFrameStrokeWidth(int width) {
            bundle.putInt("cropFrameStrokeWidth", width);
        }

        public void setMaxScaleMultiplier(float multiplier) {
            bundle.putFloat("maxScaleMultiplier", multiplier);
        }

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean("hideBottomControls", hide);
        }

        public void setShowCropGrid(boolean show) {
            bundle.putBoolean("showCropGrid", show);
        }

        public void setCircleDimmedLayer(boolean circle) {
            bundle.putBoolean("circleDimmedLayer", circle);
        }

        public void setShowCropFrame(boolean show) {
            bundle.putBoolean("showCropFrame", show);
        }

        public void setToolbarWidgetColor(int color) {
            bundle.putInt("toolbarWidgetColor", color);
        }

        public void setDimmedLayerColor(int color) {
            bundle.putInt("dimmedLayerColor", color);
        }

        public void setToolbarColor(int color) {
            bundle.putInt("toolbarColor", color);
        }

        public void setStatusBarColor(int color) {
            bundle.putInt("statusBarColor", color);
        }

        public void setCropGridColor(int color) {
            bundle.putInt("cropGridColor", color);
        }

        public void setCropFrameColor(int color) {
            bundle.putInt("cropFrameColor", color);
        }
    }
}
