package cz.dorvezo.data;

/**
 * A ringtone: its title and where its sound is (a Uri, a file descriptor, or the names "default"
 * and "silent").
 */
public class RingtoneItem
{
	private final String mTitle;
	private final Object mResource;

	public RingtoneItem(String title, Object resource)
	{
		mTitle = title;
		mResource = resource;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public Object getResource()
	{
		return mResource;
	}

	public boolean isSilent()
	{
		// Only the string "silent" means silence: a Uri or a file descriptor never equals it, and
		// a null resource gives false.
		return "silent".equals(mResource);
	}
}
