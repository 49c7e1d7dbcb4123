package beldetia.jchem.base.persist;

/**
 * Name and SQL store type (java.sql.Types code, 0 = not given) of a column of a structure
 * collection.
 */
public class CollectionFieldType {

    private String name;

    private int storeType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStoreType() {
        return storeType;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }
}
