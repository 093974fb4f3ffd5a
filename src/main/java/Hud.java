/*
 * Queues up to five status messages and draws the top bar, the alert frame and the bottom weapon
 * bar. Text enters through addMessage, or through beginMessage then endMessage when a caller fills
 * the buffer in place. lines[0] is the one shown: it is timed by lastShownTime and displayTime and
 * scrolled when it is too long. render drops it once its time plus 150 ms has passed, which starts
 * the clock for the next line. With no queued line, render falls back to fixed texts. The status
 * and weapon bars read Player2 stats and the shared alert, hit and flash fields, and all state is
 * static.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {

    /**
     * Characters that fit on one line, set by startup at 7 pixels each after 4 pixels of margin; a
     * view width of 176 gives 24.
     */
    public static int charsPerLine = 0;
    public static Image barImage;
    public static Image iconImage;
    public static Image faceImage;
    public static Image arrowImage;
    /**
     * Fixed pool of five buffers used as a queue; lines[0] is the line on screen and lineCount
     * counts the filled slots from the front.
     */
    public static final StringBuffer[] lines = new StringBuffer[5];
    public static StringBuffer healthText = new StringBuffer(3);
    public static StringBuffer armorText = new StringBuffer(3);
    public static StringBuffer ammoCountText = new StringBuffer(2);
    public static int lineCount = 0;
    /**
     * Time the current head line was first shown; together with displayTime it decides when render
     * hides the line and then drops it.
     */
    public static long lastShownTime = 0L;
    public static int displayTime = 0;
    public static long alertEnd;
    public static int alertLevel;
    /**
     * Side of the last hit: 1 and 3 pick the right and left arrows, and 1, 2 and 3 each pick their
     * own face frame; other non-zero values use the bottom arrow.
     */
    public static int hitSide = 0;
    public static Image badgeImage;
    public static StringBuffer titleText;
    public static StringBuffer overrideText;
    /**
     * Start of the 500 ms window in which the face shows frame 8.
     */
    public static long flashStart;

    /**
     * Copies contents, not buffers, one slot down, so each slot keeps its own StringBuffer; the
     * old last slot keeps stale text beyond lineCount. The timer restarts so the new head gets its
     * full time.
     */
    public static final void dropOldest() {
        for (int i = 0; i < lineCount - 1; ++i) {
            lines[i].setLength(0);
            lines[i].append((Object) lines[i + 1]);
        }
        --lineCount;
        if (lineCount > 0) {
            updateDisplayTime();
        }
    }

    public static final void updateDisplayTime() {
        lastShownTime = DoomCanvas.now;
        // Short lines get a flat 1200 ms; longer ones get 100 ms per character, so 30 characters
        // stay 3000 ms, in step with the scroll speed in render.
        if (lines[0].length() <= charsPerLine) {
            displayTime = 1200;
        } else {
            displayTime = lines[0].length() * 100;
        }
    }

    /**
     * flush discards every queued line so the new one becomes the head at once, and a flushed head
     * stays twice as long. A message equal to the newest queued line is ignored, but only that one
     * line is compared.
     */
    public static final void addMessage(String str, boolean flush) {
        if (flush) {
            lineCount = 0;
        }
        if (lineCount > 0 && str.compareTo(lines[(lineCount - 1)].toString()) == 0) {
            return;
        }
        // With all five slots full, the oldest is dropped even if its display time has not run
        // out.
        if (lineCount == lines.length) {
            dropOldest();
        }
        lines[lineCount].setLength(0);
        lines[lineCount].append(str);
        ++lineCount;
        // Only a message that becomes the head starts the timer; later ones wait until dropOldest
        // promotes them.
        if (lineCount == 1) {
            updateDisplayTime();
            if (flush) {
                displayTime *= 2;
            }
        }
    }

    public static final void addMessage(String str) {
        addMessage(str, false);
    }

    /**
     * Returns the next free buffer without counting it. The caller fills it and then calls
     * endMessage to commit it. No duplicate check is made.
     */
    public static final StringBuffer beginMessage(boolean flush) {
        if (flush) {
            lineCount = 0;
        }
        if (lineCount == lines.length) {
            dropOldest();
        }
        lines[lineCount].setLength(0);
        return lines[lineCount];
    }

    public static final StringBuffer beginMessage() {
        return beginMessage(false);
    }

    /**
     * Must follow beginMessage, with the same flush value to get the doubled time; it counts the
     * filled buffer and starts the timer only when that buffer is the head.
     */
    public static final void endMessage(boolean flush) {
        ++lineCount;
        if (lineCount == 1) {
            updateDisplayTime();
            if (flush) {
                displayTime *= 2;
            }
        }
    }

    public static final void endMessage() {
        endMessage(false);
    }

    /**
     * Width is rounded up to whole 20-pixel tiles, so 176 gives 9 tiles covering 180 pixels.
     */
    public static final void drawRepeatedImage(Graphics g, int x, int y, int width) {
        width = (width + 19) / 20;
        for (int i = 0; i < width; ++i) {
            g.drawImage(barImage, x, y, 0);
            x += 20;
        }
    }

    public static final void render(Graphics g) {
        StringBuffer str;
        drawRepeatedImage(g, 0, 0, DoomCanvas.viewWidth);
        // Dropping before reading keeps an expired head from being drawn; for the 150 ms between
        // displayTime and the drop, the early return below leaves the text area empty.
        if (lineCount > 0 && DoomCanvas.now - lastShownTime > displayTime + 150) {
            dropOldest();
        }
        int scroll = 0;
        if (lineCount > 0) {
            str = lines[0];
            if (DoomCanvas.now - lastShownTime > displayTime) {
                return;
            }
            // long messages start scrolling after 750 ms, one character per 100 ms
            int overflow;
            int elapsed;
            // Example: 30 characters with charsPerLine 24 gives overflow 6, so scroll reaches 5 at
            // 1250 ms and is capped at 5 after that; before 750 ms it stays 0.
            if ((overflow = str.length() - charsPerLine) > 0 && (elapsed = (int) (DoomCanvas.now - lastShownTime)) > 750 && (scroll = (elapsed - 750) / 100) > overflow - 1) {
                scroll = overflow - 1;
            }
        } else if (overrideText != null) {
            // When the queue is empty, priority runs: override text, then the title text, then the
            // current target's label.
            str = overrideText;
        } else if (titleText.length() != 0) {
            str = titleText;
        } else if (DoomCanvas.state == 1 && Player2.target != null && Player2.target.type.kind != 9) {
            str = Player2.target.type.label;
        } else {
            return;
        }
        DoomCanvas.drawTextSlice(g, str, DoomCanvas.viewWidth - 10, 5, 64, scroll, -1);
    }

    public static final void startup() {
        System.out.print("Hud:startup\n");
        // Must run before any message call or render, because the line buffers and titleText start
        // out null.
        charsPerLine = (DoomCanvas.viewWidth - 4) / 7;
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = new StringBuffer(charsPerLine);
        }
        titleText = new StringBuffer(charsPerLine);
    }

    public static final void renderStatus(Graphics g) {
        // While the alert lasts, a 2-pixel frame is drawn around the play area from y 20, in one
        // of two colours chosen by the sign of alertLevel.
        if (DoomCanvas.now < alertEnd) {
            if (alertLevel > 0) {
                g.setColor(-4521984);
            } else {
                g.setColor(-1);
            }
            g.fillRect(0, 20, 2, Renderer.screenHeight - 1);
            g.fillRect(DoomCanvas.viewWidth - 2, 20, 2, Renderer.screenHeight - 1);
            g.fillRect(0, 20, DoomCanvas.viewWidth - 1, 2);
            g.fillRect(0, 20 + Renderer.screenHeight - 2, DoomCanvas.viewWidth - 1, 2);
            // The hit arrow sits right for hitSide 1 and left for hitSide 3, otherwise at the
            // bottom. The clip picks an 18-pixel row.
            if (hitSide != 0 && alertLevel > 0) {
                int clip = 0;
                int x = 0;
                int y = 0;
                if (hitSide == 1) {
                    x = DoomCanvas.viewWidth - 20;
                    y = DoomCanvas.viewHeight >> 1;
                    clip = 36;
                } else if (hitSide == 3) {
                    x = 20;
                    y = DoomCanvas.viewHeight >> 1;
                    clip = 18;
                } else {
                    x = DoomCanvas.viewWidth >> 1;
                    y = DoomCanvas.viewHeight - 20 - 20;
                }
                DoomCanvas.drawRegion(arrowImage, 0, clip, 18, 18, 0, x, y, 3);
            }
        } else if (alertEnd != 0L) {
            // Runs once per alert, because alertEnd is then zeroed.
            DoomCanvas.requestRedraw();
            alertEnd = 0L;
        }
        // Anchor 24 is RIGHT | TOP in MIDP Graphics, so the non-zero timer value is right-aligned
        // near the top right corner.
        if (Player2.tintTimer != 0) {
            DoomCanvas.drawText(g, Integer.toString(Player2.tintTimer), DoomCanvas.viewWidth - 2, 22, 24);
        }
    }

    /**
     * Draws, left to right from centerX - 62, the health icon and value, the armor icon and value,
     * the face, the ammo icon and count, then a compass label at the band's right edge.
     */
    public static final void renderWeaponBar(Graphics g) {
        int x = 0;
        int y = 0;
        String str = null;
        Weapon stats = Player2.stats;
        drawRepeatedImage(g, 0, DoomCanvas.viewHeight - 20, DoomCanvas.viewWidth);
        // Layout uses a 128-pixel band centred on centerX.
        int loffset = 33 + (DoomCanvas.centerX - 64);
        // loffset is centerX - 31 and roffset is centerX + 51; with centerX 88 the dividers fall
        // at 57 and 139, each followed by a second line one pixel to the right in another colour.
        int roffset = 115 + (DoomCanvas.centerX - 64);
        g.setColor(-13553359);
        g.drawLine(loffset, DoomCanvas.viewHeight - 20, loffset, DoomCanvas.viewHeight);
        g.drawLine(roffset, DoomCanvas.viewHeight - 20, roffset, DoomCanvas.viewHeight);
        g.setColor(-8354415);
        g.drawLine(loffset + 1, DoomCanvas.viewHeight - 20, loffset + 1, DoomCanvas.viewHeight);
        g.drawLine(roffset + 1, DoomCanvas.viewHeight - 20, roffset + 1, DoomCanvas.viewHeight);
        g.setColor(-1);
        y = DoomCanvas.viewHeight - 10 - 6 + 1;
        x = 2 + (DoomCanvas.centerX - 64);
        int ry = DoomCanvas.viewHeight - 10;
        DoomCanvas.drawRegion(iconImage, 0, 0, 13, 13, 0, x, ry, 6);
        x += 28;
        healthText.setLength(0);
        healthText.append(stats.getHealth());
        DoomCanvas.drawTextTimed(g, healthText, x, y, 24, -1L);
        DoomCanvas.drawRegion(iconImage, 0, 13, 13, 13, 0, x += 5, ry, 6);
        x += 27;
        armorText.setLength(0);
        armorText.append(stats.getArmor());
        DoomCanvas.drawTextTimed(g, armorText, x, y, 24, -1L);
        x += 3;
        int clip = 0;
        int health = stats.getHealth();
        // The face is frame 8 for 500 ms after flashStart, then 4..7 by hitSide while the alert
        // lasts. Otherwise it follows byte 0 against byte 1.
        if (health > 0 && DoomCanvas.now - flashStart < 500L) {
            clip = 8;
        } else if (health > 0 && DoomCanvas.now < alertEnd) {
            if (hitSide == 2) {
                clip = 7;
            } else if (hitSide == 1) {
                clip = 6;
            } else if (hitSide == 3) {
                clip = 5;
            } else {
                clip = 4;
            }
        } else {
            // Integer thresholds: with max health 100, health up to 25 shows frame 3, up to 33
            // frame 2, and up to 50 frame 1. A health of 0 skips both timed frames and lands on
            // frame 3.
            int maxHealth = stats.getMaxHealth();
            if (health <= maxHealth / 4) {
                clip = 3;
            } else if (health <= maxHealth / 3) {
                clip = 2;
            } else if (health <= maxHealth / 2) {
                clip = 1;
            } else {
                clip = 0;
            }
        }
        g.setColor(-13487566);
        g.drawLine(x, DoomCanvas.viewHeight - 20, x, DoomCanvas.viewHeight);
        ++x;
        // Face frames are 20-pixel rows, so frame 8 starts at y 160.
        DoomCanvas.drawRegion(faceImage, 0, clip * 20, 18, 20, 0, x, ry, 6);
        x += 18;
        g.setColor(-8224126);
        g.drawLine(x, DoomCanvas.viewHeight - 20, x, DoomCanvas.viewHeight);
        ++x;
        // The ammo block appears only once a weapon bit is set.
        if (Player2.weaponMask != 0) {
            ammoCountText.setLength(0);
            if (Player2.currentWeapon != 0) {
                ItemSpec wItem = ItemSpec.ITEMS[Player2.currentWeapon];
                // Icon rows are 13 pixels tall; row 3 + type picks the ammo icon, and Player2.ammo
                // is indexed by the same type. Weapon 0 shows row 2 with a dash count instead.
                DoomCanvas.drawRegion(iconImage, 0, (3 + wItem.type) * 13, 13, 13, 0, x, ry, 6);
                ammoCountText.append(Player2.ammo[wItem.type]);
            } else {
                DoomCanvas.drawRegion(iconImage, 0, 26, 13, 13, 0, x, ry, 6);
                ammoCountText.append("--");
            }
            DoomCanvas.drawTextTimed(g, ammoCountText, x += 27, y, 24, -1L);
        }
        // A compass: only the low byte of the facing selects the label (0 east, 128 west, 192 south).
        switch (DoomCanvas.targetAngle & 255) {
            case 0: {
                str = ResourceStrings.modeLabel0;
                break;
            }
            case 128: {
                str = ResourceStrings.modeLabel128;
                break;
            }
            case 192: {
                str = ResourceStrings.modeLabel192;
                break;
            }
            default: {
                str = ResourceStrings.modeLabelOther;
            }
        }
        g.drawImage(badgeImage, DoomCanvas.centerX + 64 - 1, y - 3, 24);
        DoomCanvas.drawText(g, str, DoomCanvas.centerX + 64 - 3, y + 2, 24);
    }

    /**
     * Joins the pattern and either toggleOnText or toggleOffText with a space, then queues the
     * result without flushing, so it is skipped if it equals the newest line.
     */
    public static final void showFormatted(String pattern, boolean positive) {
        String arg = positive ? ResourceStrings.toggleOnText : ResourceStrings.toggleOffText;
        String msg = Template.of("%1 %2").addArgument(pattern).addArgument(arg).toString();
        addMessage(msg);
    }

}
