/*
 * Unit tests of two MapUtils helpers without Robolectric: reading a zip stream's entry as text,
 * and naming compass sectors from bearings.
 */
package com.evtavik.evtavik_map;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class MapUtilsTest {

    @Test
    public void zipStreamGivesItsEntrysText() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("points.json"));
            // The Cyrillic tail makes the check depend on the bytes being read back as UTF-8.
            zip.write("[{\"n\":34.36,\"t\":61.78}] точки".getBytes("UTF-8"));
        }
        assertEquals("[{\"n\":34.36,\"t\":61.78}] точки",
                MapUtils.convertZipStreamToString(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void compassSectorsAroundNorth() {
        assertEquals("север", MapUtils.ChastSveta(10));
        assertEquals("северо восток", MapUtils.ChastSveta(30));
        // Bearings either side of 0 both fall in the north sector; 350 gives the capitalised form.
        assertEquals("Север", MapUtils.ChastSveta(350));
    }
}
