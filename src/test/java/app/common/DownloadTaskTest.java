/*
 * Starts a local JDK HTTP server for each test and runs DownloadTask against it. It polls the main
 * looper until the callback reports, then checks the reported pair and the saved bytes.
 */
package app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private HttpServer server;
    private final byte[] body = new byte[10000];

    @Before
    public void startServer() throws Exception {
        // Bytes 0 to 255 repeated, so a shifted or dropped chunk makes the saved file differ.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /model.bin carrying TT-Service HOSPITAL_US gets the file, so the success test
            // also shows that the task sends that header.
            boolean found = exchange.getRequestURI().getPath().equals("/model.bin")
                    && "HOSPITAL_US".equals(exchange.getRequestHeaders().getFirst("TT-Service"));
            // Length -1 means a response with no body; the 404 is sent that way.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<Object> download(String path, String name) throws Exception {
        List<Object> reported = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // The callback appends success and then the file name, so a finished download leaves two
        // entries.
        new DownloadTask(context, (success, fileName) -> { reported.add(success); reported.add(fileName); })
                .execute("http://127.0.0.1:" + server.getAddress().getPort() + path, name);
        // Up to 500 rounds of 10 ms, about 5 s in all; each round idles the main looper so a
        // callback posted there can run.
        for (int i = 0; i < 500 && reported.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still empty if the task never reported, which fails the caller's equality check.
        return reported;
    }

    @Test
    public void savesServedFileUnderItsNameAndReportsSuccess() throws Exception {
        // Saved under the name passed to execute, not under the URL's last path segment.
        assertEquals(List.of(true, "encrypted_detect_vet.tflite"), download("/model.bin", "encrypted_detect_vet.tflite"));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "encrypted_detect_vet.tflite");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void httpErrorReportsFailure() throws Exception {
        // A 404 reports false, still with the name that was asked for.
        assertEquals(List.of(false, "missing.tflite"), download("/missing", "missing.tflite"));
    }
}
