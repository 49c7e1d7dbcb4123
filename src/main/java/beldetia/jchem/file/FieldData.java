package beldetia.jchem.file;

/**
 * A named data field of a molecule record.
 */
public class FieldData {

    private final String name;

    private final String value;

    public FieldData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * The value as text; null when the field has no value.
     */
    public String getValue() {
        return value;
    }
}
