package cz.dorvezo.data;

import androidx.annotation.Nullable;

/**
 * An entry of an ordered list the user arranges: a title, an optional description, and the value
 * it stands for.
 */
public class ItemData<T>
{
	private final String mTitle;
	@Nullable
	private final String mDescription;
	private final T mValue;
	/**
	 * The only field that can change after construction, so whether the description shows can be
	 * switched on an existing entry.
	 */
	private boolean mShowDescription;
	private final boolean mSecondaryAction;

	/**
	 * @param secondaryAction whether the entry offers an action of its own beside it (e.g. its settings)
	 */
	public ItemData(String title, @Nullable String description, T value, boolean showDescription, boolean secondaryAction)
	{
		mTitle = title;
		mDescription = description;
		mValue = value;
		mShowDescription = showDescription;
		mSecondaryAction = secondaryAction;
	}

	/**
	 * Builds an entry with no description and no secondary action, so getDescription() gives null
	 * here.
	 */
	public ItemData(String title, T value, boolean showDescription)
	{
		this(title, null, value, showDescription, false);
	}

	public String getTitle()
	{
		return mTitle;
	}

	@Nullable
	public String getDescription()
	{
		return mDescription;
	}

	public T getValue()
	{
		return mValue;
	}

	public boolean isShowDescription()
	{
		return mShowDescription;
	}

	public void setShowDescription(boolean showDescription)
	{
		mShowDescription = showDescription;
	}

	public boolean hasSecondaryAction()
	{
		return mSecondaryAction;
	}
}
