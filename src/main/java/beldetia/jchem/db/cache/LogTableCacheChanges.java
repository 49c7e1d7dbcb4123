package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.cache.CacheChanges;
import beldetia.jchem.db.UpdateLogCache;

import java.util.Set;
import java.util.TreeSet;

/**
 * The changes that the update_info texts of change log rows tell of (see
 * UpdateLogCache.createLogInfo): "Insert:42", "Update:42" and "Deleted:42" name one row; "Updates"
 * (rows changed, ids not known) needs a full reload, "Inserts" and "Deletes" a comparison of the
 * id lists. An id inserted since the last read is loaded as it is now, so it is not also counted
 * as updated.
 */
class LogTableCacheChanges implements CacheChanges {

    private final Set<Integer> inserts = new TreeSet<Integer>();

    private final Set<Integer> updates = new TreeSet<Integer>();

    private final Set<Integer> deletes = new TreeSet<Integer>();

    private boolean loadAll;

    private boolean loadByComparingIDList;

    void add(String updateInfo) {
        if (updateInfo.startsWith(UpdateLogCache.LOG_TEXT_INSERT)) {
            inserts.add(id(updateInfo, UpdateLogCache.LOG_TEXT_INSERT));
        } else if (updateInfo.startsWith(UpdateLogCache.LOG_TEXT_UPDATE)) {
            updates.add(id(updateInfo, UpdateLogCache.LOG_TEXT_UPDATE));
        } else if (updateInfo.startsWith(UpdateLogCache.LOG_TEXT_DELETE)) {
            deletes.add(id(updateInfo, UpdateLogCache.LOG_TEXT_DELETE));
        } else if (updateInfo.equals(UpdateLogCache.LOG_TEXT_UPDATES)) {
            loadAll = true;
        } else if (updateInfo.equals(UpdateLogCache.LOG_TEXT_INSERTS)
                || updateInfo.equals(UpdateLogCache.LOG_TEXT_DELETES)) {
            loadByComparingIDList = true;
        }
    }

    private static int id(String updateInfo, String prefix) {
        return Integer.parseInt(updateInfo.substring(prefix.length()).trim());
    }

    @Override
    public IntVector getInserts() {
        return toIntVector(inserts);
    }

    @Override
    public IntVector getUpdates() {
        Set<Integer> updated = new TreeSet<Integer>(updates);
        updated.removeAll(inserts);
        return toIntVector(updated);
    }

    @Override
    public IntVector getDeletes() {
        return toIntVector(deletes);
    }

    @Override
    public boolean isLoadAll() {
        return loadAll;
    }

    @Override
    public boolean isLoadByComparingIDList() {
        return loadByComparingIDList;
    }

    private static IntVector toIntVector(Set<Integer> ids) {
        IntVector v = new IntVector(ids.size());
        for (int id : ids) {
            v.add(id);
        }
        return v;
    }
}
