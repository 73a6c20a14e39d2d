/*
 * A step's title and integer state; the indicator reads the state as -1, 0 or 1 to choose the
 * step's icon.
 */
package co.telvanor.magic.statusbar;

public class Step {
    private String title;
    private int state;

    public Step() {
    }

    public Step(String title, int state) {
        this.title = title;
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public int getState() {
        return state;
    }
}
