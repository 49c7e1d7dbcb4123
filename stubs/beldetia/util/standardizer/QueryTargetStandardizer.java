/*
 * Stand-in for the maker's standardizer utilities: the standardizers a table applies to stored
 * structures (targets) and to search queries, chosen by table type.
 */
package beldetia.util.standardizer;

import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

public class QueryTargetStandardizer {

    private final StructureCollectionType tableType;
    private final Standardizer targetStandardizer;
    private final Standardizer queryStandardizer;

    private QueryTargetStandardizer(Builder builder) {
        this.tableType = builder.tableType;
        this.targetStandardizer = builder.targetStandardizer;
        // Queries are standardized like the stored structures, so that they match.
        this.queryStandardizer = builder.targetStandardizer;
    }

    /** A copy with its own standardizer instances, for use in another thread. */
    public QueryTargetStandardizer(QueryTargetStandardizer other) {
        this.tableType = other.tableType;
        this.targetStandardizer = copy(other.targetStandardizer);
        this.queryStandardizer = other.queryStandardizer == other.targetStandardizer
                ? this.targetStandardizer : copy(other.queryStandardizer);
    }

    private static Standardizer copy(Standardizer s) {
        return s == null ? null : new Standardizer(s);
    }

    public Standardizer getQueryStandardizer() {
        return queryStandardizer;
    }

    /** Standardizes a structure to be stored in (or read from) the table. */
    public void standardizeTarget(Molecule mol) {
        if (targetStandardizer != null) {
            targetStandardizer.standardize(mol);
        }
    }

    public static class Builder {

        private StructureCollectionType tableType;
        private Standardizer targetStandardizer;

        public Builder() {
        }

        public Builder tableType(StructureCollectionType tableType) {
            this.tableType = tableType;
            return this;
        }

        public Builder targetStandardizer(Standardizer targetStandardizer) {
            this.targetStandardizer = targetStandardizer;
            return this;
        }

        public QueryTargetStandardizer create() {
            return new QueryTargetStandardizer(this);
        }
    }
}
