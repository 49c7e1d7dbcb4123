/*
 * Stand-in for the maker's search library: the options of one database search (search type,
 * maximum hit count, filter query, error handling, similarity threshold).
 */
package beldetia.sss.search;

import beldetia.sss.search.options.HaltOnErrorOption;

public class JChemSearchOptions {

    private int searchType;
    private int maxResultCount = 0;
    private String filterQuery = null;
    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;
    private boolean cacheRegistrationNeeded = true;
    private boolean returnsNonHits = false;
    private float dissimilarityThreshold = 0.5f;

    /**
     * @param searchType 1 screening only, 2 substructure, 3 similarity, 5 duplicate
     */
    public JChemSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    /** Copies every option of this object into {@code other}. */
    public void clonecopy(JChemSearchOptions other) {
        other.searchType = searchType;
        other.maxResultCount = maxResultCount;
        other.filterQuery = filterQuery;
        other.haltOnError = haltOnError;
        other.cacheRegistrationNeeded = cacheRegistrationNeeded;
        other.returnsNonHits = returnsNonHits;
        other.dissimilarityThreshold = dissimilarityThreshold;
    }

    public int getSearchType() {
        return searchType;
    }

    /** Zero or negative: no limit. */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    public void setMaxResultCount(int maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    /** An SQL query selecting the cd_id values the hits are restricted to, or null. */
    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    public HaltOnErrorOption getHaltOnError() {
        return haltOnError;
    }

    public void setHaltOnError(HaltOnErrorOption haltOnError) {
        this.haltOnError = haltOnError;
    }

    /** Whether the search registers the cache it uses (so the cache is kept current). */
    public boolean isCacheRegistrationNeeded() {
        return cacheRegistrationNeeded;
    }

    public void setCacheRegistrationNeeded(boolean cacheRegistrationNeeded) {
        this.cacheRegistrationNeeded = cacheRegistrationNeeded;
    }

    /** Whether the result lists the structures that do not match instead of the hits. */
    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }

    public void setReturnsNonHits(boolean returnsNonHits) {
        this.returnsNonHits = returnsNonHits;
    }

    /** Similarity search: the largest dissimilarity (0 = same) a hit may have. */
    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        this.dissimilarityThreshold = dissimilarityThreshold;
    }
}
