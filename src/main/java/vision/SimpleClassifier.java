package vision;

import android.app.Activity;

/**
 * Concrete classifier that uses ClassifierBase's fixed model asset.
 */
public final class  SimpleClassifier extends ClassifierBase{
    public SimpleClassifier(Activity activity){
        super(activity);
    }
}
