/*
 * Exercises the status observers that receive incident reports. Each test gets a set of incidents,
 * either from an observer or from a proxy that the proxy factory builds around an observer. It
 * calls report on those incidents and then checks what the observer kept, logged or counted. The
 * last test runs a real search on four threads against a test table and checks that reports reach
 * a deliberately slow observer without overlapping.
 */
package beldetia.jchem.db.status;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.TestDatabase;
import beldetia.jchem.db.status.impl.IncidentsProxyFactory;
import beldetia.jchem.db.status.incident.Incident;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.jchem.db.status.observers.CounterObserver;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.jchem.db.status.observers.LogObserver;
import beldetia.jchem.db.status.observers.PositiveScreenCounterObserver;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StatusObserversTest {

    @Test
    void jcsObserverCollectsEachKindOfIncident() {
        JCSObserver observer = new JCSObserver();
        JCSIncidents incidents = observer.getIncidentsSet();
        SQLException cause = new SQLException("gone");

        incidents.getScreenedPositiveIncident().report(1, 0);
        incidents.getScreenedPositiveIncident().report(2, 1);
        incidents.getStructureLoadErrorIncident().report(5, cause);
        incidents.getQueryInitErrorIncident().report("C1CC", cause);
        incidents.getQueryInitErrorIncident().report("CCC", cause);
        // With null in the third place, the stored error reports that no index was available, as
        // asserted below.
        incidents.getQTCErrorIncident().report("CCO", 7, null, cause);
        incidents.getDatabaseErrorIncident().report("lost connection", cause);
        incidents.getUnexpectedExceptionIncident().report(cause);

        // Two positive screens give 2 here, but they are not errors. The error count below is
        // therefore 1 load + 2 query init + 1 QTC + 1 database + 1 unexpected = 6.
        assertEquals(2, observer.getPositiveScreenCount());
        assertEquals(5, observer.getStoredStructurLoadError(0).getCDID());
        // Of the two query init errors, the one returned is the first reported.
        assertEquals("C1CC", observer.getFirstQInitError().getQueryAsString());
        assertEquals(7, observer.getStoredQTError(0).getCDID());
        assertFalse(observer.getStoredQTError(0).isIndexAvailable());
        assertEquals("lost connection", observer.getStoredDBError(0).getMessage());
        assertSame(cause, observer.getStoredUnexpectedError(0));
        // every error counts by severity, the second query init error too
        assertEquals(6, observer.getReportedErrorCount());
        // The detailed text pads the CD_ID value with spaces, unlike the single space in the log
        // message checked in the next test.
        assertTrue(observer.toString(true).contains("CD_ID:     5"));
    }

    @Test
    void logObserverLogsOnlyWhatTheLogEnables() {
        List<String> logged = new ArrayList<>();
        // SimpleLog checks the level before it calls log, so overriding log captures only the
        // messages it would write to standard error. Each is captured as level, message and
        // throwable joined by spaces.
        SimpleLog log = new SimpleLog("test") {
            @Override
            protected void log(int type, Object message, Throwable t) {
                logged.add(type + " " + message + " " + t);
            }
        };
        // At the error level the positive screen report is dropped while the structure load error
        // is kept, which is why exactly one line is expected.
        log.setLevel(SimpleLog.LOG_LEVEL_ERROR);
        JCSIncidents incidents = new LogObserver<>(log, JCSIncidents.class).getIncidentsSet();

        incidents.getScreenedPositiveIncident().report(1, 0);
        incidents.getStructureLoadErrorIncident().report(5, new SQLException("gone"));

        assertEquals(1, logged.size());
        assertTrue(logged.get(0).startsWith(SimpleLog.LOG_LEVEL_ERROR + " "));
        assertTrue(logged.get(0).contains("CD_ID: 5"));
        // The cause is passed on as the throwable, so its toString ends the captured line.
        assertTrue(logged.get(0).endsWith("java.sql.SQLException: gone"));
        assertThrows(IllegalArgumentException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                // A null log is rejected when the observer is constructed.
                new LogObserver<>(null, JCSIncidents.class);
            }
        });
    }

    @Test
    void countersCountBySeverityAndPositiveScreens() {
        IncidentsProxyFactory<JCSIncidents> factory = new IncidentsProxyFactory<>();
        CounterObserver counter = new CounterObserver();
        JCSIncidents incidents = factory.createIncidentsProxy(JCSIncidents.class, counter);
        incidents.getScreenedPositiveIncident().report(1, 0);
        incidents.getUnexpectedExceptionIncident().report(new IllegalStateException());
        // Both reports count at TRACE, but only the unexpected exception counts at ERROR. A count
        // for a severity therefore includes reports of higher severities.
        assertEquals(2, counter.getReportedCount(Severity.TRACE));
        assertEquals(1, counter.getReportedCount(Severity.ERROR));
        assertFalse(counter.isReported(Severity.FATAL));

        // The factory takes the existing incidents set, and the observer it creates is then
        // wrapped in a proxy of its own. Only reports made through that new proxy reach it.
        PositiveScreenCounterObserver positives = (PositiveScreenCounterObserver)
                PositiveScreenCounterObserver.getFactory().createObserver(incidents);
        JCSIncidents counted = factory.createIncidentsProxy(JCSIncidents.class, positives);
        counted.getScreenedPositiveIncident().report(1, 0);
        counted.getScreenedPositiveIncident().report(2, 1);
        // The exception report leaves the positive screen count at 2.
        counted.getUnexpectedExceptionIncident().report(new IllegalStateException());
        assertEquals(2, positives.getPositiveScreenCount());
    }

    @Test
    void aSearchOnSeveralThreadsReportsToTheObserverOneAtATime() throws Exception {
        // Twenty chains of 1 to 20 carbons, so a one-carbon query is expected to screen all 20.
        String[] chains = new String[20];
        for (int i = 0; i < chains.length; i++) {
            chains[i] = "C".repeat(i + 1);
        }
        ConnectionHandler conh = TestDatabase.table("MT", 0, chains);
        // a pause between reading and writing the count: a report that overlaps another loses one
        final int[] count = new int[1];
        final StatusObserver slow = new StatusObserver() {
            @Override
            public boolean isEnabled(Incident incident) {
                return true;
            }

            @Override
            public void report(Incident incident) {
                int seen = count[0];
                try {
                    // The sleep widens the gap between reading and writing the count, so two
                    // overlapping reports would very likely lose one increment.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared, so the
                    // calling thread can still see it.
                    Thread.currentThread().interrupt();
                }
                count[0] = seen + 1;
            }

            @Override
            public void report(Incident incident, Throwable cause) {
                report(incident);
            }
        };
        JChemSearch search = new JChemSearch(new IncidentsObserver<JCSIncidents>() {
            @Override
            public JCSIncidents getIncidentsSet() {
                // Each call builds a new proxy, but every one of them forwards to the same slow
                // observer and its single count.
                return new IncidentsProxyFactory<JCSIncidents>().createIncidentsProxy(JCSIncidents.class, slow);
            }
        });
        search.setConnectionHandler(conh);
        search.setStructureTable("MT");
        search.setSearchOptions(new JChemSearchOptions(1));
        search.setQueryStructure("C");
        // Four threads screen in parallel, so the count of 20 below is expected only if their
        // reports reach the observer one after another.
        search.setNumberOfProcessingThreads(4);
        search.run();
        assertEquals(20, search.getScreenedCount());
        // The count equals the 20 screened structures above.
        assertEquals(20, count[0]);
        conh.close();
    }
}
