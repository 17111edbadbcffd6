package ipc;

import android.os.Parcel;
import android.os.ResultReceiver;

/**
 * A ResultReceiver as another process sees it: a plain ResultReceiver over the binder of the
 * given one, so the receiving app needs none of this app's classes to answer it.
 */
public class ResultReceiverWrapper {
    public static ResultReceiver wrap(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        try {
            receiver.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
