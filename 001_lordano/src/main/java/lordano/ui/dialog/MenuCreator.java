/*
 * Builds the application's Swing menus once, from parallel static tables, and adds plugin menu
 * items read from an XML plugin descriptor. getMenu is the entry point: it stores the frame's
 * listener, buildMenus fills every menu except Help from the tables, createHelpMenu fills the last
 * slot, and then loadPlugins runs if no plugin map exists yet. Each table and Help item carries
 * the same listener, with one of the string codes below as its action command, so the listener
 * tells items apart by command. Loaded plugins sit in a map keyed by action command, which
 * executePlugin and hasPlugin search. The single shared instance owns the menus, the listener and
 * that map.
 */
package lordano.ui.dialog;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ApplicationConfig;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.PluginDetails;
import lordano.utils.config.PluginLoader;
import lordano.utils.config.TFPropMgr;
import lordano.utils.registry.RegistryManager;

/**
 * Class responsible for creating menu and plugin menu items
 */
public class MenuCreator {

	/**
	 * Receives the errors caught while building menu items and while parsing the plugin
	 * descriptor.
	 */
	private static Category log = Category.getInstance(MenuCreator.class);

	/** Menu item codes*/
	public static final String LOAD_PROJECT = "loadproject";
	public static final String SAVE_PROJECT = "saveproject";
	public static final String SAVE_CALC_RECIPE = "save_calc_recipe";

	/**
	 * Each code is set as the action command of one item through menuItemCommands, so the listener
	 * compares an event's command against these values.
	 */
	public static final String IMPORT_DATA = "importdata";
	public static final String EXPORT_DATA = "exportdata";
	public static final String EXPORT_RESULS = "exportresults";
	public static final String IMPORT_RESULS = "importresults";
	public static final String IMPORT_MAP_RESULTS = "import_map";
    public static final String SAVE_DATA = "savedata";
	public static final String EXIT = "exit";

    public static final String EDIT_FILMSTACK = "editfilmstack";
    public static final String LOAD_FILMSTACK = "loadfilmstack";
    public static final String SAVE_FILMSTACK = "savefilmstack";
	public static final String CACHE_FILMSTACK = "cachefilmstack";
	public static final String RENAME_FILMSTACK = "renamefilmstack";
	public static final String ADD_LAYER = "addlayer";
	public static final String INSERT_LAYER = "insertlayer";
	public static final String REMOVE_LAYER = "removelayer";
    public static final String CALCULATE = "calculate";

	public static final String CALCULATE_DIRECT = "calculate_direct";
	public static final String SIMULATE = "simulate";
	public static final String ESTIMATE = "estimate";
	public static final String BATCH = "batch";
	public static final String DYNAMIC_BATCH = "dynamic_batch";
	public static final String IMAGE_CALC = "image_calc";
	public static final String MULTI_EXPERIMENT_CALC = "multi_calc";

	public static final String CREATE_RECIPE_WIZARD = "createrecipe";
	public static final String REVIEW_RECIPE = "reviewrecipe";
	public static final String LOAD_RECIPE = "loadrecipe";
	public static final String INTENSITY_SCOPE = "scope";
	public static final String REVIEW_SIMULATION = "reviewsimulations";
	public static final String MEASUREMENT_HISTORY = "meas_history";
	public static final String BACKUP_DATA = "back_data";
	public static final String MEASURE = "measure";
	public static final String REVIEW_CALIBRATION_REFL = "calibration_reflectance";
	public static final String REVIEW_CALIBRATION_TRANS = "calibration_transmittance";
	public static final String CLEAR_CALIBRATION = "clear_calibration";

	public static final String MATERIALS_LIBRARY = "materialslibrary";
	public static final String MATERIALS_EDITOR = "materialseditor";
	public static final String FILMSTACK_HISTORY = "filmstackhistory";
	public static final String PSE_WIZARD  = "psewizard";
	public static final String PSE_BATCH  = "psebatch";

	public static final String CONFIGURE_HARDWARE = "configurehardware";
	public static final String CONFIGURE_SOFTWARE = "configuresoftware";
	public static final String CONFIGURE_LAUNCHER = "launcher";
	public static final String USER_ADMIN = "useradmin";
	public static final String DATA_SERVER = "data_server";
    public static final String ABOUT = "about";
	public static final String MEMORY_MONITOR = "memory_monitor";
    public static final String CHECK_UPDATE = "checkupdate";
	public static final String SET_UPDATE = "setupdate";
	public static final String CONNECT_CAMERA = "connect_camera";
	
	/**
	 * These Help codes are set directly by createHelpMenu rather than through the tables.
	 */
	public static final String REGISTER = "register";
    public static final String REGISTRATION_PASSWORD 	= "registration_password";
	public static final String ACTIVATE_HDW_KEY 	= "activate_hdw_key";
    public static final String UPDATE_SUBSCRIPTION     = "update_subscription";
	public static final String UPGRADE_LICENSE = "upgrade_license";

    public static final String LF_THEME = "lf_theme";
    public static final String PURCHASE_INFO = "puchase";
    public static final String DOWNLOAD_INFO = "download";
    public static final String TUTORIALS = "tutorials";
    public static final String USER_GUIDE = "guide";
	public static final String LOAD_PLUGIN = "load_plugin";

	/** Listener from a frame menu*/
	private ActionListener actionListener;

	/** Array of menus making up menu frame component*/
    private JMenu[] menus;


	/** List of menu names*/
    private static final String[] menuNames = {"File",
      "Filmstack",
      "Actions",
      "Measure",
      "Data",
      "Tools",
      "Configure",
	  "Online",
      "Help"
    };

	/** List of menu mnemonics*/
     private static final int[] menuMnemonics = {KeyEvent.VK_L,
       KeyEvent.VK_F,
       KeyEvent.VK_A,
       KeyEvent.VK_M,
	   KeyEvent.VK_D,
	   KeyEvent.VK_T,
       KeyEvent.VK_O,
	   KeyEvent.VK_N,
	   KeyEvent.VK_H
     };


	/** List of menu item accelerator keys [key, modifier, key, modifier...]*/
	private static final int[][] menuItemKeys = {
	      {-1, -1, -1, -1, -1, -1, KeyEvent.VK_M, InputEvent.ALT_MASK, KeyEvent.VK_X, InputEvent.ALT_MASK,
		  KeyEvent.VK_F6, 0, KeyEvent.VK_R, InputEvent.ALT_MASK, KeyEvent.VK_I, InputEvent.ALT_MASK, -1,-1,KeyEvent.VK_X,InputEvent.CTRL_MASK},
		  {KeyEvent.VK_E, InputEvent.CTRL_MASK, KeyEvent.VK_L, InputEvent.CTRL_MASK, KeyEvent.VK_S, InputEvent.CTRL_MASK,
		  KeyEvent.VK_F, InputEvent.CTRL_MASK, KeyEvent.VK_N, InputEvent.CTRL_MASK, KeyEvent.VK_F2, 0,
		  KeyEvent.VK_F3, 0, KeyEvent.VK_F4, 0},
		  {KeyEvent.VK_C, InputEvent.ALT_MASK, KeyEvent.VK_F10, 0, KeyEvent.VK_E, InputEvent.ALT_MASK,
		   KeyEvent.VK_P, InputEvent.ALT_MASK, KeyEvent.VK_I, InputEvent.ALT_MASK, KeyEvent.VK_I, InputEvent.ALT_MASK,
		   KeyEvent.VK_U, InputEvent.ALT_MASK},
		  {-1,-1, -1,-1, -1,-1, -1,-1, -1,-1,-1, -1, -1,-1, -1, -1},
		  {-1,-1, KeyEvent.VK_T, InputEvent.ALT_MASK, KeyEvent.VK_B, InputEvent.ALT_MASK},
		  {KeyEvent.VK_M, InputEvent.CTRL_MASK, KeyEvent.VK_F7, 0, KeyEvent.VK_Y, InputEvent.CTRL_MASK,
		   KeyEvent.VK_W, InputEvent.CTRL_MASK, KeyEvent.VK_P, InputEvent.CTRL_MASK},
		  {KeyEvent.VK_S, InputEvent.CTRL_MASK, KeyEvent.VK_H, InputEvent.CTRL_MASK, -1,-1 , -1,-1, KeyEvent.VK_U, InputEvent.CTRL_MASK, -1,-1,KeyEvent.VK_C,InputEvent.CTRL_MASK, -1,-1},
		  {-1,-1, -1,-1, -1,-1, -1 ,-1 }
	};

	/** Array of menu strings labels*/
	private static final String[][] menuItemLabels = {
      {"Load Project",
	   "Save Project",
	   "SEPARATOR",
	   "Save CalculationRecipe",
	   "SEPARATOR",
	   "Import Measured Data",
	   "Export Measured Data",
	   "Save Measured Data",
	   "SEPARATOR",
	   "Export Calculation Results",
	   "Import Calculation Results",
	   "Import Map Resutls",
	   "SEPARATOR",
	   "Exit" },
      {"Edit Filmstack", "Load Filmstack", "Save Filmstack", "Cach Filmstack",
	   "Rename Filmstack","Add Layer", "Insert Layer", "Remove Layer"},
      {"Calculate", "Simulate", "Estimate Errors", "Production Batch", "Image Calculation Dialog",
	  "MultiSample Calculation "
    },
      {"Create Recipe Wizard", "Review Recipes", "Load Recipe", "Review Calibration (Reflectance)",
	   "Review Calibration (Transmittance)","Clear Calibration",
	   "Intensity Monitor","Measure"},
	  {"Review/Compare Data", "SEPARATOR", "MeasurementHistory", "SEPARATOR", "BackupData"},

      { "Library Manager", "Material Editor", "SEPARATOR", "History", "SEPARATOR", "PSE Wizard", "PSE Batch"},
      {"Configure Software", "Configure Hardware", "SEPARATOR", "Configure Launcher", "SEPARATOR",
	   "Configure Data Server","User Administration","Configure Update", "SEPARATOR", "Connect Camera" },
	  {"Purchase Info","Downloads", "Tutorials", "User Guide"}
    };


	/** List of Menu Items Command. Commands are passed as an argument to actionListener*/
	private static final String[][] menuItemCommands = {
      {LOAD_PROJECT,
	   SAVE_PROJECT,
	   SAVE_CALC_RECIPE,
       IMPORT_DATA,
       EXPORT_DATA,
	   SAVE_DATA,
       EXPORT_RESULS,
	   IMPORT_RESULS,
	   IMPORT_MAP_RESULTS,
	   EXIT
      },
      {EDIT_FILMSTACK, LOAD_FILMSTACK, SAVE_FILMSTACK, CACHE_FILMSTACK,
       RENAME_FILMSTACK, ADD_LAYER, INSERT_LAYER, REMOVE_LAYER
      },
      {CALCULATE,  SIMULATE,ESTIMATE, BATCH, IMAGE_CALC, MULTI_EXPERIMENT_CALC},
      {CREATE_RECIPE_WIZARD, REVIEW_RECIPE, LOAD_RECIPE, REVIEW_CALIBRATION_REFL,
	   REVIEW_CALIBRATION_TRANS,CLEAR_CALIBRATION,
	   INTENSITY_SCOPE,MEASURE },
	  {REVIEW_SIMULATION, MEASUREMENT_HISTORY,BACKUP_DATA},

      {MATERIALS_LIBRARY, MATERIALS_EDITOR, FILMSTACK_HISTORY, PSE_WIZARD, PSE_BATCH},
      {CONFIGURE_SOFTWARE, CONFIGURE_HARDWARE, CONFIGURE_LAUNCHER, DATA_SERVER,USER_ADMIN,SET_UPDATE,CONNECT_CAMERA },
	   {PURCHASE_INFO,DOWNLOAD_INFO,TUTORIALS,USER_GUIDE}
    };

	/** Constants representing feature level requires for menu item to be enabled*/
	private static final int[][] featureLevels = {
        {0, 0, 0, 0,  0, 0, 0, 0, 2, 0},
        {0, 0, 0, 0,  0, 0, 0, 2, 0},
		{1, 0, 2, 2, 3, 2},
		{1,1,1,0, 0,1,1,1},
		{0,2,2},
		{0,0,0,5, 5},
		{0,1,0,2,0,0,2},
		{0,0,0,0}
   };

	/** List of menu items icons*/
	private static final String[][] menuItemIcons = {
      {null, null, null, null, null, null, null, null, null, null},
      {null, "ChooseFile_.gif", null, "cache.gif", "Rename.gif", "2down.gif", null, "2up.gif"},
      {null, null, null,null, null, null},
      {null, null, null,null, null, null, null, null},
      {null, null, null},
      {null, null, null, null, null},
      {null, null, null, null, null, null, null},
      {null, null, null, null}
	};

        /** List of descriptions showing under menu*/
	private static String[][] menuItemTooltips = {
      {"Loads Selected Project",
	   "Saves Current Project",
	   "Save CalculationRecipe",
       "Load Measured Data from file",
       "Export Measurement Data",
	   "Save Measurement Data",
       "Export Calculation Results",
	   "Import Calculation Results",
	   "Import Map Results ",
       "Exit Application"},

      {"Opens Filmstack Editor Dialog", "Allows to Selects and Loads Filmstack",
       "Saves Current Filmstack", "Caches Current Filmstack", "Renames Current Filmstack",
       "Adds Layer at the Top of Filmstack", "Insert Layer in the Filmstack", "Remove Layer from the Filmstack"},

      {"Starts Parameters Calculation","Starts Simulation", "Starts Repetability Estimator",
	   "Starts Production Batch","Starts Image Calculation Dialog", "Starts multi experiment Dialog"},

      {"Start recipe wizard", "Starts Recipe Dialog", "Select and load recipe",
	  "Review Reflectance Calibration","Review Transmittance Calibration","Clear Calibration Data",
	  "Monitor intensity from the hardware","Start measurement" },

      {"Compares different data", "Displays measurement history", "Display/Load backup data" },

      {"Displays Library and enables editing, updating, etc.","Review and Edit Materials",
       "Displays Filmstack Modification History", "Starts Performance Esimator Wizard", "Starts Performance Esimator Batch" },

      {"Displays Configuration Dialog", "Displays Hardware Configuration Dialog", "Configures Application launcher conditions",
	   "Configures TCP Data Server","Displays user Administration Dialog",
	   "Configure update connection and frequency","Connect camera"},
	  {"Information about purchase", "Information about the downloads", "Information about tutorials","User Guide"}
    };

/** Flags of menu items restricted by operation type*/
	private static final boolean[][] menuItemRestricted = {
      {false, false, false, false, false, false, false, false,false, false},
      {false, false, false, false, false, false, false, false},
      {false, false, false, false, false, false},
      {true, false, true, false, false,true,true,true},
      {false, true, true},
	  {false, false, false, false, false},
      {false, true, false, false, false, false, true},
      {false, false, false, false}
    };

	/**
	 * Maps a plugin's action command to its details; it stays null until loadPlugins reads a
	 * descriptor whose root element is accepted.
	 */
	private HashMap plugins;
	/**
	 * Turns true after any loadPlugins attempt, whether it succeeded or failed.
	 */
	private boolean pluginsReady;

	/*Help menu indentifier*/
	public static final int HELP_MENU = 8;

	private static MenuCreator instance;
	/**
	 * Private, so the only instance is the one getInstance creates.
	 */
	private MenuCreator(){}

	public static synchronized MenuCreator getInstance()
	{
		// Synchronized creation, so two threads making the first call cannot create two instances.
		if( instance == null)
			instance = new MenuCreator();
		return instance;

	}

	/**
	 * Provides application menus. Menus are created on the first call from
	 * predefined menus and menu items.
	 * @return array of menus
	 */
	public JMenu[] getMenu( ActionListener actionListener )
	{
		// Menus are built only on the first call; later calls ignore their argument and return the
		// same array, so the first listener stays on every item.
		if( menus  == null )
		{//Create menu
			this.actionListener = actionListener;
			// buildMenus must run first, because it allocates the menus array whose length
			// createHelpMenu and plugin parsing depend on.
			this.buildMenus();
			this.createHelpMenu();

			// plugins is still null here unless an earlier explicit loadPlugins call reached a
			// valid descriptor root, so an earlier successful load is not repeated.
			if( plugins == null ) //Check if plugin scheme has been loaded
				this.loadPlugins();
		}
		return menus;
	}


	public Collection getPlugins()
	{
		Collection res = null;
		if( plugins != null && !plugins.isEmpty())
			res = plugins.values();
		// Returns null, not an empty collection, when no plugin is loaded, and otherwise a live
		// view of the map's values.
		return res;
	}


	/**
	 * Creates help menu. Needs to be called after buildMenus() method because it referes to already created menus
	 */
	private void createHelpMenu()
	{
		// Help gets its mnemonic here, not from the menuMnemonics table.
		// Help takes the last slot, which is one earlier when the Online menu is hidden.
		final int helpMenu = menus.length - 1;
		menus[helpMenu] = Handler.instance().createMenuElement("Help", KeyEvent.VK_H);

		JMenuItem temp;

		temp = createMenuItem("About", -1,-1, "Displays About Dialog");
		temp.setActionCommand(ABOUT);
		menus[helpMenu].add(temp);

		// Boolean.valueOf gives false for a missing property, so the Help item appears only when
		// the setting reads true, in any letter case.
		boolean bHelp = (Boolean.valueOf(Handler.instance().getApplicationConfig().getProperty(ApplicationConfig.HELP_ITEM))).booleanValue();
		if( bHelp ){
				temp  = createMenuItem("Help", KeyEvent.VK_F1, 0, "Displays Help");
				menus[helpMenu].add(temp);

				//Create Help
				try { //enable help
					// enableHelpOnButton makes a click on the item open the help set at the
					// Introduction_help ID; if that fails, the error is logged and the item stays
					// in the menu without help.
					HelpBroker hb = TFPropMgr.instance().getHelpBroker();
					hb.enableHelpOnButton(temp,  "Introduction_help", null);
				}
				catch( IllegalArgumentException iae)
				{//help could not be enabled
					log.error( "ActivateHelp problem", iae);
				}
		}

		temp  = createMenuItem("Memory Monitor", -1,-1, "Displays memory Monitor");
		temp.setActionCommand(MEMORY_MONITOR);
		menus[helpMenu].add(temp);

		temp  = createMenuItem("Check Update", -1,-1, "Check Available Updates");
		temp.setActionCommand(CHECK_UPDATE);
		menus[helpMenu].add(temp);

		temp  = createMenuItem("Register", -1,-1, "Displays Register Dialog");
		temp.setActionCommand(REGISTER);
		menus[helpMenu].add(temp);

		JMenuItem regPsswd  = createMenuItem("Registry Password", -1,-1, "Change Registration password");
		regPsswd.setActionCommand(REGISTRATION_PASSWORD);
		menus[helpMenu].add(regPsswd);

		JMenuItem activateHdw  = createMenuItem("Activate Hdw Key", -1,-1, "Activate Hdw key");
		activateHdw.setActionCommand(ACTIVATE_HDW_KEY);
		menus[helpMenu].add(activateHdw);

		JMenuItem subscription = createMenuItem("Update subscription", -1,-1, "Update subscription");
		subscription.setActionCommand(UPDATE_SUBSCRIPTION);
		menus[helpMenu].add(subscription);
		// Subscription starts disabled and is enabled below only when a hardware dongle is in use.
		subscription.setEnabled(false);

		JMenuItem upgradeItem = createMenuItem("Upgrade version", -1,-1, "Upgrade version");
		upgradeItem.setActionCommand(UPGRADE_LICENSE);
		menus[helpMenu].add(upgradeItem);

		// Upgrading needs a registration that is not tied to a hardware dongle; every other case
		// leaves the item disabled.
		if( Handler.instance().isRegisted() &&  !RegistryManager.instance().isHdwDongle())
		{
			upgradeItem.setEnabled(true);
		}
		else
		{
			upgradeItem.setEnabled(false);
		}

		// Changing the password and activating a hardware key both require a registration.
		if(!Handler.instance().isRegisted())
		{
			regPsswd.setEnabled(false);
			activateHdw.setEnabled(false);
		}

		if( RegistryManager.instance().isHdwDongle())
			subscription.setEnabled(true);

		temp  = createMenuItem("Change theme", -1,-1, "Change color theme");
		temp.setActionCommand(LF_THEME);
		menus[helpMenu].add(temp);

		temp  = createMenuItem("Load Plugin", -1,-1, "Select and load plugin file");
		temp.setActionCommand(LOAD_PLUGIN);
		menus[helpMenu].add(temp);
	}

/**Creates application menues*/
	private void buildMenus()
	{
		//Check if online menu is shown
		JMenuItem temp;
		// parseBoolean gives false for a missing property, so the Online menu is hidden unless the
		// setting is true; hiding it shortens the array by one, which moves Help from index 8 to
		// index 7.
		boolean onlineCase = (Boolean.parseBoolean(Handler.instance().getApplicationConfig().getProperty(ApplicationConfig.ONLINE_MENU)));
		if( onlineCase )
			menus = new JMenu[MenuCreator.menuNames.length];
		else
			menus = new JMenu[MenuCreator.menuNames.length-1];

		// Restricted items are built only for operation type 0, and featLev decides below which
		// built items are enabled.
		int opType = ConfigurationManager.instance().getOperationType();
		int featLev = ConfigurationManager.instance().getFeatureLevel();
		//Help menu is created separately
		int count = menuNames.length - 1;
		// count leaves out Help and, when it is hidden, Online; Online sits just before Help in
		// menuNames, so only rows 0 to 6 (File to Configure) are built here and Help takes the
		// last slot.
		if(!onlineCase) --count;
		for(int i = 0; i < count; i++)
		{//Menu creation
			//mnemonic hardcoding
			menus[i] = Handler.instance().createMenuElement(MenuCreator.menuNames[i], MenuCreator.menuMnemonics[i]);
			// keyIndex walks menuItemKeys at two entries (key, modifier) per real item;
			// menuItemIndex walks the other per-item tables, which have no separator entries,
			// while only j walks menuItemLabels, which does have them.
			int keyIndex = 0; //Keyes index
			int menuItemIndex = 0; //Index of menu item within menu
			// Example in File: j=5 "Import Measured Data" comes after two separators, so
			// menuItemIndex is 3 and keyIndex 6, reading VK_M and ALT_MASK; the earlier "Save
			// CalculationRecipe" (j=3, menuItemIndex 2) read entries 4 and 5, both -1.
			for(int j = 0; j < MenuCreator.menuItemLabels[i].length; j++)
			{
				// Each item is guarded on its own, so a mismatch between tables loses just that
				// item, logs the menu and item position, and the loop continues.
				try
				{
					// A separator advances neither keyIndex nor menuItemIndex.
					if( MenuCreator.menuItemLabels[i][j].equals("SEPARATOR"))
					{//Separator
						menus[i].addSeparator();
					}
					else
					{
						// Skipping still advances both indexes, keeping later items aligned.
						// Example in Measure with operation type 1: "Create Recipe Wizard" is
						// restricted, so it is skipped and leaves menuItemIndex 1 and keyIndex 2;
						// "Review Recipes" then takes keys [3][2] and [3][3].
						if( MenuCreator.menuItemRestricted[i][menuItemIndex] && opType != 0  )
						{//Menu item restricted to operation type
							menuItemIndex++;
							keyIndex += 2;
						}
						else
						{//Menu creation

							//Note: keys are passed without validation
							temp = createMenuItem(MenuCreator.menuItemLabels[i][j], MenuCreator.menuItemKeys[i][keyIndex++],  MenuCreator.menuItemKeys[i][keyIndex++], MenuCreator.menuItemTooltips[i][menuItemIndex]);
							// The two keyIndex++ reads in the call above take the key and then its
							// modifier, in that argument order.
							temp.setActionCommand(MenuCreator.menuItemCommands[i][menuItemIndex]);

							//setIcons
							if( MenuCreator.menuItemIcons[i][menuItemIndex] != null  )
							{

								// The icon name is resolved through Handler.getImage; a null table
								// entry leaves the item without an icon.
								temp.setIcon(Handler.instance().getImage(menuItemIcons[i][menuItemIndex]));
							}

							// Items above the licensed level are still shown, only disabled; for
							// example, "Estimate Errors" needs level 2, so at feature level 1 it
							// is greyed out.
							if( featLev < MenuCreator.featureLevels[i][menuItemIndex])
								temp.setEnabled(false);
							menus[i].add(temp);
							// This advances only after the item is built and added, so an
							// exception thrown above leaves menuItemIndex where it was for the
							// next label.
							menuItemIndex++;
						}
					}
				}
				catch( Exception e )
				{
					// The log gives the menu index, the label position j and the item count
					// reached, to locate which table row is out of step.
					StringBuilder sb = new StringBuilder("submenu problem. ");
					sb.append("Menu= ").append(i).append(" Submenu=").append(j).append(" menuItemsCount=").append(menuItemIndex);
					log.error( sb.toString(), e );
				}
			}
		}
	}


    /**
     * Creates menu item with tooltip,
     * @param itemLabel item label
     * @return JMenuItem
     */
     private JMenuItem createMenuItem(String itemLabel, int key0, int key0Modifier, String toolTip)
     {
		// Each table and Help item gets the stored listener; the keys and tooltip go to Handler
		// unchanged.
		JMenuItem temp = Handler.instance().createMenuItem(itemLabel, key0, key0Modifier, toolTip );
		temp.addActionListener(actionListener);
		return temp;
    }



	/**
	 * identifier is looked up as a map key, that is, a plugin's action command; the result is
	 * false when no plugins are loaded or the key is unknown, and otherwise whatever execute
	 * returns.
	 */
	public boolean executePlugin( String identifier )
	{
		boolean res = false;
		if( plugins != null && !plugins.isEmpty())
		{//Find plugin
			PluginDetails details = (PluginDetails) plugins.get(identifier);
			if( details != null )
			{
				res = details.execute();
			}
		}
		return res;
	}
	
	
	/**
	 * Needs menus already built, since it indexes menus and reads its length; any exception is
	 * logged, and whatever details holds at that point (possibly null) is returned.
	 */
	private PluginDetails parsePluginElement( Element root )
	{
		PluginDetails details = null;

		try
		{//Parse element
			details = PluginDetails.parsePlugin(root, this.actionListener);
			
			if( StringUtils.isNotBlank(details.getTopMenu()) )
			{//Add menu
				// The top menu must match one of the shown menus. When it doesn't, the plugin is
				// still returned and stored, just without a menu item.
				int menuIndex = UtilsLeo.containString(menuNames, details.getTopMenu() );
				// With the Online menu hidden, Help takes the last slot and Online has no menu.
				if( menuIndex >= menus.length - 1 )
					menuIndex = (menuIndex == menuNames.length - 1) ? menus.length - 1 : -1;
				// Example with Online hidden (8 slots): a top menu of "Online" (index 7) becomes
				// -1 and "Help" (index 8) becomes 7; with Online shown (9 slots), both keep their
				// index.
				if( menuIndex != -1 )
				{//Find menu
					// A plugin without a menu item is still returned and put in the map.
					if( details.getMenuItem() != null )
						menus[menuIndex].add(details.getMenuItem());
				}
			}
		}
		catch( Exception oops )
		{//Log
			log.error( "Problem parsing plugin descriptor", oops );
		}
		return details;
	}




	/**
	 * Returns true once a descriptor with root element TFC_plugin_descriptor is read, even if it
	 * holds no plugins; otherwise it returns false and plugins keeps its earlier value.
	 */
	public boolean loadPlugins()
	{
		boolean res = false;

		try
		{
			Document doc = PluginLoader.loadPluginsConfiguration();

			if( doc != null  && doc.getRootElement().getName().equals("TFC_plugin_descriptor"))
			{//Parse xml document and add plugins to hashmap and menu
				// Each accepted descriptor replaces any earlier map with a fresh one.
				plugins = new HashMap(); //Create map to store plugin details
				List plgList = doc.getRootElement().getChildren("plugin");
				if( plgList != null  && !plgList.isEmpty())
				{//Parse all plugins

					PluginDetails details;
					Element checkElement;
					int size = plgList.size();
					Element plugElement;
					boolean bRight;
					for( int i = 0; i< size; i++)
					{//Iterate over all plugins and create menu items
						bRight = false;
						// Both variables point at the same plugin element; checkElement is then
						// reused for its child elements while plugElement keeps the whole entry
						// for parsing.
						if( (checkElement = plugElement = (Element) plgList.get(i)) != null)
						{//validate
							//Feature level check
							checkElement = checkElement.getChild("feature_level");
							// A feature_level child is required, and its value from stringToDouble
							// is truncated by the int cast, so a value read as 2.9 asks for level
							// 2 or higher; the warning below is also logged when the element is
							// missing.
							bRight = (checkElement != null) && (ConfigurationManager.instance().getFeatureLevel() >= (int) UtilsLeo.stringToDouble(checkElement.getTextTrim()));

							if( bRight )
							{//Integrated level check
								checkElement =  plugElement.getChild("integrated");
								int opType = ConfigurationManager.instance().getOperationType();
								// An integrated child is also required. A non-integrated plugin
								// passes for any operation type, but an integrated one passes only
								// with operation type 0; Boolean.valueOf reads any text other than
								// true, in any letter case, as false.
								bRight = (checkElement != null)  && (  !Boolean.valueOf(checkElement.getTextTrim()).booleanValue()  || ( Boolean.valueOf(checkElement.getTextTrim()).booleanValue() && opType == 0)  );
							}
							else
								log.warn( new StringBuilder("Plugin cannot be loaded - license need to be upgraded: feature level= ").append(ConfigurationManager.instance().getFeatureLevel()).toString());
						}
						else
							log.error("One of the plugins descriptors is empty");

						if( bRight )
						{//Add plugin details to the map
							details = this.parsePluginElement(plugElement);
							if( details != null )
							{
								// The map is keyed by action command, so a later plugin with the
								// same command replaces the earlier entry, although the earlier
								// plugin's menu item has already been added.
								plugins.put(details.getActionCommand(), details);
							}
						}
					}

				}
				// Set regardless of how many plugins passed the checks.
				res = true;
			}

		}
		catch( Exception e )
		{
			log.error("Problem parsing Plugin xml configuration", e);
		}
		finally
		{
			// Set in finally so that isPluginsReady reports true after any attempt, including one
			// that threw.
			this.pluginsReady = true;
		}
		return res;
	}


	public boolean isPluginsReady()
	{
		return this.pluginsReady;
	}

	/**
	 * Check if menu item with a given name exists.
	 * @param name Name of a plugin/menu item
	 * @return boolean, <code>true</code> if exists, <code>false</code> otherwise
	 */
	public boolean hasPlugin( String name, boolean subStringMathcing)
	{
		boolean res = false;
		if( plugins != null && !plugins.isEmpty())
		{
			PluginDetails current;
			String pName;
			// With subStringMathcing true the test is a prefix match (startsWith), not a general
			// substring; for example, "Fit" matches a plugin named "FitTool" only in that mode.
			// Plugins with blank names never match.
			for( Iterator iter = plugins.values().iterator(); iter.hasNext() ; )
			{
				current = (PluginDetails) iter.next();
				if( StringUtils.isNotBlank(pName = current.getName()) &&
						( ( subStringMathcing && pName.startsWith(name)) || ( !subStringMathcing && pName.equals(name)) ) )
				{//Found
					res = true;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Standalone run: sets up logging and the Administrator profile, builds the menus with no
	 * listener, then calls loadPlugins again on its own.
	 */
	public static void main(String[] args)
	{
		Handler.instance().configureLog();
		//Configure ConfigurationManager
		ConfigurationManager.instance().loadUserProfile("Administrator");

		MenuCreator creator = MenuCreator.getInstance();
		creator.getMenu(null);
		creator.loadPlugins();
	}
}
