/*
 * Stand-in for the maker's standardizer utilities: the standardizer a table applies to stored
 * structures (targets) and to search queries. Queries are standardized like the stored
 * structures, so that they match, whatever the table type.
 */
package beldetia.util.standardizer;

import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

public class QueryTargetStandardizer {

    private final Standardizer standardizer;

    private QueryTargetStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /** A copy with its own standardizer instance, for use in another thread. */
    public QueryTargetStandardizer(QueryTargetStandardizer other) {
        this(other.standardizer == null ? null : new Standardizer(other.standardizer));
    }

    public Standardizer getQueryStandardizer() {
        return standardizer;
    }

    /** Standardizes a structure to be stored in (or read from) the table. */
    public void standardizeTarget(Molecule mol) {
        if (standardizer != null) {
            standardizer.standardize(mol);
        }
    }

    public static class Builder {

        private Standardizer targetStandardizer;

        public Builder() {
        }

        /** Every table type is standardized alike here. */
        public Builder tableType(StructureCollectionType tableType) {
            return this;
        }

        public Builder targetStandardizer(Standardizer targetStandardizer) {
            this.targetStandardizer = targetStandardizer;
            return this;
        }

        public QueryTargetStandardizer create() {
            return new QueryTargetStandardizer(targetStandardizer);
        }
    }
}
