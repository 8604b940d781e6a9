package cz.dorvezo.forms;

import android.content.ContextWrapper;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A part of a form built from its JSON: a widget or a condition.
 * <p>
 * Each part is a Context (the application's), so that what it calls can be handed the part itself.
 */
public abstract class Item extends ContextWrapper
{
	/**
	 * Hears from an item; each kind of item tells its own kind of listener.
	 */
	public interface Listener
	{
	}

	/**
	 * A part that, once the whole form is built, binds itself to the items it depends on.
	 */
	public interface BindingListener
	{
		void bind(@NonNull Item item);
	}

	public static class Attributes
	{
		/**
		 * The kind of the part.
		 * <p>
		 * TYPE: String
		 */
		public static final String TYPE = "type";
	}

	/**
	 * Listeners are told in the order they were bound.
	 */
	private final List<Listener> mListeners = new ArrayList<>();

	protected Item()
	{
		// An application context carries no activity theme, so views inflated with an item as
		// their context do not get the screen's theme.
		super(AndroidUtil.getContext());
	}

	public static Log createLog(Class<?> cls)
	{
		return new Log("Forms").scopedFor(cls);
	}

	/**
	 * Adds the binding listeners of this item to {@code acceptor}.
	 */
	public void collectListeners(Set<BindingListener> acceptor)
	{
	}

	/**
	 * Offers this item to each of the binding listeners the form collected.
	 */
	public void bindListeners(Set<BindingListener> acceptor)
	{
		for (BindingListener listener : acceptor)
		{
			// Every collected listener is offered this item, and each decides for itself whether
			// the item concerns it.
			listener.bind(this);
		}
	}

	public void bindListener(Listener listener)
	{
		// A listener bound twice is kept once, so a single unbind removes it.
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public void unbindListener(Listener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Calls {@code action} for each bound listener of the kind.
	 */
	protected <T extends Listener> void forEachListener(Class<T> kind, Consumer<T> action)
	{
		// Iterates over a copy, so a listener can bind or unbind during the call. That change
		// takes effect from the next call.
		for (Listener listener : new ArrayList<>(mListeners))
		{
			if (kind.isInstance(listener))
			{
				action.accept(kind.cast(listener));
			}
		}
	}

	/**
	 * @return whether every bound listener of the kind agrees
	 */
	protected <T extends Listener> boolean allListeners(Class<T> kind, java.util.function.Predicate<T> test)
	{
		for (Listener listener : new ArrayList<>(mListeners))
		{
			// Stops at the first refusal. With no listener of the kind, the result is true.
			if (kind.isInstance(listener) && !test.test(kind.cast(listener)))
			{
				return false;
			}
		}
		return true;
	}
}
