// Stand-in for the platform's telephony SDK (not served by any registry): the device id cannot be read.
package miui.telephony.exception;

public class IllegalDeviceException extends Exception {
    public IllegalDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
