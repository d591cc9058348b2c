package vision;

import android.app.Activity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Concrete blur classifier. The model asset name is passed through, and key and cipher exceptions
 * and IOException from loading reach the caller.
 */
public final class BlurClassifier extends BlurClassifierBase{
    public BlurClassifier(Activity activity, String filename)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IOException {
        super(activity,filename);
    }
}
