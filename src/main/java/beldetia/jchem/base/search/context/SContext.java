package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.IMolIndexEntry;

/**
 * Search context of one query-target pair: the target's id, its dissimilarity to the query and the
 * index entries of both sides.
 */
public interface SContext {

    int getCDID();

    float getDissimiliraty();

    IMolIndexEntry getQueryIndexEntry();

    IMolIndexEntry getTargetIndexEntry();
}
