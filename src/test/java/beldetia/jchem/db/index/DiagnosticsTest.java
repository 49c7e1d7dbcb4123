/*
 * Checks two ways of managing the database over JMX on the platform MBean server. The first test
 * reads and writes the diagnostics switch of the configuration singleton, both through the server
 * and through the object itself. The second fills a two-entry index store, reads its size as an
 * MBean attribute and invokes an operation that dumps each entry's diagnostics into a text file.
 * It then reads that file back.
 */
package beldetia.jchem.db.index;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.db.config.JChemConfiguration;
import beldetia.jchem.db.jmx.MBeanManager;
import beldetia.jchem.db.model.Fingerprint;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class DiagnosticsTest {

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Test
    void diagnosticsModeIsSetThroughTheMBeanServer() throws Exception {
        JChemConfiguration configuration = JChemConfiguration.getInstance();
        ObjectName name = MBeanManager.getObjectName(JChemConfiguration.class);
        server.setAttribute(name, new Attribute("DiagnosticsMode", true));
        assertTrue(configuration.getDiagnosticsMode());
        // Writing through the object and reading through the server shows that both paths reach
        // the same state. It also turns the shared singleton's mode off again.
        configuration.setDiagnosticsMode(false);
        assertEquals(false, server.getAttribute(name, "DiagnosticsMode"));
    }

    @Test
    void storeKeepsEntriesAndDumpsTheirDiagnostics() throws Exception {
        MolIndexNIOStore store = new MolIndexNIOStore(2, true);
        for (int i = 0; i < 2; i++) {
            IMolIndexEntry entry = store.createEntry(i);
            entry.setCDID(10 + i);
            entry.setSmiles("c1ccccc1O".getBytes(StandardCharsets.US_ASCII));
            entry.setFingerprint(Fingerprint.fromIntArray(new int[] { 5, 9 }));
            // The expected dump rows match the gaps between the three times: 130 - 100 = 30 and
            // 180 - 130 = 50 for the first entry, and 31 and 49 for the second.
            entry.getDiagnostics().searchTimes(100, 130 + i, 180);
        }
        assertEquals("c1ccccc1O", new String(store.get(1).getSmiles(), StandardCharsets.US_ASCII));
        assertArrayEquals(new int[] { 5, 9 }, store.get(0).getFingerprint().asArray());
        assertTrue(store.getSizeInBytes() > 0);

        ObjectName name = MBeanManager.getObjectName(MolIndexNIOStore.class);
        assertEquals(2, server.getAttribute(name, "Size"));
        File dump = new File("diagnostics.txt");
        try {
            // The operation takes no arguments, so both the parameter array and the signature
            // array are null. The file is written to the working directory as diagnostics.txt.
            server.invoke(name, "dumpDiagnosticsIntoFile", null, null);
            List<String> lines = Files.readAllLines(dump.toPath());
            assertEquals(List.of("CD_ID, importTime,searchTime,count", "10, 30, 50, 1", "11, 31, 49, 1"), lines);
        } finally {
            // Deleted in finally, so a failing assertion does not leave the file behind for later
            // runs.
            dump.delete();
        }
    }
}
