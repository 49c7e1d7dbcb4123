package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.Severity;
import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.impl.IncidentsProxyFactory;
import beldetia.jchem.db.status.incident.Incident;
import beldetia.jchem.db.status.incident.impl.SimpleCDIDErrorIncident;
import beldetia.jchem.db.status.incident.impl.SimpleExceptionMsgIncident;
import beldetia.jchem.db.status.incident.impl.SimpleIncident;
import beldetia.jchem.db.status.incident.impl.SimpleQEIncident;
import beldetia.jchem.db.status.incident.impl.SimpleQTEIncident;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A JChem DB incident collector for the JChem Search incident set, only.<br>
 * It counts more kind of incidents separately then {@link CounterObserver} and
 * stores details of some of them.<br>
 * The number of stored details may be configured for some categories during the
 * constructor.
 *
 * 
 * @see CounterObserver
 */
public class JCSObserver implements StatusObserver, IncidentsObserver<JCSIncidents> {

	/**
	 * Built with this observer as its target and handed out by getIncidentsSet().
	 */
	private final JCSIncidents incidents;

	/**
	 * Counts every incident by severity, whatever its category. It backs isErrorReported() and
	 * getReportedErrorCount().
	 */
	private final CounterObserver counter;

	// Incident message IDs:
	private final String idPosScr;

	private final String idQinitError;

	private final String idQTCompError;

	private final String idException;

	private final String idDBError;

	private final String idStructLoadErr;

	private int positivelyScreeneds = 0;

	/**
	 * Only QT errors whose query string is shorter than this are stored.
	 */
	private int moreChars;

	private boolean qInitEOccured = false;

	/**
	 * Holds only the first query init error; it stays null until qInitEOccured is set.
	 */
	private QE firstQInitError = null;

	/**
	 * report() only checks whether this is positive. Zero or negative turns off storing of QT
	 * errors, but they are still counted.
	 */
	private int moreQTE;

	private int qtErrorCount = 0;

	private List<QTE> qtErrors = new ArrayList<QTE>();

	/**
	 * report() only checks whether this is positive. Zero or negative turns off storing of DB
	 * errors, but they are still counted.
	 */
	private int moreDBECount;

	private int dbErrorCount = 0;

	private Vector<EM> dbErrors = new Vector<EM>();

	/**
	 * Remaining storage budget, shared by unexpected exceptions and structure load errors. It goes
	 * down by one per stored item of either kind.
	 */
	private int moreECount;

	private int unexpectedErrorCount = 0;

	private Vector<Exception> unexpectedErrors = new Vector<Exception>();

	private int structLoadErrorCount = 0;

	private List<IDE> structureLoadErrors = new ArrayList<IDE>();

	/**
	 * Counter/collector for errors of JChem Search tasks in interval
	 * <code>[0,(mem. per error*moreECount)]</code> bytes of memory.
	 * 
	 * @param moreQTE
	 *            maximal amount of Query-Target compare errors to be stored,
	 *            negative means the same as <code>0</code>
	 * @param moreQTEChars
	 *            store only errors with Query SMILES shorter than this one
	 * @param moreDBECount
	 *            maximal amount of DB errors to be stored, negative means the
	 *            same as <code>0</code>
	 * @param moreECount
	 *            maximal amount of unexpected exception to be stored, negative
	 *            means the same as <code>0</code>
	 */
	private JCSObserver(final int moreQTE, final int moreQTEChars, final int moreDBECount, final int moreECount) {
		IncidentsProxyFactory<JCSIncidents> proxyFactory = new IncidentsProxyFactory<JCSIncidents>();
		incidents = proxyFactory.createIncidentsProxy(JCSIncidents.class, this);

		counter = new CounterObserver();
		
		// Recognizing messages:
		idPosScr = incidents.getScreenedPositiveIncident().getID();
		// IDs are read once from sample incidents so report() can dispatch by string comparison.
		// This needs the incidents proxy assigned first.
		idQinitError = incidents.getQueryInitErrorIncident().getID();
		idQTCompError = incidents.getQTCErrorIncident().getID();
		idException = incidents.getUnexpectedExceptionIncident().getID();
		idDBError = incidents.getDatabaseErrorIncident().getID();
		idStructLoadErr = incidents.getStructureLoadErrorIncident().getID();
		
		this.moreQTE = moreQTE;
		this.moreChars = moreQTEChars;
		this.moreDBECount = moreDBECount;
		this.moreECount = moreECount;
	}

	/**
	 * Store all the errors.
	 */
	public JCSObserver() {
		// Integer.MAX_VALUE for every limit, including the query-length limit, so storage is
		// limited only by the shared budget of about 2.1 billion items.
		this(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE);
	}


	public int getPositiveScreenCount() {
		return positivelyScreeneds;
	}

	public boolean isQInitErrorOccured() {
		return qInitEOccured;
	}

	/**
	 * Returns the details of the first error from query initialization.
	 * 
	 * @throws IllegalStateException
	 *             if no query init error occured
	 */
	public QE getFirstQInitError() throws IllegalStateException {
		// Checked because firstQInitError is null until the first query init error is reported.
		if (!isQInitErrorOccured()) {
			throw new IllegalStateException("No query init error occured");
		}
		return firstQInitError;
	}

	public int getReportedQTErrorCount() {
		return qtErrorCount;
	}

	public int getStoredQTErrorCount() {
		return qtErrors.size();
	}

	/**
	 * Returns the details of the index-th stored error.
	 * 
	 * @param index
	 *            of the error to be returned
	 */
	public QTE getStoredQTError(final int index) {
		// Valid indexes are 0 to getStoredQTErrorCount() - 1; any other index makes List.get throw
		// IndexOutOfBoundsException.
		return qtErrors.get(index);
	}

	public int getReportedDBErrorCount() {
		return dbErrorCount;
	}

	public int getStoredDBErrorCount() {
		return dbErrors.size();
	}

	/**
	 * Returns the details of the index-th stored error.
	 * 
	 * @param index
	 *            of the error to be returned
	 */
	public EM getStoredDBError(final int index) {
		return dbErrors.get(index);
	}

	public int getReportedUnexpectedErrorCount() {
		return unexpectedErrorCount;
	}

	public int getStoredUnexpectedErrorCount() {
		return unexpectedErrors.size();
	}

	/**
	 * Returns the details of the index-th stored error.
	 * 
	 * @param index
	 *            of the error to be returned
	 */
	public Exception getStoredUnexpectedError(final int index) {
		return unexpectedErrors.get(index);
	}

	public int getReportedStructureLoadErrorCount() {
		return structLoadErrorCount;
	}

	public int getStoredStructureLoadErrorCount() {
		return structureLoadErrors.size();
	}

	/**
	 * Returns the details of the index-th stored error.
	 * 
	 * @param index
	 *            of the error detail to be returned
	 */
	public IDE getStoredStructurLoadError(final int index) {
		return structureLoadErrors.get(index);
	}

	/**
	 * Returns a short report about all the details.
	 * 
	 * @param fullDetails
	 *            whether to enlist all the details
	 */
	public String toString(final boolean fullDetails) {
		// false gives verbosity 0, counts only. true gives Integer.MAX_VALUE, which behaves like 2
		// because only > 0 and > 1 are tested.
		return toString(fullDetails ? Integer.MAX_VALUE : 0);
	}

	/**
	 * Returns a report about the details,
	 * 
	 * @param verbosity
	 *            if 0, then only the counts will be printed, if 1 then 150
	 *            character long messages (message body big cut if needed) of
	 *            all the details, if 2 then also stack traces will be printed.
	 */
	public String toString(final int verbosity) {
		// A section appears only when its reported count is above zero, and positive screens are
		// never listed. With nothing reported the result is an empty string.
		StringBuilder ret = new StringBuilder();
		if (isQInitErrorOccured()) {
			ret.append("Query init error occured");
			ret.append('\n');
			if (verbosity > 0) {
				ret.append("  Query:     ");
				ret.append(SimpleIncident.toString(getFirstQInitError()
						.getQueryAsString(), 150));
				ret.append('\n');
				ret.append("  Exception: ");
				ret.append(getFirstQInitError().getException().toString());
				ret.append('\n');
			}
			if (verbosity > 1) {
				ret.append("    ");
				ret.append(SimpleIncident
						.exceptionToString(getFirstQInitError().getException()));
			}
		}
		
		// Rule appended after each error heading. It is cut by one character per extra index digit
		// so the lines end level: index 7 keeps all of it, index 12 loses one character.
		String sep = "------------------------------------------------------------------------------------------------------------";
		if (getReportedStructureLoadErrorCount() > 0) {
			ret.append("Structure load errors: ").append(
					getReportedStructureLoadErrorCount()).append('\n');
			if (verbosity > 0) {
				for (int i = 0; i < getStoredStructureLoadErrorCount(); i++) {
					String indexText = Integer.toString(i);

					ret
							.append(" Error ")
							.append(indexText)
							.append(": ")
							.append(sep.substring(indexText.length() - 1))
							.append('\n');

					IDE ide = getStoredStructurLoadError(i);
					ret.append("  CD_ID:     ");
					ret.append(ide.getCDID());
					ret.append('\n');
					ret.append("  Exception: ");
					ret.append(ide.getException().toString());
					ret.append('\n');
					if (verbosity > 1) {
						ret.append("    ");
						ret.append(SimpleIncident.exceptionToString(ide
								.getException()));
					}
				}

				// Stored can fall short of reported because of the limits. For example, 10
				// reported and 4 stored prints "... 6 more".
				if (getStoredStructureLoadErrorCount() < getReportedStructureLoadErrorCount()) {
					ret
							.append("  ... ")
							.append(
									getReportedStructureLoadErrorCount()
											- getStoredStructureLoadErrorCount())
							.append(" more\n");
				}
			}
		}
		if (getReportedQTErrorCount() > 0) {
			ret.append("Query-Target comparison errors: ").append(
					getReportedQTErrorCount()).append('\n');
			if (verbosity > 0) {
				for (int i = 0; i < getStoredQTErrorCount(); i++) {
					String indexText = Integer.toString(i);

					ret
							.append(" Error ")
							.append(indexText)
							.append(": ")
							.append(sep.substring(indexText.length() - 1))
							.append('\n');

					QTE qte = getStoredQTError(i);
					ret.append("  Query:     ");
					ret
							.append(SimpleIncident.toString(qte
									.getQueryAsString(), 150));
					ret.append('\n');
					// CD_ID and index are printed only when set, because their getters throw
					// IllegalStateException otherwise.
					if (qte.isCDIDAvailable()) {
						ret.append("  CD_ID:     ");
						ret.append(qte.getCDID());
						ret.append('\n');
					}
					if (qte.isIndexAvailable()) {
						ret.append("  index:     ");
						ret.append(qte.getIndex());
						ret.append('\n');
					}
					ret.append("  Exception: ");
					ret.append(qte.getException().toString());
					ret.append('\n');
					if (verbosity > 1) {
						ret.append("    ");
						ret.append(SimpleIncident.exceptionToString(qte
								.getException()));
					}
				}

				if (getStoredQTErrorCount() < getReportedQTErrorCount()) {
					ret.append("  ... ").append(
							getReportedQTErrorCount() - getStoredQTErrorCount())
							.append(" more\n");
				}
			}
		}
		if (getReportedDBErrorCount() > 0) {
			ret.append("DB errors: ").append(getReportedDBErrorCount()).append(
					'\n');
			if (verbosity > 0) {
				for (int i = 0; i < getStoredDBErrorCount(); i++) {
					String indexText = Integer.toString(i);

					ret
							.append(" Error ")
							.append(indexText)
							.append(": ")
							.append(sep.substring(indexText.length() - 1))
							.append('\n');

					EM em = getStoredDBError(i);
					ret.append("  Message:   ");
					ret.append(SimpleIncident.toString(em.getMessage(), 150));
					ret.append('\n');
					ret.append("  Exception: ");
					ret.append(em.getException().toString());
					ret.append('\n');
					if (verbosity > 1) {
						ret.append("    ");
						ret.append(SimpleIncident.exceptionToString(em
								.getException()));
					}
				}

				if (getStoredDBErrorCount() < getReportedDBErrorCount()) {
					ret.append("  ... ").append(
							getReportedDBErrorCount() - getStoredDBErrorCount())
							.append(" more\n");
				}
			}
		}
		if (getReportedUnexpectedErrorCount() > 0) {
			ret.append("Other unexpected errors: ").append(
					getReportedUnexpectedErrorCount()).append('\n');
			if (verbosity > 0) {
				for (int i = 0; i < getStoredUnexpectedErrorCount(); i++) {
					String indexText = Integer.toString(i);

					ret
							.append(" Error ")
							.append(indexText)
							.append(": ")
							.append(sep.substring(indexText.length() - 1))
							.append('\n');
					Exception error = getStoredUnexpectedError(i);
					ret.append("  Exception: ");
					ret.append(error.toString());
					ret.append('\n');
					if (verbosity > 1) {
						ret.append("    ");
						ret
								.append(SimpleIncident
										.exceptionToString(error));
					}
				}

				if (getStoredUnexpectedErrorCount() < getReportedUnexpectedErrorCount()) {
					ret
							.append("  ... ")
							.append(
									getReportedUnexpectedErrorCount()
											- getStoredUnexpectedErrorCount())
							.append(" more\n");
				}
			}
		}

		return ret.toString();
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Uses the severity counter, so it includes incidents of ERROR or higher from any category,
	 * not just the ones tracked here.
	 */
	public boolean isErrorReported() {
		return counter.isReported(Severity.ERROR);
	}
	
	public int getReportedErrorCount() {
		return counter.getReportedCount(Severity.ERROR);
	}

	@Override
	public boolean isEnabled(final Incident incident) {
		return true;
	}

	@Override
	public void report(final Incident incident) {
		// Forwards with a null cause so all bookkeeping stays in the synchronized method.
		report(incident, null);
	}

	/**
	 * Synchronized on this observer so concurrent reports don't lose counter increments or list
	 * additions.
	 */
	@Override
	public synchronized void report(final Incident incident, final Throwable cause) {
		// Counting every incident separately:
		counter.report(incident, cause);
		
		// Categories are told apart by incident ID. An ID matching none of them is only counted by
		// severity, above.
		if (incident.getID().equals(idPosScr)) {
			positivelyScreeneds++;
		} else if (incident.getID().equals(idQinitError)) {
			// Only the first query init error is stored; later ones return here, counted by
			// severity only.
			if (qInitEOccured) {
				return;
			}
			
			// Assumes incidents with this ID are SimpleQEIncident instances; any other class
			// throws ClassCastException.
			SimpleQEIncident qeIncident = (SimpleQEIncident) incident;
			
			firstQInitError = new QE(qeIncident.getQueryAsString(), (Exception) cause);
			qInitEOccured = true;
		} else if (incident.getID().equals(idQTCompError)) {
			SimpleQTEIncident qteIncident = (SimpleQTEIncident) incident;
			
			// Counted before the storage check, so the reported count includes errors that are not
			// stored.
			qtErrorCount++;
			
			// Stored only if moreQTE is positive and the query is shorter than moreChars. With
			// moreChars 100, a 99-character query is kept and a 100-character one is not.
			if (moreQTE <= 0
					|| moreChars <= qteIncident.getQueryAsString().length()) {
				return;
			}
			// The error is appropriate to store:
			qtErrors.add(new QTE(qteIncident.getQueryAsString(), (Exception) cause, qteIncident
					.isCDIDset(), qteIncident.getCDID(), qteIncident.isIndexSet(), qteIncident.getIndex()));
		} else if (incident.getID().equals(idException)) {		
			// Counted before the budget check, so reported can exceed stored.
			unexpectedErrorCount++;
			
			if (moreECount <= 0) {
				return;
			}
			// Spends one unit of the shared budget. Once it reaches zero, further items are only
			// counted.
			moreECount--;
			// The error is appropriate to store:
			unexpectedErrors.add((Exception) cause);
		} else if (incident.getID().equals(idDBError)) {
			// Counted before the storage check, so reported can exceed stored.
			dbErrorCount++;
			
			if (moreDBECount <= 0) {
				return;
			}
			
			SimpleExceptionMsgIncident emIncident = (SimpleExceptionMsgIncident) incident;
			
			// The error is appropriate to store:
			dbErrors.add(new EM((Exception) cause, emIncident.getMessage()));
		} else if(incident.getID().equals(idStructLoadErr)) {
			SimpleCDIDErrorIncident cdidIncident = (SimpleCDIDErrorIncident) incident;
			
			// Counted before the budget check, so reported can exceed stored.
			structLoadErrorCount++;
			
			// Uses the same budget as unexpected exceptions. With moreECount 3, two stored
			// unexpected exceptions leave room for one structure load error.
			if (moreECount <= 0) {
				return;
			}
			moreECount--;

			// The error is appropriate to store:
			structureLoadErrors.add(new IDE(cdidIncident.getCDID(), (Exception) cause));
		}
	}

	@Override
	public JCSIncidents getIncidentsSet() {
		return incidents;
	}

	/**
	 * Component of the storage unit for a Query-Target pair error;
	 */
	public static class QTE {
		// SMILES:
		private final String query;

		// Cont.:
		private final Exception exception;

		// Target identifier:
		private final int cdid;

		/**
		 * cdid and index mean something only when their availability flag is set. Their getters
		 * throw IllegalStateException otherwise.
		 */
		private final int index;

		private final boolean cdidAvailable;

		private final boolean indexAvailable;

		QTE(final String query, final Exception exception, final boolean cdidAvailable, final int cdid, final boolean indexAvailable,
				final int index) {
			this.query = query;
			this.exception = exception;
			this.cdidAvailable = cdidAvailable;
			this.cdid = cdid;
			this.indexAvailable = indexAvailable;
			this.index = index;
		}

		public String getQueryAsString() {
			return query;
		}

		public Exception getException() {
			return exception;
		}

		public boolean isCDIDAvailable() {
			return cdidAvailable;
		}

		/**
		 * Returns the CD_ID of the target structure
		 * 
		 * @throws IllegalStateException
		 *             if CD_ID field is not available
		 */
		public int getCDID() throws IllegalStateException {
			if (!isCDIDAvailable()) {
				throw new IllegalStateException("CD_ID not available");
			}
			return cdid;
		}

		public boolean isIndexAvailable() {
			return indexAvailable;
		}

		/**
		 * Returns the index of the target structure
		 * 
		 * @throws IllegalStateException
		 *             if Index field is not available
		 */
		public int getIndex() throws IllegalStateException {
			if (!isIndexAvailable()) {
				throw new IllegalStateException("Index is not available");
			}
			return index;
		}

	}

	/**
	 * Component of the storage unit for a query-initialization error;
	 */
	public static class QE {
		// SMILES:
		private final String query;

		// Cont.:
		private final Exception exception;

		QE(final String query, final Exception exception) {
			this.query = query;
			this.exception = exception;
		}

		public String getQueryAsString() {
			return query;
		}

		public Exception getException() {
			return exception;
		}

	}

	/**
	 * Component of the storage unit for an exception with a message.
	 */
	public static class EM {
		// Cont.:
		private final Exception exception;

		// Message.
		private final String message;

		EM(final Exception exception, final String message) {
			this.exception = exception;
			this.message = message;
		}

		public Exception getException() {
			return exception;
		}

		public String getMessage() {
			return message;
		}

	}

	/**
	 * Component of the storage unit for an error that occured at loading a
	 * structure from the database.
	 */
	public static class IDE {
		// Target identifier:
		private final int cdid;

		// Cont.:
		private final Exception exception;

		IDE(final int cdid, final Exception exception) {
			this.cdid = cdid;
			this.exception = exception;
		}

		public Exception getException() {
			return exception;
		}

		/**
		 * Unlike QTE, always available, since every structure load error carries a CD_ID.
		 */
		public int getCDID() {
			return cdid;
		}

	}
}
