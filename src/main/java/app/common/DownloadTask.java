package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import download.DownloadCallback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into the app's internal files directory. The result is true only for a
 * successful HTTP status with the body fully copied to disk.
 */
public final class DownloadTask extends AsyncTask<String, Void, Boolean> {

    public Context context;
    public String fileName;
    public DownloadCallback callback;

    public DownloadTask(Context context, DownloadCallback callback) {
        new Handler();
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the main thread after doInBackground and reports the result with the name the file
     * was saved under.
     */
    public final void onPostExecute(Boolean bool) {
        DownloadCallback downloadCallback = this.callback;
        if (downloadCallback != null) {
            downloadCallback.onDownloadFinished(bool, this.fileName);
        }
    }

    @Override
    public final Boolean doInBackground(String... strArr) {
        // Expects exactly two parameters, URL then file name. Fewer throws before any request is
        // made.
        String url = strArr[0] ;
        this.fileName = strArr[1] ;
        OkHttpClient okHttpClient = new OkHttpClient();
        // Every download request carries the TT-Service header.
        Request build = new Request.Builder().addHeader("TT-Service", "HOSPITAL_US").url(url).build();
        try {
            Response execute = okHttpClient.newCall(build).execute();
            try {

                    if (execute.isSuccessful()) {
                        // An existing file with this name is truncated and replaced.
                        File file = new File(this.context.getFilesDir(), this.fileName);
                        InputStream byteStream = ((ResponseBody) Objects.requireNonNull(execute.body())).byteStream();
                        // A failed copy closes the file and leaves no partial file behind.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            ((ResponseBody) Objects.requireNonNull(execute.body())).contentLength();
                            byte[] bArr = new byte[4096];
                            if (this.fileName.equals("encrypted_detect_vet.tflite") || this.fileName.equals("encrypted_blur_cat_vet.tflite") || this.fileName.equals("encrypted_blur_dog_vet.tflite") ) {
                            }
                            // Copies in 4096-byte chunks until read() returns -1 at end of stream.
                            while (true) {
                                int read = byteStream.read(bArr);
                                if (read == -1) {
                                    break;
                                }
                                fileOutputStream.write(bArr, 0, read);
                            }
                            byteStream.close();
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (IOException e) {
                            file.delete();
                            throw e;
                        }
                        Boolean valueOf = Boolean.valueOf(true);
                        // Closing the response releases the connection; this happens on each
                        // return path.
                        execute.close();
                        return valueOf;
                    }
                Log.e("DownloadFileTask", "Failed to download file: " + execute);
                Boolean valueOf2 = Boolean.valueOf(false);
                execute.close();
                return valueOf2;
            } catch (Throwable th) {
                try {
                    execute.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (IOException e) {
            Log.e("DownloadFileTask", "Error while downloading and saving file: ", e);
            return Boolean.valueOf(false);
        }
    }
}
