/*
 * Builds property-name keys for a table's chemical-term columns; index tables get an "idx" prefix.
 */
package beldetia.jchem.db;

public class CTColumnPropUtil {
	private CTColumnPropUtil() {
	}

	public static String getChemTermColumnPropNamePfx(String tableName, boolean indexTable) {
		String preprefix = indexTable ? "idx" : "";
		return preprefix + "table." + tableName + "." + "chemTermColumn" + ".";
	}

	public static String getChemTermColumnPropName(String tableName, boolean indexTable, String columnName) {
		// Only the column name is upper-cased: table T, index table, column logp gives
		// "idxtable.T.chemTermColumn.LOGP".
		return getChemTermColumnPropNamePfx(tableName, indexTable) + columnName.toUpperCase();
	}
}
