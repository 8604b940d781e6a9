/*
 * Holds two ordered lists of entries, enabled and disabled, which are filled only through the
 * nested builder in the order of its calls. The built object keeps the builder's own lists, and
 * the getters return those same lists, so changes made through either show in both.
 */
package cz.dorvezo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a list the user arranges: the enabled ones in their order, then the disabled ones.
 */
public class ItemsList<T>
{
	private final List<ItemData<T>> mEnabledItems;
	private final List<ItemData<T>> mDisabledItems;

	private ItemsList(List<ItemData<T>> enabledItems, List<ItemData<T>> disabledItems)
	{
		mEnabledItems = enabledItems;
		mDisabledItems = disabledItems;
	}

	public List<ItemData<T>> getEnabledItems()
	{
		return mEnabledItems;
	}

	public List<ItemData<T>> getDisabledItems()
	{
		return mDisabledItems;
	}

	public static class Builder<T>
	{
		private final List<ItemData<T>> mEnabledItems = new ArrayList<>();
		private final List<ItemData<T>> mDisabledItems = new ArrayList<>();

		public Builder<T> addEnabledItem(ItemData<T> item)
		{
			mEnabledItems.add(item);
			return this;
		}

		public Builder<T> addDisabledItem(ItemData<T> item)
		{
			mDisabledItems.add(item);
			return this;
		}

		public ItemsList<T> build()
		{
			// Hands over the builder's lists rather than copies, so an entry added to this builder
			// after build() also appears in the returned list.
			return new ItemsList<>(mEnabledItems, mDisabledItems);
		}
	}
}
