package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.search.TargetCollection;

/**
 * A target collection of which a filter lets only some structures through.
 */
public class FilteredTargetCollection implements TargetCollection {

    /**
     * Decides which structures (by cd_id) stay in the collection.
     */
    public interface AcceptRejectFilter {

        boolean accept(int id);

        /**
         * False when the filter accepts every id, so it need not be asked.
         */
        boolean rejectsAny();
    }

    private final AcceptRejectFilter filter;

    private final TargetCollection targetCollection;

    public FilteredTargetCollection(AcceptRejectFilter filter, TargetCollection targetCollection) {
        this.filter = filter;
        this.targetCollection = targetCollection;
    }

    public AcceptRejectFilter getFilter() {
        return filter;
    }

    public TargetCollection getTargetCollection() {
        return targetCollection;
    }
}
