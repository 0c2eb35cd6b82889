/*
 * Runs a frog-jumping game screen on a 176×204 canvas as a numbered state machine: one background
 * thread in run advances the current state about every 33 ms and then repaints, and paint draws
 * whatever the same state value selects. Key events arrive on the platform's event thread as bit
 * flags that are collected between frames and latched once per frame, so update and draw code test
 * one stable snapshot through isPressed, isHeld and isReleased. Play keeps a shared Vector of
 * sprites that is sorted by z and updated each frame, plus a static Stage and Hud and, on some
 * levels, an Npc with a story dialog. Menu, settings, help pages, scrolling text, level select and
 * an SMS-paid shop are further states, with settings and purchase progress kept in two records
 * through GameUtil.accessRecord. The shop, victory, game-over and level-select screens read keys
 * inside their draw methods rather than in run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.action.AnimSprite;
import com.game5u.util.GameUtil;

public final class FrogCanvas extends Canvas implements Runnable {
   public static FrogCanvas instance;
   /**
    * Incremented once per game-loop frame in run; the scrolling text uses its parity and the
    * loading screen blinks on it modulo 16.
    */
   public static long frameCount;
   public static boolean debug = false;
   /**
    * Sprites of the current level. startLevel empties it and adds the Hud first, run re-sorts and
    * updates it every frame, and paint draws it in list order, so list order is draw order.
    */
   public static Vector objects = new Vector();
   public boolean quit = false;
   /**
    * Set false at the start of paint and true at its end; run only counts and advances a frame
    * while it is true, so an update never runs in the middle of a paint.
    */
   public boolean paintDone = true;
   public static final Font FONT = Font.getFont(0, 0, 8);
   /**
    * Font height plus a 2 px gap; every wrapped text block, soft-key label and scroll range is
    * spaced by this value.
    */
   public static final int LINE_HEIGHT = FONT.getHeight() + 2;
   /**
    * Bits of the keys physically down now, set by keyPressed and cleared by keyReleased.
    */
   private static int keysDown = 0;
   /**
    * Press bits collected since the last latch; because they are only ORed in, a key pressed and
    * released inside one frame still reports a press for that frame.
    */
   private static int pendingPressed = 0;
   private static int pendingReleased = 0;
   private static int heldKeys = 0;
   /**
    * Per-frame snapshot copied by latchKeys; isPressed, isReleased and isHeld read only these
    * three snapshot fields.
    */
   private static int pressedKeys = 0;
   private static int releasedKeys = 0;
   /**
    * Chooses the key-code table in mapKey and which screen corner each soft-key label is drawn in
    * by drawSoftKeys.
    */
   public static int platform = 1;
   public boolean musicOn = true;
   public boolean soundOn = true;
   public static int titleY = 20;
   AnimSprite logoAnim;
   protected static Stage stage;
   public static Hud hud;
   public Image dialogImage;
   SmsClient smsClient;
   static int tutorialStep = 0;
   Image faceImage;
   public boolean skippable;
   public int scrollY;
   public int scrollEnd;
   /**
    * Screen selector shared by run and paint: 0 logo, 1 face image, 2 menu, 3 play, 5 settings, 6
    * paged text, 8 game over, 9 victory, 10 scrolling text, 11 shop, 12 level select, 13 loading.
    */
   public int state = 0;
   public String errorText;
   boolean inGame;
   int menuIndex;
   AnimSprite menuAnim;
   boolean menuAnimating = false;
   int menuAction = 0;
   String[] storyTexts = new String[]{"啊！可恶的青蛙怎么跳到我身上来了。", "大家快看，汽车上居然有只青蛙，快赶走它！", "快来人，青蛙跑到我床上了。该死，早知道露营的时候就不抓青蛙玩了"};
   int dialogLine = 0;
   String[] dialogLines;
   boolean showingDialog;
   boolean showingShop = false;
   int dialogX = 13;
   int dialogY = 163;
   private boolean started = false;
   private boolean musicSetting;
   Image liveIcon;
   /**
    * Static loop index that the draw loop in paint and the update loop in run both reset to 0 and
    * walk up to objects.size(), re-reading the size on every pass.
    */
   public static int objectIndex = 0;
   public int returnState;
   public String pageTitle;
   public boolean paused = false;
   boolean suspended = false;
   boolean scrollingForward = true;
   public MusicPlayer music;
   Image numberImage;
   int level = 2;
   boolean introScroll = false;
   /**
    * Step allowance for each level, indexed by level - 1; for example level 5 reads index 4 and
    * starts with 16 steps.
    */
   int[] levelSteps = new int[]{20, 15, 20, 15, 16, 25, 10, 18, 15, 8};
   Npc npc;
   Image timeIcon;
   Image stepIcon;
   Image levelIcon;
   String[] textLines;
   int page = 0;
   int lastPage;
   Image helpBackground;
   Sprite[] sortBuffer;
   private Image cornerImage;
   AnimSprite overlayAnim;
   int overlayBackground = 1;
   int overlayAction;
   int overlayStep;
   boolean overlayActive = false;
   Image resultImage;
   String[] shopOptions = new String[]{"只需1元重新挑战本关", "1.5元立刻复活并获3条生命", "开启关卡保存功能4.5元", "购买此游戏全部功能6元"};
   /**
    * For each shown shop option, the index of its first wrapped line in shopLines, used to place
    * the option box and the cursor beside that line.
    */
   int[] optionLineIndex = new int[4];
   Image optionBox;
   Image optionCursor;
   int shopSelection = 0;
   int shopState = 0;
   int shopHeight;
   int optionCount;
   String[] shopLines;
   String[] sendLines;
   /**
    * Chinese numerals one to four, used to spell how many messages remain to be sent.
    */
   char[] numerals = new char[]{'一', '二', '三', '四'};
   boolean cancelSend = false;
   int purchase = 0;
   boolean confirmSend = true;
   /**
    * Count of full-game messages already sent; 4 means the purchase is complete. Stored as byte 0
    * of the "smscount" record.
    */
   byte fullGameSms;
   /**
    * Count of save-feature messages already sent; 3 means the purchase is complete. Stored as byte
    * 1 of the "smscount" record.
    */
   byte saveFeatureSms;
   Image levelImage;
   Image pointerImage;
   Image levelNumberImage;
   /**
    * Zero-based row of the level-select pointer; the chosen level is levelCursor + 1.
    */
   int levelCursor;
   /**
    * Highest level started so far, starting at 1; it limits how far the level-select cursor can
    * move and is stored as byte 2 of "smscount".
    */
   int maxLevel = 1;
   /**
    * Save-feature prompt status on the level-select screen: 0 shows the offer, 1 a sending notice,
    * 2 a failure, 3 a success.
    */
   int saveSendState = 0;
   boolean savePromptVisible = false;

   /**
    * Entry point for the canvas. Stored purchase counts and audio settings are loaded before the
    * first screen is chosen, and the game thread is started last so run never sees a state without
    * its image or animation loaded.
    */
   protected final void init(int mode) {
      this.smsClient = new SmsClient(GameMIDlet.instance, "/game.png");
      this.loadSmsCount();
      this.loadSettings();
      this.cornerImage = GameUtil.loadImage("/angle");
      this.state = mode;
      instance = this;
      // Mode 1 skips the logo animation and opens directly on the face image.
      if(mode == 1) {
         this.showFace();
      } else {
         this.showLogo();
      }

      new Thread(this).start();
   }

   private void showLogo() {
      this.logoAnim = new AnimSprite("/logo.bin");
      this.state = 0;
   }

   private void showFace() {
      this.faceImage = GameUtil.loadImage("/face.png");
      this.state = 1;
   }

   /**
    * Runs once the logo animation ends. The animation is removed from AnimSprite.cache by its name
    * so that dropping the field lets the sprite be collected.
    */
   private void logoFinished() {
      this.showFace();
      AnimSprite.cache.remove(this.logoAnim.name);
      this.logoAnim = null;
      System.gc();
   }

   /**
    * Draws up to two soft-key labels, each either a String or an Image, along the bottom edge. On
    * platform 1 the first argument goes to the right corner and the second to the left; every
    * other platform swaps them. Callers pass the label for bit 262144 first; in settings that key
    * confirms and 524288 goes back.
    */
   private static void drawSoftKeys(Graphics graphics, Object left, Object right) {
      graphics.setClip(0, 0, 176, 204);
      if(platform == 1) {
         if(left != null) {
            if(left instanceof String) {
               String text = left.toString();
               graphics.drawString(text, 167 - FONT.stringWidth(text), 204 - LINE_HEIGHT, 0);
            } else if(left instanceof Image) {
               Image image = (Image)left;
               graphics.drawImage(image, 167 - image.getWidth(), 204 - image.getHeight(), 0);
            }
         }

         if(right != null) {
            if(right instanceof String) {
               graphics.drawString(right.toString(), 9, 204 - LINE_HEIGHT, 0);
            } else if(right instanceof Image) {
               Image image = (Image)right;
               graphics.drawImage(image, 9, 204 - image.getHeight(), 0);
            }
         }
      } else {
         if(right != null) {
            if(right instanceof String) {
               String text = right.toString();
               graphics.drawString(text, 167 - FONT.stringWidth(text), 204 - LINE_HEIGHT, 0);
            } else if(right instanceof Image) {
               Image image = (Image)right;
               graphics.drawImage(image, 167 - image.getWidth(), 204 - image.getHeight(), 0);
            }
         }

         if(left != null) {
            if(left instanceof String) {
               graphics.drawString(left.toString(), 9, 204 - LINE_HEIGHT, 0);
            } else if(left instanceof Image) {
               Image image = (Image)left;
               graphics.drawImage(image, 9, 204 - image.getHeight(), 0);
            }
         }
      }

   }

   /**
    * Prepares a text that scrolls upward from the bottom of the clip area. scrollEnd is the
    * position where the last line has risen to y = 20; for example 10 lines at a LINE_HEIGHT of 14
    * give -140 + 20 = -120.
    */
   private void showScrollText(String text, int nextState, boolean canSkip) {
      this.returnState = nextState;
      this.skippable = canSkip;
      this.textLines = GameUtil.wrapText(FONT, text, 146);
      this.scrollY = 184;
      this.scrollEnd = -(this.textLines.length * LINE_HEIGHT) + 20;
      this.setState(10);
   }

   /**
    * Draws every wrapped line offset by scrollY, clipped to the band y = 20 to 184, so lines
    * outside that band are cut off.
    */
   private void drawScrollText(Graphics graphics) {
      clearScreen(0, graphics);
      graphics.setColor(16777215);
      graphics.setClip(0, 20, 176, 164);

      for(int line = 0; line < this.textLines.length; ++line) {
         graphics.drawString(this.textLines[line], 15, this.scrollY + line * LINE_HEIGHT, 0);
      }

      if(this.skippable) {
         graphics.setClip(0, 184, 176, 20);
         drawSoftKeys(graphics, "跳过", "");
      }

   }

   private void updateScrollText() {
      // The decrement sits behind the frameCount parity test, so scrollY only moves on even
      // frames, one pixel every two frames. Once its old value reaches scrollEnd, or the skip soft
      // key (262144) is pressed while skippable, the level starts.
      if(frameCount % 2L == 0L && this.scrollY-- <= this.scrollEnd || this.skippable && isPressed(262144)) {
         this.startLevel();
      }

   }

   /**
    * A press here turns tutorial step 3 into step 4, which ends the tutorial text drawn during
    * play.
    */
   protected final void keyPressed(int keyCode) {
      if(tutorialStep == 3) {
         tutorialStep = 4;
      }

      int key = mapKey(keyCode);
      // Key events arrive on the event thread while run reads the same fields, so all writes lock
      // FrogCanvas.class, the same monitor that the static synchronized latchKeys and clearKeys
      // use.
      synchronized(FrogCanvas.class) {
         pendingPressed |= key;
         keysDown |= key;
      }
   }

   protected final void keyReleased(int keyCode) {
      int key = mapKey(keyCode);
      synchronized(FrogCanvas.class) {
         pendingReleased |= key;
         keysDown &= ~key;
      }
   }

   /**
    * True only during the frame right after the press was latched, so holding a key reports one
    * press.
    */
   public static final boolean isPressed(int key) {
      return (pressedKeys & key) != 0;
   }

   public static final boolean isReleased(int key) {
      return (releasedKeys & key) != 0;
   }

   public static final boolean isHeld(int key) {
      return (heldKeys & key) != 0;
   }

   private static boolean anyKeyHeld() {
      return keysDown != 0;
   }

   // Takes a snapshot of the keys for this frame
   private static synchronized void latchKeys() {
      pressedKeys = pendingPressed;
      releasedKeys = pendingReleased;
      heldKeys = keysDown;
      // Only the edge bits are reset here; heldKeys is recopied from keysDown every frame, so held
      // keys persist until released.
      pendingPressed = 0;
      pendingReleased = 0;
   }

   /**
    * Clearing the keys keeps the press that caused the change from also acting on the new screen
    * in the same frame; later isPressed tests in that frame return false.
    */
   private void setState(int newState) {
      this.state = newState;
      clearKeys();
   }

   public static final synchronized void clearKeys() {
      keysDown = 0;
      pendingPressed = 0;
      pendingReleased = 0;
      heldKeys = 0;
      pressedKeys = 0;
      releasedKeys = 0;
   }

   // Maps a key code to the game's key bit flags, depending on the handset platform
   private static int mapKey(int keyCode) {
      // Some handsets report negative key codes, so the code is made positive before it is
      // compared.
      int code = keyCode < 0?-keyCode:keyCode;
      int key = 0;
      if(code == 35) {
         key = 131072;
      } else if(code == 42) {
         key = 65536;
      } else if(code == 53) {
         key = 32768;
      } else if(code == 50) {
         key = 2048;
      } else if(code == 56) {
         key = 4096;
      } else if(code == 52) {
         key = 8192;
      } else if(code == 54) {
         key = 16384;
      } else if(code >= 48 && code <= 57) {
         // The remaining digits 0, 1, 3, 7 and 9 map to 1 << (code - 47); for example '0' (48)
         // gives 2, '1' (49) gives 4 and '9' (57) gives 1024.
         key = 1 << code - 47;
      } else {
         // Codes that are not digits, '*' or '#' depend on the handset table; an unlisted code
         // maps to 0, which no test ever matches.
         switch(platform) {
         case 0:
         case 2:
            if(code == 5) {
               key = 32768;
            } else if(code == 6) {
               key = 262144;
            } else if(code == 7) {
               key = 524288;
            } else if(code == 1) {
               key = 2048;
            } else if(code == 2) {
               key = 4096;
            } else if(code == 3) {
               key = 8192;
            } else if(code == 4) {
               key = 16384;
            }
            break;
         case 1:
            if(code == 20) {
               key = 32768;
            } else if(code == 22) {
               key = 262144;
            } else if(code == 21) {
               key = 524288;
            } else if(code == 1) {
               key = 2048;
            } else if(code == 6) {
               key = 4096;
            } else if(code == 2) {
               key = 8192;
            } else if(code == 5) {
               key = 16384;
            }
         }
      }

      return key;
   }

   /**
    * Enters the main menu and replays the menu animation. Called with true from play, the cursor
    * starts on item 1 so confirming resumes the level. state is assigned directly rather than
    * through setState, so latched keys are not cleared here. started is reset so the next start or
    * continue choice is accepted once.
    */
   protected final void showMenu(boolean inGame) {
      if(this.music != null) {
         this.music.stop();
      }

      this.faceImage = null;
      this.inGame = inGame;
      this.menuIndex = this.inGame?1:0;
      this.menuAction = this.menuIndex;
      this.menuAnimating = true;
      this.loadMenu();
      this.state = 2;
      this.started = false;
      // Purchase counts are reloaded from the record each time the menu opens, so the continue
      // choice and the level-select rules see the stored values.
      this.loadSmsCount();
   }

   private void loadMenu() {
      this.menuAnim = new AnimSprite("/menu.bin");
   }

   private static void clearScreen(int color, Graphics graphics) {
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 176, 204);
   }

   /**
    * The menu animation is advanced inside the draw, one step per paint, until its current action
    * reports finished; updateMenu ignores keys until then.
    */
   private void drawMenu(Graphics graphics) {
      clearScreen(0, graphics);
      if(this.menuAnimating) {
         this.menuAnim.update(this.menuAction, 1);
         if(this.menuAnim.isFinished(this.menuAction)) {
            this.menuAnimating = false;
         }
      }

      this.menuAnim.draw(this.menuAction, graphics, 88, 102);
   }

   private void updateMenu() {
      if(!this.menuAnimating) {
         this.helpBackground = null;
         // Keys '8' and '6' (bits 4096, 16384) move forward through the five items, '2' and '4'
         // (2048, 8192) move back, and 5 or the first soft key activates the current item.
         if(!isPressed(4096) && !isPressed(16384)) {
            if(!isPressed(2048) && !isPressed(8192)) {
               if(isPressed(32768) || isPressed(262144)) {
                  switch(this.menuIndex) {
                  case 0:
                     if(!this.started) {
                        this.level = 1;
                        tutorialStep = 0;
                        this.started = true;
                        // Item 0 always starts at level 1 with the tutorial reset, and shows the
                        // control guide as skippable scrolling text that leads into startLevel.
                        this.showScrollText("               操作指南|   使用2、8、4、6，或导航键调节轨迹球的位置，确认青蛙跳出的方向，5键或导航中键控制力度。|使青蛙跳向目标位置，在规定步数和时间内完成所有目标即可过关。", 0, true);
                        this.releaseMenu();
                     }
                     break;
                  case 1:
                     this.releaseMenu();
                     if(this.inGame) {
                        this.setState(3);
                        return;
                     }

                     if(!this.started) {
                        this.started = true;
                        // Until either purchase has been completed, continuing simply restarts at
                        // level 1; after one has, the level-select screen (state 12) opens
                        // instead.
                        if(this.fullGameSms < 4 && this.saveFeatureSms < 3) {
                           this.level = 1;
                           this.startLevel();
                           this.releaseMenu();
                        } else {
                           this.setState(12);
                        }
                     }
                     break;
                  case 2:
                     this.musicSetting = this.musicOn;
                     this.setState(5);
                     break;
                  case 3:
                     // Item 3 reads one modified-UTF string from /help.bin and shows it as paged
                     // text that returns to the menu state 2.
                     DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));

                     try {
                        this.showText(stream.readUTF(), 2, "帮助");
                     } catch (IOException e) {
                        ;
                     }

                     try {
                        stream.close();
                     } catch (IOException e) {
                        ;
                     }
                     break;
                  case 4:
                     this.quit = true;
                  }
               }

            } else {
               // Moving back uses separate actions 8 - menuIndex, for example index 2 plays action
               // 6. Index 4 shows action 4 with no animation, so wrapping back from 0 to 4 is
               // instant.
               this.menuIndex--;
               if(this.menuIndex < 0) {
                  this.menuIndex = 4;
               }

               if(this.menuIndex == 4) {
                  this.menuAction = 4;
               } else {
                  this.menuAnimating = true;
                  this.menuAction = 8 - this.menuIndex;
               }

            }
         } else {
            // Moving forward wraps from 4 to 0 and plays the animation whose action number equals
            // the new index.
            ++this.menuIndex;
            if(this.menuIndex == 5) {
               this.menuIndex = 0;
            }

            this.menuAnimating = true;
            this.menuAction = this.menuIndex;
         }
      }
   }

   private void showText(String text, int nextState, String title) {
      this.textLines = GameUtil.wrapText(FONT, text, 146);
      this.showPages(this.textLines, nextState, title);
   }

   /**
    * Shows wrapped lines six per page. lastPage is the zero-based last page: 13 lines give (13 -
    * 1) / 6 = 2, three pages; an empty array gives (0 - 1) / 6, which Java truncates to 0.
    */
   private void showPages(String[] lines, int nextState, String title) {
      this.returnState = nextState;
      this.pageTitle = title;
      this.textLines = lines;
      this.lastPage = (this.textLines.length - 1) / 6;
      this.page = 0;
      this.setState(6);
   }

   /**
    * Draws at most two lines of the current dialog, starting at dialogLine, at a fixed spot above
    * the dialog image; run advances dialogLine by two per key press.
    */
   private final void drawDialog(Graphics graphics) {
      graphics.setClip(0, 0, 176, 204);
      graphics.setGrayScale(0);
      if(this.dialogLines != null) {
         int line = this.dialogLine;

         for(int offset = 0; line < this.dialogLine + 2 && line < this.dialogLines.length; ++offset) {
            graphics.drawString(this.dialogLines[this.dialogLine + offset], this.dialogX, this.dialogY + offset * LINE_HEIGHT, 0);
            ++line;
         }
      }

   }

   private void drawSettings(Graphics graphics) {
      if(this.helpBackground == null) {
         this.helpBackground = GameUtil.loadImage("/helpback.png");
      }

      graphics.drawImage(this.helpBackground, 0, 0, 0);
      graphics.setColor(0);
      graphics.drawString("设置", 88, titleY, 65);
      graphics.setColor(0, 0, 255);
      graphics.drawString("背景音乐:" + (this.musicSetting?"开":"关"), 88, 92, 17);
      graphics.setColor(0);
      drawSoftKeys(graphics, "确定", "返回");
   }

   /**
    * Any of the four direction keys toggles the pending value only. Confirm copies it into musicOn
    * and saves it; the back soft key (524288) returns to the menu and discards it. soundOn is
    * saved unchanged.
    */
   private void updateSettings() {
      if(!isPressed(8192) && !isPressed(16384) && !isPressed(2048) && !isPressed(4096)) {
         if(isPressed(32768) || isPressed(262144)) {
            this.musicOn = this.musicSetting;
            this.saveSettings();
            this.setState(2);
         } else if(isPressed(524288)) {
            this.setState(2);
         }

      } else {
         this.musicSetting = !this.musicSetting;
      }
   }

   /**
    * Reads the "sound" record as two flags, 1 meaning on. A missing record or one shorter than two
    * bytes turns both on.
    */
   private void loadSettings() {
      byte[] data;
      if((data = GameUtil.accessRecord(true, null, "sound")) != null && data.length > 1) {
         this.musicOn = data[0] == 1;
         this.soundOn = data[1] == 1;
      } else {
         this.musicOn = true;
         this.soundOn = true;
      }

   }

   private void saveSettings() {
      GameUtil.accessRecord(false, new byte[]{(byte)(this.musicOn?1:0), (byte)(this.soundOn?1:0)}, "sound");
   }

   private void drawFace(Graphics graphics, int x, int y) {
      graphics.drawImage(this.faceImage, x, y, 3);
   }

   /**
    * Draws whichever screen state selects after clearing to black. Any exception while drawing is
    * stored in errorText instead of ending the paint, so paintDone is still set back to true and
    * the game loop keeps running.
    */
   protected final synchronized void paint(Graphics graphics) {
      this.paintDone = false;
      graphics.setFont(FONT);
      clearScreen(0, graphics);

      try {
         switch(this.state) {
         case 0:
            this.logoAnim.draw(0, graphics, 88, 102);
            break;
         case 1:
            this.drawFace(graphics, 88, 102);
            break;
         case 2:
            this.drawMenu(graphics);
            break;
         case 3:
            // The stage is drawn first and the sorted sprites after it, so sprites appear over the
            // stage and later sprites over earlier ones.
            stage.draw(graphics);
            objectIndex = 0;

            while(objectIndex < objects.size()) {
               ((Sprite)objects.elementAt(objectIndex)).draw(graphics);
               ++objectIndex;
            }

            // During play the shop replaces the dialog, and either one replaces the HUD icons,
            // counters and pause box.
            if(this.showingShop) {
               this.drawShop(graphics);
            } else if(this.showingDialog) {
               graphics.drawImage(this.dialogImage, 0, 204 - this.dialogImage.getHeight(), 0);
               this.drawDialog(graphics);
            } else {
               if(this.npc != null) {
                  this.npc.draw(graphics);
               }

               graphics.drawImage(this.liveIcon, 10, 2, 0);
               this.drawNumber(hud.lives, 25, 4, graphics);
               graphics.drawImage(this.timeIcon, 126, 0, 0);
               this.drawNumber(hud.time, 146, 4, graphics);
               graphics.drawImage(this.stepIcon, 5, 204 - this.stepIcon.getHeight() - 2, 0);
               this.drawNumber(hud.steps, 40, 192, graphics);
               graphics.drawImage(this.levelIcon, 116, 204 - this.levelIcon.getHeight() - 2, 0);
               this.drawNumber(this.level, 146, 192, graphics);
               // The pause box and the soft-key bar are painted over the HUD; run handles its two
               // keys, the second soft key to resume and the first to go to the menu.
               if(this.paused) {
                  graphics.setColor(0);
                  graphics.setClip(0, 0, 176, 204);
                  graphics.fillRect(68, 90, 40, 24);
                  GameUtil.drawText(graphics, "暂停", 88, 106, 65);
                  graphics.setColor(0);
                  graphics.fillRect(0, 204 - LINE_HEIGHT - 2, 176, LINE_HEIGHT + 2);
                  graphics.setColor(16777215);
                  drawSoftKeys(graphics, "主菜单", "继续");
               }
            }

            this.drawTutorial(graphics);
            break;
         case 5:
            this.drawSettings(graphics);
            break;
         case 6:
            this.drawPages(graphics);
            break;
         case 8:
            this.drawGameOver(graphics);
            break;
         case 9:
            this.drawVictory(graphics);
            break;
         case 10:
            this.drawScrollText(graphics);
            break;
         case 11:
            this.drawShop(graphics);
            break;
         case 12:
            this.drawLevelSelect(graphics);
            break;
         case 13:
            graphics.setColor(16777215);
            if(frameCount % 16L > 8L) {
               graphics.drawString("载入中...", 88, 102, 65);
            }
         }
      } catch (Exception e) {
         this.errorText = "draw:" + this.state + e.toString();
         e.printStackTrace();
      }

      // errorText is only shown when the static debug flag is on.
      if(debug && this.errorText != null) {
         graphics.setClip(0, 0, 176, 204);
         graphics.setGrayScale(255);
         graphics.drawString(this.errorText, 0, 0, 0);
      }

      // The overlay animation is drawn after everything else, so it covers whichever state is
      // active.
      if(this.overlayActive) {
         this.drawOverlay(graphics);
      }

      this.paintDone = true;
   }

   /**
    * Wraps the text at 150 px and restarts at its first line; drawDialog then shows it two lines
    * at a time.
    */
   private void setDialog(String text) {
      this.dialogLine = 0;
      this.dialogLines = GameUtil.wrapText(FONT, text, 150);
   }

   /**
    * Shows one hint per tutorial step 0 to 3 during play and nothing from step 4 on; keyPressed
    * moves step 3 to step 4.
    */
   private void drawTutorial(Graphics graphics) {
      if(tutorialStep >= 4) {
         return;
      }

      graphics.setColor(16776960);
      switch(tutorialStep) {
      case 0:
         drawOutlined(graphics, "按4,6键选方向", 12, 114, 0, 16777215, 0);
         break;
      case 1:
         drawOutlined(graphics, "长按5或中键蓄力", 12, 124, 0, 16776960, 0);
         break;
      case 2:
         drawOutlined(graphics, "抬起5或中键跳起", 12, 134, 0, 16711680, 16776960);
         break;
      case 3:
         drawOutlined(graphics, "你可以附着和跳到", 88, 30, 17, 16777215, 0);
         drawOutlined(graphics, "任意一处，在规定", 88, 50, 17, 16777215, 0);
         drawOutlined(graphics, "的时间和步数内吃", 88, 70, 17, 16777215, 0);
         drawOutlined(graphics, "掉所有的闪烁点过", 88, 90, 17, 16777215, 0);
         drawOutlined(graphics, "关!", 88, 110, 17, 16777215, 0);
      }
   }

   /**
    * Draws the text four times shifted one pixel left, up, right and down in the outline colour,
    * then once in place in the text colour, giving a 1 px outline.
    */
   private static void drawOutlined(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int textColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Victory screen that also handles its own key: 5 moves to the next level up to 10, and after
    * level 10 returns to the menu with the continue item selected.
    */
   private void drawVictory(Graphics graphics) {
      if(this.resultImage == null) {
         this.resultImage = GameUtil.loadImage("/vec.png");
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 204);
      graphics.drawImage(this.resultImage, 88, 102, 3);
      graphics.setColor(16777215);
      graphics.drawString("胜利", 88, 204 - LINE_HEIGHT, 65);
      if(isPressed(32768)) {
         if(this.level < 10) {
            ++this.level;
            this.startLevel();
         } else {
            this.showMenu(true);
         }

         // resultImage is shared with the game-over screen, so it is dropped after use so that the
         // next result screen loads its own image.
         this.resultImage = null;
         System.gc();
      }

   }

   /**
    * Game loop. Each pass latches the keys, advances either the overlay or the current state, then
    * repaints and waits for the paint to complete before sleeping out the rest of a 33 ms frame.
    * Exceptions from an update are printed and the loop goes on. When quit is set the loop ends
    * and the MIDlet is told it was destroyed.
    */
   public final void run() {
      while(!this.quit) {
         long frameStart = System.currentTimeMillis();
         // While suspended, or while a paint is still running, the pass does nothing: no frame is
         // counted and no keys are latched.
         if(!this.suspended && this.paintDone) {
            ++frameCount;
            latchKeys();
            // An active overlay takes all updates, so the state underneath stays frozen until
            // updateOverlay clears overlayActive.
            if(this.overlayActive) {
               this.updateOverlay();
            } else {
               try {
                  switch(this.state) {
                  case 0:
                     this.logoAnim.update(0, 1);
                     if(this.logoAnim.isFinished(0)) {
                        this.logoFinished();
                     }
                     break;
                  case 1:
                     if(anyKeyHeld()) {
                        this.showMenu(false);
                     }
                     break;
                  case 2:
                     this.updateMenu();
                     break;
                  case 3:
                     if(this.paused) {
                        if(this.music != null) {
                           this.music.stop();
                        }

                        if(isPressed(524288)) {
                           this.paused = false;
                        } else if(isPressed(262144)) {
                           this.showMenu(true);
                           this.paused = false;
                        }
                     } else if(this.showingDialog) {
                        if(!isPressed(4096) && !isPressed(8192) && !isPressed(2048) && !isPressed(16384) && !isPressed(32768)) {
                           break;
                        }

                        if(this.dialogLine + 2 < this.dialogLines.length) {
                           this.dialogLine += 2;
                        } else {
                           this.showingDialog = false;
                           this.dialogLines = null;
                        }
                     } else {
                        // While the shop is open during play, nothing is updated, so the level
                        // stays frozen behind it.
                        if(this.showingShop) {
                           break;
                        }

                        if(this.musicOn) {
                           this.music.play();
                        } else {
                           this.music.stop();
                        }

                        // Sorting before updating keeps the list in z order for this frame's paint
                        // as well.
                        this.sortObjects();
                        int targets = 0;
                        objectIndex = 0;

                        while(objectIndex < objects.size()) {
                           Sprite sprite = (Sprite)objects.elementAt(objectIndex);
                           sprite.update();
                           if(sprite instanceof Target) {
                              ++targets;
                           }

                           ++objectIndex;
                        }

                        // Targets are counted during the update pass; once none remain the victory
                        // state is entered, though the rest of this frame's play update still
                        // runs.
                        if(targets == 0) {
                           this.setState(9);
                        }

                        // Before the player gets control, the view pans right 2 px per frame to
                        // the stage's far edge and back to 0, then the Npc is started. For a stage
                        // 400 px wide that is 112 frames each way, about 7.4 s at 33 ms per frame.
                        if(this.introScroll) {
                           // Scroll across the stage and back before play starts
                           if(this.scrollingForward) {
                              stage.scrollX += 2;
                              if(stage.scrollX >= stage.width - 176) {
                                 this.scrollingForward = false;
                              }
                           } else {
                              stage.scrollX -= 2;
                              if(stage.scrollX <= 0) {
                                 this.introScroll = false;
                                 if(this.npc != null) {
                                    this.npc.start();
                                 }
                              }
                           }
                        } else if(this.npc != null) {
                           this.npc.update();
                        }
                     }
                     break;
                  case 5:
                     this.updateSettings();
                     break;
                  case 6:
                     this.updatePages();
                     break;
                  case 10:
                     this.updateScrollText();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed;
            // Only the unused part of the frame is slept: an update and paint taking 20 ms sleep
            // 13 ms, and anything over 33 ms starts the next frame at once.
            if((elapsed = System.currentTimeMillis() - frameStart) < 33L) {
               sleep(33L - elapsed);
            }

         }
      }

      GameMIDlet.instance.notifyDestroyed();
   }

   private static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Builds a level from this.level, which must be 1 to 10 because it indexes levelSteps. The
    * loading state is painted synchronously before the slow work so it is on screen while
    * resources load.
    */
   public final void startLevel() {
      this.setState(13);
      this.repaint();
      this.serviceRepaints();
      if(this.music == null) {
         this.music = new MusicPlayer("0");
      }

      // The Hud is re-added first after the list is emptied, so it is always part of the objects
      // list and is sorted and updated like any sprite.
      objects.removeAllElements();
      if(this.numberImage == null) {
         this.numberImage = GameUtil.loadImage("/number.png");
      }

      if(this.liveIcon == null) {
         this.liveIcon = GameUtil.loadImage("/live.png");
         this.timeIcon = GameUtil.loadImage("/time.png");
         this.stepIcon = GameUtil.loadImage("/step.png");
         this.levelIcon = GameUtil.loadImage("/levelp.png");
      }

      if(hud == null) {
         hud = new Hud();
      }

      objects.addElement(hud);
      if(stage == null) {
         stage = new Stage();
      }

      // A new level always grants 3 lives and the level's step allowance, for example 20 steps for
      // level 3.
      hud.lives = 3;
      hud.steps = this.levelSteps[this.level - 1];
      stage.load(this.level);
      this.npc = null;
      this.dialogImage = null;
      this.showingDialog = false;
      // Levels 2, 7 and 10 add an Npc and open the dialog with the first, second and third story
      // text.
      if(this.level == 2 || this.level == 7 || this.level == 10) {
         this.npc = new Npc();
         this.dialogImage = GameUtil.loadImage("/dia");
         this.showingDialog = true;
         String text = null;
         if(this.level == 2) {
            text = this.storyTexts[0];
         } else if(this.level == 7) {
            text = this.storyTexts[1];
         } else if(this.level == 10) {
            text = this.storyTexts[2];
         }

         this.setDialog(text);
      }

      hud.reset();
      this.started = false;
      // Each level starts with the pan across the stage that run performs before handing control
      // to the Npc.
      this.introScroll = true;
      this.scrollingForward = true;
      if(this.maxLevel < this.level) {
         this.maxLevel = this.level;
      }

      // Saving here also stores the possibly raised maxLevel, since it shares the record with the
      // purchase counts.
      this.saveSmsCount();
      this.showingShop = false;
      this.setState(3);
   }

   /**
    * Drops the menu animation from AnimSprite.cache as well as the field so its frames can be
    * collected.
    */
   private void releaseMenu() {
      if(this.menuAnim != null) {
         AnimSprite.cache.remove(this.menuAnim.name);
         this.menuAnim = null;
      }

      System.gc();
   }

   /**
    * Draws one page of six lines under the title; the second soft-key label is the 1-based page
    * counter, for example "2/3".
    */
   private void drawPages(Graphics graphics) {
      if(this.helpBackground == null) {
         this.helpBackground = GameUtil.loadImage("/helpback.png");
      }

      graphics.drawImage(this.helpBackground, 0, 0, 0);
      graphics.setColor(0);
      if(this.pageTitle != null) {
         graphics.drawString(this.pageTitle, 88, titleY, 65);
      }

      int first = this.page * 6;

      for(int line = 0; line < 6 && first + line < this.textLines.length; ++line) {
         graphics.drawString(this.textLines[line + first], 15, 35 + LINE_HEIGHT * line, 0);
      }

      drawSoftKeys(graphics, "确定", this.page + 1 + "/" + (this.lastPage + 1));
   }

   /**
    * '8' (4096) moves a page forward and '2' (2048) a page back, both clamped to the first and
    * last pages; confirm returns to returnState and frees the lines.
    */
   private void updatePages() {
      if(isPressed(4096)) {
         ++this.page;
         if(this.page >= this.lastPage + 1) {
            this.page = this.lastPage;
         }
      } else if(isPressed(2048)) {
         --this.page;
         if(this.page <= 0) {
            this.page = 0;
         }
      } else if(isPressed(32768) || isPressed(262144)) {
         this.setState(this.returnState);
         this.textLines = null;
         this.page = 0;
         System.gc();
      }

   }

   // Orders the objects by their z value for drawing
   private void sortObjects() {
      int size;
      if((size = objects.size()) == 0) {
         return;
      }

      this.sortBuffer = new Sprite[size];
      objects.copyInto(this.sortBuffer);
      this.quickSort(0, size - 1);
      objects.removeAllElements();

      // quickSort leaves the array in descending z, so copying it back from the end stores the
      // sprites in ascending z and higher z is drawn and updated later.
      for(int index = this.sortBuffer.length - 1; index >= 0; --index) {
         objects.addElement(this.sortBuffer[index]);
      }

      this.sortBuffer = null;
   }

   /**
    * Hoare-style partition around the z of the first element in the range; the left scan skips
    * larger z values and the right scan smaller ones, giving descending order over low to high
    * inclusive.
    */
   private void quickSort(int low, int high) {
      int left = low;
      int right = high;
      int pivot = this.sortBuffer[left].z;

      while(left < right) {
         while(this.sortBuffer[left].z > pivot) {
            ++left;
         }

         while(this.sortBuffer[right].z < pivot) {
            --right;
         }

         if(left <= right) {
            Sprite swap = this.sortBuffer[left];
            this.sortBuffer[left] = this.sortBuffer[right];
            this.sortBuffer[right] = swap;
            ++left;
            --right;
         }
      }

      if(right > low) {
         this.quickSort(low, right);
      }

      if(left < high) {
         this.quickSort(left, high);
      }

   }

   /**
    * Draws a framed panel: three nested borders in different colours inset 0, 1–2 and 3 px, a dark
    * fill inside 4 px, and the same 9×9 corner image at each corner with a different transform
    * value so the corners match.
    */
   private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(248, 188, 64);
      graphics.drawLine(x + 9, y, x + width - 9, y);
      graphics.drawLine(x, y + 9, x, y + height - 9);
      graphics.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
      graphics.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
      graphics.setColor(152, 112, 0);
      graphics.drawRect(x + 9, y + 1, width - 18, 1);
      graphics.drawRect(x + 1, y + 9, 1, height - 18);
      graphics.drawRect(x + width - 3, y + 9, 1, height - 18);
      graphics.drawRect(x + 9, y + height - 3, width - 18, 1);
      graphics.setColor(0, 0, 0);
      graphics.drawLine(x + 9, y + 3, x + width - 9, y + 3);
      graphics.drawLine(x + 3, y + 9, x + 3, y + height - 9);
      graphics.drawLine(x + width - 4, y + 9, x + width - 4, y + height - 9);
      graphics.drawLine(x + 9, y + height - 4, x + width - 9, y + height - 4);
      graphics.setColor(56, 40, 56);
      graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
      GameUtil.drawRegion(graphics, this.cornerImage, x, y, 0, 0, 9, 9, 0);
      GameUtil.drawRegion(graphics, this.cornerImage, x + width - 9, y, 0, 0, 9, 9, 5);
      GameUtil.drawRegion(graphics, this.cornerImage, x, y + height - 9, 0, 0, 9, 9, 1);
      GameUtil.drawRegion(graphics, this.cornerImage, x + width - 9, y + height - 9, 0, 0, 9, 9, 7);
   }

   private void drawOverlay(Graphics graphics) {
      if(this.overlayBackground == 0) {
         clearScreen(0, graphics);
      }

      this.overlayAnim.draw(this.overlayAction, graphics, 88, 102);
   }

   /**
    * overlayStep is the step passed to the animation each frame. A step of -1 keeps the overlay
    * until any key is down; any other step keeps it until the current action finishes.
    */
   private void updateOverlay() {
      this.overlayAnim.update(this.overlayAction, this.overlayStep);
      if(this.overlayStep == -1 && anyKeyHeld() || this.overlayStep != -1 && this.overlayAnim.isFinished(this.overlayAction)) {
         this.overlayActive = false;
      }

   }

   /**
    * Stops the music on every game-over frame and waits for 5 to return to the menu with the
    * new-game item selected.
    */
   private void drawGameOver(Graphics graphics) {
      if(this.music != null) {
         this.music.stop();
      }

      if(this.resultImage == null) {
         this.resultImage = GameUtil.loadImage("/gameover.png");
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 204);
      graphics.drawImage(this.resultImage, 88, 102, 3);
      if(isPressed(32768)) {
         this.showMenu(false);
         this.resultImage = null;
         System.gc();
      }

   }

   /**
    * Draws a number from number.png, treated as a strip of 8 px wide digit cells. Each digit is
    * clipped to an 8×10 window and the strip is shifted left by digit × 8. For 37 at x = 25, '3'
    * draws the strip at 1 under the clip 25 to 33, and '7' draws it at -23 under the clip 33 to
    * 41.
    */
   private void drawNumber(int value, int x, int y, Graphics graphics) {
      String text = String.valueOf(value);

      for(int index = 0; index < text.length(); ++index) {
         int digit = text.charAt(index) - 48;
         graphics.setClip(x + index * 8, y, 8, 10);
         graphics.drawImage(this.numberImage, x + 8 * index - digit * 8, y, 0);
      }

      graphics.setClip(0, 0, 176, 204);
   }

   /**
    * Opens the in-play shop. With the full game already bought it goes straight to game over. Once
    * the save feature is complete its offer is left out, giving three options. Each option is
    * wrapped separately and its first line index recorded so the cursor can point at it.
    */
   public final void openShop() {
      if(this.fullGameSms >= 4) {
         this.setState(8);
         return;
      }

      this.optionBox = GameUtil.loadImage("/rect.png");
      this.optionCursor = GameUtil.loadImage("/selectbutton.png");
      this.shopSelection = 0;
      this.shopState = 0;
      Vector lines = new Vector();
      this.optionCount = this.saveFeatureSms >= 3?3:4;
      int[] options = this.optionCount == 3?new int[]{0, 1, 3}:new int[]{0, 1, 2, 3};

      for(int option = 0; option < this.optionCount; ++option) {
         this.optionLineIndex[option] = lines.size();
         String[] wrapped = GameUtil.wrapText(FONT, this.shopOptions[options[option]], 146);

         for(int line = 0; line < wrapped.length; ++line) {
            lines.addElement(wrapped[line]);
         }
      }

      this.shopLines = new String[lines.size()];
      lines.copyInto(this.shopLines);
      // The panel is as tall as the wrapped lines plus 30 px of frame and margin, and is anchored
      // to the bottom of the screen.
      this.shopHeight = this.shopLines.length * LINE_HEIGHT + 30;
      this.showingShop = true;
      // The cursor starts on the last option, which is the full-game offer in both layouts.
      this.shopSelection = this.optionCount - 1;
   }

   /**
    * Draws the shop panel and, in shopState 0, also handles its keys. shopState 1 shows the
    * sending text while a worker thread sends messages, and 2 shows a failure until the first soft
    * key returns to the options.
    */
   private void drawShop(Graphics graphics) {
      this.drawFrame(graphics, 0, 204 - this.shopHeight, 176, this.shopHeight);
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(16777215);
      if(this.shopState == 0) {
         for(int line = 0; line < this.shopLines.length; ++line) {
            graphics.drawString(this.shopLines[line], 27, 204 - this.shopHeight + 8 + line * LINE_HEIGHT, 0);
         }

         for(int option = 0; option < this.optionCount; ++option) {
            graphics.drawImage(this.optionBox, 8, 204 - this.shopHeight + 8 + this.optionLineIndex[option] * LINE_HEIGHT, 0);
         }

         graphics.drawImage(this.optionCursor, 8, 204 - this.shopHeight + 8 + this.optionLineIndex[this.shopSelection] * LINE_HEIGHT, 0);
         drawSoftKeys(graphics, "确定", null);
         // '2' and '4' move the cursor up and '8' and '6' down, both wrapping; 5, the first soft
         // key or bit 64 buy; the second soft key (524288) gives up and goes to game over.
         if(!isPressed(8192) && !isPressed(2048)) {
            if(!isPressed(16384) && !isPressed(4096)) {
               if(!isPressed(262144) && !isPressed(32768) && !isPressed(64)) {
                  if(isPressed(524288)) {
                     this.setState(8);
                  }
               } else {
                  // The purchase code follows the option actually shown. With three options,
                  // selection 2 is the full-game offer (6); with four it is the save feature (3).
                  if(this.shopSelection == 0) {
                     this.purchase = 1;
                  } else if(this.shopSelection == 1) {
                     this.purchase = 2;
                  } else if(this.shopSelection == 2) {
                     if(this.optionCount == 3) {
                        this.purchase = 6;
                        // The count shown is the number of messages still needed: with fullGameSms
                        // at 1, numerals[4 - 1 - 1] is the third numeral, for three messages.
                        this.sendLines = GameUtil.wrapText(FONT, "系统将" + this.numerals[4 - this.fullGameSms - 1] + "次发送短信，请连续按确定键，即可开始精彩游戏", 136);
                     } else {
                        this.purchase = 3;
                        this.sendLines = GameUtil.wrapText(FONT, "系统将" + this.numerals[3 - this.saveFeatureSms - 1] + "次发送短信，请连续按确定键，即可开始精彩游戏", 136);
                     }
                  } else if(this.shopSelection == 3) {
                     this.purchase = 6;
                     this.sendLines = GameUtil.wrapText(FONT, "系统将" + this.numerals[4 - this.fullGameSms - 1] + "次发送短信，请连续按确定键，即可开始精彩游戏", 136);
                  }

                  // The sending text is painted synchronously before the worker starts, so it is
                  // visible while the sends block.
                  this.shopState = 1;
                  this.repaint();
                  this.serviceRepaints();
                  (new Thread() {
                     boolean sent;
                     private final FrogCanvas canvas;

                     {
                        this.canvas = FrogCanvas.this;
                        this.sent = true;
                     }

                     public final synchronized void run() {
                        try {
                           // Multi-message purchases send one message at a time with codes 6 to 9
                           // or 3 to 5, counting and saving after each success so a later attempt
                           // resumes from the first unsent message. Any failed send ends the loop
                           // through the catch.
                           if(this.canvas.purchase == 6) {
                              while(this.canvas.fullGameSms < 4 && !this.canvas.cancelSend) {
                                 this.sent = this.canvas.smsClient.send(this.canvas.fullGameSms + 6, this.canvas.confirmSend);
                                 if(!this.sent) {
                                    throw new Exception();
                                 }

                                 ++this.canvas.fullGameSms;
                                 this.canvas.saveSmsCount();
                              }
                           } else if(this.canvas.purchase == 3) {
                              while(this.canvas.saveFeatureSms < 3 && !this.canvas.cancelSend) {
                                 this.sent = this.canvas.smsClient.send(this.canvas.saveFeatureSms + 3, this.canvas.confirmSend);
                                 if(!this.sent) {
                                    throw new Exception();
                                 }

                                 ++this.canvas.saveFeatureSms;
                                 this.canvas.saveSmsCount();
                              }
                           } else {
                              // Codes 1 and 2 are single messages with no stored progress.
                              this.sent = this.canvas.smsClient.send(this.canvas.purchase, this.canvas.confirmSend);
                           }
                        } catch (Exception e) {
                           this.sent = false;
                        }

                        // On success, 1 restarts the current level, 2 restores three lives and
                        // resets the Hud, and 3 or 6 return to the menu, unless the save feature
                        // was bought from the level-select prompt, which shows success there
                        // instead.
                        if(this.sent) {
                           if(this.canvas.purchase == 1) {
                              this.canvas.startLevel();
                              this.canvas.showingShop = false;
                           } else if(this.canvas.purchase == 2) {
                              FrogCanvas.hud.lives = 3;
                              FrogCanvas.hud.reset();
                              this.canvas.showingShop = false;
                           } else if(this.canvas.purchase == 3) {
                              if(this.canvas.savePromptVisible) {
                                 this.canvas.saveSendState = 3;
                              } else {
                                 this.canvas.showingShop = false;
                                 this.canvas.showMenu(false);
                              }
                           } else if(this.canvas.purchase == 6) {
                              this.canvas.showingShop = false;
                              this.canvas.showMenu(false);
                           }
                        } else if(12 == this.canvas.state) {
                           this.canvas.saveSendState = 2;
                        } else {
                           this.canvas.shopState = 2;
                        }

                     }
                  }).start();
               }
            } else {
               ++this.shopSelection;
               if(this.shopSelection >= this.optionCount) {
                  this.shopSelection = 0;
               }
            }
         } else {
            --this.shopSelection;
            if(this.shopSelection < 0) {
               this.shopSelection = this.optionCount - 1;
            }
         }
      } else if(this.shopState == 1) {
         for(int line = 0; line < this.sendLines.length; ++line) {
            graphics.drawString(this.sendLines[line], 20, 204 - this.shopHeight + 8 + line * (LINE_HEIGHT + 4), 0);
         }
      } else if(this.shopState == 2) {
         graphics.drawString("发送失败!", 88, 204 - this.shopHeight + 30, 65);
         drawSoftKeys(graphics, "确定", null);
         if(isPressed(262144)) {
            this.shopState = 0;
         }
      }

   }

   /**
    * Writes three bytes to "smscount": full-game count, save-feature count and maxLevel, in the
    * order loadSmsCount reads them back.
    */
   public final void saveSmsCount() {
      GameUtil.accessRecord(false, new byte[]{this.fullGameSms, this.saveFeatureSms, (byte)this.maxLevel}, "smscount");
   }

   /**
    * Without a stored record the fields keep their current values, which at start-up are 0, 0 and
    * 1.
    */
   private void loadSmsCount() {
      byte[] data;
      if((data = GameUtil.accessRecord(true, null, "smscount")) != null) {
         this.fullGameSms = data[0];
         this.saveFeatureSms = data[1];
         this.maxLevel = data[2];
      }

   }

   /**
    * Level-select screen that loads its images on first use and handles its own keys. It lists ten
    * rows, 15 px apart from y = 32, with the pointer on levelCursor's row.
    */
   private void drawLevelSelect(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      graphics.drawString("请选择关卡", 88, titleY, 65);
      if(this.levelNumberImage == null) {
         this.levelNumberImage = GameUtil.loadImage("/levelnum.png");
      }

      if(this.levelImage == null) {
         this.levelImage = GameUtil.loadImage("/level.png");
      }

      if(this.pointerImage == null) {
         this.pointerImage = GameUtil.loadImage("/point.png");
      }

      for(int row = 0; row < 10; ++row) {
         graphics.setClip(63, 15 * row + 32, 13, 13);
         graphics.drawImage(this.levelImage, 63, 15 * row + 32, 0);
         graphics.setClip(103, 32 + 15 * row, 13, 13);
         graphics.drawImage(this.levelImage, 89, 32 + 15 * row, 0);
         // Rows 0 to 8 show a 10 px cell of levelnum.png at offset row × 10, for example row 2
         // draws the strip at 62 under the clip 82 to 92. Row 9 shows a 20 px cell starting at
         // offset 90.
         graphics.setClip(77 + (row != 9?5:0), 15 * row + 32, row != 9?10:20, 10);
         graphics.drawImage(this.levelNumberImage, 77 - row * 10 + (row != 9?5:0), 15 * row + 32, 0);
      }

      graphics.setClip(0, 0, 176, 204);
      graphics.drawImage(this.pointerImage, 113, 15 * this.levelCursor + 32 - 4, 0);
      // While the save-feature prompt is open it takes all input, so the cursor does not move.
      if(this.savePromptVisible) {
         this.drawFrame(graphics, 0, 154, 176, 50);
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(16777215);
         if(this.saveSendState == 2) {
            graphics.drawString("发送失败!", 88, 171, 65);
            if(isPressed(262144)) {
               this.saveSendState = 0;
            }

            drawSoftKeys(graphics, "确定", null);
            return;
         }

         if(this.saveSendState == 1) {
            graphics.drawString("正在发送!", 88, 171, 65);
            return;
         }

         if(this.saveSendState == 3) {
            graphics.drawString("发送成功!", 88, 171, 65);
            if(isPressed(262144)) {
               this.saveSendState = 0;
               this.savePromptVisible = false;
            }

            drawSoftKeys(graphics, "确定", null);
         } else {
            graphics.drawString("您还未开启关卡保存功能", 88, 171, 65);
            graphics.drawString("只需4.5元即刻开启", 88, 171 + LINE_HEIGHT, 65);
            if(!isPressed(32768) && !isPressed(262144)) {
               if(isPressed(524288)) {
                  this.savePromptVisible = false;
               }
            } else {
               // Confirming the offer starts the same worker as the shop with purchase 3; on
               // success it sets saveSendState 3, on failure 2.
               this.purchase = 3;
               (new Thread() {
                  boolean sent;
                  private final FrogCanvas canvas;

                  {
                     this.canvas = FrogCanvas.this;
                     this.sent = true;
                  }

                  public final synchronized void run() {
                     try {
                        if(this.canvas.purchase == 6) {
                           while(this.canvas.fullGameSms < 4 && !this.canvas.cancelSend) {
                              this.sent = this.canvas.smsClient.send(this.canvas.fullGameSms + 6, this.canvas.confirmSend);
                              if(!this.sent) {
                                 throw new Exception();
                              }

                              ++this.canvas.fullGameSms;
                              this.canvas.saveSmsCount();
                           }
                        } else if(this.canvas.purchase == 3) {
                           while(this.canvas.saveFeatureSms < 3 && !this.canvas.cancelSend) {
                              this.sent = this.canvas.smsClient.send(this.canvas.saveFeatureSms + 3, this.canvas.confirmSend);
                              if(!this.sent) {
                                 throw new Exception();
                              }

                              ++this.canvas.saveFeatureSms;
                              this.canvas.saveSmsCount();
                           }
                        } else {
                           this.sent = this.canvas.smsClient.send(this.canvas.purchase, this.canvas.confirmSend);
                        }
                     } catch (Exception e) {
                        this.sent = false;
                     }

                     if(this.sent) {
                        if(this.canvas.purchase == 1) {
                           this.canvas.startLevel();
                           this.canvas.showingShop = false;
                        } else if(this.canvas.purchase == 2) {
                           FrogCanvas.hud.lives = 3;
                           FrogCanvas.hud.reset();
                           this.canvas.showingShop = false;
                        } else if(this.canvas.purchase == 3) {
                           if(this.canvas.savePromptVisible) {
                              this.canvas.saveSendState = 3;
                           } else {
                              this.canvas.showingShop = false;
                              this.canvas.showMenu(false);
                           }
                        } else if(this.canvas.purchase == 6) {
                           this.canvas.showingShop = false;
                           this.canvas.showMenu(false);
                        }
                     } else if(12 == this.canvas.state) {
                        this.canvas.saveSendState = 2;
                     } else {
                        this.canvas.shopState = 2;
                     }

                  }
               }).start();
            }

            drawSoftKeys(graphics, "确定", "返回");
         }
      } else {
         // Cursor keys are tested with isHeld, so the pointer moves one row per frame while held.
         // It is limited to rows 0 to maxLevel - 1; for example maxLevel 4 allows levels 1 to 4.
         if(!isHeld(2048) && !isHeld(8192)) {
            if(!isHeld(4096) && !isHeld(16384)) {
               if(!isPressed(32768) && !isPressed(262144)) {
                  if(isPressed(524288)) {
                     this.showMenu(false);
                     this.levelImage = null;
                     this.pointerImage = null;
                  }
               } else {
                  // A level only starts if a purchase is complete: with the full game bought, any
                  // listed level starts normally. With only the save feature, levels after 1 start
                  // with a single life.
                  if(this.levelCursor <= this.maxLevel) {
                     this.level = this.levelCursor + 1;
                     if(this.fullGameSms >= 4) {
                        this.releaseMenu();
                        this.startLevel();
                     } else if(this.saveFeatureSms >= 3) {
                        this.releaseMenu();
                        this.startLevel();
                        if(this.level != 1) {
                           hud.lives = 1;
                        }
                     }
                  }

                  // The screen's images are dropped on every confirm, and the draw code loads them
                  // again if the screen stays open.
                  this.helpBackground = null;
                  this.levelImage = null;
                  this.pointerImage = null;
               }
            } else if(this.levelCursor < this.maxLevel - 1) {
               ++this.levelCursor;
            }
         } else if(this.levelCursor > 0) {
            --this.levelCursor;
         }

         drawSoftKeys(graphics, "确定", "返回");
      }

   }
}
