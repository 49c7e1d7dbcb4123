package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.search.MolSetSearchImpl;
import beldetia.jchem.base.search.NeededData;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;

/**
 * Runs duplicate searches against one table with a single reusable search object. Each call
 * replaces that object's query, so calls must not overlap.
 */
public class DuplicateSearcher {
	
    private final MolSetSearch molSetSearch;
    private final SqlTargetCollection<?> targetCollection;
    private final boolean isUpdate;
    private final NeededData neededData;

    
	public DuplicateSearcher(ConnectionHandler ch, String tableName, boolean isUpdate) 
	        throws PersistenceException {
	    this(ch, tableName, null, null, isUpdate);
	}
    

    /**
     * When indexedTableName is set, targets come from the cartridge table and indexedColumn;
     * otherwise from tableName alone. Any failure during setup is wrapped in PersistenceException.
     */
    public DuplicateSearcher(ConnectionHandler ch, String tableName, 
            String indexedTableName, String indexedColumn, boolean isUpdate) 
            throws PersistenceException {
        this.isUpdate = isUpdate;
        // search type 5: duplicate search
        JChemSearchOptions searchOptions = new JChemSearchOptions(5);
        neededData = MolSetSearchImpl.getNeededData(searchOptions);
        try {
            if(indexedTableName != null)
                targetCollection = MolSetSearchFactory.createTargetCollectionOnCartridgeTable(ch, tableName, indexedTableName, indexedColumn);
            else
                 targetCollection = MolSetSearchFactory.createTargetCollection(ch, tableName);
            molSetSearch = MolSetSearchFactory.createSearch(ch, targetCollection, searchOptions);
            // Queries are searched exactly as given, without standardization.
            molSetSearch.setStandardizationDisabled(true);
            //Set the maxResultCount to 1 if we don't want to do update, and to 2 if we want,
            //because when updating we also get a hit with the originally inserted structure
            searchOptions.setMaxResultCount(isUpdate ? 2 : 1);
            molSetSearch.setSearchOptions(searchOptions);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
	

	/**
	 * Checks if there are any results which could be considered as duplicates. <br>
	 * In case of update the results can contain the currently updated structure, which is
	 * not considered as a duplicate.
	 * @param molecule molecule to be found
	 * @param id identifier to compare when isUpdate is set
	 * @return true if any duplicate exists in the table, otherwise false
	 * @throws MolFormatException
	 */
	public boolean hasDuplicate(Molecule molecule, Molecule genericTautomer, Integer hash, String smilesOrSmarts, Long id) 
	        throws MolFormatException, PersistenceException, IOException, DatabaseSearchException, PropertyNotSetException {
	    return searchDuplicateID(molecule, genericTautomer, hash, smilesOrSmarts, id) != -1;
	}


	/**
	 * Checks if there are any results which could be considered as duplicates. <br>
	 * In case of update the results can contain the currently updated structure, which is
	 * not considered as a duplicate.
	 * @param molecule molecule to be found
	 * @param id identifier to compare when isUpdate is set
	 * @return true if any duplicate exists in the table, otherwise false
	 * @throws MolFormatException
	 */
	public boolean hasDuplicate(Molecule molecule, Long id) 
	        throws MolFormatException, PersistenceException, IOException, DatabaseSearchException, PropertyNotSetException {
	    return searchDuplicateID(molecule, id) != -1;
	}
	
	
    /**
     * Tries to guess the first duplicate's primary key. Because we have to specify that only one
     * result is enough, and we don't know which one in the table will come first, so it is possible
     * that actually any of them could come.
     * @param molecule the molecule to be found (probably the one currently being inserted)
     * @param id identifier to compare when isUpdate is set
     * @return -1 if there is no such molecule in the table
     * @throws MolFormatException
     */
    public int searchDuplicateID(Molecule molecule, Molecule genericTautomer, Integer hash, String smilesOrSmarts, Long id) 
            throws PersistenceException, MolFormatException, IOException, DatabaseSearchException, PropertyNotSetException {
        // The precomputed hash, generic tautomer and SMILES stay set on the shared search until the
        // next search; the two-argument variant resets them.
        molSetSearch.setQueryStructure(molecule);
        molSetSearch.setPreCalculatedHashCode(hash);
        molSetSearch.setPreCalculatedGenericTautomer(genericTautomer);
        molSetSearch.setPreCalculatedSmiles(smilesOrSmarts);

        updateCache();
        molSetSearch.run();
       
        return checkResults(id);
    }
    

    /**
     * Tries to guess the first duplicate's primary key. Because we have to specify that only one
     * result is enough, and we don't know which one in the table will come first, so it is possible
     * that actually any of them could come.
     * @param molecule the molecule to be found (probably the one currently being inserted)
     * @param id identifier to compare when isUpdate is set
     * @return -1 if there is no such molecule in the table
     * @throws MolFormatException
     */
    public int searchDuplicateID(Molecule molecule, Long id) 
            throws PersistenceException, MolFormatException, IOException, DatabaseSearchException, PropertyNotSetException {
        molSetSearch.setQueryStructure(molecule);
        molSetSearch.setPreCalculatedHashCode(null);
        molSetSearch.setPreCalculatedGenericTautomer(null);
        molSetSearch.setPreCalculatedSmiles(null);
        updateCache();
        molSetSearch.run();
       
        return checkResults(id);        
    }


	/**
	 * Returns the key of the first hit that counts as a duplicate, or -1 when there is none.
	 */
	private int checkResults(Long id) {
	    IntVector hits = molSetSearch.getHits();

        // when updating (editing a structure) it will find itself anyway,
        // so take the first one different from the updated
        if (isUpdate) {
            for (int i = 0; i < hits.size(); i++) {
                if (hits.get(i) != id) {
                    return hits.get(i);
                }
            }
            return -1;
        }
        
        // when searching for duplicates (or during inserts),
        // just take the first in the hits
        if (hits.size() > 0) {
            return hits.get(0);
        }
        
           
        return -1;
	}
	
    
    /**
     * Loads the cache set by setJChemCache if it is not loaded, and brings it current through the
     * change log, as JChemSearch does before a search.
     */
    private void updateCache() throws PersistenceException {
        if (targetCollection.getJChemCache() != null) {
            targetCollection.updateBeforeSearchIfNeeded(neededData);
        }
    }


    /**
     * Sets the cache used by the target collection.
     * 
     * @param cache
     * @param cacheRegistrationRequired
     */
    public void setJChemCache(JChemCache<?> cache, boolean cacheRegistrationRequired) {
        targetCollection.setJChemCache(cache, cacheRegistrationRequired);
    }
	
	
	/**
	 * Closes searcher and frees allocated resources.
	 * 
	 * @throws PersistenceException 
	 */
	public void close() throws PersistenceException {
	    targetCollection.close();
	}
	
	
}
