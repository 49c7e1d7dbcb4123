/*
 * Describes extra cd_table columns by SQL name, a second name, java.sql.Types code, nullability
 * and index-name suffix; the one constant is a non-nullable INTEGER tautomer hash column indexed
 * with suffix "thx".
 */
package beldetia.jchem.db;

import java.sql.Types;

public enum CdTableField {
    TAUTOMER_HASH_FIELD("cd_taut_hash", "[Tautomer hash code]", Types.INTEGER, false, "thx");

    private String fieldName;
    private String otherFieldName;
    private int sqlType;
    private boolean isNullable;
    private String indexPostFix;

    private CdTableField(String fieldName, String otherFieldName, int sqlType, boolean isNullable, String indexPostfix) {
        this.fieldName = fieldName;
        this.otherFieldName = otherFieldName;
        this.sqlType = sqlType;
        this.isNullable = isNullable;
        this.indexPostFix = indexPostfix;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOtherFieldName() {
        return otherFieldName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public boolean isNullable() {
        return isNullable;
    }

    /**
     * May be null.
     */
    public String getIndexPostFix() {
        // When this is null, no index script is built for the field; otherwise it follows the
        // table name after an underscore.
        return indexPostFix;
    }
}
