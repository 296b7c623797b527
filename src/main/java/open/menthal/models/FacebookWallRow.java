/*
 * Value object for one view node seen on screen: depth in the view tree, class name, text, content
 * description, view id, screen bounds and the time it was seen. equals and hashCode look only at
 * depth, class name, text and description. The same node seen at another time, position or with
 * another id therefore counts as equal, so HashSet or HashMap collapses repeated sightings into
 * one entry.
 */
package open.menthal.models;

import java.util.Objects;

public class FacebookWallRow {

    int viewDepth;
    String className;
    String text;
    String description;
    String viewId;
    String boundsInScreen;
    long timestampSeen;


    /**
     * boundsInScreen stays null with this constructor.
     */
    public FacebookWallRow(long timestampSeen, int viewDepth, String className, String text, String description, String viewId) {
        this.viewDepth = viewDepth;
        this.className = className;
        this.text = text;
        this.description = description;
        this.viewId = viewId;
        this.timestampSeen = timestampSeen;
    }

    public FacebookWallRow(long timestampSeen, int viewDepth, String className, String text, String description, String viewId, String boundsInScreen) {
        this.viewDepth = viewDepth;
        this.className = className;
        this.text = text;
        this.description = description;
        this.viewId = viewId;
        this.boundsInScreen = boundsInScreen;
        this.timestampSeen = timestampSeen;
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
        return "FacebookWallRow{" +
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
     * Requires the exact same class, so subclasses never compare equal. className is compared with
     * equals directly, so it must be non-null on this side; text and description go through
     * Objects.equals and may be null. viewId, bounds and timestamp are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FacebookWallRow.class != o.getClass()) return false;
        FacebookWallRow that = (FacebookWallRow) o;
        return this.getViewDepth() == that.getViewDepth() &&
                this.getClassName().equals(that.getClassName()) &&
                Objects.equals(this.getText(), that.getText()) &&
                Objects.equals(this.getDescription(), that.getDescription());
    }

    /**
     * Hashes the same four fields that equals compares, so equal rows always share a hash.
     * Objects.hash tolerates null values.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.getViewDepth(), this.getClassName(), this.getText(), this.getDescription());
    }
}
