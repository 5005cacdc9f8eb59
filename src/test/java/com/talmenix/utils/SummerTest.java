/*
 * Checks Summer's checksums for a file, a missing file and plain strings against fixed expected
 * values.
 */
package com.talmenix.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SummerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileSumKeepsLeadingZero() throws IOException {
        File file = tmp.newFile("test.txt");
        Files.writeString(file.toPath(), "test");
        // The expected sum begins with a 0 digit, so a result that drops leading zeros would fail;
        // the file name follows after one space.
        assertEquals("098f6bcd4621d373cade4e832627b4f6 test.txt", Summer.getSum(file));
    }

    @Test
    public void missingFileGivesEmptySum() {
        // A missing file gives an empty string instead of an exception.
        assertEquals("", Summer.getSum(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void stringSums() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Summer.getAsciiSum("a"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Summer.getAsciiSum("abc"));
    }
}
