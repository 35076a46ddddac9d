package com.fendador.ucpsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class ReferenceTargetParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a 2x2 version-3 target whose patch i has reflectance (i+1)/10 at every wavelength. */
    private File writeTarget(int patchesWritten) throws IOException {
        File file = folder.newFile("card_TEST_3_1_1.cetarget");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Tab-separated header lines end at the "#" line; the binary patch records follow
            // directly after it.
            out.write(("VERSION\t3\nDESCRIPTOR\tsmall card\nSERIAL\t42\nCOLUMNS\t2\nROWS\t2\nNUMBER_OF_SETS\t4\n"
                    + "CENTER_PATCH_INDICES\t1 2\nGLARE_PATCH_INDICES\t3\nWHITE_PATCH_INDICES\t0\n#\n").getBytes(StandardCharsets.UTF_8));
            for (int patch = 0; patch < patchesWritten; patch++) {
                // Each record is x, y, then 36 reflectances, 38 big-endian doubles; x = patch % 2
                // and y = patch / 2 give the locations asserted below.
                out.writeDouble(patch % 2);
                out.writeDouble(patch / 2);
                for (int i = 0; i < 36; i++) {
                    // Patch 0 gives 0.1 and patch 3 gives 0.4, the first and last values asserted
                    // below.
                    out.writeDouble((patch + 1) / 10.0);
                }
            }
        }
        return file;
    }

    @Test
    public void parsesHeaderLocationsAndSpectraOfATargetFile() throws Exception {
        ReferenceTarget target = ReferenceTarget.createTargetFromFullPathFile(writeTarget(4).getPath());

        assertEquals(ReferenceTargetVersion.VERSION_3_COLOR_EYE, target.mVersion);
        assertEquals("small card", target.mRefTargetHeader.getDescriptor());
        assertEquals("42", target.mRefTargetHeader.getSerial());
        assertEquals(4, target.mRefTargetHeader.getNumberOfSets());
        assertEquals(2, target.mRefTargetHeader.getSizeOfTarget().getWidth());
        assertEquals(2, target.mRefTargetHeader.getNumberOfCenterPatches());
        assertArrayEquals(new double[]{0, 0, 1, 0, 0, 1, 1, 1}, target.getSpectralLocations(), 0);
        assertArrayEquals(target.getSpectralLocations(), target.getRgbLocations(), 0);

        // Values come patch by patch, 36 each, so index 143 is the last band of patch 3.
        double[] spectrals = target.getSpectralColorValues(null);
        assertEquals(4 * 36, spectrals.length);
        assertEquals(0.1, spectrals[0], 0);
        assertEquals(0.4, spectrals[4 * 36 - 1], 0);
        // decoding twice gives the same values (the buffer is rewound)
        assertArrayEquals(spectrals, target.getRawSpectralColorValues(null), 0);

        // Taken from CENTER_PATCH_INDICES "1 2", split on spaces.
        assertArrayEquals(new int[]{1, 2}, target.getMiddlePatchIndicies(0, false));
        assertArrayEquals(new int[]{3}, target.getGlarePatchIndicies(0, false));
        assertArrayEquals(new int[]{0}, target.mMostWhiteIndices);
    }

    @Test
    public void reportsMissingShortAndUnreadableTargetFiles() throws Exception {
        assertFails(new File(folder.getRoot(), "absent.cetarget").getPath(), UcpExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND);
        // The header claims 4 sets but only 3 records follow, which counts as no data rather than
        // a partial target.
        assertFails(writeTarget(3).getPath(), UcpExceptionType.TARGET_REFERENCE_FILE_NO_DATA_FOUND);

        File noHeaderEnd = folder.newFile("broken.cetarget");
        // No "#" line, so the header never ends.
        java.nio.file.Files.write(noHeaderEnd.toPath(), "VERSION\t3\n".getBytes(StandardCharsets.UTF_8));
        assertFails(noHeaderEnd.getPath(), UcpExceptionType.TARGET_REFERENCE_FILE_NO_DATA_FOUND);

        File badVersion = folder.newFile("v9.cetarget");
        java.nio.file.Files.write(badVersion.toPath(), "VERSION\t9\n#\n".getBytes(StandardCharsets.UTF_8));
        // The version is rejected even though the header ends properly.
        assertFails(badVersion.getPath(), UcpExceptionType.INVALID_TARGET_REFERENCE_FILE_VERSION);
    }

    /**
     * Only UcpException is caught; any other exception escapes and fails the test as an error.
     */
    private static void assertFails(String path, UcpExceptionType expected) {
        try {
            ReferenceTarget.createTargetFromFullPathFile(path);
            fail("no exception for " + path);
        } catch (UcpException e) {
            assertEquals(expected, e.getExceptionType());
        }
    }

    @Test
    public void encryptionRoundTripsSpectraAndLabListsWithTheirIlluminants() {
        // Negative, tiny and whole values; a delta of 0 demands a bit-exact round trip.
        double[] spectrals = {0.5, -1.25, 3e-9, 42};
        byte[] coded = Encryption.getInstance().encryptSpectrals(spectrals);
        // Two copies of the same record back to back; the count 2 below is in records, not
        // doubles.
        ByteBuffer twoRecords = ByteBuffer.allocate(coded.length * 2).put(coded).put(coded);
        // put leaves the position at the end, so it is rewound before decoding.
        twoRecords.position(0);
        assertArrayEquals(new double[]{0.5, -1.25, 3e-9, 42, 0.5, -1.25, 3e-9, 42},
                Encryption.getInstance().decryptSpectrals(twoRecords, 2), 0);

        ArrayList<CELabColor> labs = new ArrayList<>(Arrays.asList(
                new CELabColor(50, 10, -20, CEIlluminantType.D65),
                new CELabColor(60, -5, 5, CEIlluminantType.A),
                new CELabColor(70, 1, 2, CEIlluminantType.D50)));
        ArrayList<CELabColor> decoded = Encryption.getInstance().decryptLabs(Encryption.getInstance().encryptLabs(labs), 3);
        assertEquals(3, decoded.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(labs.get(i).getCoordinates(), decoded.get(i).getCoordinates(), 0);
            assertEquals(labs.get(i).getIlluminantType(), decoded.get(i).getIlluminantType());
        }
        // Null input with a count of 0 gives an empty list, not null.
        assertEquals(0, Encryption.getInstance().decryptLabs(null, 0).size());
    }
}
