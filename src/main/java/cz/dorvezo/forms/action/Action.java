package cz.dorvezo.forms.action;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.util.Types;

/**
 * What a button of a form does ({@code "action"} of a button), built by {@link #inflate(Json)}
 * from its {@code "type"}.
 */
public abstract class Action
{
	private static final Log LOG = createLog(Action.class);

	public static class Attributes
	{
		/**
		 * TYPE: String
		 */
		public static final String TYPE = "type";
	}

	/**
	 * The base class ignores params. Each subclass reads its own keys.
	 */
	public Action(@Nullable Json.Dict params)
	{
	}

	public static Log createLog(Class<?> cls)
	{
		return new Log("Forms").scopedFor(cls);
	}

	public abstract void perform(Activity activity);

	/**
	 * @return the action the JSON describes, or null when it describes none
	 */
	@Nullable
	public static Action inflate(@Nullable Json json)
	{
		// JSON that is absent or gives no dict yields null without a log entry.
		Json.Dict dict = json == null ? null : json.asDict();
		if (dict == null)
		{
			return null;
		}
		String type = Types.getString(dict.get(Attributes.TYPE));
		// "activity" is the only known type. Any other value, a missing type included, is logged
		// and yields null.
		if ("activity".equals(type))
		{
			return new ActivityAction(dict);
		}
		LOG.error("Unknown action type %s", type);
		return null;
	}
}
