/*
 * View-node snapshot whose fields, constructor and equality rules mirror the generic row. Two rows
 * are equal when depth, class name, text and description match, regardless of when or where they
 * were seen. This lets hash-based collections collapse repeated sightings of the same item.
 */
package open.menthal.models;

import java.util.Objects;

public class InstagramWallRow {

    int viewDepth;
    String className;
    String text;
    String description;
    String viewId;
    String boundsInScreen;
    long timestampSeen;


    public InstagramWallRow(long timestampSeen, int viewDepth, String className, String text, String description, String viewId, String boundsInScreen) {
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
        return "InstagramWallRow{" +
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
     * Requires identical class and non-null className on this side; text and description may be
     * null, and viewId, bounds and time are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || InstagramWallRow.class != o.getClass()) return false;
        InstagramWallRow that = (InstagramWallRow) o;
        return this.getViewDepth() == that.getViewDepth() &&
                this.getClassName().equals(that.getClassName()) &&
                Objects.equals(this.getText(), that.getText()) &&
                Objects.equals(this.getDescription(), that.getDescription());
    }

    /**
     * Uses the same four fields as equals, so rows that are equal land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.getViewDepth(), this.getClassName(), this.getText(), this.getDescription());
    }
}
