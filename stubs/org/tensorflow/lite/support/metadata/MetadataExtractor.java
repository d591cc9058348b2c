package org.tensorflow.lite.support.metadata;

import org.tensorflow.lite.task.core.ColorTable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/** Stand-in for TFLite's MetadataExtractor: reads the input shapes of a ColorTable model. */
public final class MetadataExtractor {
    private final List<int[]> shapes;

    public MetadataExtractor(ByteBuffer model) throws IOException {
        shapes = new ColorTable(model).shapes;
        if (shapes.isEmpty()) throw new IOException("The model has no input tensor shape");
    }

    public int[] getInputTensorShape(int inputIndex) {
        return shapes.get(inputIndex);
    }
}
