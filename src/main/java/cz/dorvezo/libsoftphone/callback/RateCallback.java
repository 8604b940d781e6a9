package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.libsoftphone.data.Rate;

/**
 * Receives the rates of calling a number.
 */
public interface RateCallback {
	void onRateReceived(Rate.Record rate);
}
