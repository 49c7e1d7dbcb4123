package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.sql.Types;

/**
 * Creates SQL scripts for creating/altering cd_table fields.
 */
public class CdTableFieldHandler {
    /**
     * Builds create, index and alter SQL fragments for one CdTableField.
     */
    private CdTableField cdTableField;
    public CdTableFieldHandler(CdTableField cdTableField){
        this.cdTableField = cdTableField;
    }
    /**
     * Example: TAUTOMER_HASH_FIELD gives "cd_taut_hash <local integer type> NOT NULL".
     */
    public String getCreateTableScript(TypeConverter tc, int dbmsType) {
        int sqlType = cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(cdTableField.getSqlType());
        String size = "";
        // A size suffix is added only for BLOB columns and only for DB2.
        if (sqlType == Types.BLOB && dbmsType == DatabaseOptions.DB2) {
            size = "(1M)";
        }
        return cdTableField.getFieldName() + " " + localType + size + (cdTableField.isNullable() ? "" : " NOT NULL");
    }
    public String getCreateIndexScript(String tableName, int dbmsType) {
        String indexNamePostFix = cdTableField.getIndexPostFix();
        // A null suffix means the field gets no index, and callers receive null instead of SQL.
        if (indexNamePostFix  == null) {
            return null;
        }
        String indexName = tableName;
        // For PostgreSQL, the index name drops the schema. Example: "S.T" gives "CREATE INDEX
        // T_thx ON S.T (cd_taut_hash)".
        if (dbmsType == DatabaseOptions.POSTGRESQL) {
            // index name without the schema prefix
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
               indexName = tableName.substring(dotPos+1);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE INDEX " +
                  indexName + "_" + indexNamePostFix + " ON " + tableName + " (" + cdTableField.getFieldName() + ")");
        return sb.toString();
    }
    public String getAlterTableScript(TypeConverter tc, int dbmsType) {
        int sqlType = cdTableField.getSqlType();
        String localType = tc.getLocalTypeByCode(cdTableField.getSqlType());

        StringBuilder sb = new StringBuilder(cdTableField.getFieldName() + " " + localType);


        String size = "";
        if (sqlType == Types.BLOB && dbmsType == DatabaseOptions.DB2) {
            size = "(1M)";
        }

        if (cdTableField.isNullable()) {
            // For DB2, Interbase and Derby, nothing is appended to a nullable column.
            if (dbmsType != DatabaseOptions.DB2 &&
                dbmsType != DatabaseOptions.INTERBASE &&
                dbmsType != DatabaseOptions.DERBY) {
                sb.append(size).append(" NULL");
            }
        }
        else {
            sb.append(size);

            // DEFAULT 0 gives existing rows a value for the new NOT NULL column, except when
            // the DBMS is Access.
            if (cdTableField.getSqlType() == Types.INTEGER && dbmsType != DatabaseOptions.ACCESS) {
                sb.append(" DEFAULT 0 ");
            }

            sb.append(" NOT NULL");
        }

        return sb.toString();
    }
    public String getAlterTableScriptFinalization(int dbmsType) {
        // No finalization step is needed for any field.
        return null;
    }
}
