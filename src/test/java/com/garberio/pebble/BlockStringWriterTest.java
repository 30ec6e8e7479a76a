/*
 * Pins down how the writer orders text: footers, keyed by priority, follow the main text in
 * ascending priority, whatever order they were written in.
 */
package com.garberio.pebble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

public class BlockStringWriterTest
{
    @Test
    public void footersFollowTheTextInPriorityOrder() throws Exception
    {
        BlockStringWriter writer = new BlockStringWriter();
        writer.getFooterWriter(2).write("B2");
        writer.write("top");
        writer.getFooterWriter(1).write("B1");
        // Asking twice for priority 2 gives one writer, and toString leaves the footers in place.
        assertSame(writer.getFooterWriter(2), writer.getFooterWriter(2));
        assertEquals("topB1B2", writer.toString());
        assertEquals("topB1B2", writer.toString());
    }

    @Test
    public void flushMovesFootersOnce() throws Exception
    {
        BlockStringWriter writer = new BlockStringWriter();
        writer.write("top");
        writer.getFooterWriter(1).write("B1");
        writer.flush();
        writer.write("+");
        // The second flush finds no footer content left, so B1 is not repeated after the plus
        // sign.
        writer.flush();
        assertEquals("topB1+", writer.toString());
    }
}
