/* Stand-in for the platform's Row: one result row, read by column index or alias. */
package kd.bos.algo;

public class Row {

    private final RowMeta rowMeta;

    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String alias) {
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (rowMeta.getField(i).getAlias().equalsIgnoreCase(alias)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + alias + " in the row");
    }
}
