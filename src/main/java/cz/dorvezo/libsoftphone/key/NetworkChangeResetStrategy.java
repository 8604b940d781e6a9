/*
 * Defines three string constants as the allowed values, plus a Value annotation kept only in
 * source, for marking strings meant to hold one of them.
 */
package cz.dorvezo.libsoftphone.key;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NetworkChangeResetStrategy
{
	public static final String IF_DIFFERENT = "if_different";

	public static final String IF_NEEDED = "if_needed";

	public static final String ALWAYS = "always";

	@Retention(RetentionPolicy.SOURCE)
	public @interface Value
	{
	}

}
