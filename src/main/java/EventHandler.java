/**
 * Drives the game's startup, menu flow, level changes and saved progress. onLifecycle(1) runs the
 * loading and twice blocks on lock until onCommand, fed by GameEngine.enqueue and menu actions,
 * raises progress through language choice, sound choice and the splash sequence; loadPhase tells
 * the command side how far loading has got. Level commands call enterLevel to pick the music and
 * free assets, then createGameScreen to build the GameScreen. Progress lives in saveData, written
 * to the "dfsave" record after each change, and populateMenu fills menus from it. screenState,
 * canResume and previousScreen let command 46 pause and command 47 resume.
 */
public final class EventHandler {
   /**
    * Music id for the current level, set by enterLevel to one of 13 to 16 and passed to
    * MidiPlayer.playMidi when the game starts or resumes.
    */
   private static int levelTrack;
   /**
    * 0 while a menu or loading bar stands for the menus, 1 while it stands for the game; command
    * 46 uses it to map a ProgressBar back to the right screen.
    */
   public static byte screenState;
   private static boolean initialized = false;
   private boolean lightsOn = false;
   /**
    * Chosen entry in the language list, stored as the one-byte "lang" record; -1 means none
    * stored, which makes startup open the language menu first.
    */
   private static int languageIndex = -1;
   /**
    * Loader stage seen by the command side: 4 once the early assets are loaded, 5 once music is
    * ready and the loader waits for the splashes to end.
    */
   private static int loadPhase = 1;
   /**
    * Handshake value raised by onCommand: 2 while the language menu is pending, 4 after the
    * language, 5 and then 6 after the sound choice, 7 once the splashes end. The loader waits for
    * it to pass 4 and then to reach 7.
    */
   private static int progress = 1;
   /**
    * Monitor the loader waits on; onCommand calls notify on it after setting progress to 5 and to
    * 7.
    */
   private static Object lock = new Object();
   private static boolean soundOn;
   private static int splashStep = -1;
   public static int currentLevel;
   private static GameScreen gameScreen;
   public static byte[] saveData;
   private static BaseCanvas previousScreen;
   /**
    * True while a paused game can be resumed; when false, populateMenu removes the first item of
    * main menu 0.
    */
   private static boolean canResume = false;

   public EventHandler() {
      LightControl.flashLights();
   }

   /**
    * Leaves saveData holding the stored record, or a freshly written default when the record is
    * absent or cannot be read.
    */
   private void loadSave() {
      try {
         saveData = GameEngine.readRecord("dfsave");
         if (saveData == null) {
            this.createDefaultSave();
         }
      } catch (Exception e) {
         this.createDefaultSave();
      }

   }

   /**
    * Builds the language list. selectedIndex -1 means first run: fixed English texts are used
    * because no string bank is loaded yet, and the entry is preselected from the device locale;
    * otherwise localized texts are used and the given index stays selected.
    */
   private Config createLanguageMenu(int selectedIndex) {
      Config menu = new Config(selectedIndex == -1? "Language" : AssetLoader.getString(9), -1);
      menu.setAction(0, selectedIndex == -1? "OK" : AssetLoader.getString(11), 3, -1);
      if (selectedIndex >= 0) {
         // The second action is added only when the menu is reopened with a known language.
         menu.setAction(1, AssetLoader.getString(13), 1, 2);
      }

      String[] titles = AssetLoader.readTitles();
      String locale;
      // Only the two-letter prefix is compared, so "de-DE" becomes "de".
      if ((locale = System.getProperty("microedition.locale")) != null) {
         locale = locale.substring(0, 2);
      }

      for(int index = 0; index < titles.length; ++index) {
         int separator;
         // Each entry is "name;locale"; the part after ';' is matched against the device locale
         if ((separator = titles[index].indexOf(';')) == -1) {
            separator = titles[index].length();
         }

         menu.addIconItem(new MenuItem(titles[index].substring(0, separator), menu.wrapWidth, 2), -1);
         // Selects the given index, or on first run the first entry whose text after ';' starts
         // with the prefix; assigning selectedIndex stops later entries from matching, so with a
         // "de" prefix the first entry ending ";de" wins. With no device locale none matches, and
         // the first entry, which addIconItem selected, stays.
         if (index == selectedIndex || separator < titles[index].length() && selectedIndex == -1 && locale != null && titles[index].substring(separator + 1).startsWith(locale)) {
            menu.selectItem(index);
            selectedIndex = index;
         }
      }

      return menu;
   }

   /**
    * Replaces saveData with a fresh 34-byte layout and stores it; a failed write is ignored and
    * the in-memory copy is still used.
    */
   private void createDefaultSave() {
      try {
         // Bytes 0-14 hold each level's best count (-1 while locked), 15-29 the level totals, 30-33 flags
         saveData = new byte[34];
         saveData[0] = 0;

         byte index;
         for(index = 1; index < 15; ++index) {
            saveData[index] = -1;
         }

         // The loop leaves index at 15, so these writes fill bytes 15 to 33: the level totals
         // shown as the denominator in menu 1, then four zero flags.
         saveData[index] = 2;
         saveData[(byte)(index + 1)] = 1;
         saveData[(byte)(index + 2)] = 1;
         saveData[(byte)(index + 3)] = 1;
         saveData[(byte)(index + 4)] = 3;
         saveData[(byte)(index + 5)] = 0;
         saveData[(byte)(index + 6)] = 1;
         saveData[(byte)(index + 7)] = 1;
         saveData[(byte)(index + 8)] = 1;
         saveData[(byte)(index + 9)] = 4;
         saveData[(byte)(index + 10)] = 2;
         saveData[(byte)(index + 11)] = 3;
         saveData[(byte)(index + 12)] = 0;
         saveData[(byte)(index + 13)] = 1;
         saveData[(byte)(index + 14)] = 0;
         saveData[(byte)(index + 15)] = 0;
         saveData[(byte)(index + 16)] = 0;
         saveData[(byte)(index + 17)] = 0;
         saveData[(byte)(index + 18)] = 0;
         GameEngine.writeRecord(saveData, "dfsave");
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Each asset 13 to 19 is an Object array whose first element holds MIDI bytes, registered under
    * the same id that playMidi later uses, such as the level tracks 13 to 16 and track 17, played
    * with the menus.
    */
   private void loadResources() {
      byte[] midiData;

      midiData = (byte[])((Object[])AssetLoader.loadObject(17))[0];
      MidiPlayer.registerMidi(midiData, 17);
      midiData = (byte[])((Object[])AssetLoader.loadObject(13))[0];
      MidiPlayer.registerMidi(midiData, 13);
      midiData = (byte[])((Object[])AssetLoader.loadObject(14))[0];
      MidiPlayer.registerMidi(midiData, 14);
      midiData = (byte[])((Object[])AssetLoader.loadObject(15))[0];
      MidiPlayer.registerMidi(midiData, 15);
      midiData = (byte[])((Object[])AssetLoader.loadObject(16))[0];
      MidiPlayer.registerMidi(midiData, 16);
      midiData = (byte[])((Object[])AssetLoader.loadObject(18))[0];
      MidiPlayer.registerMidi(midiData, 18);
      midiData = (byte[])((Object[])AssetLoader.loadObject(19))[0];
      MidiPlayer.registerMidi(midiData, 19);
   }

   /**
    * Event 1 is the whole startup and blocks twice in lock.wait, so progress must be raised by
    * onCommand on another thread; events 2 and 3 stop the music, then after startup either queue
    * pause command 46 or restart track 17.
    */
   public final void onLifecycle(int event) {
      switch(event) {
      case 1:
         try {
            languageIndex = GameEngine.readRecord("lang")[0];
         } catch (Exception e) {
            languageIndex = -1;
         }

         // Without a stored language, command 2 opens the language menu; otherwise command 4
         // applies the stored one.
         if (languageIndex == -1) {
            progress = 2;
            GameEngine.enqueue(2, this);
         } else {
            GameEngine.enqueue(4, this);
         }

         AssetLoader.loadObject(9);
         AssetLoader.loadObject(11);
         // Tells the command side the early assets are in; if the sound choice has already come
         // (progress 5, or 6 once splash step 0 shows), command 7 is queued here to move the
         // splashes on.
         synchronized(lock) {
            loadPhase = 4;
            if (progress >= 5) {
               GameEngine.enqueue(7, this);
            }
         }

         AssetLoader.loadObject(1);
         AssetLoader.loadObject(10);
         Config.setListener(this);
         Config.upIcon = 83;
         Config.downIcon = 84;
         this.loadSave();
         // Waits for the sound choice from command 5 or 6, since whether music is loaded depends
         // on soundOn.
         synchronized(lock) {
            while(progress <= 4) {
               try {
                  lock.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         if (soundOn) {
            this.loadResources();
         }

         // loadPhase 5 lets the final splash command notify the loader, which then waits until
         // progress reaches 7.
         synchronized(lock) {
            loadPhase = 5;

            while(progress < 7) {
               try {
                  lock.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }

            if (MidiPlayer.isEnabled() && !this.lightsOn) {
               MidiPlayer.playMidi(17, -1);
               this.lightsOn = false;
            }

            // Startup ends on main menu 0; assets 9 and 11, loaded at the start of event 1, are
            // freed, and initialized lets later lifecycle events pause or restart music.
            GameEngine.setPendingScreen(Config.loadMenu(0));
            AssetLoader.release(9);
            AssetLoader.release(11);
            initialized = true;
            return;
         }
      case 2:
         if (MidiPlayer.isEnabled()) {
            MidiPlayer.stopMusic();
         }

         if (initialized) {
            GameEngine.enqueue(46, null);
            return;
         }
         break;
      case 3:
         if (MidiPlayer.isEnabled()) {
            MidiPlayer.stopMusic();
         }

         if (initialized && MidiPlayer.isEnabled()) {
            MidiPlayer.playMidi(17, -1);
            return;
         }
      default:
      }

   }

   /**
    * With resetScreen, a blank loading bar and then intro menu 6 are shown; either way the level's
    * music id is chosen and the old GameScreen, map view and assets 2 to 8 are dropped around two
    * collections to free memory for the next GameScreen.
    */
   private void enterLevel(int levelIdx, boolean resetScreen) {
      if (resetScreen) {
         screenState = 0;
         ProgressBar progressBar;
         (progressBar = ProgressBar.withIcon(-1)).setColor(0);
         GameEngine.setPendingScreen(progressBar);
      }

      // Each of the 15 levels maps to one of tracks 13 to 16; level 5, for example, gives 16.
      switch(levelIdx) {
      case 0:
         levelTrack = 14;
         break;
      case 1:
         levelTrack = 13;
         break;
      case 2:
         levelTrack = 15;
         break;
      case 3:
         levelTrack = 13;
         break;
      case 4:
         levelTrack = 14;
         break;
      case 5:
         levelTrack = 16;
         break;
      case 6:
         levelTrack = 14;
         break;
      case 7:
         levelTrack = 15;
         break;
      case 8:
         levelTrack = 14;
         break;
      case 9:
         levelTrack = 13;
         break;
      case 10:
         levelTrack = 15;
         break;
      case 11:
         levelTrack = 14;
         break;
      case 12:
         levelTrack = 16;
         break;
      case 13:
         levelTrack = 15;
         break;
      case 14:
         levelTrack = 16;
      }

      currentLevel = levelIdx;
      if (resetScreen) {
         GameEngine.setPendingScreen(Config.loadMenu(6));
      }

      canResume = false;
      GameScreen.mapView = null;
      gameScreen = null;
      previousScreen = null;
      System.gc();
      AssetLoader.release(2);
      AssetLoader.release(3);
      AssetLoader.release(4);
      AssetLoader.release(5);
      AssetLoader.release(6);
      AssetLoader.release(7);
      AssetLoader.release(8);
      System.gc();
   }

   /**
    * Shows a loading bar, builds the GameScreen for currentLevel, starts the level track and then
    * shows the game.
    */
   private void createGameScreen() {
      screenState = 1;
      ProgressBar progressBar;
      (progressBar = ProgressBar.withIcon(-1)).setColor(0);
      GameEngine.setPendingScreen(progressBar);
      // Passes 3 plus the best counts of all earlier levels; with bests 2 and 1 before level 2,
      // the total is 6.
      byte total = 3;

      for(byte level = 0; level < currentLevel; ++level) {
         total += saveData[level];
      }

      gameScreen = new GameScreen(currentLevel, total);
      if (MidiPlayer.isEnabled()) {
         MidiPlayer.playMidi(levelTrack, -1);
      }

      GameEngine.setPendingScreen(gameScreen);
   }

   /**
    * The language commands 3 and 4 leave the labeled block to apply the language; the sound and
    * splash commands 5, 6 and 7 break out of the switch into the splash sequence; every other
    * command returns from its own case.
    */
   public final void onCommand(int command, Object data) {
      languageChosen: {
         switch(command) {
         case 2:
            GameEngine.setPendingScreen(this.createLanguageMenu(languageIndex));
            return;
         case 3:
            // The selected list index becomes the language; if the write fails it is kept only for
            // this run.
            languageIndex = ((Config)data).selected;

            try {
               GameEngine.writeRecord(new byte[]{(byte)languageIndex}, "lang");
            } catch (Exception e) {
               ;
            }
            break languageChosen;
         case 4:
            break languageChosen;
         // Records the sound choice, with 5 meaning on, and wakes the loader waiting for progress
         // to pass 4.
         case 5:
         case 6:
            synchronized(lock) {
               soundOn = command == 5;
               MidiPlayer.setEnabled(soundOn);
               progress = 5;
               lock.notify();
               // When early loading is already done, splash step 0 is skipped and the sequence
               // starts at step 1.
               splashStep = loadPhase == 4? 0 : -1;
            }
            break;
         case 7:
            break;
         case 12:
            this.enterLevel(currentLevel, false);
            this.createGameScreen();
            return;
         case 13:
            if (MidiPlayer.isEnabled()) {
               MidiPlayer.playMidi(17, -1);
            }

            screenState = 0;
            GameEngine.setPendingScreen(Config.loadMenu(0));
            return;
         case 14:
            return;
         case 15:
            return;
         // Sets flag 30 plus flag 32 on level 10 or 33 on level 12, saves, and resumes the running
         // game with a full redraw; command 17 sets flags 31 and 33 on any level.
         case 16:
            try {
               if (currentLevel == 10) {
                  saveData[30] = 1;
                  saveData[32] = 1;
               } else if (currentLevel == 12) {
                  saveData[30] = 1;
                  saveData[33] = 1;
               }

               GameEngine.writeRecord(saveData, "dfsave");
            } catch (Exception e) {
               ;
            }

            screenState = 1;
            canResume = false;
            gameScreen.needsDraw = true;
            GameEngine.setPendingScreen(gameScreen);
            return;
         case 17:
            try {
               saveData[31] = 1;
               saveData[33] = 1;
               GameEngine.writeRecord(saveData, "dfsave");
            } catch (Exception e) {
               ;
            }

            screenState = 1;
            canResume = false;
            gameScreen.needsDraw = true;
            GameEngine.setPendingScreen(gameScreen);
            return;
         // Like command 16 but clears flag 30 on level 10 or flag 31 on level 12, still setting 32
         // or 33.
         case 18:
            try {
               if (currentLevel == 10) {
                  saveData[30] = 0;
                  saveData[32] = 1;
               } else if (currentLevel == 12) {
                  saveData[31] = 0;
                  saveData[33] = 1;
               }

               GameEngine.writeRecord(saveData, "dfsave");
            } catch (Exception e) {
               ;
            }

            screenState = 1;
            canResume = false;
            gameScreen.needsDraw = true;
            GameEngine.setPendingScreen(gameScreen);
            return;
         case 19:
            canResume = true;
            screenState = 0;
            GameEngine.setPendingScreen(Config.loadMenu(7));
            return;
         case 20:
            canResume = false;
            screenState = 0;
            Config aboutMenu = Config.loadMenu(4);
            GameScreen.mapView = null;
            gameScreen = null;
            previousScreen = null;
            System.gc();
            GameEngine.setPendingScreen(aboutMenu);
            if (MidiPlayer.isEnabled()) {
               MidiPlayer.playMidi(17, -1);
               return;
            }
            return;
         case 21:
            this.createGameScreen();
            return;
         case 22:
            this.enterLevel(0, true);
            return;
         case 23:
            this.enterLevel(1, true);
            return;
         case 24:
            this.enterLevel(2, true);
            return;
         case 25:
            this.enterLevel(3, true);
            return;
         case 26:
            this.enterLevel(4, true);
            return;
         case 27:
            this.enterLevel(5, true);
            return;
         case 28:
            this.enterLevel(6, true);
            return;
         case 29:
            this.enterLevel(7, true);
            return;
         case 30:
            this.enterLevel(8, true);
            return;
         case 31:
            this.enterLevel(9, true);
            return;
         case 32:
            this.enterLevel(10, true);
            return;
         case 33:
            this.enterLevel(11, true);
            return;
         case 34:
            this.enterLevel(12, true);
            return;
         case 35:
            this.enterLevel(13, true);
            return;
         case 36:
            this.enterLevel(14, true);
            return;
         // Frame 1 of the selected item means sound on; turning it on loads the tracks behind a
         // loading bar, starts track 17 and returns to the same menu.
         case 41:
            Config soundMenu = (Config)data;
            MidiPlayer.setEnabled(soundMenu.getItemFrame(soundMenu.selected) == 1);
            if (MidiPlayer.isEnabled()) {
               screenState = 0;
               ProgressBar loadingBar;
               (loadingBar = ProgressBar.withIcon(-1)).setColor(0);
               GameEngine.setPendingScreen(loadingBar);
               this.loadResources();
               MidiPlayer.playMidi(17, -1);
               GameEngine.setPendingScreen(soundMenu);
               return;
            }

            MidiPlayer.stopPlayer();
            return;
         case 43:
            screenState = 0;
            canResume = false;
            this.createDefaultSave();
            Config resetMenu;
            (resetMenu = Config.loadMenu(2)).setItemEnabled(0, false);
            GameEngine.setPendingScreen(resetMenu);
            return;
         case 44:
            MidiPlayer.stopPlayer();
            GameEngine.scheduleExit();
            return;
         case 45:
            if (MidiPlayer.isEnabled()) {
               MidiPlayer.playMidi(18, 1);
            }

            screenState = 0;
            GameEngine.setPendingScreen(Config.loadMenu(5));
            return;
         // Ignored over any menu except slot 7. The screen being left is kept for command 47; a
         // loading bar is replaced by what it stands for, main menu 0 in menu state or the
         // GameScreen in game state, and only a loading bar in menu state cannot be resumed.
         case 46:
            if (GameEngine.getCurrentScreen() instanceof Config && ((Config)GameEngine.getCurrentScreen()).slot != 7) {
               return;
            }

            previousScreen = GameEngine.getCurrentScreen();
            if (previousScreen instanceof ProgressBar && screenState == 0) {
               canResume = false;
            } else {
               canResume = true;
            }

            Config mainMenu = Config.loadMenu(0);
            if (previousScreen instanceof ProgressBar) {
               if (screenState == 0) {
                  previousScreen = mainMenu;
               } else if (screenState == 1) {
                  previousScreen = gameScreen;
               }
            }

            GameEngine.setPendingScreen(mainMenu);
            if (MidiPlayer.isEnabled()) {
               MidiPlayer.playMidi(17, -1);
            }

            // Over a loading bar before a level starts there is no game screen to clear.
            if (gameScreen == null) {
               return;
            }

            // Clears held directions so no key stays pressed when the game resumes.
            gameScreen.keyHandled[3] = false;
            gameScreen.keyHandled[2] = false;
            gameScreen.keyHandled[1] = false;
            gameScreen.keyHandled[0] = false;
            return;
         // Returns to the screen kept by command 46, forcing a redraw and restarting the level
         // track.
         case 47:
            canResume = false;
            gameScreen.needsDraw = true;
            gameScreen.ready = true;
            GameEngine.setPendingScreen(previousScreen);
            if (MidiPlayer.isEnabled()) {
               MidiPlayer.playMidi(levelTrack, -1);
               return;
            }
            return;
         // Level finished: unlocks the next level by turning its -1 into 0, keeps the higher best
         // count, saves, then moves to the next level's intro menu 6. On level 3 with a stored
         // best of 2 and an earned count of 4, byte 3 becomes 4 and byte 4, if -1, becomes 0.
         case 48:
            screenState = 0;
            ProgressBar progressBar;
            (progressBar = ProgressBar.withIcon(-1)).setColor(0);
            GameEngine.setPendingScreen(progressBar);

            try {
               if (currentLevel < 14 && saveData[currentLevel + 1] == -1) {
                  saveData[currentLevel + 1] = 0;
               }

               if (saveData[currentLevel] < gameScreen.earnedCount) {
                  saveData[currentLevel] = gameScreen.earnedCount;
               }

               GameEngine.writeRecord(saveData, "dfsave");
            } catch (Exception e) {
               ;
            }

            ++currentLevel;
            GameEngine.setPendingScreen(Config.loadMenu(6));
            this.enterLevel(currentLevel, false);
            return;
         default:
            return;
         }

         // Splash sequence: show the next splash screen, or release the loader once all are shown
         if (splashStep < 2) {
            // Shows the next splash: step 0 an animated bar with icon -1 and no threshold, step 1
            // icon 128, step 2 an animated icon 138.
            progress = 6;
            ++splashStep;
            int[] icons = new int[]{-1, 128, 138};
            int[] colors = new int[]{16777215, 16777215, 0};
            int[] thresholds = new int[]{0, 2000, 3500};
            ProgressBar splash;
            if (splashStep == 1) {
               splash = ProgressBar.withIconAndColor(icons[splashStep], colors[splashStep]);
            } else {
               splash = ProgressBar.withAnimatedIcon(icons[splashStep], colors[splashStep]);
            }

            // Steps 1 and 2 get command 7, the number of the command that runs this sequence,
            // and a threshold of 2000 or 3500.
            if (splashStep > 0) {
               splash.command = 7;
               splash.skipsOnKey = true;
               splash.setThreshold(thresholds[splashStep]);
            }

            GameEngine.setPendingScreen(splash);
            return;
         }

         // After the last splash the current bar's command becomes -1, and progress 7 wakes the
         // loader if it is already in its final wait; otherwise the loader finds 7 when it checks.
         if (GameEngine.getCurrentScreen() instanceof ProgressBar) {
            ((ProgressBar)GameEngine.getCurrentScreen()).command = -1;
         }

         synchronized(lock) {
            progress = 7;
            if (loadPhase == 5) {
               lock.notify();
            }
         }
         return;
      }

      // Selects string bank languageIndex and reloads asset 0 behind a loading bar.
      ProgressBar languageBar;
      (languageBar = ProgressBar.withIcon(-1)).setColor(0);
      GameEngine.setPendingScreen(languageBar);
      AssetLoader.setBank(languageIndex);
      AssetLoader.release(0);
      AssetLoader.loadObject(0);
      // loadPhase 5 means startup has ended, so the change came from the settings and menu 2 is
      // shown again.
      if (loadPhase == 5) {
         GameEngine.setPendingScreen(Config.loadMenu(2));
         return;
      }

      // On first start progress moves to 4 and menu 8 is shown; the loader keeps waiting until
      // command 5 or 6 raises progress past 4.
      synchronized(lock) {
         progress = 4;
         GameEngine.setPendingScreen(Config.loadMenu(8));
      }
   }

   /**
    * Fills a menu built by Config.loadMenu, chosen by menuId, from saveData, currentLevel,
    * canResume and MidiPlayer.
    */
   public final void populateMenu(Config menu, int menuId) {
      int part;
      if (menuId == 2) {
         menu.setItemFrame(1, MidiPlayer.isEnabled()? 1 : 0);
         menu.selectItem(0);
         menu.addIconItem(new MenuItem(AssetLoader.getString(9), menu.wrapWidth, 2), 2);
      } else if (menuId == 1) {
         menu.selectItem(0);

         // Unlocked levels read as name, three spaces and best/total, such as "2/3" when bytes
         // level and level+15 hold 2 and 3; locked ones show only the name and are disabled.
         for(byte level = 0; level < 15; ++level) {
            if (saveData[level] > -1) {
               menu.setItemIcon(level, new MenuItem(new StringBuffer().append(AssetLoader.getString(64 + level)).append("   ").append(saveData[level]).append("/").append(saveData[level + 15]).toString(), menu.wrapWidth, 2));
            } else {
               menu.setItemIcon(level, new MenuItem(AssetLoader.getString(64 + level), menu.wrapWidth, 2));
               menu.setItemEnabled(level, false);
            }
         }
      } else if (menuId == 0 && !canResume) {
         menu.removeItem(0);
         menu.selectItem(0);
      } else if (menuId == 0) {
         menu.selectItem(0);
      } else if (menuId == 6) {
         menu.setTitle(AssetLoader.getString(64 + currentLevel), -1);
         menu.setItemIcon(0, new MenuItem(AssetLoader.getString(116 + currentLevel), menu.wrapWidth, 2));
      } else if (menuId == 4) {
         String versionText = AssetLoader.formatString(23, new String[]{"v1.30"});
         menu.setItemIcon(0, new MenuItem(versionText, menu.wrapWidth, 2));
      } else if (menuId == 7) {
         part = 2;
         if (currentLevel == 12 && saveData[30] == 1) {
            part = 1;
         }

         menu.setItemIcon(3, new MenuItem((new StringBuffer()).append(AssetLoader.getString(88)).append(" ").append(part).toString(), menu.wrapWidth, 3));
         if (currentLevel == 10) {
            menu.removeItem(1);
         } else if (currentLevel == 12) {
            if (saveData[30] == 1) {
               menu.removeItem(0);
            } else if (saveData[30] == 0) {
               menu.removeItem(2);
            }
         }

         menu.selectItem(0);
      }

   }

}
