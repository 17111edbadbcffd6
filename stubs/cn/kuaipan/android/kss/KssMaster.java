// Stand-in for the KSS file-transfer SDK (not served by any registry): only the remote-item type the app implements.
package cn.kuaipan.android.kss;

public class KssMaster {
    public interface IRemote {
        String getIdentity();
    }
}
