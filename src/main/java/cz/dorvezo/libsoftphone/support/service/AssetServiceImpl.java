/*
 * Opens the app's bundled assets by name as an SDK service.
 */
package cz.dorvezo.libsoftphone.support.service;

import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.io.IOException;
import java.io.InputStream;

public class AssetServiceImpl extends ServiceImpl<SDKServices.Service> implements AssetService {
	/**
	 * Needs no other service.
	 */
	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> resolver) {
	}


	@Override
	public InputStream open(String name) throws IOException {
		// Uses the inherited getAssets(); any IOException from it reaches the caller.
		return getAssets().open(name);
	}
}
