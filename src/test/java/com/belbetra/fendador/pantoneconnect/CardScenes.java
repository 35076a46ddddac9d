package com.belbetra.fendador.pantoneconnect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Reference cards for the camera stand-in's scenes, and their reference-target files. The camera's
 * sensor sees the card's 8 x 9 patches row by row (patch s = row * 8 + column), laid out between
 * the top corners of the top markers and the top corners of the bottom markers, as the SDK's
 * patch finder expects them for a card turned by 90 degrees (the markers' arrangement); the
 * reference file lists its patches in that order. Every patch is a neutral grey of known
 * reflectance.
 */
final class CardScenes {
    static final int LEFT = 430, TOP = 250, SIZE = 420, MARKER = 48;
    static final int COLUMNS = 8, ROWS = 9;
    /** The marker corners that bound the patch grid, on the card. */
    private static final float GRID_LEFT = 24, GRID_TOP = 24, GRID_WIDTH = 412, GRID_HEIGHT = 364;

    private CardScenes() {
    }

    /** The sensor patches under the top markers and under the sample window. */
    static Set<Integer> invalidPatches() {
        Set<Integer> invalid = new HashSet<>();
        invalid.add(0);
        invalid.add(COLUMNS - 1);
        for (int row = 3; row <= 5; row++) {
            for (int column = 3; column <= 5; column++) {
                invalid.add(row * COLUMNS + column);
            }
        }
        return invalid;
    }

    /** Twelve greys, 0.05 to 0.93, spread over the card. */
    static double reflectance(int s) {
        return 0.05 + 0.08 * ((s * 5) % 12);
    }

    static int grey(double reflectance) {
        double encoded = reflectance <= 0.0031308 ? 12.92 * reflectance : 1.055 * Math.pow(reflectance, 1 / 2.4) - 0.055;
        int v = (int) Math.round(255 * encoded);
        return Color.rgb(v, v, v);
    }

    /** Writes the card's reference target: the valid patches in the order the sensor reads them. */
    static void writeTarget(String path) throws IOException {
        Set<Integer> invalid = invalidPatches();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        int sets = 0;
        StringBuilder center = new StringBuilder(), markers = new StringBuilder();
        for (int s = 0; s < COLUMNS * ROWS; s++) {
            if (invalid.contains(s)) {
                StringBuilder list = (s == 0 || s == COLUMNS - 1) ? markers : center;
                list.append(list.length() == 0 ? "" : " ").append(s);
                continue;
            }
            out.writeDouble(s % COLUMNS);
            out.writeDouble(s / COLUMNS);
            for (int w = 0; w < 36; w++) {
                out.writeDouble(reflectance(s));
            }
            sets++;
        }
        String header = "VERSION\t3\nDESCRIPTOR\ttest card\nCOLUMNS\t8\nROWS\t9\nNUMBER_OF_SETS\t" + sets
                + "\nCENTER_PATCH_INDICES\t" + center + "\nARUCO_SYMBOL_INDICES\t" + markers + "\n#\n";
        try (FileOutputStream file = new FileOutputStream(path)) {
            file.write(header.getBytes(StandardCharsets.UTF_8));
            file.write(data.toByteArray());
        }
    }
    static void drawMarker(Bitmap scene, int id, int left, int top, int size) {
        OpenCVLoader.initDebug();
        Dictionary dictionary = Objdetect.getPredefinedDictionary(Objdetect.DICT_ARUCO_ORIGINAL);
        Mat marker = new Mat();
        dictionary.generateImageMarker(id, size, marker);
        Canvas canvas = new Canvas(scene);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(left - size / 6f, top - size / 6f, left + size * 7 / 6f, top + size * 7 / 6f, paint);
        byte[] pixels = new byte[size * size];
        marker.get(0, 0, pixels);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                paint.setColor((pixels[y * size + x] & 0xff) > 127 ? Color.WHITE : Color.BLACK);
                canvas.drawRect(left + x, top + y, left + x + 1, top + y + 1, paint);
            }
        }
    }

    /**
     * Draws the card, seen at a slant (its top edge 12 % shorter, as the SDK asks the user to
     * hold the phone), with the sample's colour in the measuring window.
     */
    static void drawCard(Bitmap scene, int sampleColor) {
        Bitmap card = Bitmap.createBitmap(SIZE + 40, SIZE + 40, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(card);
        Paint paint = new Paint();
        for (int s = 0; s < COLUMNS * ROWS; s++) {
            paint.setColor(grey(reflectance(s)));
            canvas.drawRect(cell(s % COLUMNS, s / COLUMNS, 0), cell(s % COLUMNS, s / COLUMNS, 1), cell(s % COLUMNS + 1, s / COLUMNS, 0), cell(s % COLUMNS, s / COLUMNS + 1, 1), paint);
        }
        paint.setColor(sampleColor);
        canvas.drawRect(cell(3, 3, 0), cell(3, 3, 1), cell(6, 3, 0), cell(3, 6, 1), paint);
        drawMarker(card, 923, 24, 24, MARKER);
        drawMarker(card, 1001, 16 + SIZE - MARKER, 24, MARKER);
        drawMarker(card, 1007, 24, 16 + SIZE - MARKER, MARKER);
        drawMarker(card, 241, 16 + SIZE - MARKER, 16 + SIZE - MARKER, MARKER);

        Matrix slant = new Matrix();
        float w = card.getWidth(), h = card.getHeight(), inset = 0.06f * w;
        slant.setPolyToPoly(new float[]{0, 0, w, 0, w, h, 0, h}, 0, new float[]{LEFT - 20 + inset, TOP - 20,
                LEFT + SIZE + 20 - inset, TOP - 20, LEFT + SIZE + 20, TOP + SIZE + 20, LEFT - 20, TOP + SIZE + 20}, 0, 4);
        new Canvas(scene).drawBitmap(card, slant, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
    }

    /** Where the patch grid's line column or row (coordinate 0: x, 1: y) lies on the card. */
    private static float cell(int column, int row, int coordinate) {
        return coordinate == 0 ? GRID_LEFT + GRID_WIDTH * 0.982f * column / COLUMNS
                : GRID_TOP + GRID_HEIGHT * (-0.005f + 1.005f * row / ROWS);
    }

    /** The same scene with less light: each pixel's linear value times the factor. */
    static Bitmap dimmed(Bitmap scene, double factor) {
        Bitmap dim = scene.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[dim.getWidth() * dim.getHeight()];
        dim.getPixels(pixels, 0, dim.getWidth(), 0, 0, dim.getWidth(), dim.getHeight());
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            double c = v / 255.0;
            double linear = (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4)) * factor;
            table[v] = Color.red(grey(linear));
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.rgb(table[Color.red(p)], table[Color.green(p)], table[Color.blue(p)]);
        }
        dim.setPixels(pixels, 0, dim.getWidth(), 0, 0, dim.getWidth(), dim.getHeight());
        return dim;
    }
}
