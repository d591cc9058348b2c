package org.tensorflow.lite.task.core;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Part of the stand-in for TFLite's task library: its model, a plain text table, one entry a line,
 * "r g b label score [left top right bottom]" (mean colour 0-255, box in fractions of the image),
 * and "shape d0 d1 .." lines giving the input tensor shapes in order. An image is answered with the
 * entries nearest to the mean colour of its tensor buffer.
 */
public final class ColorTable {
    public final List<int[]> shapes = new ArrayList<>();
    private final List<String[]> entries = new ArrayList<>();

    public ColorTable(ByteBuffer model) {
        for (String line : StandardCharsets.UTF_8.decode(model.duplicate()).toString().split("\\R")) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("shape")) {
                shapes.add(Arrays.stream(fields, 1, fields.length).mapToInt(Integer::parseInt).toArray());
            } else if (fields.length >= 5) {
                entries.add(fields);
            }
        }
    }

    /** At most maxResults entries, nearest to the image's mean colour first. */
    public List<String[]> nearest(TensorImage image, int maxResults) {
        float[] values = image.getTensorBuffer().getFloatArray();
        float[] mean = new float[3];
        for (int i = 0; i < values.length; i++) mean[i % 3] += values[i] * 3 / values.length;
        return entries.stream()
                .sorted(Comparator.comparingDouble(entry -> distance(entry, mean)))
                .limit(maxResults)
                .collect(Collectors.toList());
    }

    private static double distance(String[] entry, float[] colour) {
        double sum = 0;
        for (int i = 0; i < 3; i++) sum += Math.pow(Float.parseFloat(entry[i]) - colour[i], 2);
        return sum;
    }

    public static Category category(String[] entry) {
        return new Category(entry[3], Float.parseFloat(entry[4]));
    }
}
