/*
 * Runs the list-style menu screens, keeping the screen number, item array, selection and scroll
 * window in static fields that every method shares. Input handlers call selectNext,
 * selectPrevious, pageDown, pageUp, activateSelection, goBack and enterCode, and each one changes
 * the selection or the screen and sets redrawNeeded. setState calls MenuController.openScreen and
 * then indexes menuItems straight away, so the array must be ready when that call returns. It also
 * moves the canvas into or out of game state 8. render paints the backdrop or grid, an optional
 * preview, the scrollbar, the rows and the cursor, and it does so only while redrawNeeded is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuSystem
{
    /**
     * Drawn on the selected row, with its right edge at the left edge of the leftmost enabled
     * item, vertically centred on the row.
     */
    public static Image cursorImage;
    public static Image scrollArrowsImage;
    public static Image titleImage;

    // Cheat Detection
    public static int codeDigitCount = 0;
    /**
     * Running total of entered digits, each scaled by ten to the power of its position, so the
     * first digit is the ones place. setState, activateSelection and every recognised total reset
     * it.
     */
    public static int codeAccumulator;

    // menu states
    public static int menuState = 0;
    /**
     * -1 means no back target, and goBack then does nothing.
     */
    public static int backState;

    /**
     * Used only by screens below 20. It is drawn horizontally centred at the top, at y 0 on
     * screens up to 170 px high and at y 80 on taller ones.
     */
    public static Image backdropImage;
    /**
     * Entries may be null. An item whose kind has the 1 bit is drawn grey and is skipped by
     * selection. An item whose kind has the 2 bit is centred.
     */
    public static Label[] menuItems;
    /**
     * Picks the text column and first row in render. Type 5 scrolls the whole list with no cursor,
     * and type 6 centres the list vertically.
     */
    public static int menuType;
    public static int selectedIndex;
    /**
     * Rows shown at once; 0 means no window, so every item is drawn. setState sets it from
     * screenHeight / 12, and render recomputes it from viewHeight for screens below 20.
     */
    public static int visibleRows;
    /**
     * Index of the first item drawn. moveSelection keeps the selection inside the window that
     * starts here.
     */
    public static int scrollOffset;
    public static int shopIndex;
    public static boolean redrawNeeded;

    /**
     * Wraps the title in spaces, then adds filler glyphs to both sides: (15 - length) / 2 pairs,
     * with at least one pair. For "AB", " AB " has length 4, so 5 pairs give 14 characters. Titles
     * of 13 or more padded characters still get a single pair.
     */
    public static final String padTitle(String title) {
        StringBuffer buffer = new StringBuffer(32);
        buffer.append(' ').append(title).append(' ');

        // pad both sides with the filler glyph
        int count;
        for(count = Math.max(1, (15 - buffer.length()) / 2); count > 0; --count) {
            buffer.insert(0, '\u0080');
            buffer.append('\u0080');
        }

        return buffer.toString();
    }

    /**
     * The sound plays before the switch, so playMenuSound tests the screen being left, not the
     * target.
     */
    public static final void goBack() {
        if(backState != -1) {
            playMenuSound();
            setState(backState);
        }
    }

    /**
     * Takes one digit per call. It returns true only when the total reaches one of three
     * recognised values, and otherwise counts the digit and returns false. Digits are weighted
     * least significant first, so entering 3, 6, 6, 6 builds 3, 63, 663 and then 6663.
     */
    public static final boolean enterCode(int digit) {
        // each further digit is worth ten times the one before
        int multiplier = 1;
        for(int i = 0; i < codeDigitCount; ++i) {
            multiplier *= 10;
        }

        codeAccumulator += digit * multiplier;
        // Opens screen 29 with the selection and scroll reset to the top. setState then moves off
        // the first row if that row is null or disabled.
        if(codeAccumulator == 6663) {
            codeAccumulator = 0;
            codeDigitCount = 0;
            selectedIndex = 0;
            scrollOffset = 0;
            setState(29);
            return true;
        } else if(codeAccumulator == 92634) {
            codeAccumulator = 0;
            codeDigitCount = 0;
            Hud.addMessage(ResourceStrings.statsMaxedText);
            Player2.stats.setDefense(99);
            Player2.stats.setStrength(99);
            Player2.stats.setAgility(99);
            Player2.stats.setAccuracy(99);
            return true;
        } else if(codeAccumulator == 2334) {
            codeAccumulator = 0;
            codeDigitCount = 0;
            Hud.addMessage(ResourceStrings.weaponsAndAmmoText);
            // Ammo types 0 to 5 each get 99 added after the weapon bitmask is set.
            Player2.weaponMask = 2559;

            for(int i = 0; i < 6; ++i) {
                Player2.addAmmo(i, 99);
            }

            return true;
        } else {
            // On a non-match the total is kept, so the next digit lands one decimal place higher.
            // Only setState, activateSelection or a match clears a wrong entry.
            ++codeDigitCount;
            return false;
        }
    }

    /**
     * Reads menuState and selectedIndex, so callers choose which screen and row are tested by
     * calling it before or after changing them.
     */
    public static final void playMenuSound() {
        if(!SoundPlayer.looping && menuState != 10 && (menuState != 23 || selectedIndex != 2)) {
            SoundPlayer.playWithPriority(2);
        }

    }

    /**
     * The sound plays only when the index actually moved, which it does not at the last enabled
     * item. A redraw is requested either way.
     */
    public static final void selectNext() {
        int old = selectedIndex;
        moveSelection(1);
        if(old != selectedIndex) {
            playMenuSound();
        }

        redrawNeeded = true;
    }

    public static final void selectPrevious() {
        int old = selectedIndex;
        moveSelection(-1);
        if(old != selectedIndex) {
            playMenuSound();
        }

        redrawNeeded = true;
    }

    /**
     * Steps one row at a time up to visibleRows times and stops at the last index, so each step
     * skips disabled rows on its own. With visibleRows 0 nothing moves.
     */
    public static final void pageDown() {
        int old = selectedIndex;

        for(int i = 0; i < visibleRows && selectedIndex != menuItems.length - 1; ++i) {
            moveSelection(1);
        }

        if(old != selectedIndex) {
            playMenuSound();
        }

        redrawNeeded = true;
    }

    /**
     * Mirror of pageDown: up to visibleRows single steps, stopping at index 0.
     */
    public static final void pageUp() {
        int old = selectedIndex;

        for(int i = 0; i < visibleRows && selectedIndex != 0; ++i) {
            moveSelection(-1);
        }

        if(old != selectedIndex) {
            playMenuSound();
        }

        redrawNeeded = true;
    }

    /**
     * Clears any partly entered code, then asks MenuController.handleSelection where the chosen
     * row leads.
     */
    public static final void activateSelection() {
        codeAccumulator = 0;
        codeDigitCount = 0;
        playMenuSound();
        int previousState = menuState;
        int nextState = MenuController.handleSelection(menuState, selectedIndex);
        // From screen 24, a result of -1 opens screen 27 instead.
        if(nextState == -1 && previousState == 24) {
            setState(27);
            return;
        }

        // Only a different screen is opened. Result 0 leaves the menu, and after that the texts of
        // the first two MenuController.commonItems are cleared as well.
        if(nextState != menuState) {
            setState(nextState);
            if(nextState == 0) {
                menuItems = null;
                MenuController.commonItems[1].text = MenuController.commonItems[0].text = null;
            }
        }
    }

    /**
     * For type 5 lists the window moves instead of a cursor: scrollOffset stays between 0 and
     * length - visibleRows, and the selection copies it. Other types step in the given direction
     * until they reach a non-null item without the 1 bit.
     */
    public static final void moveSelection(int direction) {
        if(menuType == 5) {
            if(direction < 0 && scrollOffset > 0) {
                scrollOffset += direction;
            } else if(direction > 0 && scrollOffset < menuItems.length - visibleRows) {
                scrollOffset += direction;
            }

            selectedIndex = scrollOffset;
        } else {
            // step over empty and disabled items, clamping at either end
            do {
                selectedIndex += direction;
                // Past either end, the index is clamped to that end and then walked back inward to
                // the nearest enabled item. This needs at least one enabled item in the array.
                if(selectedIndex >= menuItems.length || selectedIndex < 0) {
                    if(selectedIndex < 0) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = menuItems.length - 1;
                    }

                    while(null == menuItems[selectedIndex] || (menuItems[selectedIndex].kind & 1) != 0) {
                        selectedIndex -= direction;
                    }
                    break;
                }
            } while(null == menuItems[selectedIndex] || (menuItems[selectedIndex].kind & 1) != 0);

            // Keeps the selection inside the window when moving up. With 3 rows, offset 2 and the
            // selection moved to 1, the offset becomes 1.
            if(visibleRows != 0 && direction < 0) {
                if(selectedIndex - visibleRows + 1 > scrollOffset) {
                    scrollOffset = selectedIndex - visibleRows + 1;
                } else if(selectedIndex < scrollOffset) {
                    scrollOffset = selectedIndex;
                }
            } else if(visibleRows != 0) {
                // Moving down with 3 rows and offset 0, selection 3 lies past row 2, so the offset
                // becomes 3 - 3 + 1 = 1.
                if(selectedIndex > scrollOffset + visibleRows - 1) {
                    scrollOffset = selectedIndex - visibleRows + 1;
                } else if(scrollOffset > selectedIndex) {
                    scrollOffset = selectedIndex;
                }
            }

        }
    }

    /**
     * Any state change abandons a partly entered code. A nonzero state builds that screen and
     * enters the menu. State 0 drops the items, clears the HUD title and resumes play.
     */
    public static final void setState(int state) {
        codeAccumulator = 0;
        codeDigitCount = 0;
        menuState = state;
        if(menuState != 0) {
            MenuController.openScreen(menuState);
            visibleRows = Renderer.screenHeight / 12;
            // Uses whatever selectedIndex holds after openScreen, and moves forward if that row is
            // null or disabled.
            if(menuItems[selectedIndex] == null || (menuItems[selectedIndex].kind & 1) != 0) {
                moveSelection(1);
            }

            // Checked before setGameState(8), so the menu track is queued only when arriving from
            // outside the menu.
            if(!SoundPlayer.looping && DoomCanvas.state != 8) {
                System.out.println("loading sound");
                SoundPlayer.queueTrack("/m.mid", false);
            }

            DoomCanvas.setGameState(8);
            redrawNeeded = true;
        } else {
            menuItems = null;
            Hud.titleText.setLength(0);
            // Restarts the particle clock, so the next particle pass measures elapsed time from
            // now instead of from before the menu.
            ParticleSystem.updateTimestamp();
            // The weapon is reselected only when the canvas is still in the menu state.
            if(DoomCanvas.state == 8) {
                DoomCanvas.setGameState(1);
                Player2.selectWeapon(Player2.currentWeapon);
            }

            DoomCanvas.restoreGame();
            System.gc();
        }

    }

    /**
     * Draws only when redrawNeeded is set, and clears the flag first. States from 20 up draw
     * inside the area below the 20 px top band. Lower states fill the whole screen and take their
     * row count from viewHeight.
     */
    public static final void render(Graphics g) {
        if(menuState != 0) {
            if (redrawNeeded) {
                System.out.print("MenuSystem.type: " + menuType + "\n");
                redrawNeeded = false;
                g.setColor(0);

                int rowY = 0;
                if (menuState >= 20) {
                    // Centres the rows in the space below the band. With screenHeight 128 and 10
                    // rows, rowY = 20 + 8 / 2 = 24.
                    rowY = 20 + (Renderer.screenHeight - visibleRows * 12) / 2;
                    g.fillRect(0, 20, DoomCanvas.viewWidth, Renderer.screenHeight);
                    if (menuState != 26 && menuState != 37) {
                        // background grid
                        g.setColor(330314);
                        // Half of width modulo 8 centres the 8 px grid. Width 176 gives offset 0,
                        // and width 180 gives 2.
                        int gridOffsetX = DoomCanvas.viewWidth % 8 >> 1;
                        int gridOffsetY = DoomCanvas.viewHeight % 8 >> 1;

                        for (int x = gridOffsetX; x < DoomCanvas.viewWidth; x += 8) {
                            g.drawLine(x, 20, x, DoomCanvas.viewHeight - 21);
                        }

                        for (int y = 20 + gridOffsetY; y < DoomCanvas.viewHeight - 20; y += 8) {
                            g.drawLine(0, y, DoomCanvas.viewWidth, y);
                        }

                        g.setColor(0);
                    }
                } else {
                    g.fillRect(0, 0, DoomCanvas.viewWidth, DoomCanvas.viewHeight);
                    if (backdropImage != null) {
                        if (DoomCanvas.screenHeight <= 170) {
                            g.drawImage(backdropImage, DoomCanvas.centerX, 0, 17);
                        } else {
                            g.drawImage(backdropImage, DoomCanvas.centerX, 80, 17);
                        }
                    }

                    visibleRows = DoomCanvas.viewHeight / 12;
                }

                // By operator precedence this means screen 26, or screen 37 with a pending slot.
                if (menuState == 26 || menuState == 37 && MenuController.pendingSlot != -1) {
                    // clear the render buffer and draw the entity preview into it
                    int[] pixels = Renderer.pixels;

                    for (int row = 0; row < Renderer.screenHeight; ++row) {
                        int offset = row * Renderer.screenWidth;

                        for (int col = 0; col < Renderer.screenWidth; ++col) {
                            pixels[offset + col] = -16777216;
                        }
                    }

                    EntityDef def = EntityDef.findByKind((byte) 4, (byte) (25 + MenuController.pendingSlot));
                    // Works out to half of screenWidth rounded up: 176 gives 88, and 175 gives 88.
                    int size = ((Renderer.screenWidth << 16) / 32768 * 16384 + '\uff00') >> 16;
                    Renderer.drawSprite(def.typeId, 0, 0, 0);
                    // The canvas offset is removed around drawRGB, which copies the top-left
                    // size-by-size block of the pixel buffer.
                    g.translate(-DoomCanvas.drawOffsetX, -DoomCanvas.drawOffsetY);
                    g.drawRGB(Renderer.pixels, 0, Renderer.screenWidth, DoomCanvas.drawOffsetX, DoomCanvas.drawOffsetY + Renderer.screenHeight + 20 - size - size / 10, size, size, false);
                    g.translate(DoomCanvas.drawOffsetX, DoomCanvas.drawOffsetY);
                    DoomCanvas.markPreview();
                }

                // Column per menu type. These are relative to a 128 px area and are shifted to the
                // screen centre below.
                int textX;
                if (menuType == 2) {
                    textX = 90;
                } else if (menuType == 3) {
                    textX = 50;
                } else if (menuType == 1) {
                    textX = 108;
                } else if (menuType == 5) {
                    textX = 112;
                    rowY = 0;
                } else if (menuType == 6) {
                    textX = 0;
                    rowY = 20 + (Renderer.screenHeight - menuItems.length * 12) / 2;
                } else {
                    textX = 102;
                    // The default type starts lower, with the same 170 px threshold as the
                    // backdrop.
                    rowY = 80;
                    if (DoomCanvas.screenHeight > 170) {
                        rowY = 160;
                    }
                }

                textX += DoomCanvas.centerX - 64;
                // The scrollbar is drawn only when the items overflow the window.
                if (visibleRows > 0 && menuItems.length > visibleRows) {
                    DoomCanvas.drawScrollbar(g, rowY, visibleRows * 12, scrollOffset, scrollOffset + visibleRows, menuItems.length);
                }

                // the cursor sits left of the leftmost enabled item
                int cursorX = 99999;

                Label item;
                int index;
                for (index = scrollOffset; index < menuItems.length; ++index) {
                    item = menuItems[index];
                    if (null != item && (item.kind & 1) == 0) {
                        int indent = 0;
                        if (item.text != null) {
                            indent = (item.text.length() - 1) * 7;
                        }

                        int itemX;
                        if (null != item.text && (item.kind & 2) != 0) {
                            // Computes length * 7 / 2 with truncation, so 5 characters give 17.
                            int halfWidth = (item.text.length() << 16) / 512 * 7 >> 8;
                            // Centred rows shift 6 px left when the list overflows the window.
                            if (visibleRows != 0 && menuItems.length > visibleRows) {
                                itemX = DoomCanvas.centerX - 6 - halfWidth + indent - 4;
                            } else {
                                itemX = DoomCanvas.centerX - halfWidth + indent - 4;
                            }
                        } else {
                            itemX = textX - 4;
                            if (item.subtext != null) {
                                int subtextX = DoomCanvas.centerX - 64 + 22;
                                if (visibleRows != 0) {
                                    subtextX -= 9;
                                }

                                itemX = subtextX;
                                indent = 0;
                            }
                        }

                        int left = itemX - indent;
                        if (left < cursorX) {
                            cursorX = left;
                        }
                    }
                }

                // Second pass: draws from scrollOffset, grey for disabled rows and white for the
                // rest.
                for (index = scrollOffset; index < menuItems.length; ++index) {
                    item = menuItems[index];
                    if (null != item) {
                        if ((item.kind & 1) != 0) {
                            g.setColor(13421772);
                        } else {
                            g.setColor(16777215);
                        }

                        int itemX;
                        if (null != item.text && (item.kind & 2) != 0) {
                            // centered item
                            int halfWidth = (item.text.length() << 16) / 512 * 7 >> 8;
                            int indent = (item.text.length() - 1) * 7;
                            if (visibleRows != 0 && menuItems.length > visibleRows) {
                                itemX = DoomCanvas.centerX - 6 - halfWidth + indent;
                            } else {
                                itemX = DoomCanvas.centerX - halfWidth + indent;
                            }
                        } else {
                            itemX = textX;
                            if (item.subtext != null) {
                                int subtextX = DoomCanvas.centerX - 64 + 22;
                                if (visibleRows != 0) {
                                    subtextX -= 9;
                                }

                                DoomCanvas.drawText(g, menuItems[index].subtext, subtextX, rowY, 88);
                            }
                        }

                        // Type 5 draws no cursor. Elsewhere the selected text also moves 2 px
                        // left.
                        if (menuType != 5 && index == selectedIndex) {
                            g.drawImage(cursorImage, cursorX, rowY + 6, 10);
                            itemX -= 2;
                        }

                        if (null != item.text) {
                            DoomCanvas.drawText(g, item.text, itemX, rowY, 64);
                        }
                    }

                    // rowY advances for null entries too, so blank entries leave gaps.
                    rowY += 12;
                    // Stops after the last row of the window. With visibleRows 0 the loop draws to
                    // the end of the array.
                    if (visibleRows != 0 && index == scrollOffset + visibleRows - 1) {
                        break;
                    }
                }

                // Runs only while waitBuffer is null, so it happens once: the thread sleeps 200 ms
                // and waitIndex is reset.
                if (DoomCanvas.waitBuffer == null) {
                    DoomCanvas.waitBuffer = new int[1];

                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                    }

                    DoomCanvas.waitIndex = 0;
                }
            }
        }

    }
}
