/*
 * A screen that lines up its children along one axis, centring each child on the position given
 * with it and centring it across the other axis. layout updates every child and then positions
 * them through show. paint draws each child shifted by the group's own origin.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayoutGroup extends Screen {

    private Vector children;
    /**
     * Centre position for each child, kept at the same index as in children.
     */
    private Vector childPositions;

    private int alignment;

    public LayoutGroup(int alignment) {

        this.alignment = alignment;

        children = new Vector();
        childPositions = new Vector();

        bounds.height = (bounds.width = 0);

    }

    public void layout() {

        for (int i = 0; i < children.size(); i++) {

            Widget thisChild = (Widget) children.elementAt(i);

            thisChild.update();

        }

        show();
    }

    public void hide() {
    }

    public final void addChild(Widget newChild, int pos) {

        children.addElement(newChild);
        childPositions.addElement(new Integer(pos));

    }

    /**
     * In a row the group height becomes the tallest child's; a child of width 30 at position 100
     * gets x 85, and with group height 20 a child of height 10 gets y 5. A column is the same with
     * the axes swapped. Only the cross-axis size is computed; the other stays as it was.
     */
    public void show() {

        int childCount = children.size();

        // bit 0 set: children laid out in a row, otherwise in a column
        if ((alignment & 1) != 0) {

            bounds.height = 0;

            for (int i = 0; i < childCount; i++) {

                Widget thisChild = (Widget) children.elementAt(i);

                if (thisChild.bounds.height > bounds.height) {
                    bounds.height = thisChild.bounds.height;
                }

            }

            for (int i = 0; i < childCount; i++) {

                Widget thisChild = (Widget) children.elementAt(i);
                int thisPos = ((Integer) childPositions.elementAt(i)).intValue();

                thisChild.bounds.x = (short) (thisPos - (thisChild.bounds.width >> 1));
                thisChild.bounds.y = (short) ((bounds.height - thisChild.bounds.height) >> 1);

            }

        } else {

            bounds.width = 0;

            for (int i = 0; i < childCount; i++) {

                Widget thisChild = (Widget) children.elementAt(i);

                if (thisChild.bounds.width > bounds.width) {
                    bounds.width = thisChild.bounds.width;
                }

            }

            for (int i = 0; i < childCount; i++) {

                Widget thisChild = (Widget) children.elementAt(i);
                int thisPos = ((Integer) childPositions.elementAt(i)).intValue();

                thisChild.bounds.y = (short) (thisPos - (thisChild.bounds.height >> 1));
                thisChild.bounds.x = (short) ((bounds.width - thisChild.bounds.width) >> 1);

            }

        }

    }

    public void paint(Graphics g) {

        int childCount = children.size();

        for (int i = 0; i < childCount; i++) {

            Widget thisChild = (Widget) children.elementAt(i);

            // Child bounds are kept relative to the group, so they are moved into screen space
            // only for the paint and moved back afterwards.
            thisChild.bounds.x += bounds.x;
            thisChild.bounds.y += bounds.y;

            thisChild.paint(g);

            thisChild.bounds.x -= bounds.x;
            thisChild.bounds.y -= bounds.y;

        }

    }

    /**
     * Consumes no keys.
     */
    public boolean keyPressed(int keyMask, int lastDigit) {

        return false;

    }

}
