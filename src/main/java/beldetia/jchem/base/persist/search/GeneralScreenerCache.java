package beldetia.jchem.base.persist.search;

/**
 * Screener cache of structure tables other than Markush libraries.
 */
public interface GeneralScreenerCache extends ScreenerCache<TargetCollection.StructureWithFlags> {

    void setCfpColumnCount(int cfpColumnCount);
}
