/*
 * Stand-in for the operator's SMS billing, which can't be had here. Every send is refused, as if
 * the payment did not go through, so the game credits nothing. Only a test may make it accept,
 * through acceptForTest.
 */
package billing;

public final class SmsBilling
{
	private static boolean accepting = false;

	private SmsBilling()
	{
	}

	/**
	 * Sends text to target as a paid message; answers whether the operator took the payment.
	 * Here it answers the test setting: false unless a test said so.
	 */
	public static synchronized boolean send(String target, String text)
	{
		return accepting;
	}

	/** For tests only: makes every later send succeed (true) or be refused (false). */
	public static synchronized void acceptForTest(boolean accept)
	{
		accepting = accept;
	}
}
