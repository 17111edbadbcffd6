// Stand-in for the cloud SDK's url-encoded send processor (not served by any registry), readable name of g_2.
package miui.cloud.net;

public class XUrlencodedProcessor extends g_2 {
    public XUrlencodedProcessor(String encoding) {
        super(encoding);
    }
}
