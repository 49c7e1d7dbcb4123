package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.util.logging.Logger;

/**
 * Creates searches and the target collections they run over.
 */
public class MolSetSearchFactory {

    /**
     * A search over the given collection with the given options; its incidents are logged.
     */
    public static MolSetSearch createSearch(ConnectionHandler conh, TargetCollection targetCollection,
            JChemSearchOptions searchOptions) throws PersistenceException {
        MolSetSearch search = new MolSetSearchImpl(null,
                Logger.getLogger(MolSetSearchFactory.class.getName() + ".stats"));
        search.setTargetCollection(targetCollection);
        search.setSearchOptions(searchOptions);
        return search;
    }

    /**
     * The target collection of a structure table.
     */
    public static SqlTargetCollection<?> createTargetCollection(ConnectionHandler conh, String tableName)
            throws PersistenceException {
        return new SqlTargetCollection<Object>(conh, new CachedTargetCollectionMetaData(
                PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, tableName)), null, null);
    }

    /**
     * The target collection of a cartridge index table on the given indexed table and column.
     */
    public static SqlTargetCollection<?> createTargetCollectionOnCartridgeTable(ConnectionHandler conh,
            String tableName, String indexedTable, String indexedColumn) throws PersistenceException {
        return new SqlTargetCollection<Object>(conh, new CachedTargetCollectionMetaData(
                PersistenceObjectFactory.createStructureCollectionMetaData(conh, true, tableName)),
                indexedTable, indexedColumn);
    }
}
