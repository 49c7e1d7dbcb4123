/*
 * Extends the structure table options with four settings kept in private fields behind getters and
 * setters: duplicate exclusivity, a halt-on-bad-format string defaulting to "n", an index subtype
 * defaulting to 0, and an error table name that stays null until set.
 */
package beldetia.jchem.db;

public class StructureTableOptionsCartridge extends StructureTableOptions {

    public boolean isDuplicateExclusive() {
        return duplicateExclusive;
    }

    public void setDuplicateExclusive(boolean duplicateExclusive) {
        this.duplicateExclusive = duplicateExclusive;
    }

    private boolean duplicateExclusive = false;
    private String haltOnBadFormat = "n";
    private int idxSubType = 0;
    private String errorTableName;    

    public String getHaltOnBadFormat() {
        return haltOnBadFormat;
    }

    public void setHaltOnBadFormat(String haltOnBadFormat) {
        this.haltOnBadFormat = haltOnBadFormat;
    }

    public int getIdxSubType() {
        return idxSubType;
    }

    public void setIdxSubType(int idxSubType) {
        this.idxSubType = idxSubType;
    }

    public String getErrorTableName() {
        return errorTableName;
    }

    public void setErrorTableName(String errorTableName) {
        this.errorTableName = errorTableName;
    }

}
