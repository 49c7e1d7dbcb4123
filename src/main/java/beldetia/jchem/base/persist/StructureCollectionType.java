package beldetia.jchem.base.persist;

/**
 * Kinds of structure collections, one for each table type.
 */
public enum StructureCollectionType {

    /** Table type 0. */
    MOLECULES(0),
    /** Table type 1. */
    REACTIONS(1),
    /** Table type 2, the default. */
    ANY_STRUCTURES(2),
    /** Table type 3. */
    MARKUSH_LIBRARIES(3),
    /** Table type 4, stored in cd_smarts. */
    QUERY_STRUCTURES(4);

    private final int tableType;

    private StructureCollectionType(int tableType) {
        this.tableType = tableType;
    }

    /**
     * Returns the type of the given table type constant.
     *
     * @throws IllegalArgumentException for an unknown table type
     */
    public static StructureCollectionType fromTableTypeConstant(int tableType) {
        for (StructureCollectionType type : values()) {
            if (type.tableType == tableType) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown table type: " + tableType);
    }

    public int getTableTypeConstant() {
        return tableType;
    }

    public boolean isMarkush() {
        return this == MARKUSH_LIBRARIES;
    }

    public boolean isQuery() {
        return this == QUERY_STRUCTURES;
    }
}
