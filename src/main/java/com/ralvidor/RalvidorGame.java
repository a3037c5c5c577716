/*
 * Runs the game on the layered framework and holds what all its screens share. process_event_init
 * publishes the instance in the static maglet, builds the I/O, font, clip stack, random source and
 * save file, loads settings and starts a transition to the splash layer. Resources then arrive one
 * piece per loadStep call; getLoadStepCount reports 18 steps, and step 17, the last, sets ready.
 * Paint events clear the backbuffer first and draw the bubble overlay last, while pause, resume
 * and shutdown go to the music helpers. Those helpers share the static currentTrackId, where -1
 * means no track is loaded and makes pause, resume, play and stop do nothing.
 */
package com.ralvidor;

import com.ralvidor.slic.Slic;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.FontData;
import com.ralvidor.pykegame.TransitionLayer;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.pykegame.StringTable;
import com.ralvidor.kahuna.LevelSelectionWindow;
import com.ralvidor.kahuna.MainMenuLayer;
import com.ralvidor.kahuna.Score;
import com.ralvidor.screens.SplashScreen;
import com.ralvidor.kahuna.BoardLayer;
import com.ralvidor.kahuna.MyFishLayer;
import com.ralvidor.slic.Spr;
import com.ralvidor.slic.data.main;
import com.ralvidor.ralvidorSound.RalvidorSound2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class RalvidorGame extends LayeredMaglet {
   public StringTable strings;
   public Font systemFont;
   public Slic slic;
   public Dictionary dictionary;
   public Score score;
   public RalvidorIO io;
   /**
    * Static handle to the running game, set first in process_event_init; static helpers and
    * windows reach shared state through it, and it is null before init.
    */
   public static RalvidorGame maglet;
   public static Random random;
   public boolean ready;
   public RalvidorFileIO fileSystem;
   public String saveFileName;
   public byte[] saveBuffer;
   public MessageWindow menuWindow;
   public MessageWindow helpWindow;
   public MessageWindow systemWindow;
   public RalvidorStringBuffer helpWindowBuffer;
   public RalvidorStringBuffer genericWindowBuffer;
   public int[] confirmOptionIds;
   public LevelSelectionWindow levelSelectWindow;
   public RalvidorImage menuIcon;
   public RalvidorImage arrowUp;
   public RalvidorImage arrowDown;
   public RalvidorImage arrowLeft;
   public RalvidorImage arrowRight;
   public int lastSelectionId;
   public int loadMethod;
   public int gameMode;
   public int levelId;
   /**
    * Current depth of the clip stack kept in the four arrays below; pushClip and popClip move it,
    * so at most four clips can be nested.
    */
   public static int clipDepth;
   public static int[] clipXs;
   public static int[] clipYs;
   public static int[] clipWidths;
   public static int[] clipHeights;
   public static int currentTrackId;
   public int inputMode;
   public int musicVolume;
   public int audioMode;
   public boolean vibrationEnabled;
   public static int debugInitStep;
   public static boolean cheatPlayAllLevels;
   public static boolean cheatSeeAllFish;
   public static boolean spareSwitch;
   public static boolean spareOption;
   /**
    * State number last passed to changeRootLayer: 1 splash, 3 board, 4 main menu, 5 my fish;
    * push_layer and remove_layer check it for 5.
    */
   public int rootLayer;
   public TransitionLayer layerController;
   public boolean pressAnyKey;
   public boolean showMostRecentUnlockedFish;
   /**
    * Created lazily by the first tickBubbles call after slic is loaded; bubblePositions is a
    * parallel array of the same length, index for index.
    */
   public Spr[] bubbles;
   public Slide2D[] bubblePositions;

   /**
    * Order matters here: io, saveBuffer and fileSystem must exist before loadSettings reads them,
    * and layerController must exist before changeRootLayer starts the first transition.
    */
   public void process_event_init() {
      maglet = this;
      this.io = new RalvidorIO();
      this.layerController = new TransitionLayer(this);
      FontData fontSource = new FontData();
      fontSource.init(K.fontData);
      this.systemFont = new Font(fontSource);
      clipDepth = 0;
      clipXs = new int[4];
      clipYs = new int[4];
      clipWidths = new int[4];
      clipHeights = new int[4];
      // Seeded with the current time so each run gets a different bubble layout and music choice.
      random = new Random(Maglet.currentTimeMillis());
      this.saveBuffer = new byte[2048];
      this.saveFileName = "kahuna.sav";
      this.fileSystem = new RalvidorFileIO(this.saveFileName);
      // Option ids offered by every confirmation window; showSystemConfirmation passes the second
      // one again for two further arguments of setupOptions.
      this.confirmOptionIds = new int[]{42, 43};
      this.initialized = true;
      this.loadSettings();
      // Stays false until load step 17 has run.
      this.ready = false;
      this.pressAnyKey = true;
      this.changeRootLayer(1);
   }

   /**
    * Does one slice of loading per call, so work can be spread over frames. Step numbers with no
    * case (1, 4, 8, 9, 16) do nothing. If an IOException hits step 0 or 3, it is swallowed and
    * slic or strings stays null; tickBubbles checks slic for this. Strings from step 3 must be
    * loaded before any system message or confirmation window is shown.
    */
   public void loadStep(int step) {
      switch(step) {
      case 0:
         try {
            this.slic = new Slic("/main.spk");
         } catch (IOException e) {
            ;
         }
         break;
      case 2:
         currentTrackId = -1;
         break;
      case 3:
         try {
            getInstance();
            InputStream stringStream = getResourceInputStream("/strtab.bin");
            this.strings = new StringTable();
            this.strings.init(stringStream);
            stringStream.close();
         } catch (IOException e) {
            ;
         }
         break;
      case 5:
         this.menuWindow = new MessageWindow(this);
         this.menuWindow.init_fully();
         this.menuWindow.setupFillRect(7558229, 8681573, 1, 5);
         this.helpWindow = new MessageWindow(this);
         this.helpWindow.init_fully();
         this.helpWindow.setupFillRect(895963, 34755, 1, 5);
         // Width and height minus 16 leave an 8 pixel margin on each side once centred, e.g.
         // 240x320 gives a 224x304 window.
         this.helpWindow.setSizeAndCenter(this.get_width() - 16, this.get_height() - 16, Window.WINDOW_BOUNDS_EXACT);
         this.systemWindow = new MessageWindow(this);
         this.systemWindow.init_fully();
         this.systemWindow.setupFillRect(7558229, 8681573, 1, 5);
         this.systemWindow.setSizeAndCenter(this.get_width() - 16, this.get_height() - 16, Window.WINDOW_BOUNDS_EXACT);
         this.levelSelectWindow = new LevelSelectionWindow(maglet);
         this.levelSelectWindow.init_fully();
         this.levelSelectWindow.setupFillRect(7558229, 8681573, 1, 5);
         this.levelSelectWindow.setTitle(maglet.systemFont, "Level Selection");
         this.levelSelectWindow.setSizeAndCenter(this.get_width() - 16, this.get_height() - 16, Window.WINDOW_BOUNDS_EXACT);
         this.helpWindowBuffer = new RalvidorStringBuffer(2048);
         this.genericWindowBuffer = new RalvidorStringBuffer(2048);
         break;
      case 6:
         this.dictionary = new Dictionary();
         this.dictionary.load(getResourceInputStream("/dictionary.dawg"));
         break;
      case 7:
         this.score = new Score();
         // Scores come from slot 0 of the save file, while settings use slot 2.
         this.score.load(this.fileSystem, 0);
         break;
      case 10:
         // Allocated at full screen size; setting the repaint flag makes the next
         // pre_process_event PAINT clear it.
         super.fullscreenBackbuffer = new RalvidorImage(this.get_width(), this.get_height());
         super.fullscreenBackbufferGraphics = super.fullscreenBackbuffer.getGraphics();
         super.repaintFullscreenBackbuffer = true;
         break;
      case 11:
         this.menuIcon = loadRalvidorImage(K.menuIcon);
         break;
      case 12:
         this.arrowUp = loadRalvidorImage(K.arrowUp);
         break;
      case 13:
         this.arrowDown = loadRalvidorImage(K.arrowDown);
         break;
      case 14:
         this.arrowLeft = loadRalvidorImage(K.arrowLeft);
         break;
      case 15:
         this.arrowRight = loadRalvidorImage(K.arrowRight);
         break;
      case 17:
         maglet.ready = true;
      }

   }

   public int getLoadStepCount() {
      return 18;
   }

   public void post_process_event(int msgType, int paramInt1, int paramInt2, Object param) {
      switch(msgType) {
      // The clip is reset to the whole screen first, so clips left by layers do not cut the
      // overlay. Bubbles are drawn only while the transition layer is hidden, so they never cover
      // a transition.
      case PAINT:
         RalvidorGraphics g = (RalvidorGraphics)param;
         g.setClip(0, 0, this.get_width(), this.get_height());
         if (!this.is_layer_visible(this.layerController)) {
            maglet.paintOverlay(g);
         }
         break;
      case PAUSE:
         this.pauseTrack();
         break;
      case RESUME:
         this.resumeTrack();
         break;
      case SHUTDOWN:
         this.stopTrack();
      }

   }

   public void pre_process_event(int msgType, int paramInt1, int paramInt2, Object param) {
      switch(msgType) {
      case PAINT:
         // Clears only when the backbuffer exists (load step 10 has run) and a repaint was
         // requested.
         if (super.fullscreenBackbuffer != null && super.repaintFullscreenBackbuffer) {
            maglet.clearBackground(maglet.fullscreenBackbufferGraphics);
         }
      default:
      }
   }

   /**
    * Maps raw input to game keys: 1 back, 2 left, 3 right, 4 up, 5 down, 6 fire, 7 right softkey,
    * and 8 to 11 for keypad 1, 3, 7 and 9. Each call resets lastGetGameKeyRepeat to 1, and a
    * MOVEMENT event overwrites it afterwards.
    */
   public int get_game_key(int type, int keyCode, int paramInt2, Object param) {
      super.lastGetGameKeyRepeat = 1;
      if (type == KEYUP || type == KEYDOWN) {
         switch(this.getGameAction(keyCode)) {
         case ML_VK_UP:
            return 4;
         case ML_VK_LEFT:
            return 2;
         // Other game actions fall through to a raw key check, so keypad 1, 3, 7 and 9 still map
         // to 8 to 11 when the device gives them no action; any other key gives 0.
         case 3:
         case 4:
         case 7:
         default:
            switch(keyCode) {
            case ML_VK_1:
               return 8;
            case ML_VK_3:
               return 9;
            case ML_VK_7:
               return 10;
            case ML_VK_9:
               return 11;
            default:
               return 0;
            }
         case ML_VK_RIGHT:
            return 3;
         case ML_VK_DOWN:
            return 5;
         case ML_VK_FIRE:
            return 6;
         case ML_VK_ESCAPE:
         case ML_VK_SOFTKEY_LEFT:
            return 1;
         case ML_VK_SOFTKEY_RIGHT:
            return 7;
         }
      } else if (type == MOVEMENT) {
         int dx = keyCode;
         int dy = paramInt2;
         // The larger axis wins and its size becomes the repeat count, e.g. dx -5, dy 2 gives left
         // with repeat 5. Ties go vertical: dx 3, dy 3 gives down with repeat 3.
         if (Math.abs(keyCode) > Math.abs(paramInt2)) {
            super.lastGetGameKeyRepeat = Math.abs(keyCode);
            return dx < 0?2:3;
         } else {
            super.lastGetGameKeyRepeat = Math.abs(paramInt2);
            return dy < 0?4:5;
         }
      } else {
         // A touch press or release counts as fire, the same code 6 as ML_VK_FIRE.
         return type != CLICK && type != UNCLICK?GAME_VK_NONE:6;
      }
   }

   // Writes the characters of a phone keypad key into buffer and returns how many were written.
   public static int get_key_letters(int key, char[] buffer, boolean acceptNumbers) {
      // buffer needs room for up to 7 chars, the most written (key 1 with numbers). For example,
      // key 7 with numbers writes p, q, r, s, 7 and returns 5. Keys 0 and 1 write nothing when
      // numbers are refused, and -1 returns 0 without touching buffer.
      int i = 0;
      if (key == -1) {
         return 0;
      } else {
         switch(key) {
         case ML_VK_0:
            if (acceptNumbers) {
               buffer[i++] = '0';
            }
            break;
         case ML_VK_1:
            if (acceptNumbers) {
               buffer[i++] = '1';
               buffer[i++] = '.';
               buffer[i++] = ',';
               buffer[i++] = '@';
               buffer[i++] = '_';
               buffer[i++] = '-';
               buffer[i++] = ' ';
            }
            break;
         case ML_VK_2:
            buffer[i++] = 'a';
            buffer[i++] = 'b';
            buffer[i++] = 'c';
            if (acceptNumbers) {
               buffer[i++] = '2';
            }
            break;
         case ML_VK_3:
            buffer[i++] = 'd';
            buffer[i++] = 'e';
            buffer[i++] = 'f';
            if (acceptNumbers) {
               buffer[i++] = '3';
            }
            break;
         case ML_VK_4:
            buffer[i++] = 'g';
            buffer[i++] = 'h';
            buffer[i++] = 'i';
            if (acceptNumbers) {
               buffer[i++] = '4';
            }
            break;
         case ML_VK_5:
            buffer[i++] = 'j';
            buffer[i++] = 'k';
            buffer[i++] = 'l';
            if (acceptNumbers) {
               buffer[i++] = '5';
            }
            break;
         case ML_VK_6:
            buffer[i++] = 'm';
            buffer[i++] = 'n';
            buffer[i++] = 'o';
            if (acceptNumbers) {
               buffer[i++] = '6';
            }
            break;
         case ML_VK_7:
            buffer[i++] = 'p';
            buffer[i++] = 'q';
            buffer[i++] = 'r';
            buffer[i++] = 's';
            if (acceptNumbers) {
               buffer[i++] = '7';
            }
            break;
         case ML_VK_8:
            buffer[i++] = 't';
            buffer[i++] = 'u';
            buffer[i++] = 'v';
            if (acceptNumbers) {
               buffer[i++] = '8';
            }
            break;
         case ML_VK_9:
            buffer[i++] = 'w';
            buffer[i++] = 'x';
            buffer[i++] = 'y';
            buffer[i++] = 'z';
            if (acceptNumbers) {
               buffer[i++] = '9';
            }
         }

         return i;
      }
   }

   public static int rand() {
      // The mask keeps the low 27 bits, so results lie in 0 to 134217727 and never go negative;
      // callers can use % directly as a range.
      return random.nextInt() & 134217727;
   }

   public void changeRootLayer(int newState) {
      this.rootLayer = newState;
      RalvidorLayer nextScreen = null;
      // State numbers other than 1, 3, 4 and 5 leave nextScreen null, which is still handed to
      // startTransition.
      switch(newState) {
      case 1:
         nextScreen = new SplashScreen(this);
         break;
      case 3:
         nextScreen = new BoardLayer(this);
         break;
      case 4:
         nextScreen = new MainMenuLayer(this);
         break;
      case 5:
         nextScreen = new MyFishLayer(this);
      }

      // The transition fills with black and draws its progress bar border and fill in white
      // (0xFFFFFF).
      this.layerController.fill_color = 0;
      this.layerController.progress_border_color = 16777215;
      this.layerController.progress_fill_color = this.layerController.progress_border_color;
      this.layerController.startTransition(nextScreen, true, true);
   }

   public static RalvidorImage loadRalvidorImage(String file) {
      return RalvidorImage.loadRalvidorImage(file);
   }

   /**
    * Saves the current clip at clipDepth and then increments it; each push must be matched by a
    * popClip in reverse order.
    */
   public static void pushClip(RalvidorGraphics g) {
      clipXs[clipDepth] = g.getClipX();
      clipYs[clipDepth] = g.getClipY();
      clipWidths[clipDepth] = g.getClipWidth();
      clipHeights[clipDepth] = g.getClipHeight();
      ++clipDepth;
   }

   public static void popClip(RalvidorGraphics g) {
      // Decrements first, so the clip restored is the one saved by the matching pushClip.
      --clipDepth;
      g.setClip(clipXs[clipDepth], clipYs[clipDepth], clipWidths[clipDepth], clipHeights[clipDepth]);
   }

   /**
    * A titleId of -1 shows no title. Message id 0 is assembled from string 0, the MIDlet-Version
    * property and string 1. All text goes through the shared genericWindowBuffer, so it is
    * overwritten by the next message.
    */
   public void showSystemMessage(int id, RalvidorLayer parent, int titleId) {
      if (titleId == -1) {
         maglet.systemWindow.setTitle(maglet.systemFont, null);
      } else {
         maglet.systemWindow.setTitle(maglet.systemFont, titleId);
      }

      this.genericWindowBuffer.clear();
      if (id == 0) {
         this.strings.append_string(id, this.genericWindowBuffer);
         this.genericWindowBuffer.append(maglet.getAppProperty("MIDlet-Version"));
         this.strings.append_string(1, this.genericWindowBuffer);
         this.showSystemMessage(this.genericWindowBuffer.chars, 0, this.genericWindowBuffer.length, parent);
      } else {
         this.strings.append_string(id, this.genericWindowBuffer);
         this.showSystemMessage(this.genericWindowBuffer.chars, 0, this.genericWindowBuffer.length, parent);
      }

   }

   public void showSystemMessage(char[] data, int offset, int length, RalvidorLayer parent) {
      // Resizing on every call restores the full-screen-minus-16 size, whatever size earlier uses
      // left on the shared window.
      this.resetSystemWindowSize();
      this.systemWindow.setupMessage(maglet.systemFont, data, offset, length);
      // No options are set up, so the window has only a confirm action, and closeOnConfirmOption
      // closes it on that action.
      this.systemWindow.setuptNoOptions();
      this.systemWindow.closeOnConfirmOption = true;
      this.systemWindow.open(parent);
   }

   public void showSystemConfirmation(String text, RalvidorLayer parent) {
      // The text is copied into genericWindowBuffer so all three overloads end in the char array
      // version.
      this.genericWindowBuffer.clear();
      this.genericWindowBuffer.append(text);
      this.showSystemConfirmation(this.genericWindowBuffer.chars, 0, this.genericWindowBuffer.length, parent);
   }

   public void showSystemConfirmation(int messageId, RalvidorLayer parent) {
      this.genericWindowBuffer.clear();
      this.strings.append_string(messageId, this.genericWindowBuffer);
      this.showSystemConfirmation(this.genericWindowBuffer.chars, 0, this.genericWindowBuffer.length, parent);
   }

   public void showSystemConfirmation(char[] data, int offset, int length, RalvidorLayer parent) {
      this.resetSystemWindowSize();
      this.systemWindow.setupMessage(maglet.systemFont, data, offset, length);
      // Offers the two ids from index 0, and the second id is also passed for the two id arguments
      // after the count.
      this.systemWindow.setupOptions(this.confirmOptionIds, 0, 2, this.confirmOptionIds[1], this.confirmOptionIds[1], 2, false);
      this.systemWindow.closeOnConfirmOption = true;
      this.systemWindow.open(parent);
   }

   public void resetSystemWindowSize() {
      this.systemWindow.setSizeAndCenter(this.get_width() - 16, this.get_height() - 16, Window.WINDOW_BOUNDS_EXACT);
   }

   /**
    * Fills the whole screen with black (colour 0).
    */
   public void clearBackground(RalvidorGraphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.get_width(), this.get_height());
   }

   // Paints the bubbles rising over the menus and the fish tank.
   public void paintOverlay(RalvidorGraphics g) {
      // The null test sits in the loop condition, so painting before the first tick draws nothing;
      // finished slides are skipped until tickBubbles restarts them.
      for (int i = 0; this.bubbles != null && i < this.bubbles.length; ++i) {
         if (!this.bubblePositions[i].is_done()) {
            this.bubbles[i].paint(g, this.bubblePositions[i].getX(), this.bubblePositions[i].getY());
         }
      }
   }

   // Moves the background bubbles, starting each one again at the bottom once it has risen.
   public boolean tickBubbles(int delta) {
      // Sprites need the sprite pack from load step 0, so nothing happens and false is returned
      // until it exists.
      if (this.slic == null) {
         return false;
      }
      if (this.bubbles == null) {
         this.bubbles = new Spr[6];
         this.bubblePositions = new Slide2D[this.bubbles.length];
         for (int i = 0; i < this.bubbles.length; ++i) {
            // Even indexes use SPR_BUBBLE and odd ones SPR_BUBBLE2, giving three of each.
            this.bubbles[i] = new Spr(this.slic, i % 2 == 0 ? main.SPR_BUBBLE : main.SPR_BUBBLE2);
            this.bubblePositions[i] = new Slide2D();
         }
      }
      for (int i = 0; i < this.bubbles.length; ++i) {
         if (this.bubblePositions[i].is_done()) {
            // A restart picks x in 0 to width-1 and slides from 10 pixels below the screen to 10
            // above it, drifting up to 10 pixels sideways over 3000 to 7999 time units. For
            // example, width 240 and x 100 ends between x 90 and 110. That bubble is not ticked or
            // animated on the frame it restarts.
            int x = rand() % this.get_width();
            this.bubblePositions[i].init(x, this.get_height() + 10, x + rand() % 21 - 10, -10, 3000 + rand() % 5000);
         } else {
            this.bubblePositions[i].tick(delta);
            this.bubbles[i].calc(delta);
         }
      }
      return true;
   }

   public boolean canExit(int button) {
      return false;
   }

   /**
    * time is in milliseconds, and hours appear only when non-zero. For example, 3725000 gives 3725
    * s, 5 s, 62 min, 2 min, 1 h, so the text is "01:02:05"; 125000 gives "02:05".
    */
   public void appendTime(int time, RalvidorStringBuffer output) {
      int totalSeconds = time / 1000;
      int seconds = totalSeconds % 60;
      int totalMinutes = totalSeconds / 60;
      int minutes = totalMinutes % 60;
      int hours = totalMinutes / 60;
      if (hours > 0) {
         output.appendNumber(hours, 2, '0');
         output.append(':');
      }

      output.appendNumber(minutes, 2, '0');
      output.append(':');
      output.appendNumber(seconds, 2, '0');
   }

   // Replaces the first "$X" marker in buffer with replacement.
   public void parseAppendString(RalvidorStringBuffer buffer, String replacement) {
      // The text is copied to the shared global_buffer first because buffer is cleared before it
      // is rebuilt, so global_buffer's previous contents are lost.
      RalvidorStringBuffer temp = RalvidorStringBuffer.global_buffer;
      temp.clear();
      temp.appendChars(buffer.chars, 0, buffer.length);
      int index = -1;

      // Stops at length-1 so i+1 stays in bounds, and stops at the first match, so later markers
      // are kept. For example, "Level $X done" with "3" becomes "Level 3 done"; with no marker,
      // buffer is left as it was.
      for(int i = 0; i < temp.length - 1 && index == -1; ++i) {
         if (temp.chars[i] == '$' && temp.chars[i + 1] == 'X') {
            index = i;
         }
      }

      if (index != -1) {
         buffer.clear();
         buffer.appendChars(temp.chars, 0, index);
         buffer.append(replacement);
         buffer.appendChars(temp.chars, index + 2, temp.length - index - 2);
      }

   }

   /**
    * Writes three 32-bit ints and two bytes, 14 bytes in all, in the same order loadSettings reads
    * them, and saves them to slot 2. A failed save is ignored.
    */
   public void saveSettings() {
      this.io.bind(this.saveBuffer, 0, 2048);
      this.io.write_s32(this.inputMode);
      this.io.write_s32(this.musicVolume);
      this.io.write_s32(this.audioMode);
      this.io.write_s8((byte)(this.vibrationEnabled?1:0));
      this.io.write_u8(this.showMostRecentUnlockedFish);

      try {
         this.fileSystem.save(2, this.saveBuffer, 0, this.io.pointer);
      } catch (IOException e) {
         ;
      }

   }

   public void loadSettings() {
      // A non-zero result means slot 2 held data. Otherwise defaults apply (input 0, volume 70,
      // audio mode 1, no vibration) and showMostRecentUnlockedFish keeps its field default.
      if (this.fileSystem.load(2, this.saveBuffer, 0) != 0) {
         this.io.bind(this.saveBuffer, 0, this.saveBuffer.length);
         this.inputMode = this.io.read_s32();
         this.musicVolume = this.io.read_s32();
         this.audioMode = this.io.read_s32();
         this.vibrationEnabled = this.io.read_s8() != 0;
         this.showMostRecentUnlockedFish = this.io.read_u8() != 0;
      } else {
         this.inputMode = 0;
         this.musicVolume = 70;
         this.audioMode = 1;
         this.vibrationEnabled = false;
      }

      // Stored volume is overridden by the device sound state: sound on with volume 0 becomes 70,
      // and sound off forces 0.
      boolean soundEnabled = RalvidorSound2.isSoundEnabled();
      if (soundEnabled && this.musicVolume == 0) {
         this.musicVolume = 70;
      }

      if (!soundEnabled) {
         this.musicVolume = 0;
      }

   }

   public void cycleVolume() {
      // getVolumeLabelId minus 48 is the current index plus one, so this picks the next entry of
      // K.volumes and wraps to index 0 after the last. With four entries and the current one at
      // index 3: 52 - 48 = 4, 4 % 4 = 0. The new value is saved and applied.
      this.musicVolume = K.volumes[(this.getVolumeLabelId() - 48) % K.volumes.length];
      maglet.saveSettings();
      this.applySoundSetting();
   }

   public int getVolumeLabelId() {
      // Scans down from the last entry to the first one not above musicVolume, stopping at index
      // 0, and returns 49 plus that index; a volume below every entry gives 49.
      int i = K.volumes.length - 1;
      while (i > 0 && K.volumes[i] > this.musicVolume) {
         --i;
      }
      return 49 + i;
   }

   // Cycles the audio mode: 1 music, 2 sound effects, 3 both.
   public void cycleAudioMode() {
      // Maps 1 to 2, 2 to 3 and 3 to 1, then saves.
      this.audioMode = this.audioMode % 3 + 1;
      maglet.saveSettings();
      // Bit 0 marks music: mode 2 stops the track, while modes 1 and 3 start a random track only
      // if none is loaded.
      if ((this.audioMode & 1) == 0) {
         this.stopTrack();
      } else if (currentTrackId == -1) {
         this.loadAndPlayRandomBackgroundMusic();
      }
   }

   public int getAudioModeLabelId() {
      // Gives label ids 57, 58 and 59 for modes 1 to 3.
      return 56 + this.audioMode;
   }

   public void loadAndPlayRandomBackgroundMusic() {
      // An empty track list leaves the current music alone. Otherwise the old track is stopped and
      // released before a new one loads.
      if (K.backgroundMusic.length > 0) {
         this.stopTrack();
         this.setMusic(K.backgroundMusic[rand() % K.backgroundMusic.length]);
         this.playMusic();
      }

   }

   public void setMusic(String track) {
      // Overwrites the shared id without stopping the previous track;
      // loadAndPlayRandomBackgroundMusic calls stopTrack first.
      currentTrackId = RalvidorSound2.load(track);
   }

   public void releaseMusic() {
      this.stopTrack();
   }

   public void stopTrack() {
      // Resetting to -1 after release turns later pause, resume, play and apply calls into no-ops
      // until setMusic runs again.
      if (currentTrackId != -1) {
         RalvidorSound2.stop();
         RalvidorSound2.release(currentTrackId);
         currentTrackId = -1;
      }

   }

   public void pauseTrack() {
      if (currentTrackId != -1) {
         RalvidorSound2.eventPause();
      }

   }

   public void resumeTrack() {
      if (currentTrackId != -1) {
         RalvidorSound2.eventResume();
      }

   }

   public void playMusic() {
      // Plays only when a track is loaded and music bit 0 of audioMode is set, passing -1 where
      // playTrackOnce passes 1.
      if (currentTrackId != -1 && (maglet.audioMode & 1) != 0) {
         RalvidorSound2.play(currentTrackId, -1, maglet.musicVolume);
      }

   }

   public void applySoundSetting() {
      // Volume 0 stops playback and disables sound; any positive volume re-enables sound and
      // restarts the track at that volume. Nothing happens without a loaded track.
      if (currentTrackId != -1) {
         if (maglet.musicVolume > 0) {
            RalvidorSound2.setSoundEnabled(true);
            RalvidorSound2.play(currentTrackId, -1, maglet.musicVolume);
         } else {
            RalvidorSound2.stop();
            RalvidorSound2.setSoundEnabled(false);
         }
      }

   }

   public int findTrack(String name) {
      // A null name gives -1, which playTrackOnce and stopTrackById then ignore.
      return name == null?-1:RalvidorSound2.load(name);
   }

   public void playTrackOnce(int id) {
      if (id != -1) {
         RalvidorSound2.play(id, 1, maglet.musicVolume);
      }

   }

   public void stopTrackById(int id) {
      if (id != -1) {
         // Releases the given track without calling RalvidorSound2.stop, unlike stopTrack.
         RalvidorSound2.release(id);
      }

   }

   public void push_layer(RalvidorLayer layer, boolean key_modal, boolean paint_modal, boolean tick_modal, boolean pause_resume_modal, byte z_order) {
      super.push_layer(layer, key_modal, paint_modal, tick_modal, pause_resume_modal, z_order);
      // On the my-fish screen (state 5), every layer change asks for the backbuffer to be cleared
      // on the next paint.
      if (this.rootLayer == 5) {
         super.repaintFullscreenBackbuffer = true;
      }

   }

   public void remove_layer(RalvidorLayer layer, boolean destroy_layer) {
      super.remove_layer(layer, destroy_layer);
      // Same rule as push_layer: on state 5, removing a layer forces a backbuffer clear.
      if (this.rootLayer == 5) {
         super.repaintFullscreenBackbuffer = true;
      }

   }
}
