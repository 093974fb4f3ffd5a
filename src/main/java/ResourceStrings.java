/*
 * Finds a .str resource by trying the device locale's folder and then fallbacks, and parses its
 * string table into strings, arrays or buffers. Class initialization drives the main path: the
 * first field initializer calls getString, which opens and reads "base.str" once into stringTable,
 * and each later initializer indexes that cached array in declaration order. Sixteen of the fields
 * also have '|' turned into newlines. readUtfString shares one char buffer across all reads. Each
 * read method consumes bytes from the stream's current position, so callers pass a stream
 * positioned at a table's count.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads string tables from ".str" resources. Each table is a little-endian 16-bit count followed
 * by that many entries. Each entry is a little-endian 16-bit length and then one byte per
 * character. The fields below are filled from "base.str" when the class is initialized.
 */
public class ResourceStrings
{

    /**
     * Reduces the path to its bare file name with a ".str" extension and opens that through the
     * locale fallback, returning null when no candidate exists.
     */
    public static InputStream openResource(String resourcePath)
    {
        String resourceFileName = toResourceFileName(resourcePath);
        return openLocalizedResource(resourceFileName);
    }

    /**
     * Returns the first two characters of the MIDP "microedition.locale" property, or "en" when
     * the property is absent or reading it throws; "fr-FR" gives "fr". A value shorter than two
     * characters makes substring throw.
     */
    public static String getLocale()
    {
        String loc = null;
        // System.getProperty can throw a SecurityException, which is swallowed so the "en" default
        // applies.
        try { loc = System.getProperty("microedition.locale"); }
        catch (Exception e) { }
        if (loc == null) 
        { 
            loc = "en";
        }
        loc = loc.substring(0, 2);
        return loc;
    }

    // Looks in the locale folder first, then in "en", then in the root.
    public static InputStream openLocalizedResource(String resourceFileName)
    {
        String locale = getLocale();
        // This class only serves as a handle for getResourceAsStream (String's class would search
        // only the JDK's own module on newer hosts). The leading "/" makes every path absolute.
        Class c = ResourceStrings.class;
        // With locale "de" and "base.str" the three probes are "/de/base.str", "/en/base.str" and
        // "/base.str". When the locale is already "en" the second probe repeats the first. The
        // result is null if all three fail.
        InputStream is = c.getResourceAsStream("/" + locale + "/" + resourceFileName);
        if(is == null) is = c.getResourceAsStream("/" + "en" + "/" + resourceFileName);
        if(is == null) is = c.getResourceAsStream("/" + resourceFileName);
        return is;
    }

    /**
     * Returns the entry at index in the table that starts at the stream's current position, or
     * null when index is not below the count. A negative index skips nothing and returns entry 0.
     * The stream is left open and positioned just after the returned entry.
     */
    public static String readStringAt(InputStream resourceFile, int index)
        throws IOException
    {
        // The wrapper is not closed here, so the caller keeps ownership of the underlying stream.
        DataInputStream dataInput = new DataInputStream(resourceFile);
        int numStrings = readShort(dataInput);
        if(numStrings > index)
        {
            // Earlier entries are read in full only to advance the stream, so the cost grows with
            // index, and each one may still grow the shared char buffer.
            for(int skipIndex = 0; skipIndex < index; skipIndex++)
                readUtfString(dataInput);

            return readUtfString(dataInput);
        } else
        {
            return null;
        }
    }

    /**
     * Reads the whole table into an array whose length is the stored count; a count read as
     * negative makes the allocation throw NegativeArraySizeException.
     */
    public static final String[] readStringArray(InputStream resourceFile)
        throws IOException
    {
        DataInputStream dataInput = new DataInputStream(resourceFile);
        String strings[] = new String[readShort(dataInput)];
        for(int i = 0; i < strings.length; i++)
            strings[i] = readUtfString(dataInput);

        return strings;
    }

    /**
     * Same parse as readStringArray, but each entry is wrapped in its own StringBuffer so callers
     * can edit entries in place.
     */
    public static StringBuffer[] readStringBufferArray(InputStream resourceFile)
        throws IOException
    {
        DataInputStream dataInput = new DataInputStream(resourceFile);
        StringBuffer strings[] = new StringBuffer[readShort(dataInput)];
        for(int i = 0; i < strings.length; i++)
            strings[i] = new StringBuffer(readUtfString(dataInput));

        return strings;
    }

    /**
     * Turns every '|' into a line break, so a stored "A|B" becomes "A" and "B" on two lines.
     */
    private static String expandNewlines(String string)
    {
		return (string.replace('|', '\n'));
    }

    private static String toResourceFileName(String resourcePath)
    {
        // Takes the text between the last '/' and the last '.': "/maps/level3.bsp" becomes
        // "level3.str", and a path with no '/' starts at index 0. With no '.' at all, or with the
        // only '.' before the last '/', substring throws.
        return resourcePath.substring(resourcePath.lastIndexOf('/') + 1, resourcePath.lastIndexOf('.')) + ".str";
    }

    private static String getString(int stringId)
    {
        // The table is loaded once and cached. The first caller is the initializer of damageFormat.
        if(stringTable == null)
            try
            {
                // Goes through the locale fallback, so a base.str in the locale folder is read
                // instead of the one in "en" or the root.
                InputStream resourceFile = openLocalizedResource("base.str");
                stringTable = readStringArray(resourceFile);
                resourceFile.close();
            }
            catch(IOException ex) { }
        // If loading fails with an IOException, stringTable stays null and this access throws
        // NullPointerException. A resource that is not found also ends in NullPointerException,
        // because the null stream is read and that is not an IOException. Since the callers are
        // static initializers, either error surfaces as ExceptionInInitializerError. An id beyond
        // the table throws ArrayIndexOutOfBoundsException.
        return stringTable[stringId];
    }

    // Little-endian 16-bit value.
    private static short readShort(DataInput dataInput)
        throws IOException
    {
        // The low byte is masked to 0..255 while the high byte keeps its sign, and the cast keeps
        // 16 bits. Bytes 0x34 0x12 give 0x1234 = 4660, bytes 0xFF 0x7F give 32767 and bytes 0x00
        // 0x80 give -32768, so counts and lengths range from -32768 to 32767.
        int lowByte = dataInput.readByte() & 0xff;
        int highByte = dataInput.readByte();
        return (short)(lowByte | highByte << 8);
    }

    // Length-prefixed string, one byte per character.
    private static String readUtfString(DataInputStream dataInput)
        throws IOException
    {
        int utfLength = readShort(dataInput);
        if(charBuffer == null)
            charBuffer = new char[256];
        // Grows the shared buffer to a multiple of its current size above the need: with 256
        // chars, a length of 300 gives (1 + 1) * 256 = 512, and a length of 512 gives (2 + 1) *
        // 256 = 768. A negative length never grows it and makes the String constructor throw.
        if(charBuffer.length < utfLength)
            charBuffer = new char[(utfLength / charBuffer.length + 1) * charBuffer.length];
        for(int i = 0; i < utfLength; i++)
            charBuffer[i] = (char)dataInput.read();

        // The String constructor copies the chars, so later reads that overwrite charBuffer do not
        // change strings already returned.
        return new String(charBuffer, 0, utfLength);
    }

    /**
     * Static initializers run in textual order, so this first one triggers the single load of
     * base.str, and each later field takes the entry whose index it names. The indexes follow the
     * table's entry order, so inserting an entry into base.str shifts every field after it.
     */
    public static String damageFormat = getString(0);
    public static String monsterAttackFormat = getString(1);
    public static String loadingText = getString(2);
    public static String softKeyLeft = getString(3);
    public static String monsterMissedText = getString(4);
    public static String howlFormat = getString(5);
    public static String reviveFailedText = getString(6);
    public static String reviveFormat = getString(7);
    public static String playerFiresFormat = getString(8);
    public static String playerFiresAmmoFormat = getString(9);
    public static String cantCaptureText = getString(10);
    public static String softKeyRightGame = getString(11);
    public static String nothingToCaptureText = getString(12);
    public static String captureResistFormat = getString(13);
    public static String criticalDamageFormat = getString(14);
    public static String criticalKillFormat = getString(15);
    public static String killFormat = getString(16);
    public static String powerLossFormat = getString(17);
    public static String destroyedFormat = getString(18);
    public static String ammoOutText = getString(19);
    public static String ammoOneShotText = getString(20);
    public static String ammoTwoShotsText = getString(21);
    public static String ammoThreeShotsText = getString(22);
    public static String playerMissedText = getString(23);
    public static String noEffectText = getString(24);
    public static String notEnoughAmmoText = getString(25);
    public static String softKeyRightAutomap = getString(26);
    public static String criticalHitText = getString(27);
    public static String shieldBrokeText = getString(28);
    public static String shieldHitFormat = getString(29);
    public static String healthLowText = getString(30);
    public static String nearDeathText = getString(31);
    public static String armorGoneText = getString(32);
    public static String hazardClearedText = getString(33);
    public static String planksSmashedText = getString(34);
    public static String crateExplodesText = getString(35);
    public static String ammoFullText = getString(36);
    public static String armorFullText = getString(37);
    public static String creditsFullText = getString(38);
    public static String healthFullText = getString(39);
    public static String pickedUpFormat = getString(40);
    public static String noRoomFormat = getString(41);
    public static String axeInfoText = getString(42);
    public static String bigCannonInfoText = getString(43);
    public static String twinShotgunInfoText = getString(44);
    public static String extinguisherInfoText = getString(45);
    public static String launcherInfoText = getString(46);
    public static String pulseRifleInfoText = getString(47);
    public static String chaingunInfoText = getString(48);
    public static String plasmaGunInfoText = getString(49);
    public static String fireBurnsText = getString(50);
    public static String acidBurnsText = getString(51);
    public static String continuePrompt = getString(52);
    public static String finishPrompt = getString(53);
    public static String rankTitle1 = getString(54);
    public static String rankTitle2 = getString(55);
    public static String introLevelLabel = getString(56);
    public static String junctionLevelLabel = getString(57);
    public static String reactorLevelLabel = getString(58);
    public static String level01Label = getString(59);
    public static String level02Label = getString(60);
    public static String level03Label = getString(61);
    public static String level04Label = getString(62);
    public static String level05Label = getString(63);
    public static String level06Label = getString(64);
    public static String level07Label = getString(65);
    public static String rankTitle3 = getString(66);
    public static String rankTitle4 = getString(67);
    public static String armorGainFormat = getString(68);
    public static String healthGainFormat = getString(69);
    public static String accuracyGainFormat = getString(70);
    public static String agilityGainFormat = getString(71);
    public static String maxArmorGainFormat = getString(72);
    public static String defenseGainFormat = getString(73);
    public static String maxHealthGainFormat = getString(74);
    public static String strengthGainFormat = getString(75);
    public static String newLevelFormat = getString(76);
    public static String healthRestoredText = getString(77);
    public static String levelUpTitle = getString(78);
    public static String pushwallText = getString(79);
    public static String needArmorText = getString(80);
    public static String needCreditsText = getString(81);
    public static String needHealthText = getString(82);
    public static String needXpText = getString(83);
    public static String xpGainFormat = getString(84);
    public static String furyStartText = getString(85);
    public static String furyFadesText = getString(86);
    public static String pickupFormat = getString(87);
    public static String nothingToUseText = getString(88);
    public static String triggerText = getString(89);
    public static String menuBackLabel = getString(90);
    public static String liftLoadingText = getString(91);
    public static String aiFrozenText = getString(92);
    public static String aiRunningText = getString(93);
    public static String allGearGivenText = getString(94);
    public static String ammoGivenText = getString(95);
    public static String godModeOffText = getString(96);
    public static String godModeOnText = getString(97);
    public static String statsMaxedText = getString(98);
    public static String cheatLevelFormat = getString(99);
    public static String stealthOffText = getString(100);
    public static String stealthOnText = getString(101);
    public static String instantMoveText = getString(102);
    public static String moveFramesFormat = getString(103);
    public static String debugOverlayText = getString(104);
    public static String simpleRenderText = getString(105);
    public static String noClippingText = getString(106);
    public static String hideWallsText = getString(107);
    public static String hideThingsText = getString(108);
    public static String noRenderingText = getString(109);
    public static String frameTimesText = getString(110);
    public static String weaponsAndAmmoText = getString(111);
    public static String errorAlertTitle = getString(112);
    public static String backLabel = getString(113);
    public static String continueLabel = getString(114);
    public static String gameLoadedText = getString(115);
    public static String guardLoadingText = getString(116);
    public static String logLabel = getString(117);
    public static String offLabel = getString(118);
    public static String onLabel = getString(119);
    public static String gameSavedText = getString(120);
    public static String codeAcceptedText = getString(121);
    public static String codeRejectedText = getString(122);
    public static String toggleOnText = getString(123);
    public static String toggleOffText = getString(124);
    public static String ammoSectionLabel = getString(125);
    public static String carriedSectionLabel = getString(126);
    public static String weaponsSectionLabel = getString(127);
    public static String itemsSectionLabel = getString(128);
    public static String trainingSectionLabel = getString(129);
    public static String allItemsSectionLabel = getString(130);
    public static String gameStatsSectionLabel = getString(131);
    public static String playerStatsSectionLabel = getString(132);
    public static String allKillsSectionLabel = getString(133);
    public static String levelStatsSectionLabel = getString(134);
    public static String cancelLabel = getString(135);
    public static String levelCompleteLabel = getString(136);
    public static String noLabel = getString(137);
    public static String yesLabel = getString(138);
    public static String exitLabel = getString(139);
    public static String backToHubLabel = getString(140);
    public static String aboutLabel = getString(141);
    public static String inventoryLabel = getString(142);
    public static String loadGameLabel = getString(143);
    public static String loadSaveLabel = getString(144);
    public static String quitLabel = getString(145);
    public static String automapLabel = getString(146);
    public static String newGameLabel = getString(147);
    public static String optionsLabel = getString(148);
    public static String pressFireLabel = getString(149);
    public static String toGoOnLabel = getString(150);
    public static String quitToTitleLabel = getString(151);
    public static String resumeLabel = getString(152);
    public static String retryLevelLabel = getString(153);
    public static String saveGameLabel = getString(154);
    public static String justQuitLabel = getString(155);
    public static String soundLabel = getString(156);
    public static String playLabel = getString(157);
    public static String statsLabel = getString(158);
    public static String accuracyStatLabel = getString(159);
    public static String defenseStatLabel = getString(160);
    public static String armorStatLabel = getString(161);
    public static String creditsStatLabel = getString(162);
    public static String deathsStatLabel = getString(163);
    public static String strengthStatLabel = getString(164);
    public static String healthStatLabel = getString(165);
    public static String levelStatLabel = getString(166);
    public static String itemsStatLabel = getString(167);
    public static String movesStatLabel = getString(168);
    public static String noneStatLabel = getString(169);
    public static String killsStatLabel = getString(170);
    public static String agilityStatLabel = getString(171);
    public static String timeStatLabel = getString(172);
    public static String xpStatLabel = getString(173);
    public static String secretsStatLabel = getString(174);
    public static String shellsLabel = getString(175);
    public static String rocketsLabel = getString(176);
    public static String fuelLabel = getString(177);
    public static String cellsLabel = getString(178);
    public static String bulletsLabel = getString(179);
    public static String furyTonicLabel = getString(180);
    public static String largeStimLabel = getString(181);
    public static String smallStimLabel = getString(182);
    public static String megaChargeLabel = getString(183);
    public static String accuracyTrainingLabel = getString(184);
    public static String defenseTrainingLabel = getString(185);
    public static String strengthTrainingLabel = getString(186);
    public static String agilityTrainingLabel = getString(187);
    public static String vibrationLabel = getString(188);
    public static String eraseSavePromptText = getString(189);
    public static String quitGamePromptText = getString(190);
    public static String hubWarningText1 = getString(191);
    public static String hubWarningText2 = getString(192);
    public static String hubWarningText3 = getString(193);
    public static String hubWarningText4 = getString(194);
    public static String hubWarningText5 = getString(195);
    public static String quitGameLabel = getString(196);
    public static String quitToTitlePromptText = getString(197);
    public static String loadGamePromptText = getString(198);
    public static String newGamePromptText = getString(199);
    public static String soundPromptText = getString(200);
    public static String carriedCreditsLabel = getString(201);
    public static String goldKeyLabel = getString(202);
    public static String redKeyLabel = getString(203);
    public static String greenKeyLabel = getString(204);
    public static String blueKeyLabel = getString(205);
    public static String useItemFormat = getString(206);
    public static String useBothFullText1 = getString(207);
    public static String useBothFullText2 = getString(208);
    public static String useHealthFullText = getString(209);
    public static String midpProfileText = getString(210);
    public static String logHeaderFormat = getString(211);
    public static String youAreDeadLabel = getString(212);
    public static String noSavedGameText = getString(213);
    public static String buyItemFormat = getString(214);
    public static String needCreditsText1 = getString(215);
    public static String needCreditsText2 = getString(216);
    public static String cantCarryText1 = getString(217);
    public static String cantCarryText2 = getString(218);
    public static String shopPromptText1 = getString(219);
    public static String shopPromptText2 = getString(220);
    public static String shopPromptText3 = getString(221);
    public static String warningTitle = getString(222);
    public static String loadTitle = getString(223);
    public static String quitTitle = getString(224);
    public static String gameOverTitle = getString(225);
    public static String debugTitle = getString(226);
    public static String cheatsTitle = getString(227);
    public static String toolsTitle = getString(228);
    public static String renderTitle = getString(229);
    public static String levelsTitle = getString(230);
    public static String memoryTitle = getString(231);
    public static String gameMenuTitle = getString(232);
    public static String aboutTitle = getString(233);
    public static String useItemTitle = getString(234);
    public static String cantUseTitle = getString(235);
    public static String buyTitle = getString(236);
    public static String shopCreditsFormat = getString(237);
    public static String tooFewCreditsTitle = getString(238);
    public static String carryFullTitle = getString(239);
    public static String shopTitle = getString(240);
    public static String modeLabel0 = getString(241);
    public static String modeLabel128 = getString(242);
    public static String currentOfMaxFormat = getString(243);
    public static String modeLabel192 = getString(244);
    public static String modeLabelOther = getString(245);
    public static String playerNameText = getString(246);
    public static String string247 = getString(247);
    public static String string248 = getString(248);
    /**
     * This field and the fifteen after it pass their entry through expandNewlines, so a stored '|'
     * separates lines. The fields from aboutVersionText on keep '|' as stored.
     */
    public static String introText1 = expandNewlines(getString(249));
    public static String introText2 = expandNewlines(getString(250));
    public static String introText3 = expandNewlines(getString(251));
    public static String endingFormat = expandNewlines(getString(252));
    public static String endingText1 = expandNewlines(getString(253));
    public static String endingText2 = expandNewlines(getString(254));
    public static String errorAlertFormat = expandNewlines(getString(255));
    public static String endingText3 = expandNewlines(getString(256));
    public static String endingText4 = expandNewlines(getString(257));
    public static String credits = expandNewlines(getString(258));
    public static String debugMenuLabels = expandNewlines(getString(259));
    public static String toolsMenuLabels = expandNewlines(getString(260));
    public static String levelSelectLabels = expandNewlines(getString(261));
    public static String memoryMenuLabels = expandNewlines(getString(262));
    public static String cheatsMenuLabels = expandNewlines(getString(263));
    public static String renderMenuFormat = expandNewlines(getString(264));
    public static String aboutVersionText = getString(265);
    public static String aboutMadeByText = getString(266);
    public static String aboutGameText = getString(267);
    public static String aboutPlatformText = getString(268);
    public static String aboutKeysText = getString(269);
    /**
     * Declared with no initializer, so class initialization leaves in place the table that
     * getString stored while the field initializers above ran. An initializer here would run after
     * all of them and reset the cache.
     */
    private static String[] stringTable;
    /**
     * For the same reason as stringTable, the buffer created lazily in readUtfString during the
     * field initializers survives class initialization. It only ever grows.
     */
    private static char charBuffer[];
}
