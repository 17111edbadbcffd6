// Stand-in for the platform UI library's action-bar strategy (not served by any registry): the layout a strategy
// chooses, its expand state and whether the bar may resize.
package strategy;

public class ActionBarConfig {
    public int expandState;
    public boolean resizable;
}
