/*
 * Declares a Binder service with one call, registerCallback, and a Stub that attaches itself under
 * a descriptor string and decodes incoming transactions into that call.
 */
package unusedapprestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UnusedAppRestrictionsBackportService extends IInterface {
    public abstract void registerCallback(UnusedAppRestrictionsBackportCallback callback);

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsBackportService {

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
                throws RemoteException {

            // For application call codes, enforceInterface checks that the caller wrote the same
            // descriptor token first, and throws SecurityException when it differs. System codes
            // such as INTERFACE_TRANSACTION skip this check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
            }
            switch(code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
                    return true;
                // Reads the callback binder and converts it through the callback Stub, so a
                // callback from the same process arrives as its own object; nothing is written to
                // reply.
                case 1: // registerCallback
                    registerCallback(UnusedAppRestrictionsBackportCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flag);
            }
        }

        /**
         * attachInterface lets queryLocalInterface on this binder return this object, which is how
         * callers in the same process reach it without a proxy.
         */
        public Stub() {
            this.attachInterface(this,"androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
        }
    }
}
