package cz.dorvezo.browser;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.ThemeUtil;
import cz.dorvezo.util.ByteUtilKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Local pages the browser shows, e.g. its error page: the theme's copy comes first, then the app's asset.
 */
public final class BrowserUtil
{
	private static final Log LOG = WebViewLogProvider.createLog(BrowserUtil.class);

	private BrowserUtil()
	{
	}

	/**
	 * @return the page {@code directory/name.extension} for the first extension that the theme or the
	 * app's assets hold
	 */
	@NonNull
	public static Optional<String> getLocalHTML(@NonNull File directory, @NonNull String name, @NonNull String[] extensions)
	{
		for (String extension : extensions)
		{
			final File page = new File(directory, name + "." + extension);
			// The theme copy sits at the same relative path under the theme directory and is
			// preferred to the asset.
			final File themePage = new File(ThemeUtil.getThemePath(), page.getPath());
			// An unreadable theme file or a missing asset only moves the loop on to the next
			// extension.
			try (InputStream in = themePage.isFile()
					? new FileInputStream(themePage)
					: AndroidUtil.getContext().getAssets().open(page.getPath()))
			{
				return Optional.of(new String(ByteUtilKt.readToByteArray(in, 4096), StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				LOG.debug("No local page %s", page);
			}
		}
		return Optional.empty();
	}

	/**
	 * @return the page with each {@code placeholder} replaced by the message
	 */
	@NonNull
	public static String replaceCustomErrorMessageInHTML(@NonNull String html, @NonNull String placeholder, @NonNull Supplier<String> message)
	{
		// The message is fetched only when the placeholder occurs, so pages without it never build
		// the message.
		return html.contains(placeholder) ? html.replace(placeholder, message.get()) : html;
	}
}
