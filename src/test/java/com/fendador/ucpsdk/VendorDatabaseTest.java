package com.fendador.ucpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;

import com.fendador.coloreyesdk.CEException;
import com.fendador.coloreyesdk.CEExceptionType;
import com.fendador.coloreyesdk.CEFactory;
import com.fendador.coloreyesdk.CEListener;
import com.fendador.coloreyesdk.CEMarkerPosition;
import com.fendador.coloreyesdk.CEMode;
import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CESpectralColor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class VendorDatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Errors arrive through the listener in call order; tests check both count and order.
     */
    private final List<CEException> errors = new ArrayList<>();

    /** Puts settings with Lab access in place, as a valid licence key would; no key is used. */
    static void useSettings(UserSettings settings) throws Exception {
        // The name must match the private static field; if it changes, getDeclaredField throws and
        // every test fails in setup.
        Field field = UserSettingsFactory.class.getDeclaredField("mSettings");
        field.setAccessible(true);
        field.set(null, settings);
    }

    @Before
    public void listen() throws Exception {
        useSettings(new SettingsColorEyeLabAccess());
        // The listener lives on the CEFactory singleton, so reset clears it again after each test.
        CEFactory.getInstance().setUpdateListener(new CEListener() {
            @Override public void onColorExtracted(CEExtractedColor color) { }
            @Override public void onColorsMatched(ArrayList<CEVendorColor> colors) { }
            @Override public void onMarkersDetected(ArrayList<CEMarkerPosition> markers) { }
            @Override public void onModeChanged(CEMode mode) { }
            @Override public void onError(CEException exception) { errors.add(exception); }
        });
    }

    @After
    public void reset() throws Exception {
        // Null removes the Lab access so later tests start without it.
        useSettings(null);
        CEFactory.getInstance().setUpdateListener(null);
    }

    /** Writes a database in the version-2 scheme: IV, zero salt, AES-256-CBC with a zero key. */
    private String writeDatabase(String name, String content, boolean version2) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] salt = new byte[8];
        // The version-1 scheme gets a different salt; the last case of
        // missingAndUnreadableDatabasesAreReported expects such a file to fail.
        if (!version2) {
            Arrays.fill(salt, (byte) 7);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        File file = new File(folder.getRoot(), name + ".cevd");
        // Layout: IV at bytes 0 to 15, salt at 16 to 23, ciphertext from 24. PKCS5 pads to 16
        // bytes, so 30 bytes of content make 32 of ciphertext and a 56-byte file.
        byte[] bytes = new byte[iv.length + salt.length + encrypted.length];
        System.arraycopy(iv, 0, bytes, 0, 16);
        System.arraycopy(salt, 0, bytes, 16, 8);
        System.arraycopy(encrypted, 0, bytes, 24, encrypted.length);
        Files.write(file.toPath(), bytes);
        // Callers hand this path, without the .cevd extension, to setVendorDatabase.
        return file.getPath().replace(".cevd", "");
    }

    private static String flat(double value, int count) {
        // Each value is preceded by a tab: flat(0.2, 2) gives "\t0.2\t0.2", so a row is the name
        // followed directly by this.
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < count; i++) {
            row.append('\t').append(value);
        }
        return row.toString();
    }

    private static double[] flatSpectrum(double value) {
        double[] spectrum = new double[36];
        Arrays.fill(spectrum, value);
        return spectrum;
    }

    private static List<String> names(List<CEVendorColor> colors) {
        List<String> names = new ArrayList<>();
        for (CEVendorColor color : colors) {
            names.add(color.getColorName());
        }
        return names;
    }

    @Test
    public void spectralDatabaseFindsColorsByNameAndNearestFirst() throws Exception {
        // Each row: name, 36 reflectances, then one column per KEY_NAMES entry.
        String database = "COLOREYE.DATABASE\nVERSION\t1\nKEY_NAMES\tDisplayName\n#\nBEGIN_DATA\n"
                + "Dark" + flat(0.2, 36) + "\tdark grey\n"
                + "Mid" + flat(0.5, 36) + "\tmid grey\n"
                + "Light" + flat(0.8, 36) + "\tlight grey\nEND_DATA\n";
        CEFactory.getInstance().setVendorDatabase(context, writeDatabase("greys", database, true), 3);
        assertEquals(0, errors.size());

        // Lookup ignores case: "mid" finds "Mid".
        CEVendorColor mid = CEFactory.getInstance().getVendorColorByName("mid");
        assertEquals("Mid", mid.getColorName());
        assertEquals("mid grey", mid.getParameters().get("DisplayName"));
        assertEquals(0.5, mid.getSpectralColorValue().getCoordinates()[10], 1e-12);

        ArrayList<CEVendorColor> matches = CEFactory.getInstance().getMatchedColorsInVendorReference(
                new CEExtractedColor(new CESpectralColor(flatSpectrum(0.45))), 3);
        // By L* alone Light (91.7) is 18.8 from 72.89 and Dark (51.8) is 21.1, so Light comes
        // second.
        assertEquals(Arrays.asList("Mid", "Light", "Dark"), names(matches));
        // flat 0.45 against flat 0.5: L* 72.89 against 76.07, no chroma
        assertEquals(3.18, matches.get(0).getDeltaWithTarget(), 0.02);
        // The last argument caps the list; 1 gives only the nearest.
        assertEquals(CEFactory.getInstance().getMatchedColorsInVendorReference(
                new CEExtractedColor(new CESpectralColor(flatSpectrum(0.85))), 1).get(0).getColorName(), "Light");
    }

    @Test
    public void xamsDatabaseMatchesSensorReadings() throws Exception {
        // Rows carry six readings instead of 36 reflectances, as the length check below shows.
        String database = "XAMS.DATABASE\nVERSION\t1\nKEY_NAMES\tDisplayName\n#\nBEGIN_DATA\n"
                + "Red\t41.2\t0\t21.3\t0\t1.9\t0\tred\n"
                + "Green\t35.8\t0\t71.5\t0\t11.9\t0\tgreen\n"
                + "Blue\t18.0\t0\t7.2\t0\t95.0\t0\tblue\nEND_DATA\n";
        CEFactory.getInstance().setVendorDatabase(context, writeDatabase("sensors", database, true), 3);
        assertEquals(0, errors.size());
        assertEquals(6, CEFactory.getInstance().getVendorColorByName("Blue").getSpectralColorValue().getCoordinates().length);

        // Green is closest in each non-zero column (1.8, 3.5 and 0.1 off); Red is nearer than Blue
        // in all three.
        CEExtractedColor reading = new CEExtractedColor(new CESpectralColor(new double[]{34, 0, 68, 0, 12, 0}));
        assertEquals(Arrays.asList("Green", "Red", "Blue"), names(CEFactory.getInstance().getMatchedColorsInVendorReference(reading, 3)));
    }

    @Test
    public void labListDatabaseKeepsTheIlluminantsAndMatchesNearestFirst() throws Exception {
        // No header: each row is a name and two Lab triples with optional trailing text; the
        // second triple is the D65 one read back below.
        String database = "Sky\t60\t-5\t-30\t61\t-6\t-31\tsky blue\n"
                + "Leaf\t50\t-40\t30\t51\t-41\t31\n"
                + "Rose\t55\t50\t10\t56\t51\t11\n";
        CEFactory.getInstance().setVendorDatabase(context, writeDatabase("labs", database, true), 2);
        assertEquals(0, errors.size());

        CEVendorColor sky = CEFactory.getInstance().getVendorColorByName("Sky");
        CELabColor skyD65 = sky.getProtectedLabColorValue(CEIlluminantType.D65);
        assertEquals(CEIlluminantType.D65, skyD65.getIlluminantType());
        assertEquals(61, skyD65.getL(), 0);
        // Lab 61, -6, -31 (D65) is sRGB 91, 153, 201
        assertEquals(91, Color.red(sky.getAndroidColor()), 1);
        assertEquals(153, Color.green(sky.getAndroidColor()), 1);
        assertEquals(201, Color.blue(sky.getAndroidColor()), 1);

        // Closest to Rose (56, 51, 11 under D65).
        ArrayList<CELabColor> measured = new ArrayList<>(Arrays.asList(new CELabColor(52, 48, 12, CEIlluminantType.D65),
                new CELabColor(53, 49, 11, CEIlluminantType.A), new CELabColor(52, 48, 12, CEIlluminantType.D50)));
        ArrayList<CEVendorColor> matches = CEFactory.getInstance().getMatchedColorsInVendorReference(new CEExtractedColor(measured, measured), 2);
        assertEquals(Arrays.asList("Rose", "Sky"), names(matches));
    }

    @Test
    public void missingAndUnreadableDatabasesAreReported() throws Exception {
        // Failures go to onError instead of being thrown; each call adds one entry.
        CEFactory.getInstance().setVendorDatabase(context, new File(folder.getRoot(), "absent").getPath());
        // An unknown header key makes the content invalid.
        CEFactory.getInstance().setVendorDatabase(context, writeDatabase("broken", "COLOREYE.DATABASE\nNOT_A_KEY\t1\n#\n", true));
        CEFactory.getInstance().setVendorDatabase(context, writeDatabase("maker", "Sky\t60\t-5\t-30\t61\t-6\t-31\n", false));
        assertEquals(3, errors.size());
        assertEquals(CEExceptionType.VENDOR_DATABASE_FILE_NOT_FOUND, errors.get(0).getExceptionType());
        assertEquals(CEExceptionType.INVALID_VENDOR_DATABASE_FILE_CONTENT, errors.get(1).getExceptionType());
        // the maker's version-1 scheme needs the maker's key, which the stand-in does not have
        assertEquals(CEExceptionType.INVALID_VENDOR_DATABASE_FILE_CONTENT, errors.get(2).getExceptionType());
        // An unknown name gives null rather than throwing.
        assertNull(CEFactory.getInstance().getVendorColorByName("Nothing loaded"));
    }
}
