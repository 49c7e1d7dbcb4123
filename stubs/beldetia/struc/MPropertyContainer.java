/* Stand-in for the maker's structure library: the named data fields (properties) of a molecule. */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MPropertyContainer {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    /** The property names, in the order they were first set. */
    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }

    /** The value of the property, or null when it is not set. */
    public Object get(String key) {
        return properties.get(key);
    }

    void set(String key, Object value) {
        properties.put(key, value);
    }

    void clear() {
        properties.clear();
    }
}
