package unnamed;

/**
 * Key state. GameCanvas passes every key event to onKey on the UI thread; the game thread reads
 * the flags and clears them once it has handled them. Press flags stay set until cleared, so a
 * short tap between two frames is not lost; the direction and fire flags are also cleared on release.
 */
public final class InputManager
{
	private static GameCanvas canvas = null;

	public static boolean anyPressed = false;
	public static int     lastKeyCode = 0;

	public static boolean upPressed = false;
	public static boolean downPressed = false;
	public static boolean leftPressed = false;
	public static boolean rightPressed = false;

	// OK / fire: the FIRE action, the left and middle softkeys, and '*' without softkeys.
	public static boolean selectPressed = false;
	// Left softkey only.
	public static boolean altSelectPressed = false;
	// Back / cancel: the right softkey, '#' without softkeys, and the clear key.
	public static boolean leftSoftPressed = false;

	public static boolean keyStar = false;
	public static boolean keyPound = false;
	public static boolean backPressed = false;
	public static boolean menuPressed = false;

	// Whether the last key pressed was the FIRE action (read by InputField).
	static boolean lastKeyFire = false;

	private InputManager(){}

	public static void setCanvas(GameCanvas c)
	{
		canvas = c;
	}

	public static void onKey(int keyCode, boolean down)
	{
		// The action is looked up for presses and releases alike.
		int action = gameAction(keyCode);

		// A release clears only the direction and FIRE flags; softkey, '*' and '#' flags stay
		// until clearKeys.
		if(!down)
		{
			switch(action)
			{
				case GameCanvas.UP:
					upPressed = false;
					break;
				case GameCanvas.DOWN:
					downPressed = false;
					break;
				case GameCanvas.LEFT:
					leftPressed = false;
					break;
				case GameCanvas.RIGHT:
					rightPressed = false;
					break;
				// A tank fires while the key is held, as it drives while an arrow is.
				case GameCanvas.FIRE:
					selectPressed = false;
					break;
				default:
					break;
			}
			return;
		}

		// Set for every press, before the early returns below, so softkeys are recorded too.
		lastKeyCode = keyCode;
		anyPressed = true;
		lastKeyFire = (action == GameCanvas.FIRE);

		// A code of 0 for the second softkey code means there is none, so that code never matches
		// here. The screen reading the flags decides which meaning the press has.
		if(keyCode == GameConfig.softkey1Code || (GameConfig.softkey11Code != 0 && keyCode == GameConfig.softkey11Code))
		{
			selectPressed = true;
			altSelectPressed = true;
			backPressed = true;
			return;
		}

		if(keyCode == GameConfig.softkey2Code || (GameConfig.softkey22Code != 0 && keyCode == GameConfig.softkey22Code))
		{
			leftSoftPressed = true;
			menuPressed = true;
			return;
		}

		if(GameConfig.softkey3Code != 0 && keyCode == GameConfig.softkey3Code)
		{
			selectPressed = true;
			return;
		}

		// Checked after the softkeys, so a code shared with a softkey counts as that softkey.
		if(keyCode == GameConfig.deleteKeyCode)
		{
			leftSoftPressed = true;
			return;
		}

		if(keyCode == GameCanvas.KEY_STAR)
		{
			keyStar = true;

			// Without softkeys '*' stands in for the left softkey.
			if(GameConfig.noSoftkeys)
			{
				selectPressed = true;
				altSelectPressed = true;
				backPressed = true;
			}
			return;
		}

		if(keyCode == GameCanvas.KEY_POUND)
		{
			keyPound = true;

			if(GameConfig.noSoftkeys)
			{
				leftSoftPressed = true;
				menuPressed = true;
			}
			return;
		}

		// '*', '#', softkeys and the clear key have returned already, so they never set a
		// direction or fire flag, even if they map to a game action.
		switch(action)
		{
			case GameCanvas.UP:
				upPressed = true;
				break;
			case GameCanvas.DOWN:
				downPressed = true;
				break;
			case GameCanvas.LEFT:
				leftPressed = true;
				break;
			case GameCanvas.RIGHT:
				rightPressed = true;
				break;
			case GameCanvas.FIRE:
				selectPressed = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Also resets lastKeyCode to 0, which InputField takes as no key.
	 */
	public static void clearKeys()
	{
		anyPressed = false;
		lastKeyCode = 0;
		lastKeyFire = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		selectPressed = false;
		altSelectPressed = false;
		leftSoftPressed = false;
		keyStar = false;
		keyPound = false;
		backPressed = false;
		menuPressed = false;
	}

	// Softkey and other special codes may make getGameAction throw; they count as no action.
	private static int gameAction(int keyCode)
	{
		// Before setCanvas every key counts as no action.
		if(canvas == null)
		{
			return 0;
		}

		try
		{
			return canvas.getGameAction(keyCode);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
}
