package cz.dorvezo.actionbutton;

/**
 * Receives the response of an action button's web service; null when the call failed.
 */
public interface WebServiceResponseCallback {
	void onResponse(String response);
}
