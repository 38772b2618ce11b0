/*
 * Stand-in support shared by the printer stand-ins: the paper of one printer. Everything printed
 * is kept in memory (read with text()) and appended to the file named by the system property
 * printer.file, by default printer-output.txt in the working directory, where the person running
 * can read it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class PaperRoll {

    /** The system property naming the file the printed bytes are appended to. */
    public static final String PROPERTY = "printer.file";

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Charset charset;

    /** charset is the one the printer decodes its text bytes with. */
    public PaperRoll(String charset) {
        this.charset = Charset.forName(charset);
    }

    public synchronized void print(byte[] data, int offset, int length) {
        printed.write(data, offset, length);
        try (OutputStream out = new FileOutputStream(System.getProperty(PROPERTY, "printer-output.txt"), true)) {
            out.write(data, offset, length);
        } catch (IOException e) {
            System.err.println("printer stand-in: cannot write " + System.getProperty(PROPERTY, "printer-output.txt") + ": " + e);
        }
    }

    public void print(String text) {
        byte[] b = text.getBytes(charset);
        print(b, 0, b.length);
    }

    /** Everything printed so far on this roll. */
    public synchronized String text() {
        return new String(printed.toByteArray(), charset);
    }
}
