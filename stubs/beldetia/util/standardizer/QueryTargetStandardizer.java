/*
 * Stand-in for the maker's standardizer utilities: the standardizer a table applies to stored
 * structures (targets) and to search queries. Queries are standardized like the stored
 * structures, so that they match, whatever the table type; the plain explicit hydrogens of stored
 * structures outside query tables become implicit ones as well.
 */
package beldetia.util.standardizer;

import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

public class QueryTargetStandardizer {

    private final Standardizer standardizer;

    /** Whether the structures are stored in a query table, where they keep their hydrogens. */
    private final boolean queryTable;

    private QueryTargetStandardizer(Standardizer standardizer, boolean queryTable) {
        this.standardizer = standardizer;
        this.queryTable = queryTable;
    }

    /** A copy with its own standardizer instance, for use in another thread. */
    public QueryTargetStandardizer(QueryTargetStandardizer other) {
        this(other.standardizer == null ? null : new Standardizer(other.standardizer), other.queryTable);
    }

    public Standardizer getQueryStandardizer() {
        return standardizer;
    }

    /** Standardizes a structure to be stored in (or read from) the table. */
    public void standardizeTarget(Molecule mol) {
        if (!queryTable) {
            mol.suppressHydrogens();
        }
        if (standardizer != null) {
            standardizer.standardize(mol);
        }
    }

    public static class Builder {

        private Standardizer targetStandardizer;

        private boolean queryTable;

        public Builder() {
        }

        /** The actions are the same for every table type; only query tables keep hydrogens. */
        public Builder tableType(StructureCollectionType tableType) {
            this.queryTable = tableType != null && tableType.isQuery();
            return this;
        }

        public Builder targetStandardizer(Standardizer targetStandardizer) {
            this.targetStandardizer = targetStandardizer;
            return this;
        }

        public QueryTargetStandardizer create() {
            return new QueryTargetStandardizer(targetStandardizer, queryTable);
        }
    }
}
