package open.menthal.utils;

/**
 * One point of a chart: its label and its value.
 */
public class DataPoint<L, V> {
    public L label;
    public V value;

    public DataPoint(L label, V value) {
        this.label = label;
        this.value = value;
    }
}
