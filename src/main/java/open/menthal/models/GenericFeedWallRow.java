/*
 * View-node snapshot with the same fields and the same equality rules as the Facebook row, without
 * the six-argument constructor. Rows match on depth, class name, text and description only, so
 * sightings that differ only in time, bounds or view id deduplicate in hash-based collections.
 */
package open.menthal.models;

import java.util.Objects;

public class GenericFeedWallRow {

    int viewDepth;
    String className;
    String text;
    String description;
    String viewId;
    String boundsInScreen;
    long timestampSeen;


    public GenericFeedWallRow(long timestampSeen, int viewDepth, String className, String text, String description, String viewId, String boundsInScreen) {
        this.viewDepth = viewDepth;
        this.className = className;
        this.text = text;
        this.description = description;
        this.viewId = viewId;
        this.timestampSeen = timestampSeen;
        this.boundsInScreen = boundsInScreen;
    }

    public int getViewDepth() {
        return viewDepth;
    }

    public String getClassName() {
        return className;
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    public String getViewId() {
        return viewId;
    }

    public long getTimestampSeen() {
        return timestampSeen;
    }

    public String getBoundsInScreen() {
        return boundsInScreen;
    }

    @Override
    public String toString() {
        return "GenericFeedWallRow{" +
                "viewDepth=" + viewDepth +
                ", className='" + className + '\'' +
                ", text='" + text + '\'' +
                ", description='" + description + '\'' +
                ", viewId='" + viewId + '\'' +
                ", boundsInScreen='" + boundsInScreen + '\'' +
                ", timestampSeen=" + timestampSeen +
                '}';
    }

    /**
     * Exact class match; className must be non-null on this side, while text and description may
     * be null. viewId, bounds and timestamp do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || GenericFeedWallRow.class != o.getClass()) return false;
        GenericFeedWallRow that = (GenericFeedWallRow) o;
        return this.getViewDepth() == that.getViewDepth() &&
                this.getClassName().equals(that.getClassName()) &&
                Objects.equals(this.getText(), that.getText()) &&
                Objects.equals(this.getDescription(), that.getDescription());
    }

    /**
     * Built from exactly the fields equals uses, which keeps the equals/hashCode contract when
     * rows are stored in sets or map keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.getViewDepth(), this.getClassName(), this.getText(), this.getDescription());
    }
}
