package zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ZalleVioRestrictionsBackportCallback extends IInterface {

    public static abstract class Stub extends Binder implements ZalleVioRestrictionsBackportCallback
    {
        /**
         * Returns null for a null binder, the local object when it lives in this process, and
         * otherwise a Proxy wrapping the remote binder.
         */
        public static ZalleVioRestrictionsBackportCallback asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            // The descriptor must match exactly the one the service side attaches, or a local
            // object is never found.
            IInterface iinterface = obj.queryLocalInterface("androidx.core.app.unusedapprestrictions.IZalleVioRestrictionsBackportCallback");
            if(iinterface != null && (iinterface instanceof ZalleVioRestrictionsBackportCallback))
                return (ZalleVioRestrictionsBackportCallback)iinterface;
            else
                return new Proxy(obj);
        }

        /**
         * The proxy only holds the binder; it sends no transactions.
         */
        private static class Proxy implements ZalleVioRestrictionsBackportCallback {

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
