/*
 * Holds the program's user-visible text, plus a few key strings, as public static final String
 * fields grouped under the section comments, with no methods and no instance state. Each field is
 * set from a literal or from literals joined with +, so it is a compile-time constant that the
 * Java compiler copies into every class that reads it. Editing a value here reaches those classes
 * only after they are recompiled too. Several fields hold identical text but stay independent, so
 * changing one never changes another.
 */
package com.ralvidor.lang;

/**
 * Static constants of language strings.
 */

public class CommonStrings
{
	// Main Menu Text
	public static final String REGISTER = "Register";
	public static final String CONTINUE = "Continue";
	public static final String NEW_GAME = "New Game";
	public static final String SETTINGS = "Settings";
	public static final String STATS = "Statistics";
	public static final String HIGH_SCORES = "High Scores";
	public static final String INSTRUCTIONS = "Instructions";
	public static final String ABOUT = "About";
	public static final String SETUP = "Setup";
	public static final String NETWORK_CONFIGURATION = "Network Setup";
	/**
	 * This exact wording is quoted inside NET_SETUP_INTRO, so a new label here should be copied
	 * into that sentence as well, or the intro will point at a menu entry that no longer exists.
	 */
	public static final String SUBMIT_SCORES = "Send/View High Scores";
	public static final String HELP = "Help";

	// Splash Screen, About Screen and Misc
	public static final String VERSION = "Version";
	public static final String CPYRGHT = "\u00A9 2008 Acme Games";
	public static final String SEEMOREGAMES = "Download more games at acmegames.example";
	public static final String SUPPORT = "Support Questions";
	/**
	 * Unlike CONTACT_URL and RALVIDOR_COM further down, this value includes the http scheme
	 * prefix, so the three address strings are not interchangeable where a full address is
	 * required.
	 */
	public static final String SUPPORT_URL = "http://www.acmegames.example/support";

	public static final String PLEASE_WAIT = "Please wait...";
	public static final String PAUSED = "PAUSED";
	public static final String PRESS_A_KEY = "Press a key";
	// Credits Screen
	public static final String CREDITS = "Credits";
	public static final String ENJOY = "Enjoy!";
	public static final String ENJOYALSO = "If you enjoyed this game, you might also enjoy: ";
	public static final String CONTACT = "Contact us";
	public static final String CONTACT_URL = "acmegames.example/contact";
	public static final String RALVIDOR_COM = "www.acmegames.example";

	// High Scores Screen
	public static final String EMPTY_HIGH_SCORE = "No High Scores";
	public static final String EMPTY = "Empty";
	
	// Errors and Accessibility
	public static final String ERROR = "Error";
	public static final String COMMUNICATIONS_ERROR = "Error communicating with server.";
	/**
	 * Holds the same text as STATUS_CONNECT; the two are separate constants, so rewording one
	 * leaves the other unchanged.
	 */
	public static final String CONNECTING = "Connecting...";
	
	// Network Connectivity Strings
	public static final String NETWORK_IS_NOW_CONFIG = "Network configured";
	/**
	 * This is the menu text that PLEASE_RUN_NET_CONFIG names by its wording, so the two should
	 * change together.
	 */
	public static final String RALVIDOR_ONLINE = "Acme Games Online";
	public static final String MULTIPLAYER_OPTIONS = "Online Multiplayer Options";
	/**
	 * A single literal shown as written; it quotes the label held in SUBMIT_SCORES word for word.
	 */
	public static final String NET_SETUP_INTRO = "Think you're pretty good at this game?  You can have way more fun by challenging friends online by posting your hi-score to acmegames.example.  All you need to do is configure your connection type, and you'll be ready to show off using the 'Send/View High Scores' option.";
	/**
	 * The + joins the two literals at compile time into one constant, and the \n puts the advice
	 * about asking an administrator on its own line.
	 */
	public static final String BES_Q = "Are you connected to a Blackberry Enterprise Server (BES)?\n"
		+ "Please contact your system administrator if you do not know the answer.";
	/**
	 * The newline here is followed by a space, so the second line of this shorter variant starts
	 * with a leading blank.
	 */
	public static final String BES_Q_SHORT = "Are you connected to a BES?\n If you do not know, please contact your system administrator.";
	public static final String ASK_CARRIERS = "What wireless carrier are you connected to?";
	public static final String DO_YOU_KNOW_WAP_SETTINGS = "Do you know the WAPGateway IP address, port and access point name?";
	public static final String WE_DONT_HAVE_WAP_SETTINGS = "We're sorry but we do not have WAP settings for your carrier.  Please contact support@acmegames.example to see if we have recently discovered the settings for your carrier, or ask your service provider for their WAP settings.";
	public static final String LOGIN = "Login";
	public static final String LOGIN_TO_RALVIDOR = "Login to Acme Games";
	public static final String LOGOUT = "Logout";
	public static final String USER = "Username";
	public static final String PASSWORD = "Password";
	public static final String EMAIL = "Email";
	public static final String SAVE_LOGIN = "Save login information";
	public static final String AUTO_LOGIN = "Automatically login next time";
	public static final String CREATE = "Create Account";
	public static final String GUEST_LOGIN = "Login as Guest";
	public static final String GUEST = "Guest";
	public static final String LOGGING_IN = "Logging in";
	public static final String LOGGING_OUT = "Logging out";
	public static final String DOWNLOADING_HIGHSCORES = "Sending/Receiving Hi-Scores...";
	public static final String NO_SCORES_AVAILABLE = "No scores available";
	public static final String DO_YOU_HAVE_ACCOUNT = "Do you have an existing Acme Games Online account?";
	public static final String YOUR_RANK_IS = "Your rank is";
	public static final String ONLINE_SCORES = "Online Scores";
	/**
	 * The square brackets and spaces are part of the value itself, so whatever shows this text
	 * shows them too.
	 */
	public static final String OTHER = "[ Other ]";
	public static final String LOGIN_FAILED = "Failed to log you in.";
	public static final String NET_COMMINPROGRESS = "Sending Information...";
	
	// Server Result Codes
	public static final String CODE_FAILED_MSG = "Connection failed: Server error.";
	/**
	 * Only the message text lives in this group; the class holds no numeric result codes to pair
	 * with these strings.
	 */
	public static final String CODE_DUPLICATE_ALIAS_MSG = "That username already exists.";
	public static final String CODE_NO_ACCOUNT_EXISTS_MSG = "No account matching that username exists.";
	public static final String CODE_INVALID_PASSWORD_MSG = "Invalid password.";
	public static final String CODE_INVALID_USERNAME_MSG = "That username could not be found.";
	public static final String CODE_NOT_ACTIVE_MSG = "You account is not active.";
	public static final String CODE_COMM_FAILURE_MSG = "Error while communicating with server";
	/**
	 * Despite lacking the _MSG suffix of its neighbours, this field holds message text just like
	 * them.
	 */
	public static final String CODE_INVALID_SESSIONID = "Your session has expired, please login again.";

	public static final String UNKNOWN_CODE_MSG = "An unknown error has been returned from the server.  Please contact support@acmegames.example";
	
	// Validation
	public static final String USERNAME_NOT_EMPTY = "Username must not be empty.";
	public static final String PASSWORD_NOT_EMPTY = "Password must not be empty.";
	public static final String EMAIL_NOT_EMPTY = "Email must not be empty.";
	public static final String LOGIN_SUCCESSFUL = "Login successful.";
	public static final String LOGOUT_FAILED = "Logout failed.";
	
	//WAP Settings
	public static final String WAP_SETTINGS = "WAP Settings";
	public static final String WAP_GATEWAY = "Gateway IP: ";
	public static final String WAP_PORT =  "Port: ";
	public static final String WAP_APN =  "Access Point Name: ";
	public static final String I_DONT_KNOW = "I don't know";
	public static final String PROVIDER_NO_WAP_DATA = "Unfortunatly, your service provider does not allow us to make network connection through your WAP server.  Unless you are connected to a BES (Blackberry Enterprise Server) you will be unable to take advantage of any online features of this application.";
	public static final String PLEASE_RUN_NET_CONFIG = "Please run Acme Games Online from the main menu.";
	
	// Buttons
	public static final String BACK = "Back";
	public static final String CANCEL = "Cancel";
	public static final String NEXT = "Next";
	public static final String OK = "OK";
	/**
	 * OK and OKAY are distinct texts ("OK" and "Okay"), so picking one or the other changes what
	 * the user sees.
	 */
	public static final String OKAY = "Okay";
	public static final String SELECT = "Select";
	public static final String YES = "Yes";
	public static final String NO = "No";
	public static final String ON = "On";
	public static final String OFF = "Off";
	public static final String EXIT = "Exit";

	// Labels
		// HS
	public static final String NAME = "Name";
	public static final String SCORE = "Score";
	public static final String HIGH_SCORE = "High Score";

	// http post fields
		// hi-score fields
	public static final String POST_ID = "id";
	/**
	 * These lowercase values are field keys rather than display text; unlike the strings above,
	 * rewording one changes the key itself rather than just what a user reads.
	 */
	public static final String POST_NAME = "name";
	public static final String POST_VER = "ver";
	public static final String POST_LEVEL_NUM = "level_num";
	public static final String POST_SCORE = "score";
	public static final String POST_PASS = "pass";
	public static final String POST_EMAIL = "email";
	public static final String POST_SESSION  = "sess";
	
	
	// SignIn Screen

	public static final String DEMO = "Demo";
	public static final String TRIAL = "Trial";
	public static final String EXPIRED = "Expired";
	public static final String BUY = "Buy";
	/**
	 * The leading and trailing spaces are part of the value so pieces can be joined without extra
	 * separators: "Demo" + EXPIRES_IN + "3" + DAYS yields "Demo expires in 3 days". EXPIRES_ON is
	 * built the same way.
	 */
	public static final String EXPIRES_IN = " expires in ";
	public static final String EXPIRES_ON = " expires on ";
	public static final String DAYS = " days";
	/**
	 * Like DAYS, this begins with a space so it can follow a number directly.
	 */
	public static final String HOURS = " hours";
	// Alert
	public static final String COPY_PIN  = "Copy PIN";
	/**
	 * This label ends with a colon but no space, unlike the WAP labels, so any value joined to it
	 * directly would touch the colon.
	 */
	public static final String ENTER_PHONE  = "Phone Number:";
	public static final String ENTER_SERIAL  = "Activation Code:";
	public static final String INVALID_VERSION = "Incompatible Version";
	public static final String INVALID_REG = "Invalid Activation Code";
	public static final String SUPER_USER_REG_MESSAGE = "Thank you for playing Acme Games. Your company qualifies you for complimentary registration! Enjoy the game but in order to qualify for contest prizes you will need to register separately on Acme Games' web site at www.acmegames.example. ";
	public static final String REG_INSTRUCTIONS = "Visit our website to purchase this product and receive your activation code.";


	public static final String REG_THANKS = "Thank you for registering.";
	
	// Trial Versions
	public static final String TRIAL_JAD_PROP = "X-Ralvidor-Upgrade-URL";
		
	public static final String FEATURE_DISABLED = "Join thousands of players in online competition and contests. Download the multiplayer edition from the web.";
	
	
	/**
	 * The text stops after "please " with a trailing space, so it only reads as a sentence once
	 * something is appended; DEFAULT_MESSAGE below is the complete form.
	 */
	public static final String SHORT_MESSAGE = "Your trial period has expired, if you would like to purchase this product please ";
	public static final String DEFAULT_MESSAGE = "Your trial period has expired, if you would like to purchase this product please visit your service provider service page";
	/**
	 * The trial length appears only as words in this sentence; nothing in this class holds or
	 * measures a duration.
	 */
	public static final String DEFAULT_TRIAL_START = 
		"Your five minute timed trial has started, if you would like to purchase this product please visit your service provider service page";
	public static final String DEFAULT_PURCHASEURL = "http://wap.acmegames.example";
	/**
	 * The trailing space lets an address be appended directly, giving "Please visit " followed by
	 * that address.
	 */
	public static final String BROWSER_ERROR = "Please visit ";
	/**
	 * The value starts with \n, so when shown after other text it begins on a fresh line.
	 */
	public static final String REGISTER_HELP = "\nType in your Activation Code (should contain only numbers) and then select 'Ok' from the menu.  If you do not have an Activation Code, visit http://www.acmegames.example/purchase to buy this game.";
	public static final String VALIDATE_WAIT  = "Checking Activation Code ...";
	
	//Auto Config
	public static final String CONFIG_BAD  = "Your network settings have NOT been configured.";
	public static final String CONFIG_OK = "Your network settings have been configured successfully.";
	/**
	 * The parentheses are part of the value, so the text can be appended to an option name as a
	 * marker.
	 */
	public static final String CURCHOICE = "(Current Choice)";
	public static final String AUTOCONF = "Would you like to try to automatically configure your network settings?";
	public static final String AUTOFAIL_NOWMANUAL = "Unable to automatically configure network settings, proceeding with manual configuration.";
	
	//Purchase Dialog
	public static final String PURCHASE_STR_BAD_REG_CODE = "Server returned bad activation code, please contact Acme Games immediately.";
	public static final String PURCHASE_STR_RETRIEVE_PRICE = "Retrieving price...";
	public static final String PURCHASE_STR_PROCESSING_TRANSACTION = "Processing Transaction...";
	public static final String PURCHASE_STR_ERROR_CODE = "Error Code";
	public static final String PURCHASE_STR_ERROR_SERVER_COMMUNICATION = "Error communicating with server, please try again later.";
	public static final String PURCHASE_STR_ERROR_TRANSACTION_DENIED = "Your transaction was denied, please check your credit card information and try again later.";
	public static final String PURCHASE_STR_ERROR_TRY_AGAIN_LATER = "We were unable to complete your transaction, please try again later.";
	public static final String PURCHASE_STR_AMOUNT = "Amount";
	
	public static final String MUST_RESTART =
		"The application must be restarted to complete registration.";
	public static final String NETWORK_NOT_AVAILABLE = "Please make sure your radio is on and you have sufficient network coverage.";
	
	//More Games Menu
	public static final String MORE_GAMES = "More Games";
	/**
	 * The four _PROP values have the form of property key names, not display text.
	 * MORE_GAMES_URLINFO_DEFAULT and MORE_GAMES_ALTINFO_DEFAULT share the URLINFO and ALTINFO
	 * stems of two of these keys.
	 */
	public static final String MORE_GAMES_ENABLED_PROP = "X-Ralvidor-MoreGames-Enabled";
	public static final String MORE_GAMES_URL_PROP = "X-Ralvidor-MoreGames-URL";
	public static final String MORE_GAMES_URLINFO_PROP = "X-Ralvidor-MoreGames-URLInfo";
	public static final String MORE_GAMES_ALTINFO_PROP = "X-Ralvidor-MoreGames-AltInfo";
	public static final String MORE_GAMES_URLINFO_DEFAULT = "Would you like to launch your phone's web browser to find more games? This will exit/suspend your current game.";
	public static final String MORE_GAMES_ALTINFO_DEFAULT = "Your device is unable to launch your phone's web browser. Please visit your carrier's games section to browse for more games.";

	
	/**
	 * These messages overlap in meaning with the CODE_*_MSG group but use different wording; for
	 * example INVALID_USERNAME and CODE_INVALID_USERNAME_MSG are separate texts.
	 */
	public static final String INVALID_REQUEST = "Invalid Request";
	public static final String INVALID_SESSION = "Invalid Session";
	public static final String INVALID_GAME = "Invalid Game";
	public static final String INVALID_USERNAME = "Username does not exist";
	public static final String INVALID_NAME_PSWD = "Invalid Username/Password";
	public static final String INVALID_NAME_IN_USE = "Username currently in use";
	public static final String INVALID_TRANSPORT = "Network Transmission Error, Please try again";
	public static final String INVALID_LOGIN = "User not logged in";
	public static final String INVALID_EMAIL = "Invalid email entered";
	public static final String ERR_SECURITY = "Security Error";
	public static final String ERR_CONCURRANT_REQUEST = "Too many concurrent requests";
	public static final String ERR_GUEST_NOT_ALLOWED = "This action prohibited for guests";
	public static final String ERR_NO_AVATAR_FOUND = "No avatar found";
	public static final String ERR_ANONYMOUS_PROHIBITED = "You must be logged in";
	public static final String ERR_USER_SUSPENDED  = "User is suspended";
	/**
	 * Although grouped with the error strings, this constant holds a success message.
	 */
	public static final String SUCCESS  = "Operation Completed";
	public static final String UNKNOWN_ERROR  = "Unknown Error Occured";
	
	/**
	 * Same text as PROCEED; Proceed_LOGIN quotes this word, so all three should agree if the
	 * option is renamed.
	 */
	public static final String CHOICE_LOGIN_CREATE = "Proceed";
	/**
	 * Same text as LOGOUT, kept as a separate constant.
	 */
	public static final String CHOICE_LOGOUT = "Logout";
	
	public static final String STATUS_CONNECT = "Connecting...";
	
	/**
	 * The LABEL_ values are lowercase words, unlike the capitalised USER, PASSWORD and EMAIL
	 * display labels above.
	 */
	public static final String LABEL_NAME = "username";
	public static final String LABEL_PASS= "password";
	public static final String LABEL_EMAIL= "email";
	
	public static final String LABEL_LOGIN = "login";
	public static final String LABEL_LOGIN_CREATE = "create";
	
	/**
	 * These pair with YOU_ARE_CURRENTLY, whose trailing ": " makes YOU_ARE_CURRENTLY +
	 * STATUS_CONNECTED read "You are currently: logged in".
	 */
	public static final String STATUS_CONNECTED = "logged in";
	public static final String STATUS_DISCONNECTED = "logged out";
	public static final String PROCEED = "Proceed";
	public static final String CREATE_LABEL = "Create";
	/**
	 * The allowed characters are only described here; the class itself performs no check on input.
	 */
	public static final String INVALID_INPUT_MSG = "Invalid username or password input. Only alphanumeric characters plus the hyphen, space, underscore, comma, period and @ sign are valid.";
	
	
	public static final String PLEASE_WAIT_CONNECTING = "Please Wait, Connecting...";
	public static final String YOU_ARE_CURRENTLY = "You are currently: ";
	/**
	 * The quoted 'Proceed' matches PROCEED and CHOICE_LOGIN_CREATE, so this sentence needs editing
	 * if that label changes.
	 */
	public static final String Proceed_LOGIN = "Please select the 'Proceed' option to login or create an account";
}
