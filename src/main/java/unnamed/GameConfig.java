/*
 * Static settings shared by the whole game, filled by load from config.ini and then localized.ini;
 * getLanguage picks the active code from languages by languageIndex.
 */
package unnamed;

/**
 * Global settings, mostly read once from config.ini by load(), which the game thread calls before
 * its first frame.
 */
public final class GameConfig
{
	public  static boolean    isDemo         = false;
	public  static boolean    effectsEnabled = false;
	public  static boolean    musicEnabled   = false;
	// Settings items 2, 3 and 5: showDamageNumbers switches the damage numbers, vibrateEnabled
	// vibration, showPlayerNames the players' name tags.
	public  static boolean    vibrateEnabled = true;
	public  static boolean    isLite         = false;
	public  static boolean    showDamageNumbers = true;
	public  static boolean    showPlayerNames = true;
	public  static boolean    persistedFlag  = false;
	/**
	 * -1 means no language has been chosen yet; getLanguage needs a valid index first.
	 */
	public  static byte       languageIndex  = -1;
	public  static String[]   languages      = { "en" };	
	public  static short      screenWidth    = 176;
	public  static short      screenHeight   = 208;	
	
	public  static int softkey1Code = -6;
	public  static int softkey11Code= 0;
	public  static int softkey2Code = -7;
	public  static int softkey22Code= 0;
	public  static int softkey3Code = 0;
	public  static int deleteKeyCode= -8;
	
	public  static boolean    testJvmFreeze        = false;
	public  static boolean    useManualRepaintWait = false;
	public  static boolean    fatalErrOnJpgLoad    = false;
	public  static boolean    redrawSplash         = false;
	public  static boolean    noSoftkeys           = false;
	public  static boolean    forceAlpha           = false;
	public  static boolean    showSnow             = false;
	public  static boolean    useManyPlayers       = false;
	public  static boolean    useResetPos          = true;
	public  static boolean    enableStop           = false;
	public  static int        threadCount          = -1;	
	public  static long       stopWaitMillis       = 1000L;
	
	private static ConfigFile configReader         = null;

	public static void load()
	{		
		configReader = new ConfigFile("config.ini");	
		
		softkey1Code = configReader.getInt("softkey1", -6);
		softkey11Code= configReader.getInt("softkey11", 0);
		softkey2Code = configReader.getInt("softkey2", -7);
		softkey22Code= configReader.getInt("softkey22", 0);
		softkey3Code = configReader.getInt("softkey3", 0);
		deleteKeyCode= configReader.getInt("deletekey", -8);
		SeriesSettings.seriesId= configReader.getInt("series_id", 0);
		SeriesSettings.avatarsId= configReader.getInt("avatars_id", 100);
		
		// The current size, which the canvas constructor set, is passed as the fallback value for
		// these keys.
		screenWidth = (short)configReader.getInt("scr_width", screenWidth);
		screenHeight= (short)configReader.getInt("scr_height", screenHeight);			
		// Each flag is true only when its value is exactly 1, so a value of 2 leaves it false.
		// use_reset_pos is the only flag whose fallback is 1, so it defaults to true.
		testJvmFreeze = (configReader.getInt("test_jvm_freeze", 0) == 1) ? true : false;				
		useManualRepaintWait = (configReader.getInt("use_manual_repaint_wait", 0) == 1) ? true : false;
		fatalErrOnJpgLoad= (configReader.getInt("fatal_err_on_jpg_load", 0) == 1) ? true : false;
		redrawSplash     = (configReader.getInt("redraw_splash", 0) == 1) ? true : false;
		noSoftkeys       = (configReader.getInt("no_softkeys", 0) == 1) ? true : false;
		forceAlpha       = (configReader.getInt("force_alpha", 0) == 1) ? true : false;					
		showSnow         = (configReader.getInt("show_snow", 0) == 1) ? true : false;
		useManyPlayers   = (configReader.getInt("use_many_players", 0) == 1) ? true : false;
		useResetPos      = (configReader.getInt("use_reset_pos", 1) == 1) ? true : false;
		enableStop       = (configReader.getInt("enable_stop", 0) == 1) ? true : false;		
				
		// use_thread maps to a thread count: 1 gives 1, 2 gives 5, 3 gives 10, and any other value
		// gives -1.
		switch(configReader.getInt("use_thread", -1))
		{
		   case 1:
			   threadCount = 1;
			   break;
		   
		   case 2:
			   threadCount = 5;
			   break;
		   
		   case 3:
			   threadCount = 10;
			   break;
		   
		   default:
			   threadCount = -1;
			   break;
		}
		
		// The int result widens into the long field.
		stopWaitMillis = configReader.getInt("stop_wait", 1000);
				
		configReader.getInt("mtu_size", 256);
		configReader.getInt("use_mtu", 1);
		configReader.getInt("draw_back_corners", 1);
		
		// The reader is dropped before System.gc so the first file's data can be collected before
		// the second file is read.
		configReader = null;
		System.gc();				
		configReader = new ConfigFile("localized.ini");
		String langs = configReader.getString("localized");
		
		// The default list of "en" stays when the key is missing or splitValues returns null; only
		// a non-null split result replaces it.
		if(langs != null)
		{
			String[] values = ConfigFile.splitValues(langs);
			
			if(values == null)
			{
				Log.log("No localizations!");
			}
			else
			{
				languages = values;
			}
		}
		else
		{
			Log.log("No loc. param!");
		}
		
		configReader = null;
		System.gc();	
		
		// With forceAlpha, the canvas is marked ready as soon as loading ends.
		if(GameConfig.forceAlpha)
		{
			GameCanvas.ready = true;
		}
	}
	
	public static String getLanguage()
	{
		// Throws ArrayIndexOutOfBoundsException while languageIndex is still -1 or past the end of
		// the list.
		return languages[languageIndex];
	}
}
