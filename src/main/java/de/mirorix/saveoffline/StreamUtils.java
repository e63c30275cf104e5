package de.mirorix.saveoffline;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sammlung von Hilfsmethoden, Konstanten, um mit Eingabe- und Ausgabestreams zu arbeiten
 */
public abstract class StreamUtils {

    /**
     * 8 KiB copy buffer.
     */
    public final static int IO_BUFFER_SIZE = 8*1024;

    /**
     * Kopiert den Inhalt des Eingabestreams in den Ausgabestream
     * @param in Eingabestream
     * @param out Ausgabestream
     * @return Anzahl kopierter Bytes
     */
    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        // The stream is read to its end; neither stream is closed or flushed here, that is left to
        // the caller.
        long len = 0;
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
            len += read;
        }
        return len;
    }

    /**
     * Versucht einen Stream zu schliessen
     * @param is Zu schließender Stream
     */
    public static void closeStream(final Closeable is){
        // Null is accepted and ignored. A failing close is only printed, never rethrown.
        if(is != null){
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
