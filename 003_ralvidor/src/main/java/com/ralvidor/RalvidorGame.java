package com.ralvidor;

import com.ralvidor.data.ResourcePack;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Sprite;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.FontSource;
import com.ralvidor.pykegame.LayerController;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;
import com.ralvidor.pykegame.StringTable;
import com.ralvidor.screens.LevelInfoScreen;
import com.ralvidor.screens.MainMenu;
import com.ralvidor.screens.SaveData;
import com.ralvidor.screens.SplashScreen;
import com.ralvidor.screens.WordGameMaglet;
import com.ralvidor.sound.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class RalvidorGame extends LayeredMaglet {
   public StringTable stringTable;
   public BitmapFont menuHost;
   public ResourcePack mainSpk;
   public WordDictionary dictionary;
   public SaveData saveData;
   public DataStream dataStream;
   public static RalvidorGame instance;
   public static Random random;
   public boolean ready;
   public RecordStore saveFile;
   public String saveFileName;
   public byte[] saveBuffer;
   public Panel backdrop;
   public Panel titleBar;
   public Panel textPanel;
   public CharBuffer scratchBuffer;
   public CharBuffer buffer;
   public int[] pageNumbers;
   public TextScreen levelSelectMenu;
   public Sprite firstImage;
   public Sprite secondImage;
   public Sprite thirdImage;
   public Sprite fourthImage;
   public Sprite fifthImage;
   public int spareValue;
   public int spareCount;
   public int spareIndex;
   public int spareLimit;
   public boolean initialized;
   public static int clipDepth;
   public static int[] clipXs;
   public static int[] clipYs;
   public static int[] clipWidths;
   public static int[] clipHeights;
   public static int currentTrackId;
   public int inputMode;
   public int musicVolume;
   public int soundVolume;
   public boolean vibrationEnabled;
   public static int spareInt;
   public static boolean spareFlag;
   public static boolean spareToggle;
   public static boolean spareSwitch;
   public static boolean spareOption;
   public int currentState;
   public LayerController layerController;

   public void initialize() {
      this.loadResources();
      instance = this;
      this.dataStream = new DataStream();
      this.layerController = new LayerController(this);
      FontSource fontSource = new FontSource();
      fontSource.load(GameText.fontData);
      this.menuHost = new BitmapFont(fontSource);
      clipDepth = 0;
      clipXs = new int[4];
      clipYs = new int[4];
      clipWidths = new int[4];
      clipHeights = new int[4];
      random = new Random(Maglet.currentTimeMillis());
      this.saveBuffer = new byte[2048];
      this.saveFileName = "kahuna.sav";
      this.saveFile = new RecordStore(this.saveFileName);
      this.pageNumbers = new int[]{42, 43};
      this.initialized = true;
      this.loadSettings();
      this.ready = false;
      this.setState(1);
   }

   public void loadResources() {
      GameText.load(this);
   }

   public void loadStep(int step) {
      switch(step) {
      case 0:
         try {
            this.mainSpk = new ResourcePack("/main.spk");
         } catch (IOException e) {
            ;
         }
         break;
      case 2:
         SoundPlayer.init(GameText.soundBank);
         currentTrackId = -1;
         break;
      case 3:
         try {
            getInstance();
            InputStream stringStream = openResource("/strtab.bin");
            this.stringTable = new StringTable();
            this.stringTable.load(stringStream);
            stringStream.close();
         } catch (IOException e) {
            ;
         }
         break;
      case 5:
         this.backdrop = new Panel(this);
         this.backdrop.init();
         this.backdrop.setStyle(7558229, 8681573, 1, 5);
         this.titleBar = new Panel(this);
         this.titleBar.init();
         this.titleBar.setStyle(895963, 34755, 1, 5);
         this.titleBar.setFrame(GameText.titleFrameTop, GameText.titleFrameBottom, GameText.frameStyle);
         this.textPanel = new Panel(this);
         this.textPanel.init();
         this.textPanel.setStyle(7558229, 8681573, 1, 5);
         this.textPanel.setFrame(GameText.textFrameTop, GameText.textFrameBottom, GameText.frameStyle);
         this.levelSelectMenu = new LevelInfoScreen(instance);
         this.levelSelectMenu.init();
         this.levelSelectMenu.setStyle(7558229, 8681573, 1, 5);
         this.levelSelectMenu.setTitle(instance.menuHost, "Level Selection");
         this.levelSelectMenu.setFrame(GameText.menuFrameTop, GameText.menuFrameBottom, GameText.frameStyle);
         this.scratchBuffer = new CharBuffer(2048);
         this.buffer = new CharBuffer(2048);
         break;
      case 6:
         this.dictionary = new WordDictionary();
         this.dictionary.load(openResource("/dictionary.dawg"));
         break;
      case 7:
         this.saveData = new SaveData();
         this.saveData.load(this.saveFile, 0);
         break;
      case 10:
         super.backBuffer = new Sprite(this.getScreenWidth(), this.getScreenHeight());
         super.backGraphics = super.backBuffer.getGraphics();
         super.clearBackBuffer = true;
         break;
      case 11:
         this.firstImage = loadImage(GameText.firstImageFile);
         break;
      case 12:
         this.secondImage = loadImage(GameText.secondImageFile);
         break;
      case 13:
         this.thirdImage = loadImage(GameText.thirdImageFile);
         break;
      case 14:
         this.fourthImage = loadImage(GameText.fourthImageFile);
         break;
      case 15:
         this.fifthImage = loadImage(GameText.fifthImageFile);
         break;
      case 17:
         instance.ready = true;
      }

   }

   public int getLayerCount() {
      return 18;
   }

   public void handleEvent(int msgType, int senderId, int recipientId, Object param) {
      switch(msgType) {
      case 1:
         Graphics g = (Graphics)param;
         g.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
         if (!this.paintLayer(this.layerController)) {
            instance.paintOverlay(g);
         }
         break;
      case 5:
         this.pauseTrack();
         break;
      case 6:
         this.resumeTrack();
         break;
      case 7:
         this.stopTrack();
      }

   }

   public void handleUpdate(int msgType, int senderId, int recipientId, Object param) {
      switch(msgType) {
      case 1:
         if (super.backBuffer != null && super.clearBackBuffer) {
            instance.clearBackground(((LayeredMaglet)instance).backGraphics);
         }
      default:
      }
   }

   public int mapKeyToAction(int type, int keyCode, int repeatCount, Object param) {
      super.actionMagnitude = 1;
      if (type == 8 || type == 9) {
         switch(this.getGameAction(keyCode)) {
         case 1:
            return 4;
         case 2:
            return 2;
         case 3:
         case 4:
         case 7:
         default:
            switch(keyCode) {
            case 49:
               return 8;
            case 51:
               return 9;
            case 55:
               return 10;
            case 57:
               return 11;
            default:
               return 0;
            }
         case 5:
            return 3;
         case 6:
            return 5;
         case 8:
            return 6;
         case 29:
         case 30:
            return 1;
         case 31:
            return 7;
         }
      } else if (type == 23) {
         int dx = keyCode;
         int dy = repeatCount;
         if (Math.abs(keyCode) > Math.abs(repeatCount)) {
            super.actionMagnitude = Math.abs(keyCode);
            return dx < 0?2:3;
         } else {
            super.actionMagnitude = Math.abs(repeatCount);
            return dy < 0?4:5;
         }
      } else {
         return type != 21 && type != 22?-1:6;
      }
   }

   // Writes the characters of a phone keypad key into buffer and returns how many were written.
   public static int appendKeyChars(int key, char[] buffer, boolean acceptNumbers) {
      int i = 0;
      if (key == -1) {
         return 0;
      } else {
         switch(key) {
         case 48:
            if (acceptNumbers) {
               buffer[i++] = 48;
            }
            break;
         case 49:
            if (acceptNumbers) {
               buffer[i++] = 49;
               buffer[i++] = 46;
               buffer[i++] = 44;
               buffer[i++] = 64;
               buffer[i++] = 95;
               buffer[i++] = 45;
               buffer[i++] = 32;
            }
            break;
         case 50:
            buffer[i++] = 97;
            buffer[i++] = 98;
            buffer[i++] = 99;
            if (acceptNumbers) {
               buffer[i++] = 50;
            }
            break;
         case 51:
            buffer[i++] = 100;
            buffer[i++] = 101;
            buffer[i++] = 102;
            if (acceptNumbers) {
               buffer[i++] = 51;
            }
            break;
         case 52:
            buffer[i++] = 103;
            buffer[i++] = 104;
            buffer[i++] = 105;
            if (acceptNumbers) {
               buffer[i++] = 52;
            }
            break;
         case 53:
            buffer[i++] = 106;
            buffer[i++] = 107;
            buffer[i++] = 108;
            if (acceptNumbers) {
               buffer[i++] = 53;
            }
            break;
         case 54:
            buffer[i++] = 109;
            buffer[i++] = 110;
            buffer[i++] = 111;
            if (acceptNumbers) {
               buffer[i++] = 54;
            }
            break;
         case 55:
            buffer[i++] = 112;
            buffer[i++] = 113;
            buffer[i++] = 114;
            buffer[i++] = 115;
            if (acceptNumbers) {
               buffer[i++] = 55;
            }
            break;
         case 56:
            buffer[i++] = 116;
            buffer[i++] = 117;
            buffer[i++] = 118;
            if (acceptNumbers) {
               buffer[i++] = 56;
            }
            break;
         case 57:
            buffer[i++] = 119;
            buffer[i++] = 120;
            buffer[i++] = 121;
            buffer[i++] = 122;
            if (acceptNumbers) {
               buffer[i++] = 57;
            }
         }

         return i;
      }
   }

   public static int randomBits() {
      return random.nextInt() & 134217727;
   }

   public void setState(int newState) {
      this.currentState = newState;
      Screen nextScreen = null;
      switch(newState) {
      case 1:
         nextScreen = new SplashScreen(this);
         break;
      case 3:
         nextScreen = new WordGameMaglet(this);
         break;
      case 4:
         nextScreen = new MainMenu(this);
      }

      this.layerController.fadeStartColor = 0;
      this.layerController.fadeEndColor = 16777215;
      this.layerController.fadeColor = this.layerController.fadeEndColor;
      this.layerController.setScreen(nextScreen, true, true);
   }

   public static Sprite loadImage(String file) {
      return Sprite.load(file);
   }

   public static void pushClip(Graphics g) {
      clipXs[clipDepth] = g.getClipX();
      clipYs[clipDepth] = g.getClipY();
      clipWidths[clipDepth] = g.getClipWidth();
      clipHeights[clipDepth] = g.getClipHeight();
      ++clipDepth;
   }

   public static void popClip(Graphics g) {
      --clipDepth;
      g.setClip(clipXs[clipDepth], clipYs[clipDepth], clipWidths[clipDepth], clipHeights[clipDepth]);
   }

   public void openLevel(int id, Screen parent, int track) {
      if (track == -1) {
         instance.textPanel.setTitle(instance.menuHost, null);
      } else {
         instance.textPanel.setTitleById(instance.menuHost, track);
      }

      this.buffer.clear();
      if (id == 0) {
         this.stringTable.getString(id, this.buffer);
         this.buffer.appendString(instance.getAppProperty("MIDlet-Version"));
         this.stringTable.getString(1, this.buffer);
         this.showText(this.buffer.chars, 0, this.buffer.length, parent);
      } else {
         this.stringTable.getString(id, this.buffer);
         this.showText(this.buffer.chars, 0, this.buffer.length, parent);
      }

   }

   public void showText(char[] data, int offset, int length, Screen parent) {
      this.resetRenderer();
      this.textPanel.setText(instance.menuHost, data, offset, length);
      this.textPanel.resetScroll();
      this.textPanel.active = true;
      this.textPanel.open(parent);
   }

   public void showString(String text, Screen parent) {
      this.buffer.clear();
      this.buffer.appendString(text);
      this.showWrappedText(this.buffer.chars, 0, this.buffer.length, parent);
   }

   public void showPage(int pageId, Screen parent) {
      this.buffer.clear();
      this.stringTable.getString(pageId, this.buffer);
      this.showWrappedText(this.buffer.chars, 0, this.buffer.length, parent);
   }

   public void showWrappedText(char[] data, int offset, int length, Screen parent) {
      this.resetRenderer();
      this.textPanel.setText(instance.menuHost, data, offset, length);
      this.textPanel.setOptions(this.pageNumbers, 0, 2, this.pageNumbers[1], this.pageNumbers[1], 2, false);
      this.textPanel.active = true;
      this.textPanel.open(parent);
   }

   public void resetRenderer() {
      this.textPanel.setFrame(GameText.textFrameTop, GameText.textFrameBottom, GameText.frameStyle);
   }

   public void clearBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
   }

   public void paintOverlay(Graphics g) {
   }

   public boolean canExit(int button) {
      return false;
   }

   public void formatTime(int time, CharBuffer output) {
      int totalSeconds = time / 1000;
      int seconds = totalSeconds % 60;
      int totalMinutes = totalSeconds / 60;
      int minutes = totalMinutes % 60;
      int hours = totalMinutes / 60;
      if (hours > 0) {
         output.appendNumber(hours, 2, (char)'0');
         output.append(':');
      }

      output.appendNumber(minutes, 2, (char)'0');
      output.append(':');
      output.appendNumber(seconds, 2, (char)'0');
   }

   // Replaces the first "$X" marker in buffer with replacement.
   public void replaceMarker(CharBuffer buffer, String replacement) {
      CharBuffer temp = CharBuffer.shared;
      temp.clear();
      temp.appendChars(buffer.chars, 0, buffer.length);
      int index = -1;

      for(int i = 0; i < temp.length - 1 && index == -1; ++i) {
         if (temp.chars[i] == 36 && temp.chars[i + 1] == 88) {
            index = i;
         }
      }

      if (index != -1) {
         buffer.clear();
         buffer.appendChars(temp.chars, 0, index);
         buffer.appendString(replacement);
         buffer.appendChars(temp.chars, index + 2, temp.length - index - 2);
      }

   }

   public void saveSettings() {
      this.dataStream.setBuffer(this.saveBuffer, 0, 2048);
      this.dataStream.writeInt(this.inputMode);
      this.dataStream.writeInt(this.musicVolume);
      this.dataStream.writeInt(this.soundVolume);
      this.dataStream.writeByte((byte)(this.vibrationEnabled?1:0));

      try {
         this.saveFile.write(2, this.saveBuffer, 0, this.dataStream.position);
      } catch (IOException e) {
         ;
      }

   }

   public void loadSettings() {
      if (this.saveFile.read(2, this.saveBuffer, 0) != 0) {
         this.dataStream.setBuffer(this.saveBuffer, 0, this.saveBuffer.length);
         this.inputMode = this.dataStream.readInt();
         this.musicVolume = this.dataStream.readInt();
         this.soundVolume = this.dataStream.readInt();
         this.vibrationEnabled = this.dataStream.readByte() != 0;
      } else {
         this.inputMode = 0;
         this.musicVolume = 70;
         this.soundVolume = 1;
         this.vibrationEnabled = false;
      }

      boolean soundEnabled = SoundPlayer.isSupported();
      if (soundEnabled && this.musicVolume == 0) {
         this.musicVolume = 70;
      }

      if (!soundEnabled) {
         this.musicVolume = 0;
      }

   }

   public void toggleSound() {
      switch(this.musicVolume) {
      case 0:
         this.musicVolume = 70;
         break;
      case 30:
      case 70:
      case 100:
         this.musicVolume = 0;
      }

      instance.saveSettings();
      this.applySoundSetting();
   }

   public int getSoundMenuId() {
      return this.musicVolume > 0?49:50;
   }

   public void playRandomTrack() {
      if (GameText.trackCount > 0) {
         this.stopTrack();
         this.setCurrentTrack(GameText.getTrackName(randomBits() % GameText.trackCount));
         this.playCurrentTrack();
      }

   }

   public void setCurrentTrack(String track) {
      currentTrackId = SoundPlayer.load(track);
   }

   public void stopTrack() {
      if (currentTrackId != -1) {
         SoundPlayer.stop();
         SoundPlayer.release(currentTrackId);
         currentTrackId = -1;
      }

   }

   public void pauseTrack() {
      if (currentTrackId != -1) {
         SoundPlayer.pause();
      }

   }

   public void resumeTrack() {
      if (currentTrackId != -1) {
         SoundPlayer.resume();
      }

   }

   public void playCurrentTrack() {
      if (currentTrackId != -1) {
         SoundPlayer.play(currentTrackId, -1, instance.musicVolume);
      }

   }

   public void applySoundSetting() {
      if (currentTrackId != -1) {
         if (instance.musicVolume > 0) {
            SoundPlayer.setEnabled(true);
            SoundPlayer.play(currentTrackId, -1, instance.musicVolume);
         } else {
            SoundPlayer.stop();
            SoundPlayer.setEnabled(false);
         }
      }

   }

   public int findTrack(String name) {
      return name == null?-1:SoundPlayer.load(name);
   }

   public void playTrackOnce(int id) {
      if (id != -1) {
         SoundPlayer.play(id, 1, instance.musicVolume);
      }

   }

   public void stopTrackById(int id) {
      if (id != -1) {
         SoundPlayer.release(id);
      }

   }

   public void changeScreen(Screen parent, boolean x, boolean forwards, boolean slideLeft, boolean slideRight, byte transitionStyle) {
      super.changeScreen(parent, x, forwards, slideLeft, slideRight, transitionStyle);
      if (this.currentState == 5) {
         super.clearBackBuffer = true;
      }

   }

   public void setScreen(Screen screen, boolean forwards) {
      super.setScreen(screen, forwards);
      if (this.currentState == 5) {
         super.clearBackBuffer = true;
      }

   }
}
