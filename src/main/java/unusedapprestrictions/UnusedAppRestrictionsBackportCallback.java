/*
 * Declares a Binder callback interface with no methods of its own, and a Stub whose asInterface
 * converts a raw IBinder into that interface.
 */
package unusedapprestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface UnusedAppRestrictionsBackportCallback extends IInterface {

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsBackportCallback
    {
        public static UnusedAppRestrictionsBackportCallback asInterface(IBinder obj)
        {
            // A null binder maps to null rather than to a Proxy.
            if(obj == null)
                return null;
            // queryLocalInterface returns an object only when a binder in this process was
            // attached under this descriptor. Otherwise the binder belongs to another process and
            // is wrapped in a Proxy that just holds it.
            IInterface iinterface = obj.queryLocalInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback");
            if(iinterface != null && (iinterface instanceof UnusedAppRestrictionsBackportCallback))
                return (UnusedAppRestrictionsBackportCallback)iinterface;
            else
                return new Proxy(obj);
        }

        private static class Proxy implements UnusedAppRestrictionsBackportCallback {

            public IBinder asBinder()
            {
                return remote;
            }

            private IBinder remote;

            Proxy(IBinder ibinder)
            {
                remote = ibinder;
            }
        }
    }
}
