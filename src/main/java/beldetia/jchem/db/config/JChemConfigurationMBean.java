package beldetia.jchem.db.config;

/**
 *
 * JMX interface to enable diagnostic mode.
 *
 */
public interface JChemConfigurationMBean {
    /**
     * A diagnosistics mode.
     * @param enabled
     */
    void setDiagnosticsMode(boolean enabled);

    /**
     * JMX treats this getter and the setter as one read-write attribute, DiagnosticsMode. Renaming
     * either one breaks that pairing.
     */
    boolean getDiagnosticsMode();
}
