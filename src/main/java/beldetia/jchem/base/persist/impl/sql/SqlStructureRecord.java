package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.StructureFlags;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A row of a structure table to be stored: column values by upper-case column name, each with its
 * SQL type (null: not given) and whether it is written when the record is stored. The cd_id is
 * kept apart from the written values: an insert writes it only when it is set, an update selects
 * the row by it.
 */
public class SqlStructureRecord implements StructureRecord {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    private final Map<String, Integer> sqlTypes = new HashMap<String, Integer>();

    private final Set<String> changed = new HashSet<String>();

    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /** Nothing to keep: the row is stored by cd_id (a row id addresses only cartridge table rows). */
    @Override
    public void setRowid(String rowid) {
    }

    @Override
    public byte[] getStructureAsByteArray() {
        Object value = values.get("CD_STRUCTURE");
        return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
    }

    @Override
    public String getSmiles() {
        return (String) values.get("CD_SMILES");
    }

    @Override
    public String getSmarts() {
        return (String) values.get("CD_SMARTS");
    }

    @Override
    public String getFormula() {
        return (String) values.get("CD_FORMULA");
    }

    @Override
    public String getSortableFormula() {
        return (String) values.get("CD_SORTABLE_FORMULA");
    }

    @Override
    public Double getMolWeight() {
        Number weight = (Number) values.get("CD_MOLWEIGHT");
        return weight == null ? null : weight.doubleValue();
    }

    @Override
    public int getHash() {
        Number hash = (Number) values.get("CD_HASH");
        return hash == null ? 0 : hash.intValue();
    }

    @Override
    public int getTautomerHash() {
        Number hash = (Number) values.get("CD_TAUT_HASH");
        return hash == null ? 0 : hash.intValue();
    }

    /** The values of cd_fp1, cd_fp2, ... as far as they are set. */
    @Override
    public int[] getFingerPrints() {
        int count = 0;
        while (values.get("CD_FP" + (count + 1)) != null) {
            count++;
        }
        int[] fp = new int[count];
        for (int i = 0; i < count; i++) {
            fp[i] = ((Number) values.get("CD_FP" + (i + 1))).intValue();
        }
        return fp;
    }

    @Override
    public StructureFlags getFlags() {
        return StructureFlags.fromString((String) values.get("CD_FLAGS"));
    }

    @Override
    public byte[] getMarkushData() {
        return (byte[]) values.get("CD_MARKUSH");
    }

    @Override
    public byte[] getMarkushDescriptor(int index) {
        return (byte[]) values.get(index + ".MD_DATA");
    }

    @Override
    public Object getValue(String columnName) {
        return columnName == null ? null : values.get(key(columnName));
    }

    @Override
    public void setValue(String columnName, Object value, boolean changed) {
        setValue(columnName, value, null, changed);
    }

    @Override
    public void setValue(String columnName, Object value, Integer sqlType, boolean changed) {
        String key = key(columnName);
        values.put(key, value);
        if (sqlType == null || sqlType.intValue() == 0) {
            sqlTypes.remove(key);
        } else {
            sqlTypes.put(key, sqlType);
        }
        if (changed) {
            this.changed.add(key);
        } else {
            this.changed.remove(key);
        }
    }

    @Override
    public void removeValue(String columnName) {
        if (columnName != null) {
            String key = key(columnName);
            values.remove(key);
            sqlTypes.remove(key);
            changed.remove(key);
        }
    }

    /** The columns whose values are written when the record is stored, in the order first set. */
    public List<String> getChangedColumns() {
        List<String> columns = new ArrayList<String>();
        for (String column : values.keySet()) {
            if (changed.contains(column)) {
                columns.add(column);
            }
        }
        return columns;
    }

    /** The SQL type given with the column's value, or null. */
    public Integer getSqlType(String columnName) {
        return sqlTypes.get(key(columnName));
    }

    private static String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }
}
