/*
 * Holds a name and a description; the constructor takes the name first, then the description.
 */
package cynoto.android.crowdguard.Modules;

public class DrawerItem {
    public String description;
    public String name;

    public DrawerItem(String name, String description) {
        this.description = description;
        this.name = name;
    }

}
