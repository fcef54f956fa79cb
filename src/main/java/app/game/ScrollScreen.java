/*
 * Pairs a FlowLayout menu with an 8-pixel-wide ProgressBar on its right edge as a scroll
 * indicator. show sizes both before showing them and sets the bar's maximum to the menu's content
 * height. Layout and key presses copy the menu's scroll position into the bar.
 */
package app.game;

public final class ScrollScreen extends WeightedPanel {
  public FlowLayout menu = new FlowLayout();
  
  public ProgressBar scrollBar;
  
  public final void show() {
    this.menu.bounds.width = this.bounds.width;
    this.menu.bounds.height = this.bounds.height;
    this.scrollBar.bounds.x = (short)(this.bounds.width - 8);
    this.scrollBar.bounds.width = 8;
    super.show();
    this.menu.show();
    // Must follow menu.show(), which fills in viewport.height.
    this.scrollBar.maximum = this.menu.viewport.height;
    this.scrollBar.value = this.bounds.height;
  }
  
  public ScrollScreen() {
    super(1);
    this.scrollBar = new ProgressBar(2);
    super.addChild(this.menu, GameBase.screenWidth - 8);
    super.addChild(this.scrollBar, 8);
    this.scrollBar.bounds.width = 8;
    this.scrollBar.value = GameBase.screenHeight;
  }
  
  public final void layout() {
    super.layout();
    this.scrollBar.setOffset(-this.menu.scrollY);
  }
  
  public final boolean keyPressed(int action, int keyCode) {
    // The bar is synced after every key, handled or not.
    boolean handled = super.keyPressed(action, keyCode);
    this.scrollBar.setOffset(-this.menu.scrollY);
    return handled;
  }
}
