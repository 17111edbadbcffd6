// Stand-in for the platform's older activity base (not served by any registry): the framework Activity as it is.
package miui.app;

public class Activity extends android.app.Activity {
}
