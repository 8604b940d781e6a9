package cz.dorvezo.libsoftphone.support.service;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.io.IOException;
import java.io.InputStream;

/**
 * The files the app ships with.
 */
public interface AssetService extends SDKServices.Service {
	/**
	 * The caller closes the returned stream.
	 */
	InputStream open(String name) throws IOException;
}
