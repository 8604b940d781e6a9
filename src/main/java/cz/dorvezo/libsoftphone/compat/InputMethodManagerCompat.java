/*
 * Finds the InputMethodInfo of the current input method across API levels. On API 34 and later it
 * asks the platform directly. Below that it reads InputMethodManager's private mCurId field by
 * reflection and matches the id against the enabled input methods. The field lookup runs once, on
 * first use, and yields null when the field does not exist.
 */
package cz.dorvezo.libsoftphone.compat;

import android.os.Build;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import cz.dorvezo.commons.ref.Lazy;

import java.lang.reflect.Field;
import java.util.Objects;

public final class InputMethodManagerCompat {

    /**
     * Resolved on the first get() rather than at class load; holds null if the field is absent.
     */
    private static final Lazy<Field> sCurIdFieldAPIMax33;

    static {
        sCurIdFieldAPIMax33 = Lazy.of(() -> {
            try {
                Field field = android.view.inputmethod.InputMethodManager.class.getDeclaredField("mCurId");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignore) {
                return null;
            }
        });
    }

    private InputMethodManagerCompat() {

    }

    private static Field getCurIdFieldAPIMax33() {
        // Guards the reflective path so it is never used on API 34 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            throw new IllegalStateException("Reflective access to mCurId is not supported on API 34 and above");
        }
        return sCurIdFieldAPIMax33.get();
    }

    public static InputMethodInfo getCurrentInputMethodInfo(InputMethodManager inputMethodManager) {
        Objects.requireNonNull(inputMethodManager, "inputMethodManager");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return inputMethodManager.getCurrentInputMethodInfo();
        }

        Field field = getCurIdFieldAPIMax33();
        // The field does not exist on this build, so the current method cannot be found.
        if (field == null) {
            return null;
        }

        try {
            // A null id, no enabled method with that id, or an IllegalAccessException all end in
            // null.
            String currentId = (String) field.get(inputMethodManager);
            if (currentId != null) {
                for (InputMethodInfo imi : inputMethodManager.getEnabledInputMethodList()) {
                    if (currentId.equals(imi.getId())) {
                        return imi;
                    }
                }
            }
        } catch (IllegalAccessException ignore) {
        }
        return null;
    }
}
