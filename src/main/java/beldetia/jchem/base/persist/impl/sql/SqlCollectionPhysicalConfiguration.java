package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.CollectionPhysicalConfiguration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Schema and name of a table as the database resolves them: a name without a schema lies in the
 * connection's current schema, and an unquoted name is case-folded the way the database stores
 * identifiers (upper case on HSQLDB, so "mols" is PUBLIC.MOLS). Every form of a table's name
 * therefore gives the same name with schema.
 */
public class SqlCollectionPhysicalConfiguration implements CollectionPhysicalConfiguration {

    private final String schema;

    private final String name;

    public SqlCollectionPhysicalConfiguration(Connection con, String tableName) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        String table = tableName.trim();
        int dot = table.indexOf('.');
        schema = dot < 0 ? con.getSchema() : fold(md, table.substring(0, dot));
        name = fold(md, table.substring(dot + 1));
    }

    private static String fold(DatabaseMetaData md, String identifier) throws SQLException {
        if (identifier.startsWith("\"")) {
            return identifier;
        }
        if (md.storesUpperCaseIdentifiers()) {
            return identifier.toUpperCase();
        }
        if (md.storesLowerCaseIdentifiers()) {
            return identifier.toLowerCase();
        }
        return identifier;
    }

    @Override
    public String getNameWithSchema() {
        return schema == null ? name : schema + "." + name;
    }

    @Override
    public String getNameWithoutSchema() {
        return name;
    }

    @Override
    public String getPgSchemaName() {
        return schema;
    }
}
