package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.IMolIndexEntry;

import java.util.Comparator;

/**
 * Search context of one hit, holding its values.
 */
public class DefaultSContext implements SContext {

    /**
     * Orders search contexts by ascending cd_id.
     */
    public static class CDIDComparator implements Comparator<SContext> {

        @Override
        public int compare(SContext a, SContext b) {
            return Integer.compare(a.getCDID(), b.getCDID());
        }
    }

    private final int cdId;

    private final float dissimilarity;

    private final IMolIndexEntry queryIndexEntry;

    private final IMolIndexEntry targetIndexEntry;

    /**
     * @param cdId the target's cd_id
     * @param dissimilarity dissimilarity of the target to the query (0 = same)
     * @param queryIndexEntry index entry of the query
     * @param targetIndexEntry index entry of the target
     */
    public DefaultSContext(int cdId, float dissimilarity, IMolIndexEntry queryIndexEntry,
            IMolIndexEntry targetIndexEntry) {
        this.cdId = cdId;
        this.dissimilarity = dissimilarity;
        this.queryIndexEntry = queryIndexEntry;
        this.targetIndexEntry = targetIndexEntry;
    }

    @Override
    public int getCDID() {
        return cdId;
    }

    @Override
    public float getDissimiliraty() {
        return dissimilarity;
    }

    @Override
    public IMolIndexEntry getQueryIndexEntry() {
        return queryIndexEntry;
    }

    @Override
    public IMolIndexEntry getTargetIndexEntry() {
        return targetIndexEntry;
    }
}
