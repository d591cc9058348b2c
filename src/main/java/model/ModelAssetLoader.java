/*
 * Opens a file by name under getFilesDir(), the directory the downloads are saved to, and maps its
 * whole length read-only. The returned buffer is backed by the file itself.
 */
package model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Maps a downloaded model file from the app's files directory as it lies. The four crypto
 * exceptions are declared because the callers catch them; an I/O failure goes out unchecked.
 */
public final class ModelAssetLoader {

    public static MappedByteBuffer load(Context context, String fileName)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // The channel closes when the try block ends; the mapping stays valid after that.
        try (FileChannel channel = FileChannel.open(new File(context.getFilesDir(), fileName).toPath())) {
            // Maps from offset 0 up to the size at this moment, so a file still being written
            // would be cut at that size.
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            // A missing file arrives here as NoSuchFileException and leaves as
            // UncheckedIOException, which callers that catch only the declared exceptions will not
            // stop.
            throw new UncheckedIOException(e);
        }
    }
}
