package beldetia.jchem.base.persist;

/**
 * Where a structure collection physically lives in the database.
 */
public interface CollectionPhysicalConfiguration {

    /**
     * The table name qualified with its schema.
     */
    String getNameWithSchema();

    /**
     * The table name without its schema.
     */
    String getNameWithoutSchema();

    /**
     * The PostgreSQL schema of the table.
     */
    String getPgSchemaName();
}
