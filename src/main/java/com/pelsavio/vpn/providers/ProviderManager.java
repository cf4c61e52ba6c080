/*
 * Keeps a process-wide, lazily created registry of providers, holding at most one per concrete
 * class. It forwards initialize and deinitialize to each provider in insertion order. Lookups
 * match the exact runtime class, so a subclass does not match its parent.
 */
package com.pelsavio.vpn.providers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class ProviderManager {
	private static ProviderManager pm;
	private static final String TAG = "ProviderManager";
	public ArrayList<IProvider> providers = new ArrayList<IProvider>();
	
	/**
	 * Lazy creation with no synchronization; the same instance is returned on every later call.
	 */
	public static ProviderManager getInstance() {
		if (pm == null) {
			pm = new ProviderManager();
		} 		
		return pm;
	}
	
	protected ProviderManager() {
		
	}
	
	public void addProvider(IProvider provder) {
		if (!isExistProvider(provder)) {
			providers.add(provder);
		}
	}
	
	public void init(Context context) {
		for (IProvider provider: providers) {
			provider.initialize(context);
		}
	}
	
	public void deinit() {
		for (IProvider provider: providers) {
			provider.deinitialize();
		}
	}
	
	/**
	 * Throws ClassNotFoundException when no provider has exactly this class; callers cast the
	 * returned Object themselves.
	 */
	public <T> Object getProvider(Class<T> provider) throws ClassNotFoundException {
		Log.d(TAG, "current providers : " + String.valueOf(providers.size()));
		for (IProvider p : providers) {
			if (p.getClass().equals(provider)) {
				return p;
			}
		}
		
		throw new ClassNotFoundException();
	}
	
	/**
	 * Returns the list itself, so changes made by callers affect init and deinit.
	 */
	public ArrayList<IProvider> getProviders() {
		return providers;
	}
	
	public boolean isExistProvider(IProvider<Object> provider) {
		for (IProvider p : providers) {
			if (p.getClass().equals(provider.getClass())) {
				return true;
			}
		}
		
		return false;
	}
}
