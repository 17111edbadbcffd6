// Stand-in for the platform SDK's application shell (not served by any registry): creates the delegate and runs it on start.
package miui.external;

public abstract class Application extends android.app.Application {
    private ApplicationDelegate mDelegate;

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    public void onCreate() {
        super.onCreate();
        mDelegate = onCreateApplicationDelegate();
        if (mDelegate != null) {
            mDelegate.attach(this);
            mDelegate.onCreate();
        }
    }
}
