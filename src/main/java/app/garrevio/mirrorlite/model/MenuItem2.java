/*
 * Describes one menu entry: its label, whether it is a group header, whether it has children, and
 * its index. The constructor does not take the drawable id, so it stays 0 until setDrawableId is
 * called.
 */
package app.garrevio.mirrorlite.model;

public class MenuItem2 {
    private String menuName;
    private boolean isGroup;
    private boolean hasChildren;
    private int index;
    private int drawableId;

    public MenuItem2(String menuName, boolean isGroup, boolean hasChildren, int index) {
        this.menuName = menuName;
        this.index = index;
        this.isGroup = isGroup;
        this.hasChildren = hasChildren;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getIndex() {
        return index;
    }

    public String getMenuName() {
        return menuName;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }
}
