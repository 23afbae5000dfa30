/*
 * Copies one stream to another through a 16 KB buffer, writing only the bytes each read returned,
 * until read gives -1.
 */
package com.nordelin.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {
    /**
     * Copies the rest of the input to the output; neither is closed.
     */
    public static void copyContent(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
