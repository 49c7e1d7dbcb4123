/*
 * Runs the library's main steps in order on one connection: UpdateHandler creates the table and
 * inserts SMILES, JChemSearch queries it twice, and SQLToFileHandler streams its rows out before
 * the table is dropped. Each step needs the table the earlier ones built, so the order cannot
 * change.
 */
package beldetia.jchem.example;

import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SQLToFileHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.util.Properties;

/**
 * Creates a structure table in an in-memory HSQLDB database, fills it, searches it, exports it as
 * SDF to standard output and drops it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The mem: URL keeps the database inside this JVM, so nothing outlives the run.
        ConnectionHandler conh = new ConnectionHandler("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:example", "SA", "");
        conh.connect();

        StructureTableOptions options = new StructureTableOptions();
        options.name = "COMPOUNDS";
        options.extraColumnDefinitions = "mass DOUBLE";
        // Pairs the extra mass column with the Chemical Terms expression computed for it.
        options.chemTermColsConfig.put("mass", "mass()");
        UpdateHandler.createStructureTable(conh, options);

        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "COMPOUNDS", null);
        uh.setDuplicateFiltering(UpdateHandler.DUPLICATE_FILTERING_ON);
        for (String smiles : new String[] { "c1ccccc1O", "Cc1ccccc1O", "c1ccccc1N", "CCO", "Oc1ccc(O)cc1", "Oc1ccccc1" }) {
            uh.setStructure(smiles);
            // A negative result is read below as minus the id of the already stored duplicate.
            int id = uh.execute(true);
            System.out.println(smiles + (id < 0 ? ": duplicate of " + -id : ": stored as " + id));
        }
        uh.close();

        search(conh, 2, "Oc1ccccc1");
        search(conh, 3, "Oc1ccccc1");

        TableInfo tableInfo = TableInfo.getTableInfo(conh, new Properties(), "COMPOUNDS");
        tableInfo.autoConnectFieldsForExport();
        tableInfo.selectDefaults(2);
        SQLToFileHandler export = new SQLToFileHandler(conh, "COMPOUNDS", System.out, tableInfo, 2, "", "\n");
        // Each writeNext call writes the next row; the empty body just loops until it returns
        // false.
        while (export.writeNext()) {
        }
        export.close();

        UpdateHandler.dropStructureTable(conh, "COMPOUNDS");
        conh.close();
    }

    private static void search(ConnectionHandler conh, int searchType, String query) throws Exception {
        JChemSearch search = new JChemSearch();
        search.setConnectionHandler(conh);
        search.setStructureTable("COMPOUNDS");
        search.setSearchOptions(new JChemSearchOptions(searchType));
        search.setQueryStructure(query);
        search.run();
        int[] hits = search.getResults();
        // Type 2 is labelled substructure and any other type similarity.
        System.out.println((searchType == 2 ? "Substructure" : "Similarity") + " hits of " + query + ":");
        for (int i = 0; i < hits.length; i++) {
            // The dissimilarity is looked up by hit position i, and only for type 3.
            System.out.println("  " + hits[i] + (searchType == 3 ? " dissimilarity " + search.getDissimilarity(i) : ""));
        }
    }
}
