package beldetia.jchem.db.config;

import beldetia.jchem.db.jmx.MBeanManager;

/**
 * JMX interface to enable diagnostic mode.
 *
 *
 */
public class JChemConfiguration implements JChemConfigurationMBean {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDiagnosticsMode(boolean enabled) {
        diagnosticsMode = enabled;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getDiagnosticsMode() {
        return diagnosticsMode;
    }

    /**
     * The instance is declared above the static block, so it already exists when the block
     * registers it with JMX. Moving this line below the block would register null.
     */
    private static JChemConfiguration instance = new JChemConfiguration();

    private boolean diagnosticsMode;

    static {
        // This runs once, on first use of the class. Registration is a side effect of loading, so
        // getInstance alone is enough to expose the bean.
        MBeanManager.register(instance);
    }

    /**
     * It's a singleton,
     * because there is only one JChemConfig per JVM.
     * @return The single instance
     */
    public static JChemConfiguration getInstance() {
        return instance;
    }
}
