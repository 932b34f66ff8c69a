package app.credentials.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder stub.
 * //二进制存根的基类。
 */
public class ServiceStub extends Binder implements IInterface {
    protected ServiceStub(String interfaceDescriptor) {
        // Lets queryLocalInterface return this object to callers in the same process, so they skip
        // parceling.
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Handles binder calls received remotely.
     * //处理远程接收的二进制呼叫。
     * @param method defines the method to call.
     *     // 定义要调用的方法。
     * @param request the request parcel.
     *  //请求包。
     * @param reply the reply parcel to be returned to the client.
     *  //返回给客户端的应答包。
     * @return returns true if the call has been handled.
     *  //如果已处理调用，则返回true。
     */
    @Override
    public final boolean onTransact(int method, Parcel request, Parcel reply, int flags)
            throws RemoteException {

        // The application-defined function calls should be enumerated starting at
        // IBinder. FIRST_CALL_TRANSACTION and up through IBinder.LAST_CALL_TRANSACTION. If the
        // method is in between these values, this call is our application code.
        //  //应用程序定义的函数调用应列举
        //从IBinder开始。FIRST_CALL_TRANSACTION和IBinder。
        //LAST_CALL_TRANSACTION。如果该方法介于这些值之间，则此调用为我们的应用程序代码。
        if (method > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(method, request, reply, flags)) {
                return true;
            }
            // Else, continue through to our application-defined function calls.
            //  //否则，将继续执行我们定义的应用程序功能调用。
        } else {
            // Application calls must carry the descriptor token written by ServiceProxy; a
            // mismatch throws SecurityException.
            request.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransact(method, request, reply, flags);
    }

    /**
     * Dispatches binder calls; subclasses must override it, the base version throws.
     */
    protected boolean dispatchTransact(int method, Parcel request, Parcel reply, int flags) {
        // Throwing null raises a NullPointerException, so any subclass that does not override this
        // fails every call.
        throw null;
    }
}
