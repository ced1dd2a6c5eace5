package options;

/**
 * One entry of the source picker: the label shown in the current language and the comma-joined
 * ids of every source that carries that label.
 */
public class SourceOption implements Comparable<SourceOption> {
    private String value;
    private final String label;

    public SourceOption(String sourceId, String label) {
        this.value = sourceId;
        this.label = label;
    }

    /** Adds the id of another source shown under the same label. */
    public void addSource(String sourceId) {
        value = value + "," + sourceId;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /** Options sort by label. */
    @Override
    public int compareTo(SourceOption other) {
        return String.valueOf(label).compareTo(String.valueOf(other.label));
    }
}
