/*
 * Downloads a URL with OkHttp on an AsyncTask background thread, writes it to a file in the app's
 * private files directory, and then reports success and the file name to a DownloadCallback on the
 * main thread. execute must receive the URL first and the file name second. doInBackground stores
 * the name in fileName, which onPostExecute reads afterwards. The result is true only when the
 * status is 2xx and the body is copied to the end; other statuses and IOExceptions give false. The
 * response is closed on every exit path.
 */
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

public final class DownloadTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Used only to find getFilesDir() for the destination file.
     */
    public Context context;
    /**
     * Set by doInBackground and read by onPostExecute, which AsyncTask runs after it on the main
     * thread.
     */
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
     * Runs on the main thread with doInBackground's return value. A null callback means the result
     * is dropped.
     */
    public final void onPostExecute(Boolean success) {
        DownloadCallback downloadCallback = this.callback;
        if (downloadCallback != null) {
            downloadCallback.onDownloadFinished(success, this.fileName);
        }
    }

    @Override
    public final Boolean doInBackground(String... params) {
        // Expects at least two parameters; fewer throws ArrayIndexOutOfBoundsException on the
        // background thread.
        String url = params[0] ;
        this.fileName = params[1] ;
        OkHttpClient okHttpClient = new OkHttpClient();
        // Every request carries the header TT-Service: HOSPITAL_US.
        Request request = new Request.Builder().addHeader("TT-Service", "HOSPITAL_US").url(url).build();
        try {
            // execute blocks this background thread until the response headers arrive. A network
            // failure throws IOException, which the outer catch turns into false.
            Response response = okHttpClient.newCall(request).execute();
            try {

                    // isSuccessful covers status codes 200 to 299. A 404, for example, is logged
                    // and returns false without creating a file.
                    if (response.isSuccessful()) {
                        // FileOutputStream truncates an existing file with this name, so a new
                        // download replaces the old content.
                        File file = new File(this.context.getFilesDir(), this.fileName);
                        // requireNonNull turns a missing body into a NullPointerException; only
                        // IOException is turned into false below.
                        InputStream byteStream = Objects.requireNonNull(response.body()).byteStream();
                        // A failed copy closes the file and leaves no partial file behind.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            Objects.requireNonNull(response.body()).contentLength();
                            byte[] buffer = new byte[4096];
                            if (this.fileName.equals("encrypted_detect_vet.tflite") || this.fileName.equals("encrypted_blur_cat_vet.tflite") || this.fileName.equals("encrypted_blur_dog_vet.tflite") ) {
                            }
                            // Copies in chunks of up to 4096 bytes until read returns -1 at the
                            // end of the body.
                            while (true) {
                                int read = byteStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                            byteStream.close();
                            fileOutputStream.flush();
                        } catch (IOException e) {
                            file.delete();
                            // Rethrowing sends the error through the Throwable handler, which
                            // closes the response, and then to the outer catch, which logs it and
                            // returns false.
                            throw e;
                        }
                        Boolean result = Boolean.valueOf(true);
                        // Closing the response releases its connection before the result is
                        // returned.
                        response.close();
                        return result;
                    }
                Log.e("DownloadFileTask", "Failed to download file: " + response);
                Boolean result = Boolean.valueOf(false);
                response.close();
                return result;
            } catch (Throwable th) {
                try {
                    response.close();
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
