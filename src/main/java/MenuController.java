/*
 * Builds the row arrays for every menu screen and turns a chosen row into the next action.
 * openScreen(screen) fills the shared MenuSystem fields (menuItems, menuType, selectedIndex,
 * scrollOffset, backState and sometimes backdropImage) and appends any title to Hud.titleText.
 * handleSelection(menu, item) then reads the same rows by position or by their extra value, acts
 * on game state, and returns a number; the numbers it returns line up with openScreen's case
 * numbers (20 is 0x14, 25 is 0x19, 36 is 0x24), and 0 is its fallback. Several screens hand state
 * to later ones through static fields: commonItems is reused and its text rewritten per prompt,
 * the shop and inventory cursors are saved on leaving and restored on return, and pendingSlot and
 * commonItems[0].extra carry a choice from one screen to the next.
 */
import java.util.Vector;

/**
 * Holds no instances; every member is static, so the shared Label objects below keep any text or
 * subtext written into them until something overwrites it.
 */
public final class MenuController {
	/**
	 * Blank spacer rows are null entries, which is why handleSelection checks a row for null
	 * before reading its extra.
	 */
	public static final Label emptyItem = null;
	/**
	 * One shared instance serves as row 0 of the options, inventory, stats and shop screens, so a
	 * subtext written onto it for one screen is still there on the next.
	 */
	public static final Label backItem = new Label(ResourceStrings.backLabel, 0);

	/**
	 * Yes and No texts, built once and reused by the shared prompt rows and by several screens
	 * that create their own yes/no rows.
	 */
	public static final PaddedText yesNoLabels = new PaddedText(new String[]{ResourceStrings.yesLabel, ResourceStrings.noLabel});
	/**
	 * Scroll position of the shop list, saved by handleSelection 0x24 before it leaves for the buy
	 * prompt, restored by openScreen 0x24, and set back to 0 by handleSelection 0x23 when the shop
	 * is entered afresh.
	 */
	public static int shopScroll;
	/**
	 * Cursor row of the shop list, saved, restored and reset together with shopScroll.
	 */
	public static int shopCursor;
	// Pairs per shop layout: item indices into buildShopItems(), then their costs (-1 for none)
	public static final Object[] menuLayouts = {
			new int[]{ 0, 1, 2, 3, 6, 7, 8, 9, 11, 10, 12, 13, 14, 15, 16 },
			new int[]{ -1, -1, 8, 35, -1, 5, 5, 10, 10, 15, -1, 15, 15, 20, 20 },
			new int[]{ 0, 1, 2, 6, 8, 7, 9, 12, 13, 14, 15, 16 },
			new int[]{ -1, -1, 6, -1, 3, 4, 6, -1, 15, 15, 20, 20 },
			new int[]{ 0, 1, 2, 3, 4, 6, 7, 8, 11, 9, 10, 12, 13, 14, 15, 16 },
			new int[]{ -1, -1, 6, 25, 50, -1, 3, 4, 6, 8, 12, -1, 15, 15, 20, 20 },
			new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 10, 12, 13, 14, 15, 16 },
			new int[]{ -1, -1, 4, 15, 30, 40, -1, 2, 2, 4, 5, 8, -1, 8, 8, 10, 10 }
		};
	/**
	 * Row 1 is vibration and row 2 is sound; openScreen 0x07/0x17 fills their on/off subtexts and
	 * handleSelection flips them in place, so the row positions must stay as they are.
	 */
	public static final Label[] optionsItems = {
			backItem, 
			new Label(ResourceStrings.vibrationLabel, "", 0), 
			new Label(ResourceStrings.soundLabel, "", 0)
		};

	/**
	 * Powerup slot 0 to 4 (item id minus 25), set by the inventory screen or the shop buy screen,
	 * where it is -1 for non-powerups; openScreen and handleSelection 0x1a read it back as 25 +
	 * pendingSlot.
	 */
	public static byte pendingSlot;
	/**
	 * First powerup row of the inventory list; the row just before it is the log row.
	 */
	public static int powerupsStart;
	/**
	 * First weapon row of the inventory list, or 999 when no weapon is held.
	 */
	public static int weaponsStart;
	/**
	 * First row after the Carried header; every row from here to the end counts as a carried row.
	 */
	public static int carriedStart;
	/**
	 * Inventory cursor saved by handleSelection 0x19 and restored by openScreen 0x19, so a return
	 * lands near the same row.
	 */
	public static int inventoryCursor;
	/**
	 * Inventory scroll offset, saved and restored alongside inventoryCursor.
	 */
	public static int inventoryScroll;
	/**
	 * Shared four-row prompt: row 0 is the question, whose text each screen overwrites, row 1 a
	 * blank, row 2 Yes with extra 1 and row 3 No with extra 0. Row 0's extra is also used as a
	 * slot for the shop row index passed from handleSelection 0x24 to openScreen 0x25.
	 */
	public static final Label[] commonItems = {
			new Label(null, 3), 
			new Label(null, 3), 
			new Label(yesNoLabels.getLine(0), null, 2, 1),
			new Label(yesNoLabels.getLine(1), null, 2, 0)
		};
	/**
	 * Map that handleSelection 0x0b/0x0c loads and then sets to null, so it must hold a name
	 * whenever a level-complete screen is confirmed.
	 */
	public static StringBuffer nextMapName;

	/**
	 * Rows carry no extra; handleSelection 0x01 acts on position, so the order play, options,
	 * about, exit is fixed.
	 */
	public static final Label[] buildMainMenu() {
		PaddedText labels = new PaddedText(new String[]{
				ResourceStrings.playLabel, 
				ResourceStrings.optionsLabel, 
				ResourceStrings.aboutLabel,
				ResourceStrings.exitLabel
			});
		return new Label[]{
				new Label(labels.getLine(0), 2),
				new Label(labels.getLine(1), 2),
				new Label(labels.getLine(2), 2),
				new Label(labels.getLine(3), 2)
			};
	}

	/**
	 * When Renderer.levelNumber is 1, the row with extra 1 is left out. handleSelection 0x1b
	 * switches on extra rather than position, so both layouts map to the same actions.
	 */
	public static final Label[] buildDeathMenu() {
		// This layout has no back-to-hub row; the other rows keep the extras 0, 2 and 3 they have
		// in the longer layout.
		if (Renderer.levelNumber == 1) {
			PaddedText labels = new PaddedText(new String[]{
					ResourceStrings.loadSaveLabel,
					ResourceStrings.retryLevelLabel,
					ResourceStrings.quitLabel});
			return new Label[]{
					new Label(ResourceStrings.youAreDeadLabel, 3),
					emptyItem,
					new Label(labels.getLine(0), null, 2, 0),
					new Label(labels.getLine(1), null, 2, 2),
					new Label(labels.getLine(2), null, 2, 3)
				};
		}
		PaddedText labels = new PaddedText(new String[]{
				ResourceStrings.loadSaveLabel,
				ResourceStrings.backToHubLabel, 
				ResourceStrings.retryLevelLabel,
				ResourceStrings.quitLabel
			});
		return new Label[]{
				new Label(ResourceStrings.youAreDeadLabel, 3),
				emptyItem,
				new Label(labels.getLine(0), null, 2, 0),
				new Label(labels.getLine(1), null, 2, 1),
				new Label(labels.getLine(2), null, 2, 2),
				new Label(labels.getLine(3), null, 2, 3)
			};
	}

	/**
	 * Five warning lines, a blank, then Yes with extra 1 and No with extra 4. handleSelection 0x1c
	 * acts only on extra 1; any other row returns to the game-over screen.
	 */
	public static final Label[] buildHubWarningMenu() {
		PaddedText labels = new PaddedText(new String[]{
				ResourceStrings.hubWarningText1,
				ResourceStrings.hubWarningText2,
				ResourceStrings.hubWarningText3, 
				ResourceStrings.hubWarningText4,
				ResourceStrings.hubWarningText5
			});
		return new Label[]{  
				    new Label(labels.getLine(0), 3),
					new Label(labels.getLine(1), 3),
					new Label(labels.getLine(2), 3),
					new Label(labels.getLine(3), 3),
					new Label(labels.getLine(4), 3),
					emptyItem,
					new Label(yesNoLabels.getLine(0), null, 2, 1),
					new Label(yesNoLabels.getLine(1), null, 2, 4)
				};
	}

	/**
	 * Extras 0, 1 and 2 are what handleSelection 0x18 reads: 0 saves before going to the title, 2
	 * cancels back to backState, and 1 goes to the title without saving.
	 */
	public static final Label[] buildQuitMenu() {
		PaddedText labels = new PaddedText(new String[]{
				ResourceStrings.saveGameLabel,
				ResourceStrings.justQuitLabel,
				ResourceStrings.cancelLabel 
			});
		return new Label[]{
				new Label(ResourceStrings.quitGameLabel, 3),
				emptyItem,
				new Label(labels.getLine(0), null, 2, 0),
				new Label(labels.getLine(1), null, 2, 1),
				new Label(labels.getLine(2), null, 2, 2)
			};
	}

	/**
	 * handleSelection 0x06 acts on position: 0 continues, 1 starts a new game, and any other row
	 * returns backState.
	 */
	public static final Label[] buildPlayMenu() {
		PaddedText labels = new PaddedText(new String[]{
				ResourceStrings.continueLabel, 
				ResourceStrings.newGameLabel, 
				ResourceStrings.backLabel 
			});
		return new Label[]{ 
				new Label(labels.getLine(0), 2), 
				new Label(labels.getLine(1), 2), 
				new Label(labels.getLine(2), 2) 
			};
	}

	/**
	 * Joins the about texts into one string, turns each '~' into the character U+0080, and makes
	 * one plain row for each '|'-separated piece.
	 */
	public static final Label[] buildAboutMenu() {
		String s = (ResourceStrings.aboutGameText
				    + ResourceStrings.aboutVersionText
				    + ResourceStrings.aboutPlatformText
				    + ResourceStrings.aboutKeysText
				    + ResourceStrings.aboutMadeByText
			).replace('~', '\u0080'); 

		Vector items = new Vector();

		int start = 0;
		// A piece after the last '|' is kept; a trailing '|' adds no empty row, because start then
		// equals the length. Example: "A|B|" gives rows "A" and "B", while "A||B" gives "A", an
		// empty row and "B".
		while (start >= 0 && start < s.length()) {
			int next = s.indexOf('|', start);
			String item;
			if (next < 0) {
				item = s.substring(start);
				// next is -1 here, so setting start to it ends the loop after this last piece.
				start = next;
			} else {
				item = s.substring(start, next);
				start = next + 1;
			}

			// A piece that starts with a backquote is replaced entirely by the MIDlet-Version
			// application property from the MIDlet's descriptor or manifest.
			if (item.startsWith("`")) {
				item = DoomRPG.app.getAppProperty("MIDlet-Version");
			}

			items.addElement(item);
		}

		int size = items.size();
		Label[] labels = new Label[size];
		for (int i = 0; i < size; ++i) {
			labels[i] = new Label((String)items.elementAt(i), 0);
		}
		return labels;
	}

	/**
	 * Makes two header rows plus one row per '|' in the log text; text after the last '|' is not
	 * shown. Example: "a||b|" has three '|' and gives five rows: header, blank, "a", blank, "b".
	 */
	public static final Label[] buildLogMenu() {
		String text = Player2.logText.toString();
		int idx = 2;

		int segmentStart = 0;
		// The first pass only counts the separators so the array can be sized before it is filled.
		while ((segmentStart = text.indexOf('|', segmentStart)) != -1) {
			++ segmentStart;
			++ idx;
		}

		Label[] labels = new Label[idx];
		idx = 0;

		labels[idx ++] = new Label(Template
					.of(ResourceStrings.logHeaderFormat)
					.addArgument(Renderer.mapName.toString())
					.toString(), 0);
		labels[idx ++] = emptyItem;

		segmentStart = 0;
		int next;
		// An empty piece between two '|' becomes a null spacer row rather than an empty label.
		while ((next = text.indexOf('|', segmentStart)) != -1) {
			if (next == segmentStart) {
				labels[idx ++] = emptyItem;
			} else {
				labels[idx ++] = new Label(text.substring(segmentStart, next), 0); 
			}
			segmentStart = next + 1;
		}

		return labels;
	}

	/**
	 * Each extra is the number handleSelection 0x14 returns for that row unless it handles the row
	 * itself. A new array is built on every call, and handleSelection builds one again just to
	 * read the extra.
	 */
	public static final Label[] buildGameMenu() {
		return new Label[]{
			new Label(ResourceStrings.resumeLabel, null, 0, 0),
			new Label(ResourceStrings.inventoryLabel, null, 0, 25),
			new Label(ResourceStrings.saveGameLabel, null, 0, 39),
			new Label(ResourceStrings.loadGameLabel, null, 0, 40),
			new Label(ResourceStrings.automapLabel, null, 0, 0),
			new Label(ResourceStrings.statsLabel, null, 0, 22),
			new Label(ResourceStrings.aboutLabel, null, 0, 14),
			new Label(ResourceStrings.optionsLabel, null, 0, 23),
			new Label(ResourceStrings.quitLabel, null, 0, 24)
		};
	}

	// extra holds (id << 16) | category: 1 powerup, 2 ammo, 3 stat
	public static final Label[] buildShopItems() {
		// Returns 17 rows, indices 0 to 16, which the menuLayouts tables select and order. Headers
		// are kind 3. Powerups use ids 25 to 28, ammo uses the ammo index, and training uses stat
		// ids 1 to 4, which are the same ids openScreen 0x25 and handleSelection 0x25 switch on.
		// Example: large stim is (26 << 16) | 1, which decodes to category 1 and id 26, or powerup
		// slot 1.
		return new Label[]{
			backItem,
			new Label(MenuSystem.padTitle(ResourceStrings.itemsSectionLabel), 3),
			new Label(ResourceStrings.smallStimLabel, null, 0, 
					  (25 << 16) |  1),
			new Label(ResourceStrings.largeStimLabel, null, 0, 
					  (26 << 16) |  1),
			new Label(ResourceStrings.megaChargeLabel, null, 0, 
					  (27 << 16) |  1),
			new Label(ResourceStrings.furyTonicLabel, null, 0, 
					  (28 << 16) |  1),
			new Label(MenuSystem.padTitle(ResourceStrings.ammoSectionLabel), 3),
			new Label(ResourceStrings.fuelLabel, null, 0, 
					  (0 << 16) |  2),
			new Label(ResourceStrings.shellsLabel, null, 0, 
					  (1 << 16) |  2),
			new Label(ResourceStrings.bulletsLabel, null, 0, 
					  (2 << 16) |  2),
			new Label(ResourceStrings.rocketsLabel, null, 0, 
					  (4 << 16) |  2),
			new Label(ResourceStrings.cellsLabel, null, 0, 
					  (3 << 16) |  2),
			new Label(MenuSystem.padTitle(ResourceStrings.trainingSectionLabel), 3),
			new Label(ResourceStrings.accuracyTrainingLabel, null, 0, 
					  (4 << 16) |  3),
			new Label(ResourceStrings.defenseTrainingLabel, null, 0, 
					  (2 << 16) |  3),
			new Label(ResourceStrings.agilityTrainingLabel, null, 0, 
					  (3 << 16) |  3),
			new Label(ResourceStrings.strengthTrainingLabel, null, 0, 
					  (1 << 16) |  3)
		};
	}

	/**
	 * Tools rows are found by position in handleSelection 0x26, so the order of lines in
	 * toolsMenuLabels matters.
	 */
	public static final Label[] buildToolsMenu() {
		return splitLines(10, ResourceStrings.toolsMenuLabels);
	}

	public static final Label[] buildDebugMenu() {
		return splitLines(5, ResourceStrings.debugMenuLabels);
	}

	public static final Label[] buildMemoryMenu() {
		return splitLines(8, ResourceStrings.memoryMenuLabels);
	}

	public static final Label[] splitLines(int lines, String text) {
		Label[] labels = new Label[lines];
		int rowCount = 0;
		int last = 0;
		for (int lineEnd; (lineEnd = text.indexOf('\n', last)) != -1; ) {
			labels[rowCount ++] = new Label(text.substring(last, lineEnd), 0);
			last = lineEnd + 1;
		}
		return labels;
	}

	public static final Label[] buildCheatsMenu() {
		return splitLines(8, ResourceStrings.cheatsMenuLabels);
	}

	public static final Label[] buildLevelSelectMenu() {
		return splitLines(14, ResourceStrings.levelSelectLabels);
	}

	/**
	 * The move-frame count is put into the template before splitting, so the row that holds it
	 * shows the current value; handleSelection 0x1e rewrites row 1 when the value changes.
	 */
	public static final Label[] buildRenderMenu() {
		return splitLines(10, Template
						.of(ResourceStrings.renderMenuFormat)
						.addArgument(Integer.toString(DoomCanvas.moveFrames))
						.toString());
	}

	/**
	 * This must count exactly the rows fillStatsLines writes for the same flags, since callers
	 * size menuItems from it. Level adds a header plus 5 rows, and player a header plus 9. Game
	 * adds a header plus 3, then for each of the two masks a header plus one row per set bit, or
	 * one placeholder row when the mask is 0. Bits at or above levelNames.length are neither
	 * counted nor shown.
	 */
	public static final int countStatsLines(boolean level, boolean player, boolean game) {
		int l = 0;
		if (level  == true) l += 6;
		if (player == true) l += 10;
		if (game   == true) {
			// Example: with level and game set, allItemsMask 0b101 and fullyClearedMask 0 (and at
			// least three levelNames), this gives 6 + 4 + 2 + 1 + 0 + 1 + 1 = 15, matching the
			// rows fillStatsLines writes.
			l += 4;
			for (int i = 0; i < Player2.levelNames.length; ++ i) {
				if ((Player2.allItemsMask & (1 << i)) != 0) ++ l;
				if ((Player2.fullyClearedMask & (1 << i)) != 0) ++ l;
			} 
			++ l;
			if (Player2.allItemsMask == 0) ++ l;
			++ l;
			if (Player2.fullyClearedMask == 0) ++ l;
		}
		return l;
	}

	/**
	 * Writes rows into MenuSystem.menuItems starting at idx and returns the index after the last
	 * row written. The order is player, level, then game, unlike countStatsLines, which adds them
	 * in another order; only the total has to match.
	 */
	public static final int fillStatsLines(boolean level, boolean player, boolean game, int idx) {
		// Worked out once, so the level time and the game total below use the same instant.
		long sessionMs = System.currentTimeMillis() - Player2.levelStartTime;
		if (player == true) {
			MenuSystem.menuItems[idx ++] = new Label(MenuSystem.padTitle(ResourceStrings.playerStatsSectionLabel), 3);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.healthStatLabel, formatPair(Player2.stats.getHealth(), Player2.stats.getMaxHealth()), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.armorStatLabel, formatPair(Player2.stats.getArmor(), Player2.stats.getMaxArmor()), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.creditsStatLabel, Integer.toString(Player2.points), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.levelStatLabel, Integer.toString(Player2.level), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.xpStatLabel, formatPair(Player2.experience, Player2.nextLevelXp), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.strengthStatLabel, Integer.toString(Player2.stats.getStrength()), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.agilityStatLabel, Integer.toString(Player2.stats.getAgility()), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.defenseStatLabel, Integer.toString(Player2.stats.getDefense()), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.accuracyStatLabel, Integer.toString(Player2.stats.getAccuracy()), 0);
		}
		if (level == true) {
			// Index 0 of each count array is shown as the current value and index 1 as the total.
			int[] itemCounts = Player2.countItems();
			int[] enemyCounts = Player2.countEnemies();
			MenuSystem.menuItems[idx ++] = new Label(MenuSystem.padTitle(ResourceStrings.levelStatsSectionLabel), 3);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.timeStatLabel, Player2.formatTime(sessionMs), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.killsStatLabel, formatPair(enemyCounts[0], enemyCounts[1]), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.itemsStatLabel, formatPair(itemCounts[0], itemCounts[1]), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.movesStatLabel, Integer.toString(Player2.levelMoves), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.secretsStatLabel, Integer.toString(Player2.secrets), 0);
		}
		if (game == true) {
			MenuSystem.menuItems[idx ++] = new Label(MenuSystem.padTitle(ResourceStrings.gameStatsSectionLabel), 3);
			// The stored play time does not yet include this level, so the current session is
			// added here; the move count is combined the same way.
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.timeStatLabel, Player2.formatTime(Player2.totalPlayTime + sessionMs), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.movesStatLabel, Integer.toString(Player2.totalMoves + Player2.levelMoves), 0);
			MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.deathsStatLabel, Integer.toString(Player2.deathCount), 0);
			MenuSystem.menuItems[idx ++] = new Label(MenuSystem.padTitle(ResourceStrings.allItemsSectionLabel), 3);
			// Shows one row per level whose bit is set, or one none row, which matches the
			// placeholder countStatsLines adds when the mask is 0.
			if (Player2.allItemsMask != 0) {
				for (int i = 0; i < Player2.levelNames.length; ++i) {
					if ((Player2.allItemsMask & (1 << i)) != 0) {
						MenuSystem.menuItems[idx ++] = new Label(Player2.levelNames[i], "", 0);
					}
				}
			} else {
				MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.noneStatLabel, 0);
			}
			MenuSystem.menuItems[idx ++] = new Label(MenuSystem.padTitle(ResourceStrings.allKillsSectionLabel), 3);
			if (Player2.fullyClearedMask != 0) {
				for (int i = 0; i < Player2.levelNames.length; ++i) {
					if ((Player2.fullyClearedMask & (1 << i)) != 0) {
						MenuSystem.menuItems[idx ++] = new Label(Player2.levelNames[i], "", 0);
					}
				}
			} else {
				MenuSystem.menuItems[idx ++] = new Label(ResourceStrings.noneStatLabel, 0);
			}
		}
		return idx;
	}

	/**
	 * Passes max first, then current. The currentOfMaxFormat template decides their order on screen.
	 */
	private static String formatPair(int current, int max) {
		return Template
				.of(ResourceStrings.currentOfMaxFormat)
				.addArgument(Integer.toString(max))
				.addArgument(Integer.toString(current))
				.toString();
	}

	/**
	 * Every case writes menuItems, menuType, selectedIndex and scrollOffset for its screen, and
	 * most set backState, which handleSelection returns for back and cancel rows. Cases that do
	 * not set backdropImage or backState leave the earlier values in place; 0x18 and 0x29 depend
	 * on that.
	 */
	public static final void openScreen(int screen) {
		// Every screen starts with selection 0 and an empty Hud.titleText. Screens that set a
		// title append to it.
		MenuSystem.selectedIndex = 0;
		Hud.titleText.setLength(0);
		int i;
		switch (screen) {
		// Title-screen main menu; backState -1 since there is no screen behind it.
		case 0x01:
			MenuSystem.menuType = 4;
			MenuSystem.menuItems = buildMainMenu();
			MenuSystem.backdropImage = MenuSystem.titleImage;
			MenuSystem.scrollOffset     = 0;
			MenuSystem.selectedIndex = 0;
			MenuSystem.backState  = -1;
			break;
		case 0x02:
			MenuSystem.menuType = 5;
			MenuSystem.menuItems = buildAboutMenu();
			MenuSystem.selectedIndex = 0;
			MenuSystem.scrollOffset  = 0;
			MenuSystem.backdropImage    = null;
			MenuSystem.backState           = 1;
			break;
		// The quit, new-game and erase-save prompts all reuse commonItems and start on row 3, the
		// No row.
		case 0x03:
			MenuSystem.menuType = 6;
			MenuSystem.menuItems = commonItems;
			MenuSystem.menuItems[0].text = ResourceStrings.quitGamePromptText;
			MenuSystem.backdropImage = null;
			MenuSystem.scrollOffset          = 0;
			MenuSystem.selectedIndex = 3;
			MenuSystem.backState           = 1;
			break;
		case 0x04:
			MenuSystem.menuType = 6;
			MenuSystem.menuItems = commonItems;
			MenuSystem.menuItems[0].text = ResourceStrings.newGamePromptText;
			MenuSystem.backdropImage = null;
			MenuSystem.scrollOffset          = 0;
			MenuSystem.selectedIndex = 3;
			MenuSystem.backState           = 1;
			break;
		case 0x05:
			MenuSystem.menuType = 6;
			MenuSystem.menuItems = commonItems;
			MenuSystem.menuItems[0].text = ResourceStrings.eraseSavePromptText;
			MenuSystem.backdropImage = null;
			MenuSystem.scrollOffset          = 0;
			MenuSystem.selectedIndex = 3;
			MenuSystem.backState           = 1;
			break;
		case 0x06:
			MenuSystem.menuType = 4;
			MenuSystem.menuItems = buildPlayMenu();
			MenuSystem.backdropImage = MenuSystem.titleImage;
			MenuSystem.scrollOffset = 0;
			MenuSystem.selectedIndex = 0;
			MenuSystem.backState = 1;
			break;
		// The same rows serve the title (0x07) and the in-game menu (0x17). backState 1 or 20
		// chooses where back goes, and handleSelection also reads it to choose which music to
		// start.
		case 0x07:
		case 0x17:
			if (screen == 0x17) {
				Hud.titleText.append(ResourceStrings.optionsLabel);
				MenuSystem.backState = 20;
				MenuSystem.menuType = 1;
			} else {
				MenuSystem.backState = 1;
				MenuSystem.menuType = 4;
			}
			MenuSystem.selectedIndex = 0;
			MenuSystem.scrollOffset = 0;
			MenuSystem.menuItems = optionsItems;
			MenuSystem.menuItems[1].subtext = DoomCanvas.vibrateEnabled ? ResourceStrings.onLabel : ResourceStrings.offLabel;
			MenuSystem.menuItems[2].subtext = SoundPlayer.enabled ? ResourceStrings.onLabel : ResourceStrings.offLabel;
			break;
		// Back-to-hub and quit rows with extras 0 and 1, no title, and no back target.
		case 0x08: {
				MenuSystem.menuType = 6;
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				PaddedText labels = new PaddedText(new String[]{ ResourceStrings.backToHubLabel, ResourceStrings.quitLabel });
				MenuSystem.menuItems = new Label[]{
					new Label(labels.getLine(0), null, 2, 0), 
					new Label(labels.getLine(1), null, 2, 1), 
				};
				MenuSystem.backState = -1;
			} break;
		// Confirm screen whose cancel row, extra 2, leads back to screen 8 through handleSelection
		// 0x09.
		case 0x09: {
				MenuSystem.menuType = 6;
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				PaddedText labels = new PaddedText(new String[]{ 
					ResourceStrings.quitToTitleLabel, 
					ResourceStrings.cancelLabel
				});
				MenuSystem.menuItems = new Label[]{
					new Label(ResourceStrings.quitToTitlePromptText, 3),
					emptyItem,
					new Label(labels.getLine(0), null, 2, 1),
					new Label(labels.getLine(1), null, 2, 2)
				};
				MenuSystem.backState = 8;
			} break;
		// Startup sound prompt with the cursor on Yes. menuType and scrollOffset are each written
		// twice; the later values, 4 and 0, are the ones left.
		case 0x0a:
			commonItems[0].text = ResourceStrings.soundPromptText;
			MenuSystem.menuItems = commonItems;
			MenuSystem.menuType = 3;
			MenuSystem.scrollOffset = 0;
			MenuSystem.selectedIndex = 2;
			MenuSystem.backState = -1;
			MenuSystem.scrollOffset = 0;
			MenuSystem.menuType = 4;
			MenuSystem.backdropImage = MenuSystem.titleImage;
			break;
		case 0x0b: {
				// Three header rows and three footer rows around the stats. Example: level stats
				// alone count 6, so the array has 12 rows: headers 0 to 2, stats 3 to 8,
				// fillStatsLines returns 9, and the footer fills 9 to 11.
				MenuSystem.menuItems = new Label[6 + countStatsLines(true, false, false)];
				MenuSystem.menuItems[0] = new Label(Renderer.mapName.toString(), 2);
				MenuSystem.menuItems[1] = new Label(ResourceStrings.levelCompleteLabel, 2);
				MenuSystem.menuItems[2] = emptyItem;
				i = fillStatsLines(true, false, false, 3);
				PaddedText labels = new PaddedText(new String[]{ 
					ResourceStrings.pressFireLabel, 
					ResourceStrings.toGoOnLabel
				});
				MenuSystem.menuItems[i ++] = emptyItem;
				MenuSystem.menuItems[i ++] = new Label(labels.getLine(0), 2);
				// No increment on this last write, since i now points at the final slot.
				MenuSystem.menuItems[i] = new Label(labels.getLine(1), 2);
				SoundPlayer.queueTrack("/e.mid", true);
				SoundPlayer.playWithPriority(2);

				// Of the two level-complete screens, only this one resets DoomCanvas.introStep.
				DoomCanvas.introStep =  0;
				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 0;
				MenuSystem.menuType = 5;
				MenuSystem.backdropImage = null;
				MenuSystem.backState = -1;
			} break;
		case 0x0c: {
				// Same layout as 0x0b, with the game-wide stats added and counted into the array
				// size.
				MenuSystem.menuItems = new Label[6 + countStatsLines(true, false, true)];
				MenuSystem.menuItems[0] = new Label(Renderer.mapName.toString(), 2);
				MenuSystem.menuItems[1] = new Label(ResourceStrings.levelCompleteLabel, 2);
				MenuSystem.menuItems[2] = emptyItem;
				i = fillStatsLines(true, false, true, 3);
				PaddedText labels = new PaddedText(new String[]{ ResourceStrings.pressFireLabel, ResourceStrings.toGoOnLabel });
				MenuSystem.menuItems[ i ++] = emptyItem;
				MenuSystem.menuItems[ i ++] = new Label(labels.getLine(0), 2);
				MenuSystem.menuItems[ i] = new Label(labels.getLine(1), 2);
				SoundPlayer.queueTrack("/e.mid", true);
				SoundPlayer.playWithPriority(2);

				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 0;
				MenuSystem.menuType = 5;
				MenuSystem.backdropImage = null;
				MenuSystem.backState = -1;
			} break;
		// Log screen opened from the inventory; back returns to the inventory, screen 25.
		case 0x0d: {
				Hud.titleText.append(ResourceStrings.logLabel);
				MenuSystem.menuItems = buildLogMenu();
				MenuSystem.menuType = 5;
				MenuSystem.backState = 25;
				MenuSystem.backdropImage = null;
				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 0;
			} break;
		// Opens with the cursor on row 1 and leaves backdropImage as it was.
		case 0x0e: {
				Hud.titleText.append(ResourceStrings.aboutTitle);
				MenuSystem.menuItems = buildAboutMenu();
				MenuSystem.menuType = 5;
				MenuSystem.backState = 20;
				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 1;
			} break;
		// The cursor starts on row 1, the inventory row; backState 0 makes back return to play.
		case 0x14: {
				Hud.titleText.append(ResourceStrings.gameMenuTitle);

				MenuSystem.menuItems = buildGameMenu();
				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 1;

				MenuSystem.menuType = 1;
				MenuSystem.backState = 0;
			} break;
		// Row 0 is backItem, so the array gets one extra slot and fillStatsLines starts at 1.
		case 0x16: {
				Hud.titleText.append(ResourceStrings.statsLabel);

				// Level stats are left out when Renderer.levelNumber is 2.
				boolean showLevel = Renderer.levelNumber != 2;
				MenuSystem.menuItems = new Label[1 + countStatsLines(showLevel, true, true)];
				MenuSystem.menuItems[0] = backItem;
				fillStatsLines(showLevel, true, true, 1);

				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				MenuSystem.menuType = 1;
				MenuSystem.backState = 20;
			} break;
		case 0x18: {
				Hud.titleText.append(ResourceStrings.quitTitle);

				// Reads the backState left by the previous screen. A value of 20 gives the
				// quit rows; anything else gives the shared yes/no rows.
				if (MenuSystem.backState == 20) {
					MenuSystem.menuItems = buildQuitMenu();
				} else {
					MenuSystem.menuItems = commonItems;
					MenuSystem.menuItems[0].text = ResourceStrings.quitToTitlePromptText;
				}

				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 0;

				MenuSystem.menuType = 6;
			} break;
		// Counts rows first so the array is exactly full. The count is: back row, a weapons header
		// plus one row per held weapon (only if any are held), items header, log row, one row per
		// non-empty powerup, carried header, credits row, and one row per held key. Example: two
		// weapons, one powerup and one key give 1 + 3 + 2 + 1 + 2 + 1 = 10.
		case 0x19: {
				Hud.titleText.append(ResourceStrings.inventoryLabel);

				
				int maxLines   = 0;
				int idx  = 0;
				boolean hasWeapons = Player2.weaponMask != 0;
				++ maxLines;
				if (hasWeapons) {
					++ maxLines;
					// Only weapon bits 0 to 11 are counted and shown.
					for (i = 0; i <= 11; ++ i) {
						if ((Player2.weaponMask & (1 << (i - 0))) != 0) {
							++ maxLines;
						}
					}
				}
				++ maxLines;
				++ maxLines; 
				// This counts every slot of powerups, while the fill loop below covers slots 0 to
				// 4, so the two agree when powerups has five slots.
				for (i = 0; i < Player2.powerups.length; ++ i) {
					if (Player2.powerups[i] > 0) {
						++ maxLines;
					}
				}
				++ maxLines;
				++ maxLines;
				// The key bits are checked in a different order here than when the rows are
				// written; only the count matters at this point.
				if ((Player2.keyMask & (1 << 0)) != 0) ++ maxLines;
				if ((Player2.keyMask & (1 << 3)) != 0) ++ maxLines;
				if ((Player2.keyMask & (1 << 2)) != 0) ++ maxLines;
				if ((Player2.keyMask & (1 << 1)) != 0) ++ maxLines;

				StringBuffer t = new StringBuffer(16);
				Label[] items = new Label[maxLines];
				idx = 0;
				items[idx ++] = backItem;

				if (hasWeapons) {
					t.append(MenuSystem.padTitle(ResourceStrings.weaponsSectionLabel));
					items[idx ++] = new Label(t.toString(), 3);

					// weaponsStart is the first weapon row. The 999 below places it beyond every
					// row, so handleSelection never treats a row as a weapon.
					weaponsStart = idx;
					for (i = 0; i <= 11; ++ i) {
						if ((Player2.weaponMask & (1 << i)) != 0) {
							// A weapon row's extra is its bit index, which handleSelection passes
							// to Player2.selectWeapon. Bit 0 shows "--" instead of an ammo count.
							EntityDef def = EntityDef.findByKind((byte)5, (byte)i);
							if (i != 0) {
								items[idx] = new Label(def.label.toString(),
									       Integer.toString(Player2.ammo[ItemSpec.ITEMS[i].type]),
									       0, i);
							} else {
								items[idx] = new Label(def.label.toString(), "--", 0, i);
							}
							++ idx;
						}
					}
				} else {
					weaponsStart = 999;
				}

				t.setLength(0);
				t.append(MenuSystem.padTitle(ResourceStrings.itemsSectionLabel));
				items[idx ++] = new Label(t.toString(), 3);
				items[idx ++] = new Label(ResourceStrings.logLabel, "--", 0);

				// powerupsStart - 1 is the logLabel row and powerupsStart the first powerup row.
				// carriedStart is the first row after the Carried header. handleSelection 0x19 relies
				// on these boundaries.
				powerupsStart = idx; 
				for (i = 25; i <= 29; ++ i) {
					byte c;
					// The byte count widens to int when appended, so the subtext shows its decimal
					// digits. The row's extra is the slot 0 to 4, later copied into pendingSlot.
					if ((c = Player2.powerups[i - 25]) > 0) {
						t.setLength(0);
						t.append(c);
						items[idx ++] = new Label(
								EntityDef.findByKind((byte)4, (byte)i).label.toString(),
								t.toString(), 0, (i - 25)); 
					}
				}
				t.setLength(0);
				t.append(MenuSystem.padTitle(ResourceStrings.carriedSectionLabel));
				items[idx ++] = new Label(t.toString(), 3);

				carriedStart = idx;
				items[idx ++] = new Label(ResourceStrings.carriedCreditsLabel, Integer.toString(Player2.points), 0);
				if ((Player2.keyMask & (1 << 0)) != 0) items[idx ++] = new Label(ResourceStrings.redKeyLabel, "--", 0);
				if ((Player2.keyMask & (1 << 1)) != 0) items[idx ++] = new Label(ResourceStrings.blueKeyLabel, "--", 0);
				if ((Player2.keyMask & (1 << 2)) != 0) items[idx ++] = new Label(ResourceStrings.goldKeyLabel, "--", 0);
				// The last possible row is written at idx without an increment.
				if ((Player2.keyMask & (1 << 3)) != 0) items[idx   ] = new Label(ResourceStrings.greenKeyLabel, "--", 0);

				MenuSystem.menuType = 1;
				MenuSystem.menuItems = items;

				// The saved cursor may no longer fit the list, because rows vanish when powerups
				// run out or weapons change.
				MenuSystem.scrollOffset = inventoryScroll;
				MenuSystem.selectedIndex = inventoryCursor;

				// If the saved row is past the end or is a header (kind bit 0 set, as in kind 3),
				// the cursor moves up until it is on a selectable row. Row 0 is backItem, kind 0,
				// so the walk stops there at the latest. Scroll is pulled back so the cursor stays
				// visible.
				if (MenuSystem.selectedIndex >= items.length || (items[MenuSystem.selectedIndex].kind & 1) != 0) {
					do {
						-- MenuSystem.selectedIndex;
					} while (MenuSystem.selectedIndex >= items.length || (items[MenuSystem.selectedIndex].kind & 1) != 0);
					if (MenuSystem.scrollOffset > MenuSystem.selectedIndex) {
						MenuSystem.scrollOffset = MenuSystem.selectedIndex;
					}
				}

				// When cursor plus scroll passes the list length, scroll is set so the cursor is
				// the bottom visible row, and never below 0. Example: visibleRows 5 and cursor 8
				// give scroll 4.
				if (MenuSystem.selectedIndex + MenuSystem.scrollOffset > items.length) {
					MenuSystem.scrollOffset = MenuSystem.selectedIndex - MenuSystem.visibleRows + 1;
					if (MenuSystem.scrollOffset < 0) {
						MenuSystem.scrollOffset = 0;
					}
				}

				MenuSystem.backState = 20;
			} break;
		// Refuses a health item (subKind 25 or 26) at full health, and subKind 27 only when health
		// and armor are both full; other powerups are always offered. The yes prompt starts on row
		// 2, the Yes row with extra 1, which handleSelection 0x1a uses to consume the item.
		case 0x1a: {
				boolean ok = true;
				EntityDef powerupDef = EntityDef.findByKind((byte) 4, (byte) (25 + pendingSlot));
				if (powerupDef.subKind == 25 || powerupDef.subKind == 26) {
					if (Player2.stats.getHealth() == Player2.stats.getMaxHealth()) ok = false;
				} else if (powerupDef.subKind == 27) {
					if (Player2.stats.getHealth() == Player2.stats.getMaxHealth() && Player2.stats.getArmor() == Player2.stats.getMaxArmor()) {
						ok = false;
					}
				}
				if (ok) {
					Hud.titleText.append(ResourceStrings.useItemTitle);
					commonItems[0].text = Template
							.of(ResourceStrings.useItemFormat)
							.addArgument(powerupDef.label.toString())
							.toString();
					MenuSystem.menuItems = commonItems;
					MenuSystem.menuType = 6;
					MenuSystem.scrollOffset = 0;
					MenuSystem.selectedIndex = 2;
				} else {
					Hud.titleText.append(ResourceStrings.cantUseTitle);
					if (powerupDef.subKind == 25 || powerupDef.subKind == 26) {
						MenuSystem.menuItems = new Label[]{
							new Label(ResourceStrings.useHealthFullText, null, 3, 0),
							emptyItem,
							new Label(ResourceStrings.backLabel, 2)
						};
					} else if (powerupDef.subKind == 27) {
						PaddedText labels = new PaddedText(new String[]{ ResourceStrings.useBothFullText1, ResourceStrings.useBothFullText2 });
						MenuSystem.menuItems = new Label[]{
							new Label(labels.getLine(0), null, 3, 0),
							new Label(labels.getLine(1), null, 3, 0),
							emptyItem,
							new Label(ResourceStrings.backLabel, 2)
						};
					}
					MenuSystem.menuType = 6;
					MenuSystem.scrollOffset = 0;
					// The cursor starts on the last row, the backLabel row.
					MenuSystem.selectedIndex = MenuSystem.menuItems.length - 1;
				}
				MenuSystem.backState = 25;
			} break;
		// The rows come from buildDeathMenu, whose extras handleSelection 0x1b switches on. With
		// backState -1 there is no back target.
		case 0x1b: {
				Hud.titleText.append(ResourceStrings.gameOverTitle);
				MenuSystem.menuItems = buildDeathMenu();
				MenuSystem.menuType = 6;
				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 0;
				MenuSystem.backState = -1;
			} break;
		// No, or any row without extra 1, leads back to the game-over screen, 27.
		case 0x1c: {
				Hud.titleText.append(ResourceStrings.warningTitle);
				MenuSystem.menuItems = buildHubWarningMenu();
				MenuSystem.menuType = 6;
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				MenuSystem.backState = 27;
			} break;
		// Back goes to the game menu (20) while a map's things are loaded, and to the title menu
		// (1) otherwise.
		case 0x1d: {
				Hud.titleText.append(ResourceStrings.debugTitle);
				MenuSystem.menuItems = buildDebugMenu();
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;

				MenuSystem.menuType = 1;
				if (Renderer.things != null) {
					MenuSystem.backState = 20;
				} else {
					MenuSystem.backState = 1;
				}
			} break;
		// Back returns to the tools screen, 38.
		case 0x1e: {
				Hud.titleText.append(ResourceStrings.renderTitle);
				MenuSystem.menuItems = buildRenderMenu();
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				MenuSystem.menuType = 1;
				MenuSystem.backState = 38;
			} break;
		// Back returns to the debug screen, 29; the row order must match the map list in
		// handleSelection 0x20.
		case 0x20: {
				Hud.titleText.append(ResourceStrings.levelsTitle);
				MenuSystem.menuItems = buildLevelSelectMenu();
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				MenuSystem.menuType = 1;
				MenuSystem.backState = 29;
			} break;
		// Row order must match the switch in handleSelection 0x21.
		case 0x21: {
				Hud.titleText.append(ResourceStrings.cheatsTitle);
				MenuSystem.menuItems = buildCheatsMenu();
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				MenuSystem.menuType = 1;
				MenuSystem.backState = 29;
			} break;
		case 0x22: {
				Hud.titleText.append(ResourceStrings.memoryTitle);
				MenuSystem.selectedIndex = 0;
				MenuSystem.scrollOffset = 0;
				MenuSystem.menuType = 1;
				MenuSystem.menuItems = buildMemoryMenu();

				// Asks for a collection first, so the free-memory figures below exclude garbage
				// that can already be freed.
				System.gc();
				// Subtexts of rows 0 to 7 are set by index, so memoryMenuLabels must yield at least 8
				// lines. Sizes are rounded up to KiB, so 1025 bytes gives 2. Width and height are
				// shown divided by 64.
				MenuSystem.menuItems[0].subtext = Template
						.of("%1 %2")
						.addArgument(Integer.toString(DoomCanvas.viewWidth >> 6))
						.addArgument(Integer.toString(DoomCanvas.viewHeight >> 6))
						.toString();
				MenuSystem.menuItems[1].subtext = Long.toString(
						(DoomRPG.runtime.totalMemory() + 1023L) / 1024L);
				// Memory used since startup is the free memory then minus the free memory now.
				MenuSystem.menuItems[2].subtext = Long.toString(
						(DoomRPG.freeMemoryAtStart - (DoomRPG.runtime.freeMemory())
						 + 1023L) / 1024L);
				MenuSystem.menuItems[3].subtext = Long.toString(
						(DoomRPG.freeMemoryAtStart + 1023L) / 1024L);
				MenuSystem.menuItems[4].subtext = Long.toString(
						(DoomRPG.runtime.freeMemory() + 1023L) / 1024L);
				MenuSystem.menuItems[5].subtext = Long.toString(
						(Renderer.memBeforeMap + 1023L) / 1024L);
				MenuSystem.menuItems[6].subtext = ResourceStrings.midpProfileText;
				MenuSystem.menuItems[7].subtext =
						Integer.toString((DoomCanvas.imageBytes + 1023) / 1024);
				MenuSystem.backState = 29;
			} break;
		case 0x23: {
				Hud.titleText.append(ResourceStrings.shopTitle);
				MenuSystem.menuType = 6;
				// Four layout pairs give valid shop indices 0 to 3; anything else falls back to
				// shop 0. Example: shopIndex 4 gives 5 > 4, so it becomes 0.
				if (MenuSystem.shopIndex < 0 || MenuSystem.shopIndex + 1 > menuLayouts.length / 2) {
					MenuSystem.shopIndex = 0;
				}
				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 0;
				PaddedText labels = new PaddedText(new String[]{
					ResourceStrings.shopPromptText1,
					ResourceStrings.shopPromptText2,
					ResourceStrings.shopPromptText3
				});
				// Yes has extra 0, which handleSelection 0x23 turns into the shop list (36); No,
				// extra 1, returns 0.
				MenuSystem.menuItems = new Label[]{
					new Label(labels.getLine(0), 3),
					new Label(labels.getLine(1), 3),
					new Label(labels.getLine(2), 3),
					emptyItem,
					new Label(yesNoLabels.getLine(0), null, 2, 0),
					new Label(yesNoLabels.getLine(1), null, 2, 1)
				};
				MenuSystem.backState = 0;
			} break;
		case 0x24: {
				// The title shows the current credits, added to the cleared title through
				// appendTo.
				Template
						.of(ResourceStrings.shopCreditsFormat)
						.addArgument(Integer.toString(Player2.points))
						.appendTo(Hud.titleText);

				MenuSystem.menuType = 1;
				MenuSystem.scrollOffset = shopScroll;
				MenuSystem.selectedIndex = shopCursor;

				// Layout pairs sit at 2n and 2n + 1. Each call to buildShopItems gives fresh
				// labels, except row 0, the shared backItem, whose subtext is overwritten here
				// too.
				int[] layout = (int[])menuLayouts[MenuSystem.shopIndex * 2 + 0];
				int[] costs  = (int[])menuLayouts[MenuSystem.shopIndex * 2 + 1];
				Label[] allItems = buildShopItems();
				MenuSystem.menuItems = new Label[layout.length];
				for (i = 0; i < layout.length; ++ i) {
					MenuSystem.menuItems[i] = allItems[layout[i]];
					// Costs of 0 or below, -1 for headers and backItem, leave no subtext, so only
					// priced rows show a number.
					if (costs[i] > 0) {
						MenuSystem.menuItems[i].subtext = Integer.toString(costs[i]);
					} else {
						MenuSystem.menuItems[i].subtext = null;
					}
				}
				MenuSystem.backState = 0;
			} break;
		case 0x25: {
				Label item;
				// Uses the list row index that handleSelection 0x24 saved into
				// commonItems[0].extra. menuItems still holds the shop list at this point, and the
				// chosen row must carry a numeric cost subtext.
				int cost = Integer.parseInt((item = MenuSystem.menuItems[commonItems[0].extra]).subtext);

				int qty = 0;
				// The low byte of extra is the category and the bits above 16 are the id. Example:
				// extra (26 << 16) | 1 gives type 1 and itemId 26, so the slot is 1.
				int type = (item.extra >>  0) & 0xff;
				int itemId = (item.extra >> 16);

				// Reset first so that only a powerup purchase leaves a valid slot behind.
				pendingSlot = (byte)-1;
				if (type == 1) {
					itemId -= 25;
					pendingSlot = (byte)itemId;
					qty = Player2.powerups[itemId];
				} else if (type == 2) {
					qty = Player2.ammo[itemId];
				} else {
					switch (itemId) {
					case 1:
						qty = Player2.stats.getStrength();
						break;
					case 2:
						qty = Player2.stats.getDefense();
						break;
					case 3:
						qty = Player2.stats.getAgility();
						break;
					case 4:
						qty = Player2.stats.getAccuracy();
						break;
					}
				}

				// Credits are checked before the carry limit, so when both fail the credits
				// message is shown; the carry limit blocks only an exact count of 99.
				if (cost > Player2.points) {
					Hud.titleText.append(ResourceStrings.tooFewCreditsTitle);
					PaddedText labels = new PaddedText(new String[]{ 
						ResourceStrings.needCreditsText1, 
						ResourceStrings.needCreditsText2
					});
					MenuSystem.menuItems = new Label[]{
						new Label(labels.getLine(0), 3),
						new Label(labels.getLine(1), 3),
						emptyItem,
						new Label(ResourceStrings.backLabel, 2)
					};
					MenuSystem.menuType = 6;
					MenuSystem.scrollOffset = 0;
					MenuSystem.selectedIndex = 3;
				} else if (qty == 99) {
					Hud.titleText.append(ResourceStrings.carryFullTitle);
					PaddedText labels = new PaddedText(new String[]{
						ResourceStrings.cantCarryText1,
						ResourceStrings.cantCarryText2
					});
					MenuSystem.menuItems = new Label[]{
						new Label(labels.getLine(0), 3),
						new Label(labels.getLine(1), 3),
						emptyItem,
						new Label(ResourceStrings.backLabel, 2)
					};
					MenuSystem.menuType = 6;
					MenuSystem.scrollOffset = 0;
					MenuSystem.selectedIndex = 3;
				} else {
					// These Yes and No rows have no extra; handleSelection 0x25 buys only when row
					// 2, the Yes row, is chosen.
					Hud.titleText.append(ResourceStrings.buyTitle);
					MenuSystem.menuItems = new Label[]{
						new Label(Template.
								of(ResourceStrings.buyItemFormat).
								addArgument(item.text).
								toString(), 3),
						emptyItem,
						new Label(yesNoLabels.getLine(0), 2),
						new Label(yesNoLabels.getLine(1), 2)
					};
					MenuSystem.menuType = 6;
					MenuSystem.scrollOffset = 0;
					MenuSystem.selectedIndex = 0;
				}
				// Every outcome returns to the shop list, 36, on back.
				MenuSystem.backState = 36;
			} break;
		// Tools rows are dispatched by position in handleSelection 0x26; back goes to debug, 29.
		case 0x26:
			Hud.titleText.append(ResourceStrings.toolsTitle);
			MenuSystem.menuItems = buildToolsMenu();
			MenuSystem.selectedIndex = 0;
			MenuSystem.scrollOffset = 0;
			MenuSystem.menuType = 1;
			MenuSystem.backState = 29;
			break;
		// Cursor on Yes, row 2; handleSelection 0x28 loads only for that row.
		case 0x28:
			Hud.titleText.append(ResourceStrings.loadTitle);
			MenuSystem.menuType = 6;
			MenuSystem.menuItems = commonItems;
			MenuSystem.menuItems[0].text = ResourceStrings.loadGamePromptText;
			MenuSystem.scrollOffset = 0;
			MenuSystem.selectedIndex = 2;
			MenuSystem.backState = 20;
			break;
		// Leaves backState unchanged, so handleSelection 0x29 returns to whatever screen was set
		// before.
		case 0x29: {
				MenuSystem.menuType = 6;
				PaddedText labels = new PaddedText(new String[]{ ResourceStrings.noSavedGameText, ResourceStrings.backLabel });
				MenuSystem.menuItems = new Label[]{ new Label(labels.getLine(0), 3), null, new Label(labels.getLine(1), 2) };
				MenuSystem.scrollOffset = 0;
				MenuSystem.selectedIndex = 2;
			} break;
		}
	}

	/**
	 * Drops both image references. With newGame false it only calls Combat.loadCheckpoint(1). With
	 * newGame true it resets the game, then goes to state 7 when no save exists, otherwise to
	 * returnState.
	 */
	public static final void closeMenu(boolean newGame) {
		// Dropping both references lets the images be collected once nothing else holds them.
		MenuSystem.titleImage = null;
		MenuSystem.backdropImage = null;
		if (!newGame) {
			Combat.loadCheckpoint(1);
		} else {
			Player2.resetGame(true);
			if (!DoomCanvas.hasSave) {
				DoomCanvas.setGameState(7);
			} else {
				DoomCanvas.setGameState(DoomCanvas.returnState);
			}		
		}
	}

	/**
	 * menu is the screen id openScreen was given, and item is the chosen row index. extra stays 0
	 * for a null spacer row. Cases that break out of the switch, or actions that do not return,
	 * end with 0.
	 */
	public static final int handleSelection(int menu, int item) { 
		int extra = 0;
		if (MenuSystem.menuItems[item] != null) extra = MenuSystem.menuItems[item].extra;

		switch (menu) {
		case 0x01:
			// Play goes to the play menu (6) when a save can be continued; otherwise it starts a
			// new game at once and returns 0.
			if (item == 0) {
				if (Combat.canContinue()) return 6;
				closeMenu(true);
			}
			else if (item == 1) return 7;
			else if (item == 2) return 2;
			else if (item == 3) return 3;
			break;

		case 0x02:
			return 1;

		// Yes, row 2, ends the MIDlet through notifyDestroyed; No, row 3, returns to the title
		// menu.
		case 0x03:
			switch (item) {
			case 2:
				DoomRPG.app.notifyDestroyed();
				return 3;
			case 3: return 1;
			}
			break;

		// Yes leads to the erase-save prompt (5) rather than starting at once.
		case 0x04:
			switch (item) {
			case 2: return 5;
			case 3: return 1;
			}
			break;

		// Only after this second confirmation is the run abandoned and a new game begun.
		case 0x05:
			switch (item) {
			case 2:
				Combat.abandonRun();
				closeMenu(true);
				break;
			case 3: return 1;
			}
			break;

		// When a save exists, a new game first asks for confirmation through screen 4.
		case 0x06:
			if (item == 0)
				closeMenu(false);
			else if (item == 1) {
				if (Combat.canContinue()) return 4;
				closeMenu(true);
			} else return MenuSystem.backState;
			break;

		case 0x17: 
		case 0x07:
			switch (item) {
			case 0: return MenuSystem.backState;
			case 1:
				// vibrate(500) is the MIDP Display call, in milliseconds, and gives feedback when
				// the option is turned on.
				DoomCanvas.vibrateEnabled = !DoomCanvas.vibrateEnabled;
				if (DoomCanvas.vibrateEnabled == true) {
					DoomRPG.display.vibrate(500);
					MenuSystem.menuItems[item].subtext = ResourceStrings.onLabel;
				} else {
					MenuSystem.menuItems[item].subtext = ResourceStrings.offLabel;
				}
				// A failed settings write is ignored; the toggle still applies for this session.
				try {
					Combat.saveSettings(false);
				} catch (Exception writeError) {
				}
				// The subtext was changed in place on the shared optionsItems row, so a redraw is
				// requested rather than a rebuild.
				MenuSystem.redrawNeeded = true;
				return MenuSystem.menuState;
			case 2:
				SoundPlayer.enabled = !SoundPlayer.enabled;
				if (SoundPlayer.enabled) {
					// The music choice follows backState: 20 queues /m.mid, and anything else
					// /t.mid.
					if (MenuSystem.backState == 20) {
						SoundPlayer.queueTrack("/m.mid", false);
						SoundPlayer.playWithPriority(1);
					} else {
						SoundPlayer.queueTrack("/t.mid", true);
						SoundPlayer.playWithPriority(2);
					}
					MenuSystem.menuItems[item].subtext = ResourceStrings.onLabel;
				} else {
					MenuSystem.menuItems[item].subtext = ResourceStrings.offLabel;
					SoundPlayer.stopTrack();
				}
				MenuSystem.redrawNeeded = true;
				return MenuSystem.menuState;
			}
			break;

		// Row extra 0 moves to the hub map and turns god mode off; extra 1 asks for confirmation
		// on screen 9.
		case 0x08:
			if (extra == 0) {
				DoomCanvas.changeMap("/junction.bsp");
				Player2.godMode = false;
			}
			else if (extra == 1) return 9;
			break;

		// Cancel (extra 2) goes back to screen 8. Extra 1 first stores a checkpoint on the hub map
		// at the fixed values given, and both other outcomes go to the title.
		case 0x09:
			if (extra == 2) return 8;
			if (extra == 1) {
				Combat.saveCheckpoint("/junction.bsp", 1632, 1312, 0, false);
			}
			DoomCanvas.returnToTitle();
			return 1;

		// Only Yes, row 2, turns sound on and starts the title music; every row leads to the title
		// menu.
		case 0x0a:
			if (item == 2) {
				SoundPlayer.enabled = true;
				SoundPlayer.queueTrack("/t.mid", true);
				SoundPlayer.playWithPriority(2);
			}
			return 1;

		// Both level-complete screens load the stored next map and clear it.
		case 0x0c:
		case 0x0b:
			DoomCanvas.changeMap(nextMapName.toString());
			nextMapName = null;
			return 0;

		case 0x0d:
			return 25;

		case 0x0e:
			return 20;

		case 0x14:
			// Set before dispatch so that the quit screen (extra 24) reads 20 and builds the
			// save-or-quit rows.
			MenuSystem.backState = 20;
			// Save is handled here and returns to play, 0, rather than going to the extra 39.
			if (item == 2) {
				Combat.saveGame(DoomCanvas.savedLevel, DoomCanvas.savedX, DoomCanvas.savedY, DoomCanvas.savedAngle, 
						true);
				Hud.addMessage(ResourceStrings.gameSavedText);
				return 0;
			}
			// Load asks for confirmation (40) when a save can be continued, or shows the no-save
			// screen (41).
			if (item == 3) {
				if (Combat.canContinue()) return 40;
				return 41;
			}
			if (item == 4) {
				DoomCanvas.setGameState(3);
			} else if (item == 8) {
				MenuSystem.backState = 20;
			}
			// Other rows return their extra: resume and automap give 0, inventory 25, stats 22,
			// about 14, options 23 and quit 24.
			return buildGameMenu()[item].extra;

		case 0x16:
			return 20;

		case 0x18:
			// The backState left by openScreen 0x18 still tells which rows are shown: extras for
			// the quit rows, positions for the shared yes/no rows, where row 2 is Yes.
			if (MenuSystem.backState == 20) {
				if (extra == 0) {
					Combat.saveGame(DoomCanvas.savedLevel, DoomCanvas.savedX, DoomCanvas.savedY, DoomCanvas.savedAngle, 
							true);
				} else if (extra == 2) {
					return MenuSystem.backState;
				}
				DoomCanvas.returnToTitle();
			} else {
				if (item == 2) {
					DoomCanvas.returnToTitle();
				} else {
					return MenuSystem.backState;
				}
			}
			return 1;

		case 0x19:
			// Saved before any branch, so coming back from the log, a powerup prompt or play
			// restores the same spot.
			inventoryCursor = MenuSystem.selectedIndex;
			inventoryScroll = MenuSystem.scrollOffset;
			// Checks run from the highest boundary down: carried rows, the logLabel row, powerup
			// rows, then weapon rows. The weapon header at weaponsStart - 1 matches none of them
			// and ends with 0.
			if (item == 0) return 20;
			else if (item >= carriedStart) return 25;
			else if (item == powerupsStart - 1) return 13;
			else if (item >= powerupsStart) {
				pendingSlot = (byte)MenuSystem.menuItems[item].extra;
				return 26;
			} else if (item >= weaponsStart) {
				Player2.selectWeapon(MenuSystem.menuItems[item].extra);
				return 0;
			}
			break;

		case 0x1a:
			// menuType 1 means the list screen is still up rather than the prompt, so this just
			// returns to the inventory.
			if (MenuSystem.menuType == 1) return 25;
			if (extra == 1) {
				Player2.useConsumable(EntityDef.findByKind((byte) 4, (byte) (25 + pendingSlot)).subKind);
			} else {
				// Cancel or the back row restores the inventory cursor before returning there.
				MenuSystem.selectedIndex = inventoryCursor;
				MenuSystem.scrollOffset = inventoryScroll;
				return 25;
			}
			break;

		case 0x1b:
			// Switches on the row's extra so that both layouts from buildDeathMenu lead to the
			// same actions.
			switch (MenuSystem.menuItems[item].extra) {
			// Extra 3 is quit, 2 retry, 1 back to hub and 0 load save.
			case 3: return 24;
			case 2:
				// On level 1, retry restarts the whole game from the intro map rather than loading
				// a checkpoint.
				if (Renderer.levelNumber == 1) { 
					Player2.resetGame(false);
					DoomCanvas.changeMap("/intro.bsp");
				} else Combat.loadCheckpoint(2);
				break;
			case 1:
				// From level 10 upward, going back to the hub first shows the warning screen, 28.
				if (Renderer.levelNumber >= 10) return 28;
				Combat.loadCheckpoint(3);
				break;
			case 0:
				if (Combat.canContinue()) Combat.loadCheckpoint(1);
				else return 41;
				break;
			}
			break;

		case 0x1c:
			// Yes, extra 1, loads checkpoint 3, as the death menu's hub row does when no warning
			// is needed.
			if (extra == 1) Combat.loadCheckpoint(3);
			else return 27;
			break;

		case 0x1d:
			// Row 1 goes to cheats (33), 2 to level select (32), 3 to memory (34), 4 to tools
			// (38), and row 0 goes back.
			switch (item) {
			case 1: return 33;
			case 2: return 32;
			case 3: return 34;
			case 4: return 38;
			case 0: return MenuSystem.backState;
			}
			break;

		case 0x1e: {
				int val;
				switch (item) {
				case 0: return MenuSystem.backState;
				case 1: {
						// Cycles through 2 to 15: 15 plus 1 gives 16, which wraps to 2.
						val = DoomCanvas.moveFrames + 1;
						if (val > 15) val = 2;
						DoomCanvas.setMoveFrames(val);
						// The row text is rewritten in place so it shows the new value without
						// rebuilding the menu.
						MenuSystem.menuItems[item].text =
								Template.of(ResourceStrings.moveFramesFormat).addArgument(Integer.toString(val)).toString();
						MenuSystem.redrawNeeded = true;
						try {
							Combat.saveSettings(false);
						} catch (Exception writeError) {
						}
					} return 30;
				case 2:
					// Each toggle reports its new state on the HUD and returns 30 to stay on the
					// render screen; most also ask for a redraw.
					DoomCanvas.showStats = !DoomCanvas.showStats;
					Hud.showFormatted(ResourceStrings.frameTimesText, DoomCanvas.showStats);
					return 30;
				case 3: 
					Renderer.noClipping = !Renderer.noClipping;
					Hud.showFormatted(ResourceStrings.noClippingText, Renderer.noClipping);
					DoomCanvas.redrawRequested = true;
					return 30;
				case 4:
					Renderer.renderDisabled = !Renderer.renderDisabled;
					Hud.showFormatted(ResourceStrings.noRenderingText, Renderer.renderDisabled);
					DoomCanvas.redrawRequested = true;
					return 30;
				case 5:
					Renderer.useSimpleRender = !Renderer.useSimpleRender;
					Hud.showFormatted(ResourceStrings.simpleRenderText, Renderer.useSimpleRender);
					DoomCanvas.redrawRequested = true;
					return 30;
				case 6:
					Renderer.hideSegments = !Renderer.hideSegments;
					Hud.showFormatted(ResourceStrings.hideWallsText, Renderer.hideSegments);
					DoomCanvas.redrawRequested = true;
					return 30;
				case 7:
					Renderer.hideThings = !Renderer.hideThings;
					Hud.showFormatted(ResourceStrings.hideThingsText, Renderer.hideThings);
					DoomCanvas.redrawRequested = true;
					return 30;
				case 8:
					DoomCanvas.debugOverlay = !DoomCanvas.debugOverlay;
					Hud.showFormatted(ResourceStrings.debugOverlayText, DoomCanvas.debugOverlay);
					DoomCanvas.redrawRequested = true;
					return 30;
				case 9:
					DoomCanvas.skipShakeX = !DoomCanvas.skipShakeX;
					Hud.showFormatted(ResourceStrings.instantMoveText, DoomCanvas.skipShakeX);
					return 30;
				}
			} break;

		case 0x20:
			// Row positions match the order of levelSelectLabels; any chosen map returns 0 to
			// resume play.
			switch (item) {
			case 0: return MenuSystem.backState;
			case 1: DoomCanvas.changeMap("/intro.bsp"); return 0;
			case 2: DoomCanvas.changeMap("/junction.bsp"); return 0;
			case 3: DoomCanvas.changeMap("/level01.bsp"); return 0;
			case 4: DoomCanvas.changeMap("/level02.bsp"); return 0;
			case 5: DoomCanvas.changeMap("/level03.bsp"); return 0;
			case 6: DoomCanvas.changeMap("/level04.bsp"); return 0;
			case 7: DoomCanvas.changeMap("/level05.bsp"); return 0;
			case 8: DoomCanvas.changeMap("/level06.bsp"); return 0;
			case 9: DoomCanvas.changeMap("/level07.bsp"); return 0;
			case 10: DoomCanvas.changeMap("/junction_destroyed.bsp"); return 0;
			case 11: DoomCanvas.changeMap("/reactor.bsp"); return 0;
			case 12: DoomCanvas.changeMap("/endgame.bsp"); return 0;
			case 13: DoomCanvas.changeMap("/items.bsp"); return 0;
			}
			break;

		case 0x21:
			switch (item) {
			case 0: return MenuSystem.backState;
			case 1:
				// The assignment flips the flag and the if then tests its new value.
				if (Player2.stealthMode = !Player2.stealthMode) {
					Hud.addMessage(ResourceStrings.stealthOnText);
				} else {
					Hud.addMessage(ResourceStrings.stealthOffText);
				}
				return 33;
			case 2: {
					if (Combat.aiFrozen = !Combat.aiFrozen) {
						Hud.addMessage(ResourceStrings.aiFrozenText);
					} else {
						Hud.addMessage(ResourceStrings.aiRunningText);
					}
				} return 33;
			case 3: {
					// 2559 sets weapon bits 0 to 8 and 11.
					Player2.weaponMask = 2559;
					// 15 sets bits 0 to 3, which are all the key-card bits the inventory screen
					// checks.
					Player2.keyMask = 15;
					// Adds 10 to each of ammo indices 0 to 5.
					for (int i = 0; i < 6; ++i) {
						Player2.addAmmo(i, 10);
					}
					// Powerup ids 25 to 29, the same id range the inventory reads.
					for (int i = 25; i <= 29; ++i) {
						Player2.addPowerup(i, 5);
					}
					Player2.addPoints(20);
					Hud.addMessage(ResourceStrings.allGearGivenText);
				} return 33;
			case 4: {
					for (int i = 0; i < 6; ++i) {
						Player2.addAmmo(i, 10);
					}
					Hud.addMessage(ResourceStrings.ammoGivenText);
				} return 33;
			case 5:
				Player2.godMode = !Player2.godMode;
				Hud.addMessage(Player2.godMode ? ResourceStrings.godModeOnText : ResourceStrings.godModeOffText);
				return 33;
			case 6:
				// Raises the player level, then rewrites this row so it shows the new level.
				Player2.nextLevel();
				MenuSystem.menuItems[item].text =
						Template
						.of(ResourceStrings.cheatLevelFormat)
						.addArgument(Integer.toString(Player2.level))
						.toString();
				MenuSystem.redrawNeeded = true;
				return 33;
			case 7:
				Combat.resetProgress();
				return 33;
			}
			break;

		// Any row returns to the debug screen.
		case 0x22: 
			return 29;

		case 0x23: 
			// Yes (extra 0) opens the list at its top; No returns to play.
			if (MenuSystem.menuItems[item].extra == 0) {
				shopCursor = 0;
				shopScroll = 0;
				return 36;
			}
			return 0;

		case 0x24: 
			// Row 0 is backItem and returns to play.
			if (item == 0) return 0;
			shopCursor = MenuSystem.selectedIndex;
			shopScroll = MenuSystem.scrollOffset;
			// The chosen row index travels to openScreen 0x25 and handleSelection 0x25 through
			// this slot.
			commonItems[0].extra = item;
			return 37;

		case 0x25: 
			if (item == 2) {
				// Re-reads the layout with shopIndex, so it must still name the shop whose list
				// was shown.
				int lineIdx = ((int[])menuLayouts[MenuSystem.shopIndex * 2 + 0])[commonItems[0].extra];
				// The cost comes from the layout table, the same value the list showed, since its
				// subtext was made from this table.
				int cost    = ((int[])menuLayouts[MenuSystem.shopIndex * 2 + 1])[commonItems[0].extra];
				Label[] allItems = buildShopItems();
				Label line = allItems[lineIdx];
				int type = (line.extra >>  0) & 0xff;
				// Decodes the same way as openScreen 0x25. Example: extra (3 << 16) | 2 gives type
				// 2 and itemId 3, which buys 3 units instead of 10.
				byte itemId = (byte)((line.extra >> 16) & 0xff);

				// Credits are not checked again here; openScreen 0x25 shows the Yes row only when
				// cost does not exceed Player2.points.
				Player2.addPoints(-cost);
				if (type == 1) {
					Player2.addPowerup(itemId, 1);
				} else if (type == 2) {
					if (itemId == 3) {
						Player2.addAmmo(itemId, 3);
					} else {
						Player2.addAmmo(itemId, 10);
					}
				} else if (type == 3) {
					switch (itemId) {
					case 1:
						Player2.stats.setStrength(Player2.stats.getStrength() + 1);
						break;
					case 2:
						Player2.stats.setDefense(Player2.stats.getDefense() + 1);
						break;
					case 3:
						Player2.stats.setAgility(Player2.stats.getAgility() + 1);
						break;
					case 4:
						Player2.stats.setAccuracy(Player2.stats.getAccuracy() + 1);
						break;
					}
				}
			}
			// Yes or No, the shop list reopens at the saved cursor.
			return 36;

		case 0x26: 
			switch (item) {
			case 1:
				return 30;
			case 0: return MenuSystem.backState;
			case 2: 
				DoomCanvas.returnToTitle();
				return 0;
			case 3:
				// Rows 3 to 6 pick shops 0 to 3 (item minus 3) and open the shop prompt, 35.
				MenuSystem.shopIndex = item - 3;
				return 35;
			case 4:
				MenuSystem.shopIndex = item - 3;
				return 35;
			case 5:
				MenuSystem.shopIndex = item - 3;
				return 35;
			case 6:
				MenuSystem.shopIndex = item - 3;
				return 35;
			case 7: 
				// Raises an error report with these fixed strings through DoomRPG.showError.
				DoomRPG.showError("Menu.select:", "Forced");
				return 0;
			case 8: 
				return 0;
			case 9:
				return 0;
			}
			break;

		// Only Yes, row 2, loads checkpoint 1 and shows the loaded message; other rows go back to
		// the game menu.
		case 0x28: 
			if (item == 2) {
				Combat.loadCheckpoint(1);
				Hud.addMessage(ResourceStrings.gameLoadedText);
			} else return 20;
			break;

		// Returns the backState left from the screen shown before this one.
		case 0x29: 
			return MenuSystem.backState;
		}
		// Fallback for rows a case does not handle and for actions that change state without
		// opening a menu.
		return 0;
	}
}
