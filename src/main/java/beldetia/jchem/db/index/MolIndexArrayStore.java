package beldetia.jchem.db.index;

import beldetia.agent.SizeInfoFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of a {@link beldetia.jchem.db.index.IMolIndexStore}.
 *
 * One entry in the underlying Array corresponds to exactly one entry
 * in the store. These have a one-to-one mapping,
 * so they are easy to handle.
 */
public class MolIndexArrayStore implements IMolIndexStore {

    private List<IMolIndexEntry> entries = new ArrayList<IMolIndexEntry>();

    public MolIndexArrayStore(int fpColumnCount) {
    }

    @Override
    public IMolIndexEntry createEntry(int id) {
        MolIndexEntry entry = new MolIndexEntry(id);

        // An existing id replaces its entry; any other id is appended at the end of the list.
        if (id < entries.size()) {
            entries.set(id, entry);
        } else {
            entries.add(entry);
            // Appending assumes ids arrive in sequence. With 3 entries, createEntry(5) lands at
            // position 3 and this assertion fails when assertions are enabled.
            assert id == entries.size() - 1;
        }
        return entry;
    }

    @Override
    public IMolIndexEntry get(int id) {
        return entries.get(id);
    }

    @Override
    public int getSize() {
        return entries.size();
    }

    @Override
    public long getEstimatedSizeInBytes() {
        // This measures the whole object graph of the store, so its cost grows with the number of
        // entries.
        return new SizeInfoFactory().getCalculatedOnly().deepSizeOf(this);
    }

}
