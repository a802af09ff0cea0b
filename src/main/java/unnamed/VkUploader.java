/*
 * Uploads a file in stages: choose a path, ask the API for an upload server, post the file there,
 * then save it with a method that depends on the type. start opens a FileBrowser unless a path was
 * given. onPathSelected sends the upload-server request with this object as listener, and onResult
 * does the multipart upload and the save call through callback. The type chosen at construction
 * decides the browser code, the form field and the save method.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import app.FileBrowser;
import app.Localization;
import app.Mystiq;
import app.PathListener;
import app.WidgetOptions;

public final class VkUploader implements ResponseListener, PathListener {
    /**
     * Sent as the arguments of the upload-server request; for wall photos it also receives the
     * upload reply through copyInto before the save call.
     */
    private final QueryArguments resultListener;
    private final String uploadType;

    private String filePath;
    /**
     * Set only by the four-argument constructor; if it is still null at save time, an
     * UploadCallback is made and kept here.
     */
    private ResponseListener callback;

    public VkUploader(String type, String path, QueryArguments listener, ResponseListener callback) {
        this(type, listener);

        filePath = path;
        this.callback = callback;
    }

    public VkUploader(String type, QueryArguments listener) {
        // Only these seven upload-server methods are accepted; any other type throws before a
        // field is set.
        if (!("photos.getUploadServer".equals(type) ||
                "audio.getUploadServer".equals(type) ||
                "photos.getWallUploadServer".equals(type) ||
                "photos.getMessagesUploadServer".equals(type) ||
                "docs.getUploadServer".equals(type) ||
                "docs.getWallUploadServer".equals(type) ||
                "photos.getProfileUploadServer".equals(type))) {
            throw new IllegalArgumentException("[VkUpload] unknown type");
        }

        resultListener = listener;
        uploadType = type;
    }

    public final void start() {
        // Example: photos.getProfileUploadServer gives 2 and docs.getUploadServer gives 4, while
        // the wall and messages types keep 1.
        int code = 1;
        if ("photos.getUploadServer".equals(uploadType) ||
                "photos.getProfileUploadServer".equals(uploadType)) {
            code = 2;
        } else if ("audio.getUploadServer".equals(uploadType)) {
            code = 3;
        } else if ("docs.getUploadServer".equals(uploadType)) {
            code = 4;
        }

        if (filePath == null) {
            new FileBrowser(code, this).show();
            return;
        }

        onPathSelected(filePath);
    }

    public final void onResult(ApiRequest query, Object result) {
        Hashtable json;

        // Results that aren't tables are ignored; filePath was stored by onPathSelected before the
        // request went out.
        if ((json = WidgetOptions.asHashtable(result)) != null) {
            // The extension picks the MIME type: "pic.jpg" gives "jpg", and with no dot the whole
            // path is used.
            String name = filePath.substring(filePath.lastIndexOf('.') + 1);
            String field = null;
            String method = null;
            boolean wall = false;

            if ("photos.getUploadServer".equals(uploadType)) {
                field = "file1";
                method = "photos.save";
            } else if ("photos.getWallUploadServer".equals(uploadType)) {
                field = "photo";
                method = "photos.saveWallPhoto";
                wall = true;
            } else if ("photos.getMessagesUploadServer".equals(uploadType)) {
                field = "photo";
                method = "photos.saveMessagesPhoto";
            } else if ("docs.getWallUploadServer".equals(uploadType) || "docs.getUploadServer".equals(uploadType)) {
                field = "file";
                method = "docs.save";
            } else if ("audio.getUploadServer".equals(uploadType)) {
                field = "file";
                method = "audio.save";
            } else if ("photos.getProfileUploadServer".equals(uploadType)) {
                field = "photo";
                method = "photos.saveProfilePhoto";
            }

            FileConnectionWrapper fl = null;
            InputStream in = null;

            // Failures are told apart by alert: I/O, security, other exceptions and running out of
            // memory each show their own localized string. The input stream and then the file are
            // closed in finally.
            try {
                fl = new FileConnectionWrapper(filePath);

                in = fl.openInputStream();

                // The file is posted to upload_url under the type's field; only a table reply goes
                // on to the save call, which sends that table as its arguments.
                if ((result = new MultipartUploader((String) json.get("upload_url"), new Hashtable(), field, fl.getName(), WidgetOptions.mimeTypeForExtension(name), in).upload()) instanceof Hashtable) {
                    if (callback == null) {
                        callback = new UploadCallback(this);
                    }

                    if (wall) {
                        resultListener.copyInto((Hashtable) result);
                    }

                    Mystiq.getVK().sendRequest(callback, method, (Hashtable) result);
                } else {
                    DisplayManager.showAlert(Localization.getString(87));
                }
            } catch (IOException e) {
                e.printStackTrace();
                DisplayManager.showAlert(Localization.getString(120));
            } catch (SecurityException e) {
                DisplayManager.showAlert(Localization.getString(121));
            } catch (Exception e) {
                DisplayManager.showAlert(Localization.getString(122));
            } catch (OutOfMemoryError e) {
                DisplayManager.showAlert(Localization.getString(128));
            } finally {
                WidgetOptions.closeQuietly(in);
                WidgetOptions.closeQuietly(fl);
            }
        }
    }

    public final void onDone(ApiRequest query, boolean success) {
    }

    /**
     * Also reached from start when a path was given up front; the request uses resultListener as
     * arguments and this object as listener, so onResult handles the reply.
     */
    public final void onPathSelected(String path) {
        filePath = path;
        Mystiq.getVK().sendRequest(this, uploadType, resultListener);
    }
}
