/*
 * Holds one detected object as title, label, score and bounding box. toString joins the non-null
 * parts as "[title] label (score%) box", so a score of 0.25 prints as "(25.0%)". A result whose
 * four fields are all null prints an empty string.
 */
package vision;

import android.graphics.RectF;

/** A detection result describing what was found and where. */
public final class DetectionResult {
    public final String title;
    public final String label;
    public final Float score;
    public RectF boundingBox;

    public DetectionResult(
            final String title,
            final String label,
            final Float score,
            final RectF boundingBox) {
        this.title = title;
        this.label = label;
        this.score = score;
        this.boundingBox = boundingBox;
    }

    @Override
    public final String toString() {
        String resultString = "";
        if (title != null) {
            resultString += "[" + title + "] ";
        }

        if (label != null) {
            resultString += label + " ";
        }

        if (score != null) {
            resultString += String.format("(%.1f%%) ", score * 100.0f);
        }

        if (boundingBox != null) {
            resultString += boundingBox + " ";
        }
        return resultString.trim();
    }
}
