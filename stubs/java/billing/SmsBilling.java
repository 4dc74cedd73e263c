/*
 * Stand-in for the operator's SMS billing, which can't be had here. Every send is refused, as if
 * the payment did not go through, so the game credits nothing. Only a test may make it accept,
 * through acceptForTest.
 */
package billing;

public final class SmsBilling
{
	private static boolean accepting = false;
	private static String lastTarget = null;
	private static String lastText = null;

	private SmsBilling()
	{
	}

	/**
	 * Sends text to target as a paid message; answers whether the operator took the payment.
	 * Here it only records the request and answers the test setting (false unless a test said so).
	 */
	public static synchronized boolean send(String target, String text)
	{
		lastTarget = target;
		lastText = text;
		return accepting;
	}

	/** For tests only: makes every later send succeed (true) or be refused (false). */
	public static synchronized void acceptForTest(boolean accept)
	{
		accepting = accept;
	}

	/** For tests only: the target of the last send, or null. */
	public static synchronized String lastTarget()
	{
		return lastTarget;
	}

	/** For tests only: the text of the last send, or null. */
	public static synchronized String lastText()
	{
		return lastText;
	}
}
