package beldetia.jchem.db;

/**
 * One column of a structure table as TableInfo holds it: its name, JDBC type and
 * the name it is paired with in an import or export ("other name").
 * The role predicates (isId, isStructure, ...) follow the column names that
 * TableInfo.createCreateTableStatement writes; names are compared case-insensitively.
 */
public class FieldInfo {

    /** Other name of a field that is paired with the structure's name in a file. */
    private static final String MOL_NAME = "[Molecule name]";

    private static final String NOT_CONNECTED = "[Not connected]";

    private static final String[] RESERVED_NAMES = {
        "cd_id", "cd_structure", "cd_smiles", "cd_smarts", "cd_formula", "cd_sortable_formula",
        "cd_molweight", "cd_hash", "cd_flags", "cd_timestamp", "cd_pre_calculated"
    };

    private final String name;
    private final int type;
    private String otherName = null;
    private boolean chemTermBased = false;

    /**
     * @param name the column name
     * @param type the JDBC type code (java.sql.Types)
     * @param typeName the column's SQL type name as the database reports it; not kept
     */
    public FieldInfo(String name, int type, String typeName) {
        this.name = name;
        this.type = type;
    }

    /**
     * True for the columns a structure table keeps for its own use: the fixed cd_ columns,
     * the CdTableField columns and the fingerprint columns cd_fp1, cd_fp2, ...
     */
    public static boolean isReservedColumnName(String columnName) {
        String lname = columnName.toLowerCase();
        for (String reserved : RESERVED_NAMES) {
            if (reserved.equals(lname)) {
                return true;
            }
        }
        for (CdTableField cdTableField : CdTableField.values()) {
            if (cdTableField.getFieldName().equals(lname)) {
                return true;
            }
        }
        return isFingerprintName(lname);
    }

    private static boolean isFingerprintName(String lname) {
        if (!lname.startsWith("cd_fp") || lname.length() == "cd_fp".length()) {
            return false;
        }
        for (int i = "cd_fp".length(); i < lname.length(); i++) {
            if (!Character.isDigit(lname.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    /** True when the field has an other name other than "[Not connected]". */
    public boolean isConnected() {
        return otherName != null && !otherName.equals(NOT_CONNECTED);
    }

    public boolean isChemTermBased() {
        return chemTermBased;
    }

    public void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }

    /** Nothing to keep: no caller reads a field's value. */
    public void setValue(Object value) {
    }

    private boolean hasName(String columnName) {
        return name.equalsIgnoreCase(columnName);
    }

    public boolean isId() {
        return hasName("cd_id");
    }

    public boolean isStructure() {
        return hasName("cd_structure");
    }

    /** The SMILES column, or the SMARTS column of a query table. */
    public boolean isSmiles() {
        return hasName("cd_smiles") || hasName("cd_smarts");
    }

    public boolean isFormula() {
        return hasName("cd_formula");
    }

    public boolean isSortableFormula() {
        return hasName("cd_sortable_formula");
    }

    public boolean isMolWeight() {
        return hasName("cd_molweight");
    }

    public boolean isHash() {
        return hasName("cd_hash");
    }

    public boolean isFlags() {
        return hasName("cd_flags");
    }

    public boolean isDate() {
        return hasName("cd_timestamp");
    }

    public boolean isPrecalculated() {
        return hasName("cd_pre_calculated");
    }

    public boolean isFingerprint() {
        return isFingerprintName(name.toLowerCase());
    }

    /** True when the field is paired with the structure's name ({@link #MOL_NAME}). */
    public boolean isMolName() {
        return MOL_NAME.equals(otherName);
    }
}
