package unnamed;

import billing.SmsBilling;

import phone.Midlet;

/**
 * The coin shop's offers and the paid messages behind them. init reads the three offers from the
 * application properties Shop-Label-1..3 (caption, "0" disables the offer), Shop-Number-1..3 (where
 * its message goes) and Shop-Player-Id (the text it carries), with plain defaults. startStage
 * prepares a message, and canStart sends it through the operator's billing and answers whether it
 * was paid.
 */
public final class Options
{
	public  static String[] labels = { "0", "0", "0" };
	public  static String[] stageFiles = { "1001", "1002", "1003" };
	public  static String   playerId = "0";

	private static String target = null;
	private static String param = null;

	public Options()
	{
	}

	public static void init()
	{
		for(int i = 0; i < labels.length; i++)
		{
			// The default label is the price at that index in Game.prices, or "0" past its end.
			labels[i] = property("Shop-Label-" + (i + 1), i < Game.prices.length ? String.valueOf(Game.prices[i]) : "0");
			stageFiles[i] = property("Shop-Number-" + (i + 1), stageFiles[i]);
		}
		playerId = property("Shop-Player-Id", playerId);
	}

	/** Prepares the message: text param to target. */
	public static void startStage(String target, String param)
	{
		Options.target = target;
		Options.param = param;
	}

	/**
	 * Sends the prepared message and answers whether it was paid. It blocks, so it runs on its own
	 * thread. A message is sent once.
	 */
	public static boolean canStart()
	{
		String to = target;
		String text = param;
		// Cleared before sending, so a second call without a new startStage sends nothing and
		// answers false.
		target = null;
		param = null;
		if(to == null || to.length() == 0)
		{
			return false;
		}
		try
		{
			// A null text is sent as empty.
			return SmsBilling.send(to, text == null ? "" : text);
		}
		catch(Throwable t)
		{
			// Any error while sending counts as not paid.
			Log.log("Billing: " + t);
			return false;
		}
	}

	private static String property(String key, String fallback)
	{
		try
		{
			String value = Midlet.instance.getAppProperty(key);
			// An empty property counts as missing.
			if(value != null && value.length() > 0)
			{
				return value;
			}
		}
		catch(Throwable t)
		{
		}
		return fallback;
	}
}
