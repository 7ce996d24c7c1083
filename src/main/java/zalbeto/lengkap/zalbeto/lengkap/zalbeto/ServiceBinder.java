package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service returns; its reference yields the service object.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
