/*
 * Classifier bound to ClassifierBase's fixed model asset. Loading failures reach the caller as
 * IOException.
 */
package vision;

import android.app.Activity;

import java.io.IOException;

public final class  SimpleClassifier extends ClassifierBase{
    public SimpleClassifier(Activity activity) throws IOException {
        super(activity);
    }
}
