/*
 * Writes each store entry's CD_ID and diagnostics as a CSV line into diagnostics.txt in the
 * working directory, replacing any earlier file. The header comes from the first entry, so an
 * empty store leaves an empty file.
 */
package beldetia.jchem.db.index.util;

import beldetia.jchem.db.index.DiagnosticsData;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.IMolIndexStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class DiagnosticsDumper {
    public static void dumpDiagnosticsIntoFile(IMolIndexStore store) {
        try {
            PrintStream printStream = new PrintStream(new File("diagnostics.txt"));
            try {
                for (int i = 0; i < store.getSize(); i++) {
                    IMolIndexEntry entry = store.get(i);
                    // The header names the columns of the first entry's diagnostics.
                    if (i == 0)
                        printHeader(printStream, entry.getDiagnostics());
                    printStream.println(entry.getCDID() + ", " + entry.getDiagnostics());
                }
            } finally {
                // Closed in finally so the file is released even if reading an entry fails.
                printStream.close();
            }
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is only reported on standard error, and nothing is
            // rethrown.
            e.printStackTrace();
        }
    }

    private static void printHeader(PrintStream stream, DiagnosticsData data) {
        stream.println("CD_ID, " + data.getCSVColumnNames());
    }
}
