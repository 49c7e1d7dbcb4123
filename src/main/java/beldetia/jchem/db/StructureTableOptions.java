/*
 * Holds settings for a structure table as public fields that callers assign directly; the
 * fingerprint sizes default to the first entry of the FP_DEFAULT arrays inherited from
 * TableTypeConstants, and the cache updater type defaults to CacheUpdaterType's default type.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.sss.screen.StrucFPConfig;

import java.util.HashMap;
import java.util.Map;

public class StructureTableOptions implements TableTypeConstants {

    public String name = null;
    public int fp_numberOfInts = StructureTableOptions.FP_DEFAULT_LENGTH_IN_INTS[0];
    public int fp_numberOfOnes = StructureTableOptions.FP_DEFAULT_BITS_PER_PATTERN[0];
    public int fp_numberOfEdges = StructureTableOptions.FP_DEFAULT_PATTERN_LENGTH[0];
    public String standardizerConfig = null;
    public boolean absoluteStereo = true;
    public StrucFPConfig structuralKeyConfig = null;
    public Map chemTermColsConfig = new HashMap();
    public int tableType = 0;
    public boolean tautomerDuplicateChecking = false;
    @Deprecated
    public boolean tautomerSwitchOffAllProtections = false;
    public String extraColumnDefinitions = null;
    public int structureColumnType = 0;
    public int mysqlTableType = 0;
    public boolean duplicateFiltering = false;
    public CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getDefaultType();

    public StructureTableOptions() {
    }
}
