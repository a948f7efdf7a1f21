/*
 * Stand-in for the ESC/POS printer library (not served by any registry): only the members the
 * xdmapi code calls. There is no printing hardware here; each formatted text is appended to the
 * file named by the system property "escposprinter.output" (default: escposprinter-output.txt in
 * java.io.tmpdir), where a test can read it.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class EscPosPrinter {

    public EscPosPrinter printFormattedText(String text)
            throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        File output = new File(System.getProperty("escposprinter.output",
                new File(System.getProperty("java.io.tmpdir"), "escposprinter-output.txt").getPath()));
        try (OutputStream stream = new FileOutputStream(output, true)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.write('\n');
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to write the print output: " + e.getMessage());
        }
        return this;
    }
}
