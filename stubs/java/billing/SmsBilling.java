/*
 * Stand-in for the operator's SMS billing, which can't be had here. Every send is refused, as if
 * the payment did not go through, so the game credits nothing.
 */
package billing;

public final class SmsBilling
{
	private SmsBilling()
	{
	}

	/**
	 * Sends text to target as a paid message; answers whether the operator took the payment.
	 * Here it always answers false.
	 */
	public static boolean send(String target, String text)
	{
		return false;
	}
}
