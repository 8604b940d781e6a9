package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Types;

import java.util.HashMap;
import java.util.Map;

/**
 * When a widget shows: a condition of the form JSON ({@code "condition"} of a widget), built by
 * {@link #inflate(Json)} from its {@code "type"}.
 */
public abstract class Condition extends Item implements Item.BindingListener
{
	private static final Log LOG = createLog(Condition.class);

	/**
	 * The condition classes of this package by the {@code "type"} of their JSON
	 */
	private static final Map<String, String> TYPES = new HashMap<>();

	/**
	 * A new condition class needs an entry here, must sit in this package, and needs a public
	 * constructor taking Json.Dict, because inflate finds it by name.
	 */
	static
	{
		TYPES.put("permission", "PermissionCondition");
		TYPES.put("chimeConferencing", "ChimeConferencingCondition");
		TYPES.put("supportGSMCalls", "SupportGSMCallsCondition");
		TYPES.put("wizardSkippable", "WizardSkippableCondition");
	}

	public static class Attributes extends Item.Attributes
	{
		/**
		 * Whether the condition holds when its test fails.
		 * <p>
		 * TYPE: Boolean (optional)
		 */
		public static final String NEGATE = "negate";
	}

	public interface Listener extends Item.Listener
	{
		void onConditionChanged(boolean valid);
	}

	private final boolean mNegate;

	public Condition(@Nullable Json.Dict json)
	{
		// Negate defaults to false, and it is also false when there is no JSON.
		mNegate = json != null && Types.asBool(json.get(Attributes.NEGATE), false);
	}

	/**
	 * @return the result of the condition's test
	 */
	protected abstract boolean evaluate();

	/**
	 * @return whether the condition holds now
	 */
	public boolean validate()
	{
		// The test XOR negate: a true test with negate gives false, and a false test with negate
		// gives true.
		return evaluate() != mNegate;
	}

	/**
	 * Binds the listener; a condition listener hears at once whether the condition holds now.
	 */
	@Override
	public void bindListener(Item.Listener listener)
	{
		super.bindListener(listener);
		// Only condition listeners get the immediate call; other listeners are just bound.
		if (listener instanceof Listener)
		{
			((Listener) listener).onConditionChanged(validate());
		}
	}

	/**
	 * Tells the listeners that the test now gives {@code result}.
	 */
	protected void conditionChanged(boolean result)
	{
		// The result is the raw test, and negate is applied here in the same way as in validate.
		forEachListener(Listener.class, listener -> listener.onConditionChanged(result != mNegate));
	}

	/**
	 * @return the condition the JSON describes, or null when it describes none
	 */
	@Nullable
	public static Condition inflate(@Nullable Json json)
	{
		Json.Dict dict = json == null ? null : json.asDict();
		if (dict == null)
		{
			return null;
		}
		// A missing or unknown type is logged and gives null instead of throwing.
		String type = Types.getString(dict.get(Attributes.TYPE));
		String name = TYPES.get(type);
		if (name == null)
		{
			LOG.error("Unknown condition type %s", type);
			return null;
		}
		try
		{
			// The class name is the package plus the name, for example
			// cz.dorvezo.forms.condition.PermissionCondition.
			return Class.forName(Condition.class.getPackage().getName() + "." + name).asSubclass(Condition.class)
					.getConstructor(Json.Dict.class).newInstance(dict);
		}
		catch (ReflectiveOperationException e)
		{
			// The constructor's own exception arrives wrapped, so its cause is logged when there
			// is one.
			LOG.error("Cannot create condition %s: %s", type, e.getCause() != null ? e.getCause() : e);
			return null;
		}
	}
}
