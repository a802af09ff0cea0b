/*
 * Default save-call listener for VkUploader; any result shows a dialog built from localized string
 * 113.
 */
package unnamed;

import app.Localization;

final class UploadCallback implements ResponseListener {
    UploadCallback(VkUploader parent) {
    }

    public final void onResult(ApiRequest query, Object result) {
        DisplayManager.show(new Dialog(Localization.getString(113), 25));
    }

    public final void onDone(ApiRequest query, boolean success) {
    }
}
