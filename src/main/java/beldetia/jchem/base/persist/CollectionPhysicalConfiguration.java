package beldetia.jchem.base.persist;

/**
 * Where a structure collection physically lives in the database.
 */
public interface CollectionPhysicalConfiguration {

    /**
     * The table name qualified with its schema where the DBMS needs it.
     */
    String getNameWithSchema();

    /**
     * The PostgreSQL schema of the table.
     */
    String getPgSchemaName();
}
