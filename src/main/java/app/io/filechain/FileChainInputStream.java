/*
 * Presents a sequence of files as one input stream while keeping only one file open at a time.
 * openNextFile closes the current file and opens the next one from the enumeration, wrapped in
 * Sentry's file instrumentation. Both read methods call it whenever the current file is exhausted,
 * and a null current marks the end of the stream. The constructor opens the first file, so a
 * missing first file fails at construction.
 */
package app.io.filechain;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Reads the given files one after another as a single stream.
 */
public final class FileChainInputStream extends InputStream {
    public FileChainInputStream(Enumeration files) throws IOException {
        this.files = files;
        openNextFile();
    }

    /**
     * Elements are cast to File only when reached, so an element of another type fails at that
     * point with ClassCastException.
     */
    private final Enumeration files;
    private InputStream current;

    final void openNextFile() throws IOException {
        InputStream previous = this.current;
        if (previous != null) {
            previous.close();
        }
        if (this.files.hasMoreElements()) {
            File file = (File) this.files.nextElement();
            FileInputStream inputStream = new FileInputStream(file);
            this.current = SentryFileInputStream.Factory.create(inputStream, file);
            return;
        }
        // With no files left, current becomes null and every later read returns -1.
        this.current = null;
    }

    @Override
    public final void close() throws IOException {
        super.close();
        // Closing releases only the open file; enumeration entries not yet reached are never
        // opened.
        InputStream inputStream = this.current;
        if (inputStream != null) {
            inputStream.close();
            this.current = null;
        }
    }

    @Override
    public final int read() throws IOException {
        // The loop skips empty files: files of 2, 0 and 1 bytes yield three bytes in turn, then
        // -1.
        while (true) {
            InputStream inputStream = this.current;
            if (inputStream == null) {
                return -1;
            }
            int b = inputStream.read();
            if (b != -1) {
                return b;
            }
            this.openNextFile();
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.current == null) {
            return -1;
        }
        Objects.requireNonNull(buffer);
        // Bounds are checked as InputStream.read requires, but only while a file is open; at the
        // end of the stream -1 is returned first.
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        // A single call returns bytes from only one file, so a read can come back short at a file
        // boundary even when more files follow.
        do {
            int count = this.current.read(buffer, offset, length);
            if (count > 0) {
                return count;
            }
            this.openNextFile();
        } while (this.current != null);
        return -1;
    }
}
