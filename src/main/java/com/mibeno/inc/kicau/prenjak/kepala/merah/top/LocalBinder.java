package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the app's own process, so that they can reach the service object.
 * The reference is weak so that a binder still held by the system does not keep a destroyed
 * service alive.
 */
public class LocalBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected.
	 */
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
