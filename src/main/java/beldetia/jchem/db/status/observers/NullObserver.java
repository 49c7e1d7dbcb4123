/*
 * Provides one shared StatusObserver that marks every incident as disabled and silently drops
 * anything reported to it.
 */
package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.Incident;

public class NullObserver implements StatusObserver {
	
	private static final StatusObserver instance = new NullObserver();

	public static StatusObserver getNullObserver(){
		return instance;
	}
	
	/**
	 * Private, so the instance returned by getNullObserver is the only one.
	 */
	private NullObserver(){
		//Enforcing singleton
	}
	
	@Override
	public boolean isEnabled(Incident incident) {
		return false;
	}

	@Override
	public void report(Incident incident) {
	}

	@Override
	public void report(Incident incident, Throwable cause) {
	}

}
