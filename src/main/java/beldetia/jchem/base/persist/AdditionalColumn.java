package beldetia.jchem.base.persist;

/**
 * A column of a structure table other than the computed ones, with the value to store in it.
 */
public class AdditionalColumn {

    private CollectionFieldType collectionFieldType;

    private Object value;

    public CollectionFieldType getCollectionFieldType() {
        return collectionFieldType;
    }

    public void setCollectionFieldType(CollectionFieldType collectionFieldType) {
        this.collectionFieldType = collectionFieldType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
