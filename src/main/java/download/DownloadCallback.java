/*
 * Called once per download; the file name comes back even when the download failed.
 */
package download;

/**
 * Told when one model download ends: whether it succeeded, and the file name it was saved under.
 */
public interface DownloadCallback {

    void onDownloadFinished(boolean success, String fileName);
}
