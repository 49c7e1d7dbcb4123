package beldetia.jchem.base.persist.util;

/**
 * Helpers of the persistence layer.
 */
public class PersistenceUtil {

    /**
     * Name of the Markush descriptor table of a structure table:
     * &lt;structure table&gt;_MD_&lt;descriptor&gt;, for example CMPD_MD_MDESC for table CMPD and
     * descriptor mdesc (the descriptor name is upper-cased).
     */
    public static String getMdTableName(String structureTableName, String descriptorName) {
        return structureTableName + "_MD_" + descriptorName.toUpperCase();
    }
}
