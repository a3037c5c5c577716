/*
 * Drives the online account screens on top of a NetClient: a status screen, a login/create form, a
 * wait screen and an error screen, each built as a new Form and shown through the Display.
 * Commands from every screen and from the form's image buttons come back to this object, which
 * validates the text fields, copies them into the NetClient and sends a request. The client
 * reports back through netClientEvent, which leads to the status screen on success or the error
 * screen otherwise. The waitingForNetResponse flag is shared by all these paths so that only one
 * request is outstanding at a time. The constructor shows nothing; the owner calls showMainScreen
 * first, and leaving via Back hands CMD_BACK_TO_MENU to the listener given at construction.
 */
package com.ralvidor.net;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class OnlineMenu extends Form implements CommandListener, NetClientListener, ItemCommandListener{

    private NetClient netClient;
    private Display display;
    /**
     * Owner's listener; it only ever receives CMD_BACK_TO_MENU, with this form passed as the
     * Displayable.
     */
    private CommandListener listener;
    
    private static final Command CMD_LOGIN_CREATE   = new Command("Proceed", Command.SCREEN, 1);
    /**
     * An ITEM command used both as the login button's default command and as a screen command on
     * the form, so it can arrive through either commandAction overload.
     */
    private static final Command CMD_LOGIN          = new Command("Login", Command.ITEM,    1);
    private static final Command CMD_CREATE         = new Command("Create", Command.ITEM,   1);
    private static final Command CMD_LOGOUT         = new Command("Logout", Command.SCREEN, 1);
    private static final Command CMD_CANCEL         = new Command("Cancel", Command.BACK,   1);
    /**
     * CMD_BACK_TO_MENU and CMD_BACK share label and type but are separate instances; commandAction
     * tells them apart by reference, so the status screen's Back leaves the menu while the error
     * screen's Back returns to the form.
     */
    private static final Command CMD_BACK_TO_MENU   = new Command("Back", Command.BACK,     1);
    private static final Command CMD_BACK           = new Command("Back", Command.BACK,     1);
    
    /**
     * Set when a login or create request is sent and cleared by netClientEvent, Back and Cancel;
     * while it is set, further Login/Create presses send nothing.
     */
    private boolean waitingForNetResponse = false;
    
    //LOGIN CREATE SCREEN VARS
    private TextField usernameField = new TextField("username", "", 14, TextField.ANY);
    /**
     * These fields are replaced each time showLoginCreateScreen runs, so the handlers always read
     * the instances on the current form; maxSize caps username and password at 14 characters and
     * email at 50.
     */
    private TextField passwordField = new TextField("password", "", 14, TextField.PASSWORD);
    private TextField emailField    = new TextField("email", "", 50, TextField.EMAILADDR);
    
    private StringItem loginField       = new StringItem(null, "login");
    private StringItem loginCreateField = new StringItem(null, "create");
    private Image loginImage = null;
    private Image createImage = null;
    private ImageItem loginButton = null;
    private ImageItem createButton = null;

    public OnlineMenu(NetClient netClient, Display display, CommandListener listener){
    	super("Ralvidor Online");
        this.listener = listener;
        this.display = display;
        this.netClient = netClient;
        this.netClient.setListener(this);
    }
    
    /**
     * Lowercases a local copy so A-Z pass the a-z test, then allows letters, digits and the six
     * listed punctuation marks. For example "Bob_99" becomes "bob_99" and passes, while "bob!"
     * fails on '!'. An empty string has no characters to reject and returns true.
     */
    private boolean isInputValide(String input){
        input = input.toLowerCase();
        char[] chars = input.toCharArray();
        for(int i = 0; i < chars.length; i++){
            switch(chars[i]){
            case ' ':
            case '-':
            case '_':
            case ',':
            case '.':
            case '@':
                continue;
            }
            if(!((chars[i] >= 'a' && chars[i] <= 'z') || (chars[i] >= '0' && chars[i] <= '9'))){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only username and password are checked here; the email field is not validated. On failure
     * the error screen replaces the current one and the caller returns before building any
     * request.
     */
    private boolean checkTextFieldsInput(){
        if(!isInputValide(usernameField.getString())
                || !isInputValide(passwordField.getString())){
            showErrorScreen("Invalid username or password input. Only alphanumeric characters plus the hyphen, space, underscore, comma, period and @ sign are valid.");
            return false;
        }
        return true;
    }
    
    /**
     * Handles commands from the screen-level forms; its Login and Create branches follow the same
     * steps as the item-command handler below.
     */
    public void commandAction(Command cmd, Displayable disp){
        
        //If user presses BACK on the main screen
        if(cmd == OnlineMenu.CMD_BACK_TO_MENU){
            // Detaches this menu as the client's listener before handing control back to the
            // owner.
            netClient.setListener(null);
            listener.commandAction(CMD_BACK_TO_MENU, this);
        }
        
        //If user presses OK on login screen
        else if(cmd == OnlineMenu.CMD_LOGIN){
            // Validation runs before the busy check, so invalid input shows the error screen even
            // while a request is pending.
            if(!checkTextFieldsInput()) return;
            
            if(!waitingForNetResponse){                             //If we are not waiting for a response
                waitingForNetResponse = true;                       //Set that we are waiting for a response
                // The wait screen replaces the form before the request is sent; Cancel is its only
                // command.
                showWorkingScreen();
                
                //Set values in client
                netClient.setUsername(usernameField.getString().toLowerCase());
                netClient.setPassword(passwordField.getString().toLowerCase());
                netClient.setEmail(emailField.getString());
                
                //Send request to login
                netClient.request((byte) 2);
            }
        }
        
        //If user presses the CREATE command
        else if(cmd == OnlineMenu.CMD_CREATE){
            if(!checkTextFieldsInput()) return;
            if(!waitingForNetResponse){                             //If we are not waiting for a response
                waitingForNetResponse = true;                       //Set that we are waiting for a response
                showWorkingScreen();
                
                //Set values in client
                netClient.setUsername(usernameField.getString().toLowerCase());
                netClient.setPassword(passwordField.getString().toLowerCase());
                netClient.setEmail(emailField.getString().toLowerCase());
                
                //Send request to create an account
                netClient.request((byte) 1);
            }
        }else if(cmd == OnlineMenu.CMD_LOGIN_CREATE){
            // Proceed from the status screen opens the form, prefilled from whatever the client
            // already holds.
            showLoginCreateScreen();
        }
        
        //If the user presses the BACK command
        else if(cmd == OnlineMenu.CMD_BACK){
            // Back is added only to the error screen and returns to the form with the previously
            // entered values.
            waitingForNetResponse = false;
            showLoginCreateScreen();
        }
        
        //If the user presses the CANCEL command
        else if(cmd == OnlineMenu.CMD_CANCEL){
            // Cancel, from either the form or the wait screen, clears the busy flag so a later
            // Login/Create is accepted, then returns to the status screen.
            waitingForNetResponse = false;
            showMainScreen();
        }
        
        //If the user presses the LOGOUT command
        else if(cmd == OnlineMenu.CMD_LOGOUT){
            // Logout is offered only when isLoggedIn was true as the status screen was built;
            // showMainScreen then rebuilds the screen from the client's new state.
            netClient.logout();
            showMainScreen();
        }
    }
    
    /**
     * Receives the default command of the image buttons and runs the same validation, busy check
     * and request sequence as the screen-command handler.
     */
    public void commandAction(Command cmd, Item i){
        if(cmd == OnlineMenu.CMD_LOGIN){
            if(!checkTextFieldsInput()) return;
            
            if(!waitingForNetResponse){                             //If we are not waiting for a response
                waitingForNetResponse = true;                       //Set that we are waiting for a response
                showWorkingScreen();
                
                //Set values in client
                netClient.setUsername(usernameField.getString().toLowerCase());
                netClient.setPassword(passwordField.getString().toLowerCase());
                netClient.setEmail(emailField.getString());
                
                //Send request to login
                netClient.request((byte) 2);
            }
        }else if(cmd == OnlineMenu.CMD_CREATE){
            if(!checkTextFieldsInput()) return;
            if(!waitingForNetResponse){                             //If we are not waiting for a response
                waitingForNetResponse = true;                       //Set that we are waiting for a response
                showWorkingScreen();
                
                //Set values in client
                netClient.setUsername(usernameField.getString().toLowerCase());
                netClient.setPassword(passwordField.getString().toLowerCase());
                netClient.setEmail(emailField.getString().toLowerCase());
                
                //Send request to create an account
                netClient.request((byte) 1);
            }
        }
    }
    
    private void showLoginCreateScreen(){
		// A new Form is built on each call instead of reusing this one, so every visit starts with
		// freshly created fields.
		final Form createMenu = new Form("Ralvidor Online");
        
        //Pull out stored info
        String username = netClient.getUsername();
        String password = netClient.getPassword();
        String email    = netClient.getEmail();
        
        //Null pointer protect
        if(username == null) username = "";
        if(password == null) password = "";
        if(email    == null) email    = "";
        
        // Images are reloaded on every call; if loading throws, the image fields keep their
        // previous values (null on the first call) and the ImageItems are built with those.
        try{
            loginImage = Image.createImage("/login.png");
            createImage = Image.createImage("/create.png");
        }catch(Exception e){}
        
        //Recreate objects
        usernameField       = new TextField("username", username, 14, TextField.ANY);
        passwordField       = new TextField("password", password, 14, TextField.PASSWORD);
        emailField          = new TextField("email", email, 50, TextField.EMAILADDR);
        loginField          = new StringItem(null, "login");
        loginCreateField    = new StringItem(null, "\ncreate");
        loginButton         = new ImageItem(null, loginImage, Item.LAYOUT_BOTTOM,  "Login", Item.BUTTON);
        createButton        = new ImageItem(null, createImage, Item.LAYOUT_BOTTOM, "Create Account", Item.BUTTON);
        // Each button gets a default command and this object as item listener, which routes
        // presses to commandAction(Command, Item).
        loginButton.setDefaultCommand(CMD_LOGIN);
        loginButton.setItemCommandListener(this);
        createButton.setDefaultCommand(CMD_CREATE);
        createButton.setItemCommandListener(this);
        loginField.setDefaultCommand(CMD_LOGIN);
        loginField.setItemCommandListener(this);
        loginCreateField.setDefaultCommand(CMD_CREATE);
        loginCreateField.setItemCommandListener(this);
        
        //Add Items
        createMenu.append(usernameField);
        createMenu.append(passwordField);
        createMenu.append(emailField);
        createMenu.append(loginButton);
        createMenu.append(createButton);

        // Login and Create are also added as screen commands, so they are reachable from the
        // form's command menu and arrive via commandAction(Command, Displayable).
        createMenu.addCommand(CMD_CANCEL);
        createMenu.addCommand(CMD_LOGIN);
        createMenu.addCommand(CMD_CREATE);
        createMenu.setCommandListener(this);

        display.setCurrent(createMenu);
    }
    
    private void showWorkingScreen(){
        Form workingScreen = new Form("Ralvidor Online");
        workingScreen.append("Please Wait, Connecting...");
      //Display
        workingScreen.addCommand(CMD_CANCEL);
        workingScreen.setCommandListener(this);
        display.setCurrent(workingScreen);
    }
    
    /**
     * Called by the NetClient with the request type, a response code and extra info; only the code
     * is used here, and any code other than 100 is turned into text by NetClient.respToString and
     * shown on the error screen.
     */
    public void netClientEvent(byte reqType, int resp, Object info){
            this.waitingForNetResponse = false;
            
            //100 is the success response
            if(resp != 100)
                    showErrorScreen(NetClient.respToString(resp));
            else
            {
                    showMainScreen();
            }
    }
	
    /**
     * Public entry point for showing the menu; the status text, the extra hint and the choice of
     * Logout or Proceed all follow isLoggedIn at build time.
     */
    public void showMainScreen(){
    	Form mainScreen = new Form("Ralvidor Online");
    	
    	if(netClient.isLoggedIn())
    			mainScreen.append("You are currently: logged in");
    	else
    		mainScreen.append("You are currently: logged out. ");
    	
    	if(!netClient.isLoggedIn())
    		mainScreen.append("Please select the 'Proceed' option to login or create an account");
    	
        //Display
    	if(netClient.isLoggedIn())
        	mainScreen.addCommand(CMD_LOGOUT);
        else
        	mainScreen.addCommand(CMD_LOGIN_CREATE);
        mainScreen.addCommand(CMD_BACK_TO_MENU);
        mainScreen.setCommandListener(this);
        display.setCurrent(mainScreen);
    }
    
    private void showErrorScreen(String text){
    	// Back on this screen returns to the prefilled login/create form rather than the status
    	// screen.
    	Form errorScreen = new Form("Ralvidor Online");
        errorScreen.append(new StringBuffer().append("Error: ").append(text).toString());
      //Display
        errorScreen.addCommand(CMD_BACK);
        errorScreen.setCommandListener(this);
        display.setCurrent(errorScreen);
    }
}
