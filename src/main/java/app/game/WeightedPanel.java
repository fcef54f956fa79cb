/*
 * Lays out child widgets in proportion to integer weights and passes drawing, hiding and key
 * presses on to them. addChild stores each child and its weight in two parallel vectors that show
 * reads to split the panel's bounds, after which each Screen child gets the panel's listener and
 * runs its own layout. paint draws children clipped to the panel, and keyPressed offers every key
 * to all Screen children.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WeightedPanel extends Screen {
   /**
    * Parallel vectors: the weight at an index belongs to the child at the same index.
    */
   private Vector children;
   private Vector weights;
   private int layoutMode;
   private Rect savedRect;
   /**
    * Reused by paint as each child's absolute, clipped rectangle.
    */
   private Rect tempRect = new Rect(0, 0, 0, 0);

   public WeightedPanel(int layoutMode) {
      this.layoutMode = layoutMode;
      this.children = new Vector();
      this.weights = new Vector();
   }

   public void layout() {
      this.show();
   }

   /**
    * Clears each Screen child's listener before hiding it, so it no longer reports to this panel's
    * listener.
    */
   public final void hide() {
      int count = this.children.size();
      for(int index = 0; index < count; ++index) {
         Widget child;
         if ((child = (Widget)this.children.elementAt(index)) instanceof Screen) {
            Screen screen;
            (screen = (Screen)child).listener = null;
            screen.hide();
         }
      }

   }

   public final void addChild(Widget child, int weight) {
      this.children.addElement(child);
      this.weights.addElement(new Integer(weight));
   }

   /**
    * The new weight takes effect at the next show; index must name an existing child.
    */
   public final void setWeight(int index, int weight) {
      this.weights.setElementAt(new Integer(weight), index);
   }

   // splits the panel among the children by weight, side by side when bit 0 of the mode is set, stacked otherwise
   public void show() {
      // Example: width 240 with weights 1, 2 and 1 gives a total of 4, so widths are 60, 120 and
      // 60 at x 0, 60 and 180; integer division can leave the last pixels unused. The weights must
      // sum to more than zero when there are children.
      int total = 0;

      for(int index = 0; index < this.weights.size(); ++index) {
         total += (Integer)this.weights.elementAt(index);
      }

      int count = this.children.size();
      Widget child;
      Screen screen;
      if ((this.layoutMode & 1) != 0) {
         int offset = 0;

         for(int index = 0; index < count; ++index) {
            child = (Widget)this.children.elementAt(index);
            int weight = (Integer)this.weights.elementAt(index);
            child.bounds.x = (short)offset;
            child.bounds.y = 0;
            child.bounds.width = (short)(weight * this.bounds.width / total);
            child.bounds.height = this.bounds.height;
            offset += child.bounds.width;
            if (child instanceof Screen) {
               (screen = (Screen)child).listener = this.listener;
               screen.layout();
            }
         }
      } else {
         int offset = 0;

         for(int index = 0; index < count; ++index) {
            child = (Widget)this.children.elementAt(index);
            int weight = (Integer)this.weights.elementAt(index);
            child.bounds.x = 0;
            child.bounds.y = (short)offset;
            child.bounds.width = this.bounds.width;
            child.bounds.height = (short)(weight * this.bounds.height / total);
            offset += child.bounds.height;
            if (child instanceof Screen) {
               (screen = (Screen)child).listener = this.listener;
               screen.layout();
            }
         }
      }

   }

   /**
    * Child bounds are relative to the panel. Each child is drawn with its bounds swapped for an
    * absolute rectangle cut at the panel's right and bottom edges, and then its own bounds are
    * restored. For example, a panel at x 10 and width 100 draws a child at x 60 and width 60 at x
    * 70 with width 40.
    */
   public final void paint(Graphics graphics) {
      int count = this.children.size();
      for(int index = 0; index < count; ++index) {
         Widget child = (Widget)this.children.elementAt(index);
         this.savedRect = child.bounds;
         this.tempRect.x = (short)(this.bounds.x + child.bounds.x);
         this.tempRect.y = (short)(this.bounds.y + child.bounds.y);
         this.tempRect.width = (short)((this.tempRect.x + child.bounds.width < this.bounds.x + this.bounds.width ? this.tempRect.x + child.bounds.width : this.bounds.x + this.bounds.width) - this.tempRect.x);
         this.tempRect.height = (short)((this.tempRect.y + child.bounds.height < this.bounds.y + this.bounds.height ? this.tempRect.y + child.bounds.height : this.bounds.y + this.bounds.height) - this.tempRect.y);
         child.bounds = this.tempRect;
         child.paint(graphics);
         child.bounds = this.savedRect;
      }

   }

   /**
    * Every Screen child sees the key even after an earlier one handled it; the result is true if
    * any of them did.
    */
   public boolean keyPressed(int keys, int keyCode) {
      int count = this.children.size();
      boolean handled = false;

      for(int index = 0; index < count; ++index) {
         Widget child;
         if ((child = (Widget)this.children.elementAt(index)) instanceof Screen) {
            handled |= ((Screen)child).keyPressed(keys, keyCode);
         }
      }

      return handled;
   }
}
