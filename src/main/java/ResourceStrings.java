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
     * The returned stream is null when no candidate resource exists. The caller owns it and must
     * close it.
     */
    public static InputStream openResource(String resourcePath)
    {
        // Only the file name survives, with its extension replaced, so "/data/level1.bin" is
        // looked up as "level1.str" under the locale folders.
        String resourceFileName = toResourceFileName(resourcePath);
        return openLocalizedResource(resourceFileName);
    }

    public static String getLocale()
    {
        String loc = null;
        // A failing property lookup is treated like an unset one, so the locale falls back to
        // "en".
        try { loc = System.getProperty("microedition.locale"); }
        catch (Exception e) { }
        if (loc == null) 
        { 
            loc = "en";
        }
        // Keeps only the two-letter language code, so "fr-FR" becomes "fr". The property value
        // must have at least two characters or substring throws.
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
        InputStream is = c.getResourceAsStream("/" + locale + "/" + resourceFileName);
        if(is == null) is = c.getResourceAsStream("/" + "en" + "/" + resourceFileName);
        if(is == null) is = c.getResourceAsStream("/" + resourceFileName);
        // Null when all three lookups fail.
        return is;
    }

    public static String readStringAt(InputStream resourceFile, int index)
        throws IOException
    {
        // The stream is read from its current position and left just past the chosen entry. It is
        // not closed here.
        DataInputStream dataInput = new DataInputStream(resourceFile);
        int numStrings = readShort(dataInput);
        // An index at or past the count yields null instead of reading past the table.
        if(numStrings > index)
        {
            // Entries have no offsets, so reaching entry N means reading and discarding the N
            // entries before it.
            for(int skipIndex = 0; skipIndex < index; skipIndex++)
                readUtfString(dataInput);

            return readUtfString(dataInput);
        } else
        {
            return null;
        }
    }

    public static final String[] readStringArray(InputStream resourceFile)
        throws IOException
    {
        DataInputStream dataInput = new DataInputStream(resourceFile);
        // The count is a signed 16-bit value, so a table holds at most 32767 entries. A count of
        // zero gives an empty array.
        String strings[] = new String[readShort(dataInput)];
        for(int i = 0; i < strings.length; i++)
            strings[i] = readUtfString(dataInput);

        return strings;
    }

    public static StringBuffer[] readStringBufferArray(InputStream resourceFile)
        throws IOException
    {
        DataInputStream dataInput = new DataInputStream(resourceFile);
        // Same layout as readStringArray, but each entry comes back as a mutable buffer.
        StringBuffer strings[] = new StringBuffer[readShort(dataInput)];
        for(int i = 0; i < strings.length; i++)
            strings[i] = new StringBuffer(readUtfString(dataInput));

        return strings;
    }

    private static String expandNewlines(String string)
    {
		// Tables store line breaks as '|'. Every '|' becomes '\n', so a literal '|' cannot
		// survive.
		return (string.replace('|', '\n'));
    }

    private static String toResourceFileName(String resourcePath)
    {
        // Takes the text between the last '/' and the last '.', e.g. "a/b/menu.txt" gives
        // "menu.str". With no '/', the name starts at index 0. The path must contain a '.' after
        // its last '/'.
        return resourcePath.substring(resourcePath.lastIndexOf('/') + 1, resourcePath.lastIndexOf('.')) + ".str";
    }

    private static String getString(int stringId)
    {
        // The table is loaded once and cached. The first caller is the initializer of string0.
        if(stringTable == null)
            try
            {
                InputStream resourceFile = openLocalizedResource("base.str");
                stringTable = readStringArray(resourceFile);
                resourceFile.close();
            }
            catch(IOException ex) { }
        // stringId must be below the table's entry count.
        return stringTable[stringId];
    }

    // Little-endian 16-bit value.
    private static short readShort(DataInput dataInput)
        throws IOException
    {
        // Only the low byte is masked, so the high byte keeps its sign, which the short cast
        // preserves. Bytes 0x34 0x12 give 0x1234 (4660), and 0xFF 0xFF give -1.
        int lowByte = dataInput.readByte() & 0xff;
        int highByte = dataInput.readByte();
        return (short)(lowByte | highByte << 8);
    }

    // Length-prefixed string, one byte per character.
    private static String readUtfString(DataInputStream dataInput)
        throws IOException
    {
        int utfLength = readShort(dataInput);
        // One buffer, created on first use, is shared by every call. The String constructor copies
        // the characters out, so reuse does not alter earlier results.
        if(charBuffer == null)
            charBuffer = new char[256];
        if(charBuffer.length < utfLength)
            charBuffer = new char[(utfLength / charBuffer.length + 1) * charBuffer.length];
        for(int i = 0; i < utfLength; i++)
            charBuffer[i] = (char)dataInput.read();

        return new String(charBuffer, 0, utfLength);
    }

    /**
     * Initializers run top to bottom during class initialization. The first getString call loads
     * "base.str", which must hold at least 270 entries or class initialization fails.
     */
    public static String string0 = getString(0);
    public static String string1 = getString(1);
    public static String loadingText = getString(2);
    public static String softKeyLeft = getString(3);
    public static String string4 = getString(4);
    public static String string5 = getString(5);
    public static String string6 = getString(6);
    public static String string7 = getString(7);
    public static String string8 = getString(8);
    public static String string9 = getString(9);
    public static String string10 = getString(10);
    public static String softKeyRightGame = getString(11);
    public static String string12 = getString(12);
    public static String string13 = getString(13);
    public static String string14 = getString(14);
    public static String string15 = getString(15);
    public static String string16 = getString(16);
    public static String string17 = getString(17);
    public static String string18 = getString(18);
    public static String string19 = getString(19);
    public static String string20 = getString(20);
    public static String string21 = getString(21);
    public static String string22 = getString(22);
    public static String string23 = getString(23);
    public static String string24 = getString(24);
    public static String string25 = getString(25);
    public static String softKeyRightAutomap = getString(26);
    public static String string27 = getString(27);
    public static String string28 = getString(28);
    public static String string29 = getString(29);
    public static String string30 = getString(30);
    public static String string31 = getString(31);
    public static String string32 = getString(32);
    public static String string33 = getString(33);
    public static String string34 = getString(34);
    public static String string35 = getString(35);
    public static String string36 = getString(36);
    public static String string37 = getString(37);
    public static String string38 = getString(38);
    public static String string39 = getString(39);
    public static String string40 = getString(40);
    public static String string41 = getString(41);
    public static String string42 = getString(42);
    public static String string43 = getString(43);
    public static String string44 = getString(44);
    public static String string45 = getString(45);
    public static String string46 = getString(46);
    public static String string47 = getString(47);
    public static String string48 = getString(48);
    public static String string49 = getString(49);
    public static String string50 = getString(50);
    public static String string51 = getString(51);
    public static String continuePrompt = getString(52);
    public static String finishPrompt = getString(53);
    public static String rankTitle1 = getString(54);
    public static String rankTitle2 = getString(55);
    public static String string56 = getString(56);
    public static String string57 = getString(57);
    public static String string58 = getString(58);
    public static String string59 = getString(59);
    public static String string60 = getString(60);
    public static String string61 = getString(61);
    public static String string62 = getString(62);
    public static String string63 = getString(63);
    public static String string64 = getString(64);
    public static String string65 = getString(65);
    public static String rankTitle3 = getString(66);
    public static String rankTitle4 = getString(67);
    public static String string68 = getString(68);
    public static String string69 = getString(69);
    public static String string70 = getString(70);
    public static String string71 = getString(71);
    public static String string72 = getString(72);
    public static String string73 = getString(73);
    public static String string74 = getString(74);
    public static String string75 = getString(75);
    public static String string76 = getString(76);
    public static String string77 = getString(77);
    public static String string78 = getString(78);
    public static String pushwallText = getString(79);
    public static String string80 = getString(80);
    public static String string81 = getString(81);
    public static String string82 = getString(82);
    public static String string83 = getString(83);
    public static String string84 = getString(84);
    public static String string85 = getString(85);
    public static String string86 = getString(86);
    public static String pickupFormat = getString(87);
    public static String nothingToUseText = getString(88);
    public static String triggerText = getString(89);
    public static String menuBackLabel = getString(90);
    public static String liftLoadingText = getString(91);
    public static String string92 = getString(92);
    public static String string93 = getString(93);
    public static String string94 = getString(94);
    public static String string95 = getString(95);
    public static String string96 = getString(96);
    public static String string97 = getString(97);
    public static String string98 = getString(98);
    public static String string99 = getString(99);
    public static String string100 = getString(100);
    public static String string101 = getString(101);
    public static String string102 = getString(102);
    public static String string103 = getString(103);
    public static String string104 = getString(104);
    public static String string105 = getString(105);
    public static String string106 = getString(106);
    public static String string107 = getString(107);
    public static String string108 = getString(108);
    public static String string109 = getString(109);
    public static String string110 = getString(110);
    public static String string111 = getString(111);
    public static String string112 = getString(112);
    public static String string113 = getString(113);
    public static String string114 = getString(114);
    public static String string115 = getString(115);
    public static String guardLoadingText = getString(116);
    public static String string117 = getString(117);
    public static String string118 = getString(118);
    public static String string119 = getString(119);
    public static String string120 = getString(120);
    public static String codeAcceptedText = getString(121);
    public static String codeRejectedText = getString(122);
    public static String toggleOnText = getString(123);
    public static String toggleOffText = getString(124);
    public static String string125 = getString(125);
    public static String string126 = getString(126);
    public static String string127 = getString(127);
    public static String string128 = getString(128);
    public static String string129 = getString(129);
    public static String string130 = getString(130);
    public static String string131 = getString(131);
    public static String string132 = getString(132);
    public static String string133 = getString(133);
    public static String string134 = getString(134);
    public static String string135 = getString(135);
    public static String string136 = getString(136);
    public static String string137 = getString(137);
    public static String string138 = getString(138);
    public static String string139 = getString(139);
    public static String string140 = getString(140);
    public static String string141 = getString(141);
    public static String string142 = getString(142);
    public static String string143 = getString(143);
    public static String string144 = getString(144);
    public static String string145 = getString(145);
    public static String string146 = getString(146);
    public static String string147 = getString(147);
    public static String string148 = getString(148);
    public static String string149 = getString(149);
    public static String string150 = getString(150);
    public static String string151 = getString(151);
    public static String string152 = getString(152);
    public static String string153 = getString(153);
    public static String string154 = getString(154);
    public static String string155 = getString(155);
    public static String string156 = getString(156);
    public static String string157 = getString(157);
    public static String string158 = getString(158);
    public static String string159 = getString(159);
    public static String string160 = getString(160);
    public static String string161 = getString(161);
    public static String string162 = getString(162);
    public static String string163 = getString(163);
    public static String string164 = getString(164);
    public static String string165 = getString(165);
    public static String string166 = getString(166);
    public static String string167 = getString(167);
    public static String string168 = getString(168);
    public static String string169 = getString(169);
    public static String string170 = getString(170);
    public static String string171 = getString(171);
    public static String string172 = getString(172);
    public static String string173 = getString(173);
    public static String string174 = getString(174);
    public static String string175 = getString(175);
    public static String string176 = getString(176);
    public static String string177 = getString(177);
    public static String string178 = getString(178);
    public static String string179 = getString(179);
    public static String string180 = getString(180);
    public static String string181 = getString(181);
    public static String string182 = getString(182);
    public static String string183 = getString(183);
    public static String string184 = getString(184);
    public static String string185 = getString(185);
    public static String string186 = getString(186);
    public static String string187 = getString(187);
    public static String string188 = getString(188);
    public static String string189 = getString(189);
    public static String string190 = getString(190);
    public static String string191 = getString(191);
    public static String string192 = getString(192);
    public static String string193 = getString(193);
    public static String string194 = getString(194);
    public static String string195 = getString(195);
    public static String string196 = getString(196);
    public static String string197 = getString(197);
    public static String string198 = getString(198);
    public static String string199 = getString(199);
    public static String string200 = getString(200);
    public static String string201 = getString(201);
    public static String string202 = getString(202);
    public static String string203 = getString(203);
    public static String string204 = getString(204);
    public static String string205 = getString(205);
    public static String string206 = getString(206);
    public static String string207 = getString(207);
    public static String string208 = getString(208);
    public static String string209 = getString(209);
    public static String string210 = getString(210);
    public static String string211 = getString(211);
    public static String string212 = getString(212);
    public static String string213 = getString(213);
    public static String string214 = getString(214);
    public static String string215 = getString(215);
    public static String string216 = getString(216);
    public static String string217 = getString(217);
    public static String string218 = getString(218);
    public static String string219 = getString(219);
    public static String string220 = getString(220);
    public static String string221 = getString(221);
    public static String string222 = getString(222);
    public static String string223 = getString(223);
    public static String string224 = getString(224);
    public static String string225 = getString(225);
    public static String string226 = getString(226);
    public static String string227 = getString(227);
    public static String string228 = getString(228);
    public static String string229 = getString(229);
    public static String string230 = getString(230);
    public static String string231 = getString(231);
    public static String string232 = getString(232);
    public static String string233 = getString(233);
    public static String string234 = getString(234);
    public static String string235 = getString(235);
    public static String string236 = getString(236);
    public static String string237 = getString(237);
    public static String string238 = getString(238);
    public static String string239 = getString(239);
    public static String string240 = getString(240);
    public static String modeLabel0 = getString(241);
    public static String modeLabel128 = getString(242);
    public static String string243 = getString(243);
    public static String modeLabel192 = getString(244);
    public static String modeLabelOther = getString(245);
    public static String playerNameText = getString(246);
    public static String string247 = getString(247);
    public static String string248 = getString(248);
    /**
     * Entries 249 to 264 are the only ones whose '|' characters are turned into line breaks.
     */
    public static String introText1 = expandNewlines(getString(249));
    public static String introText2 = expandNewlines(getString(250));
    public static String introText3 = expandNewlines(getString(251));
    public static String endingFormat = expandNewlines(getString(252));
    public static String endingText1 = expandNewlines(getString(253));
    public static String endingText2 = expandNewlines(getString(254));
    public static String string255 = expandNewlines(getString(255));
    public static String endingText3 = expandNewlines(getString(256));
    public static String endingText4 = expandNewlines(getString(257));
    public static String credits = expandNewlines(getString(258));
    public static String string259 = expandNewlines(getString(259));
    public static String string260 = expandNewlines(getString(260));
    public static String string261 = expandNewlines(getString(261));
    public static String string262 = expandNewlines(getString(262));
    public static String string263 = expandNewlines(getString(263));
    public static String string264 = expandNewlines(getString(264));
    public static String string265 = getString(265);
    public static String string266 = getString(266);
    public static String string267 = getString(267);
    public static String string268 = getString(268);
    public static String string269 = getString(269);
    /**
     * These two fields must keep having no initializer. Static initializers run in textual order,
     * so an explicit "= null" here would run after the string fields and discard the loaded table
     * and buffer.
     */
    private static String[] stringTable;
    private static char charBuffer[];
}
