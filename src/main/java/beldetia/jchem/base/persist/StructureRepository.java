package beldetia.jchem.base.persist;

import beldetia.jchem.db.StructureTableOptions;

/**
 * The set of structure collections of a database.
 */
public interface StructureRepository {

    void createCollection(StructureTableOptions options) throws PersistenceException;

    void dropCollection(String name) throws PersistenceException;

    String[] getAllCollectionNames() throws PersistenceException;
}
