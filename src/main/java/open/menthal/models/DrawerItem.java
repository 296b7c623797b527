package open.menthal.models;

/**
 * One entry of the navigation drawer: its symbol-font glyph and its name.
 */
public class DrawerItem {
    private String icon;
    private String name;

    public DrawerItem(String icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
