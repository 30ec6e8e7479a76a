/*
 * Collects output in a main buffer plus extra footer buffers, each keyed by an integer priority,
 * so text meant for the end can be written at any point. Plain write calls go to the main buffer.
 * getFooterWriter hands out one buffer per priority. flush and toString append the footer text
 * after the main text, in ascending priority order.
 */
package com.garberio.pebble;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * A BlockStringWriter is NOT thread safe!
 */
public class BlockStringWriter extends Writer {

    private StringWriter coreWriter;
    /**
     * A TreeMap keeps priorities sorted, so footers for priorities 5 and -1 are emitted as -1
     * first, then 5.
     */
    private Map<Integer, StringWriter> footerWriters;

    public BlockStringWriter() {
        super();
        coreWriter = new StringWriter();
        footerWriters = new TreeMap<Integer, StringWriter>();
    }

    public BlockStringWriter(Object lock) {
        super(lock);
        coreWriter = new StringWriter();
        footerWriters = new TreeMap<Integer, StringWriter>();
    }

    /* (non-Javadoc)
     * @see java.io.Writer#write(char[], int, int)
     */
    @Override
    public void write(char cbuf[], int off, int len) throws IOException {
        synchronized (lock) {
            coreWriter.write(cbuf, off, len);
        }
    }

    /**
     * Repeated calls with the same priority return the same buffer, so separate writes to that
     * priority accumulate in one footer.
     */
    public Writer getFooterWriter(int priority) {
        synchronized (lock) {
            StringWriter writer = footerWriters.get(priority);
            if (writer == null) {
                writer = new StringWriter();
                footerWriters.put(priority, writer);
            }
            return writer;
        }
    }

    /* (non-Javadoc)
     * @see java.io.Writer#flush()
     */
    @Override
    public void flush() throws IOException {
        coreWriter.flush();
        // Moves each footer's text into the main buffer, in sorted priority order.
        for (StringWriter writer : footerWriters.values()) {
            coreWriter.write(writer.toString());
            writer.flush();
        }
        // Clearing the footers stops a second flush from appending the same footer text again;
        // footers requested later start with empty buffers.
        footerWriters.clear();
    }

    /* (non-Javadoc)
     * @see java.io.Writer#close()
     */
    @Override
    public void close() throws IOException {
        coreWriter.close();
        for (StringWriter writer : footerWriters.values()) {
            writer.close();
        }
    }

    @Override
    public String toString() {
        // Builds the combined text without changing any buffer, unlike flush.
        StringWriter toStr = new StringWriter();
        toStr.write(coreWriter.toString());
        for (StringWriter writer : footerWriters.values()) {
            toStr.write(writer.toString());
        }
        return toStr.toString();
    }
}
