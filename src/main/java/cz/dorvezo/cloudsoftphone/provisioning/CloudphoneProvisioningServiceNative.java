/*
 * Keeps reprovisioning listeners in an insertion-ordered set and calls NativeBridge.reprovision
 * synchronously. It then passes the boolean result to every registered listener and empties the
 * set.
 */
package cz.dorvezo.cloudsoftphone.provisioning;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.NativeBridge;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

public class CloudphoneProvisioningServiceNative {

    private static final Set<Consumer<Boolean>> sOnReprovisionListener = new LinkedHashSet<>();

    public static void reprovision(Consumer<Boolean> listener) {
        // The set keeps a listener that is already registered only once, so it is notified once
        // per result.
        sOnReprovisionListener.add(listener);
        reprovision();
    }

    @JNI
    private static void onReprovisioningResult(boolean success) {
        for (Consumer<Boolean> listener : sOnReprovisionListener) {
            listener.accept(success);
        }
        // Clearing makes each registration one-shot: the next result reaches only listeners added
        // after this point.
        sOnReprovisionListener.clear();
    }

    @JNI
    private static void reprovision() {
        onReprovisioningResult(NativeBridge.reprovision());
    }

}
