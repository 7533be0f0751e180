/*
 * Copies one stream into another in fixed chunks and closes both, also when reading or writing
 * throws.
 */
package com.obtenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier
{
    private StreamCopier()
    {
    }

    /**
     * Copies the whole input to the output, then closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Reads at most 4096 bytes at a time; the loop ends only when read returns -1 at the
            // end of the stream.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while (-1 != (bytesRead = in.read(buffer)))
                out.write(buffer, 0, bytesRead);
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
