/*
 * Wraps an input stream and writes each byte read into each listed output stream, swallowing
 * whatever those outputs throw so reading continues. A null source becomes GxUtil.DUMMY_IN and a
 * null array gives no outputs. The single-byte read closes the outputs at end of stream, and close
 * shuts the source before them.
 */
package org.tmatesoft.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxTeeInputStream extends FilterInputStream {

    private final List<OutputStream> tees = new ArrayList<>();

    public GxTeeInputStream(@Nullable InputStream in, @Nullable OutputStream... tees) {
        super(in == null ? GxUtil.DUMMY_IN : in);
        for (int i = 0; tees != null && i < tees.length; i++) {
            this.tees.add(tees[i]);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int read() throws IOException {
        int ch = super.read();
        for (OutputStream os : tees) {
            try {
                if (ch >= 0) {
                    os.write(ch);
                } else {
                    os.close();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        return ch;
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        int l = super.read(b, off, len);
        // Only a positive count is copied, and end of stream here leaves outputs open;
        // FilterInputStream.read(byte[]) also lands in this method.
        if (l > 0) {
            for (OutputStream os : tees) {
                try {
                    os.write(b, off, l);
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
        return l;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void close() throws IOException {
        super.close();
        for (OutputStream os : tees) {
            try {
                os.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }
}
