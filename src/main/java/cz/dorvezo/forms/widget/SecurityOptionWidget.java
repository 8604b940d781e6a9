/*
 * Presents a reorderable list of security options for one protocol (TLS, SDES or DTLS). For TLS it
 * shows either the cipher suites or the named elliptic curves. The engine's full option list is
 * split into enabled and disabled items, using the widget's stored comma-separated value. When the
 * adapter reports a new order, the enabled string becomes the widget's value. Saving first writes
 * the disabled items into the matching GuiContext preference and then hands off to the base save.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.ItemAdapter;
import cz.dorvezo.util.Types;

public class SecurityOptionWidget extends Item
{
	private static final Log LOG = Widget.createLog(SecurityOptionWidget.class);

	protected String mProtocol;
	protected String mType;

	/**
	 * Data null or without a protocol attribute throws, since mProtocol then stays null; the type
	 * falls back to cipher suites when the attribute is absent.
	 */
	public SecurityOptionWidget(Json.Dict data)
	{
		super(LOG, data);
		if (data != null)
			mProtocol = Types.getString(data.get(Attributes.PROTOCOL));

		if (data != null)
			mType = Types.getString(data.get(Attributes.TYPE), Type.CIPHER_SUITES);

		if (mProtocol == null)
			throw new IllegalArgumentException("Protocol type required");
	}

	@Override
	public void onOrderChanged(String enabledValues)
	{
		this.valueChanged(enabledValues);
	}

	@Override
	protected ItemsList<String> loadItems()
	{
		ItemsList.Builder<String> collector = new ItemsList.Builder<>();

		// The empty default means a protocol string matching none of the cases produces an empty
		// item list rather than a null array.
		String[] allOptions = new String[0];
		switch (mProtocol)
		{
			case Protocol.TLS:
				// Any type other than elliptic curves selects cipher suites; for SDES and DTLS the
				// type attribute is not consulted at all.
				if (mType.equals(Type.ELLIPTIC_CURVES))
					allOptions = Instance.Security.TLS.getAllNamedEllipticCurves().split(",");
				else
					allOptions = Instance.Security.TLS.getAllCipherSuites().split(",");
				break;
			case Protocol.SDES:
				allOptions = Instance.Security.SDES.getAllCipherSuites().split(",");
				break;
			case Protocol.DTLS:
				allOptions = Instance.Security.DTLS.getAllCipherSuites().split(",");
				break;
		}

		// The stored value is the comma-separated list of enabled option names; with no stored
		// value it becomes an empty string, so the options go to the disabled list.
		String[] enabledOptions = Types.toString(getValue(), "").split(",");

		// Items are added in the order of the engine's full list, and stored names that the engine
		// no longer reports are dropped. Example: full "A,B,C" with value "C,A" adds A and C as
		// enabled and B as disabled.
		for (String option : allOptions)
		{
			boolean isEnabled = false;
			for (String enabledOption : enabledOptions)
			{
				if (option.equals(enabledOption))
				{
					isEnabled = true;
					break;
				}
			}

			if (isEnabled)
				collector.addEnabledItem(new ItemData<>(option, option, false));
			else
				collector.addDisabledItem(new ItemData<>(option, option, false));
		}

		return collector.build();
	}


	/**
	 * Stores the disabled items into the preference key matching the protocol and type.
	 */
	private void disablePrefKeysUpdate()
	{
		// Nothing is written when no items list is currently present. Each name gets a trailing
		// comma, so disabled A and B store "A,B,".
		getCurrentItemsList().ifPresent(itemsList -> {
			StringBuilder disabledKeys = new StringBuilder();
			for (ItemData<String> disabledItem : itemsList.getDisabledItems())
			{
				disabledKeys.append(disabledItem.getValue()).append(",");
			}

			String disabledKeysStr = disabledKeys.toString();

			// Chooses the same protocol and type branch as loadItems, so the preference written
			// matches the list that was shown.
			switch (mProtocol)
			{
				case Protocol.TLS:
					if (mType.equals(Type.ELLIPTIC_CURVES))
					{
						GuiContext.instance().tlsDisabledNamedEllipticCurves.set(disabledKeysStr);
					}
					else
					{
						GuiContext.instance().tlsDisabledCipherSuites.set(disabledKeysStr);
					}
					break;
				case Protocol.SDES:
					GuiContext.instance().sdesDisabledCipherSuites.set(disabledKeysStr);
					break;
				case Protocol.DTLS:
					GuiContext.instance().dtlsDisabledCipherSuites.set(disabledKeysStr);
					break;
			}
		});
	}

	@Override
	public void save(Storage store)
	{
		// The disabled preference is updated before the base save runs.
		disablePrefKeysUpdate();
		super.save(store);
	}

	@Override
	protected DraggableAdapter getAdapter()
	{
		ItemAdapter itemAdapter = new ItemAdapter(AndroidUtil.getContext(),
			mDragStartListener,
			getTitleEnabled(),
			getTitleDisabled(),
			null);
		// Registering this widget makes reorders in the adapter call onOrderChanged, which stores
		// the new enabled string as the value.
		itemAdapter.setOnItemOrderChanged(this);
		return itemAdapter;
	}

	public static class Type
	{
		public static final String CIPHER_SUITES = "cipher";
		public static final String ELLIPTIC_CURVES = "elliptic";
	}

	public static class Protocol
	{
		public static final String TLS = "tls";
		public static final String SDES = "sdes";
		public static final String DTLS = "dtls";
	}

	public static class Attributes extends Item.Attributes
	{
		public static final String PROTOCOL = "protocol";
		public static final String TYPE = "type";
	}
}
