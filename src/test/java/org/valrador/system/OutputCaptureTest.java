/*
 * Checks that OutputCapture, run over the two-line input "a\nb\n" with true, yields each line
 * numbered and right-aligned, and that toString gives identical text when called twice.
 */
package org.valrador.system;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class OutputCaptureTest {

    @Test
    public void everyReadOfACaptureGivesTheSameText() {
        OutputCapture capture = new OutputCapture(new ByteArrayInputStream("a\nb\n".getBytes()), true);
        capture.run();
        assertEquals(String.format("  1: a%n  2: b%n"), capture.toString());
        assertEquals(String.format("  1: a%n  2: b%n"), capture.toString());
    }
}
