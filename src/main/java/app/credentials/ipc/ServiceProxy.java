/*
 * Wraps a remote IBinder and its interface descriptor so subclasses can send calls to it.
 * obtainRequestParcel gives a parcel already stamped with the descriptor. transactAndReadException
 * sends that parcel and rethrows any exception the remote side wrote into the reply.
 */
package app.credentials.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for service stub.
 *  // 服务存根的粘合剂代理。
 */
public class ServiceProxy implements IInterface {
    private final IBinder binder;
    private final String interfaceDescriptor;

    protected ServiceProxy(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * 返回调用服务之前设置了Interface Token的Request Parcel。
     */
    protected final Parcel obtainRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(interfaceDescriptor);
        return request;
    }

    /**
     * 在目标服务上调用指定的方法并检查异常。
     * 如果异常有问题，则异常将传播到此方法调用的调用方。此方法内部不必进行异常处理。
     */
    protected final void transactAndReadException(int method, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a blocking two-way call that waits for the reply.
            binder.transact(method, request, reply, 0);
            reply.readException();
        } finally {
            // Both parcels are recycled even when the call throws, so the caller must not touch
            // the request after this method.
            request.recycle();
            reply.recycle();
        }
    }
}
