package cz.dorvezo.ali;

/**
 * A request that the native side runs on the caller's behalf; {@link #close()} gives it up.
 */
public class Handle extends Pointer {
}
