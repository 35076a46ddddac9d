package com.fendador.ucpsdk;

import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory coding of spectral and Lab values, so that colour data is not kept as plain doubles.
 * A spectral record is its value count followed by the coded values; a Lab list is, for each
 * colour, its illuminant followed by the coded L, a and b.
 */
class Encryption {
    private static Encryption mInstance;

    /**
     * Each double's bits are XORed with this mask, turned by the value's position in its record.
     */
    private static final long MASK = 0x5DEECE66DA3B9F17L;

    private Encryption() {
    }

    static Encryption getInstance() {
        if (mInstance == null) {
            mInstance = new Encryption();
        }
        return mInstance;
    }

    /**
     * XOR with the same rotated mask twice gives the bits back, so this both codes and decodes;
     * position i uses MASK rotated left by i mod 64.
     */
    private static long code(long bits, int position) {
        return bits ^ Long.rotateLeft(MASK, position);
    }

    /**
     * Codes one spectral record.
     */
    byte[] encryptSpectrals(double[] spectrals) {
        // 36 values take 4 + 36 * 8 = 292 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES + spectrals.length * Double.BYTES);
        buffer.putInt(spectrals.length);
        for (int i = 0; i < spectrals.length; i++) {
            // Raw bits keep every double exact, NaN payloads included.
            buffer.putLong(code(Double.doubleToRawLongBits(spectrals[i]), i));
        }
        return buffer.array();
    }

    /**
     * Decodes numberOfSets spectral records from the buffer's position on, and returns their values
     * one after the other.
     */
    double[] decryptSpectrals(ByteBuffer buffer, int numberOfSets) {
        List<double[]> records = new ArrayList<>();
        int total = 0;
        for (int set = 0; set < numberOfSets; set++) {
            // The leading count sizes the record; a buffer that runs short throws
            // BufferUnderflowException.
            double[] record = new double[buffer.getInt()];
            for (int i = 0; i < record.length; i++) {
                record[i] = Double.longBitsToDouble(code(buffer.getLong(), i));
            }
            records.add(record);
            total += record.length;
        }
        // Records are joined in order, e.g. two 36-value records give 72 values.
        double[] values = new double[total];
        int offset = 0;
        for (double[] record : records) {
            System.arraycopy(record, 0, values, offset, record.length);
            offset += record.length;
        }
        return values;
    }

    /**
     * Codes a list of Lab colours with their illuminants, in list order.
     */
    byte[] encryptLabs(ArrayList<CELabColor> labs) {
        // Each colour takes 4 + 3 * 8 = 28 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(labs.size() * (Integer.BYTES + 3 * Double.BYTES));
        for (CELabColor lab : labs) {
            // Stored by ordinal, so reordering CEIlluminantType changes what existing coded data
            // decodes to.
            buffer.putInt(lab.getIlluminantType().ordinal());
            // L, a and b use positions 0, 1 and 2, the same as decryptLabs.
            buffer.putLong(code(Double.doubleToRawLongBits(lab.getL()), 0));
            buffer.putLong(code(Double.doubleToRawLongBits(lab.getA()), 1));
            buffer.putLong(code(Double.doubleToRawLongBits(lab.getB()), 2));
        }
        return buffer.array();
    }

    /**
     * Decodes numberOfLabs Lab colours; no bytes give an empty list.
     */
    ArrayList<CELabColor> decryptLabs(byte[] bytes, double numberOfLabs) {
        ArrayList<CELabColor> labs = new ArrayList<>();
        if (bytes == null) {
            return labs;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // The count is truncated toward zero, so 2.9 reads two colours.
        for (int i = 0; i < (int) numberOfLabs; i++) {
            CEIlluminantType illuminant = CEIlluminantType.values()[buffer.getInt()];
            double l = Double.longBitsToDouble(code(buffer.getLong(), 0));
            double a = Double.longBitsToDouble(code(buffer.getLong(), 1));
            double b = Double.longBitsToDouble(code(buffer.getLong(), 2));
            labs.add(new CELabColor(l, a, b, illuminant));
        }
        return labs;
    }
}
