package com.fendador.coloreyesdk;

import static org.junit.Assert.assertEquals;

import com.fendador.ucpsdk.CloudDeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CloudJsonParserTest {
    @Test
    public void aFileListingKeepsTheFirstOfSeveralFiles() throws Exception {
        String listing = "{\"data\":[{\"name\":\"first.json\",\"id\":\"1\",\"version\":4},{\"name\":\"second.json\",\"id\":\"2\",\"version\":5}]}";
        // The result lands in the CloudDeviceData singleton, not in a return value, so it outlives
        // this test.
        new CloudJsonParser().readCloudFileInfoFromJsonStream(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(listing.getBytes(StandardCharsets.UTF_8)));
        // 4 is the first entry's version; 5 would mean the second entry was kept.
        assertEquals(4, CloudDeviceData.getInstance().mFileVersion);
    }
}
