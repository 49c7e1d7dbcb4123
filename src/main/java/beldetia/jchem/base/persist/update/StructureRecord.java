package beldetia.jchem.base.persist.update;

import beldetia.jchem.db.StructureFlags;

/**
 * One row of a structure collection: the structure, its computed values and other column values.
 */
public interface StructureRecord {

    /**
     * The cd_id of the record; null while the table has not assigned one.
     */
    Long getId();

    void setId(Long id);

    void setRowid(String rowid);

    byte[] getStructureAsByteArray();

    String getSmiles();

    String getSmarts();

    String getFormula();

    String getSortableFormula();

    Double getMolWeight();

    int getHash();

    int getTautomerHash();

    int[] getFingerPrints();

    StructureFlags getFlags();

    byte[] getMarkushData();

    /**
     * The data of the Markush descriptor with the given index.
     */
    byte[] getMarkushDescriptor(int index);

    /**
     * The value of a column by name.
     */
    Object getValue(String columnName);

    /**
     * Sets the value of a column.
     *
     * @param changed whether the value has to be written when the record is stored
     */
    void setValue(String columnName, Object value, boolean changed);

    /**
     * Sets the value of a column with its SQL type (java.sql.Types, 0: not given).
     *
     * @param changed whether the value has to be written when the record is stored
     */
    void setValue(String columnName, Object value, Integer sqlType, boolean changed);

    void removeValue(String columnName);
}
