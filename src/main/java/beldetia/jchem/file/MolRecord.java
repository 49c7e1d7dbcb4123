package beldetia.jchem.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure as it is read from or written to a file, with its data fields.
 */
public class MolRecord {

    private byte[] molfile;

    private final List<FieldData> fields;

    /**
     * @param molfile the structure source
     * @param fields the data fields, or null for none
     */
    public MolRecord(byte[] molfile, List<FieldData> fields) {
        this.molfile = molfile;
        this.fields = fields == null ? new ArrayList<FieldData>() : new ArrayList<FieldData>(fields);
    }

    /**
     * The structure source, as given (not copied).
     */
    public byte[] getMolfile() {
        return molfile;
    }

    public void setMolfile(byte[] molfile) {
        this.molfile = molfile;
    }

    public void addField(FieldData field) {
        fields.add(field);
    }

    /**
     * The data fields in the order they were added.
     */
    public List<FieldData> getFields() {
        return fields;
    }
}
