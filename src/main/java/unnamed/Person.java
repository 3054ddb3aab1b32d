/*
 * Bundles four roles in one class, chosen by which constructor is used. It is a bitmap font that
 * reads a glyph atlas and per-glyph metrics from a resource and draws strings with stacked
 * accents. It is a person record holding a name and birth date, whose age, zodiac index and four
 * compatibility scores against another record are computed on first request and cached in fields
 * preset to -1. It is also a sprite set, whose load() rebuilds each frame's image as a PNG in a
 * scratch buffer and whose drawFrame() draws frames by index, and it is each of those frame
 * records. While loading, matchScore serves as the PNG write cursor and data as the byte buffer.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Person {

    // ---- Global data ----
    public String name;
    /** In the person role: the birth date's day of the month and its 1-based month. */
    public byte dayOfMonth;
    public byte monthOfYear;
    /**
     * Full birth year; getAge subtracts it from the current year and dayOfYear counts days from
     * 1900 with it.
     */
    public short year;
    /**
     * Cached age in years, -1 until getAge runs; once set it is returned as is and never
     * recomputed.
     */
    byte age;
    /**
     * Decides which of two records supplies the row of compatTable: 2 puts this record first, 1
     * puts the other first; -1 until getZodiacScore sets it from lineHeight.
     */
    private int order;
    /**
     * Cached zodiac index from findSign, -1 until first asked; it indexes both compatTable and
     * App.zodiacLines.
     */
    int sign;
    /**
     * Each score field is -1 until its getter runs and is then kept with its percent text,
     * whichever other record later calls pass.
     */
    public int nameScore;
    private String nameScoreText;
    public int zodiacScore;
    private String zodiacText;
    public int birthScore;
    private String birthText;
    public int matchScore;
    private String matchText;

    // ---- Font data ----
    private Image image;
    /**
     * Shared byte buffer whose meaning depends on the role: six metric bytes per glyph in a font,
     * thirteen bytes compared by getMatchScore in a person record, and the PNG assembly buffer
     * while load runs, after which it is set to null.
     */
    public byte[] data;
    /**
     * Maps a character code 0..255 to the offset of its six-byte record in data, or -1 when the
     * font has no such glyph.
     */
    private short[] charIndex;

    /**
     * In a font, the tallest glyph height, used for vertical anchoring. In a person record, it is
     * the key looked up in App.avatarSprites and the switch for zodiac order (below 200 puts this
     * record first). When it is -1, drawResult leaves out the bar.
     */
    public int lineHeight;

    // ---- Static lookup tables ----
    private static byte[][] compatTable;   // 12×12 zodiac compatibility %
    private static int[] monthLimits;      // 13 cumulative day thresholds
    private static byte[] monthSigns;      // 13 sign indices
    private static int[] daysInMonth;      // [31,28,31,30,31,30,31,31,30,31,30,31]
    private static int[] sinTable;         // sine quarter-wave, 91 entries scaled to 65536

    static {
        // Rows are indexed by the sign of the record taken first, columns by the other's sign;
        // getZodiacScore returns the cell unchanged as a percent.
        compatTable = new byte[][]{
            {0x32, 0x28, 0x3c, 0x28, 0x64, 0x14, 0x32, 0x28, 0x50, 0x28, 0x3c, 0x14},
            {0x28, 0x32, 0x14, 0x3c, 0x14, 0x50, 0x28, 0x32, 0x14, 0x64, 0x14, 0x3c},
            {0x3c, 0x14, 0x32, 0x28, 0x50, 0x14, 0x64, 0x28, 0x32, 0x28, 0x64, 0x14},
            {0x14, 0x50, 0x28, 0x32, 0x14, 0x3c, 0x28, 0x64, 0x28, 0x32, 0x14, 0x50},
            {0x3c, 0x14, 0x3c, 0x14, 0x32, 0x28, 0x3c, 0x28, 0x64, 0x28, 0x32, 0x14},
            {0x32, 0x28, 0x64, 0x14, 0x50, 0x14, 0x32, 0x28, 0x3c, 0x28, 0x64, 0x28},
            {0x28, 0x32, 0x28, 0x50, 0x28, 0x3c, 0x28, 0x32, 0x14, 0x3c, 0x14, 0x64},
            {0x3c, 0x14, 0x32, 0x14, 0x50, 0x14, 0x3c, 0x14, 0x32, 0x14, 0x50, 0x14},
            {0x28, 0x50, 0x14, 0x32, 0x14, 0x64, 0x28, 0x3c, 0x14, 0x32, 0x14, 0x3c},
            {0x3c, 0x14, 0x3c, 0x14, 0x32, 0x28, 0x50, 0x14, 0x50, 0x14, 0x32, 0x14},
            {0x28, 0x50, 0x14, 0x64, 0x14, 0x32, 0x28, 0x50, 0x14, 0x3c, 0x14, 0x32},
            {0x14, 0x3c, 0x14, 0x50, 0x14, 0x28, 0x64, 0x14, 0x3c, 0x14, 0x32, 0x32}
        };
        // findSign returns monthSigns[i] for the first i whose limit is at least the zero-based
        // day of the year.
        monthLimits = new int[]{0x14, 0x31, 0x50, 0x6e, 0x8d, 0xac, 0xcc, 0xeb, 0x10a, 0x129, 0x148, 0x163, 0x16e};
        monthSigns = new byte[]{(byte)0x09, (byte)0x0a, (byte)0x0b, (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, (byte)0x09};
        daysInMonth = new int[]{0x1f, 0x1c, 0x1f, 0x1e, 0x1f, 0x1e, 0x1f, 0x1f, 0x1e, 0x1f, 0x1e, 0x1f};
        // Index is the angle in whole degrees 0..90; sin folds the other quadrants onto it.
        sinTable = new int[]{
            0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854,
            16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
            32768, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525,
            46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
            56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997,
            63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526,
            65536
        };
    }

    // =====================================================================
    // === Font header parsing constructor ===
    // =====================================================================

    public Person(String resourceName) {
        // Any failure ends the constructor early, leaving whatever fields were set by then.
        try {
            // Resource layout: one ignored byte, a four-byte PNG length and the PNG atlas, then a
            // byte holding the glyph count minus one, then seven bytes per glyph: code, source x,
            // source y, width, height, y offset and advance.
            DataInputStream din = new DataInputStream(
                    getClass().getResourceAsStream(resourceName));

            // Skip one header byte
            din.readByte();

            // Read PNG size
            int pngSize = din.readInt();

            // Read PNG data and decode
            byte[] pngData = new byte[pngSize];
            GameLoop.readFully(din, pngData, 0, pngSize);
            image = Image.createImage(pngData, 0, pngSize);


            // Read number of characters
            int numChars = (din.readByte() & 0xff) + 1;

            // Record at offset i*6 is [source x, source y, width, height, y offset, advance]; the
            // glyph's code is kept only in charIndex.
            data = new byte[numChars * 6]; // 6 bytes per char

            // Filled with -1 first so codes absent from the file read as missing rather than
            // pointing at the first record.
            charIndex = new short[256];
            for (int i = 0; i < 256; i++) {
                charIndex[i] = -1;
            }

            lineHeight = 0;

            for (int i = 0; i < numChars; i++) {
                int pos = i * 6;
                int ch = din.readByte() & 0xff;

                data[pos] = din.readByte();      // source x
                data[pos + 1] = din.readByte();  // source y
                data[pos + 2] = din.readByte();  // width
                data[pos + 3] = din.readByte();  // height

                // Heights compare as signed bytes; the largest becomes lineHeight for vertical
                // centring.
                if (data[pos + 3] > lineHeight) {
                    lineHeight = data[pos + 3];
                }

                data[pos + 4] = din.readByte();  // y offset
                data[pos + 5] = din.readByte();  // advance

                // A code that appears twice in the file keeps its last record.
                charIndex[ch] = (short) pos;
            }

            din.close();
        } catch (Exception e) {
            // silently fail
        }
    }

    /**
     * Horizontal pen movement for one character. The five accent codes return 0 because drawString
     * places them over the next glyph instead of advancing, and unknown codes also return 0.
     */
    public final int advance(char ch) {
        if (ch == 180 || ch == 168 || ch == 96 || ch == 126 || ch == 94) {
            return 0;
        }
        short idx = charIndex[ch & 0xff];
        if (idx != -1) {
            return data[idx + 5];
        }
        return 0;
    }

    /**
     * Same lookup as advance but returns the glyph's pixel width, which can differ from its
     * advance.
     */
    public final int glyphWidth(char ch) {
        if (ch == 180 || ch == 168 || ch == 96 || ch == 126 || ch == 94) {
            return 0;
        }
        short idx = charIndex[ch & 0xff];
        if (idx != -1) {
            return data[idx + 2];
        }
        return 0;
    }

    /**
     * Sums advances under the same rules as drawString, so the result is the distance the pen
     * moves. For example, glyphs with advances 6 and 7 plus one accent give 13.
     */
    public final int textWidth(String s) {
        int w = 0;
        int len = s.length();
        int pos = 0;
        while (len != 0) {
            int ch = s.charAt(pos) & 0xff;
            if (ch != 180 && ch != 168 && ch != 96 && ch != 126 && ch != 94) {
                short idx = charIndex[ch];
                if (idx != -1) {
                    w += data[idx + 5];
                }
            }
            pos++;
            len--;
        }
        return w;
    }

    /**
     * Clips to the glyph's cell at (x, y + y offset) and draws the whole atlas shifted so the
     * glyph's source rectangle lands in that cell, then restores the caller's clip.
     */
    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        short idx = charIndex[ch];
        if (idx == -1) {
            return;
        }

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        g.clipRect(x, y + data[idx + 4], data[idx + 2], data[idx + 3]);
        // Source x is masked to 0..255 so it reads as unsigned.
        g.drawImage(image, x - (data[idx] & 0xff), y + data[idx + 4] - data[idx + 1], 0);

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Shifts the origin by the anchor before drawing: the low four bits move x left by that many
     * half widths, so 1 centres and 2 right-aligns. With a text width of 40 and anchor 2, x moves
     * back by 40.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Offset of an accent waiting for the next glyph, or -1 when none is pending.
        int idx = -1;

        if ((anchor & 0xf) != 0) {
            x -= (textWidth(s) >> 1) * (anchor & 0xf);
        }

        // Without bit 0x40, the high nibble moves y up by that many half line heights. With that
        // bit set, y moves up by the height of 'H' minus one instead.
        if ((anchor & 0xf0) != 0) {
            if ((anchor & 0x40) == 0) {
                y -= (lineHeight >> 1) * ((anchor >> 4) & 0xf);
            } else {
                short tmp = charIndex['H'];
                int h_char = tmp != -1 ? data[tmp + 3] : 0;
                y -= h_char - 1;
            }
        }

        // The caller's clip is saved so each glyph can restart from it, since clipRect only
        // narrows the current clip.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        int len = s.length();
        int pos = 0;
        while (len != 0) {
            char ch = s.charAt(pos);
            if (ch != 180 && ch != 168 && ch != 96 && ch != 126 && ch != 94) {
                short idx2 = charIndex[ch & 0xff];
                if (idx2 != -1) {
                    // The clip is reset before clipRect; otherwise it would be the overlap of this
                    // glyph's cell with the previous one, and the glyph would not show.
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                    g.clipRect(x, y + data[idx2 + 4], data[idx2 + 2], data[idx2 + 3]);
                    g.drawImage(image, x - (data[idx2] & 0xff), y + data[idx2 + 4] - data[idx2 + 1], 0);

                    // Draw a pending accent over this glyph
                    if (idx != -1) {
                        // Places the accent so its advance ends where the base glyph's advance
                        // ends. With a base advance of 7 and an accent advance of 4, the accent
                        // starts 3 pixels right of x.
                        int accentX = x + data[idx2 + 5] - data[idx + 5];
                        int accentY = y + data[idx + 4];
                        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                        g.clipRect(accentX, accentY, data[idx + 2], data[idx + 3]);
                        g.drawImage(image, accentX - (data[idx] & 0xff), accentY - data[idx + 1], 0);
                        // A pending accent is drawn over one glyph only.
                        idx = -1;
                    }

                    x += data[idx2 + 5];
                }
            } else {
                // Accent characters are remembered and drawn over the next glyph
                idx = charIndex[ch];
            }
            pos++;
            len--;
        }

        // Restores the caller's clip once the whole string is drawn.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Empty constructor: no font, record or frame fields are set.
     */
    public Person() {
    }

    // =====================================================================
    // === Person birthday + formatted fields ===
    // =====================================================================

    public Person(byte dummy) {
        // -1 marks each cached value as not yet computed.
        age = -1;
        order = -1;
        sign = -1;
        nameScore = -1;
        zodiacScore = -1;
        birthScore = -1;
        matchScore = -1;

        // 100 is the key drawSign looks up in App.avatarSprites; being under 200, it also makes
        // this record the first in zodiac scoring.
        lineHeight = 100;
        name = "NOMBRE";
        dayOfMonth = 1;
        monthOfYear = 1;
        year = 1980;

        // Thirteen bytes, compared one for one by getMatchScore.
        data = new byte[13];
    }

    /**
     * Starts with a zero birth date and lineHeight -1, which makes drawResult skip the score bar.
     * Because results are cached, the first age or score request uses whatever the date fields
     * hold at that moment.
     */
    public Person(String n, int monthValue, int dayValue, int yearValue, int heightValue) {
        age = -1;
        order = -1;
        sign = -1;
        nameScore = -1;
        zodiacScore = -1;
        birthScore = -1;
        matchScore = -1;

        name = n;
        dayOfMonth = 0;
        monthOfYear = 0;
        year = 0;
        lineHeight = -1;

        data = new byte[13];
    }

    /**
     * Finds today's UTC date by removing whole years from 1970 and then whole months, treating
     * every fourth year as leap. It subtracts the birth year and removes one if the birthday is
     * still ahead this year.
     */
    public final int getAge() {
        if (age == -1) {
            byte d = dayOfMonth;
            byte m = monthOfYear;
            short y = year;

            int birthMonth = m - 1;
            int birthDay = d;
            int birthYear = y;

            // Seconds since 1970 in UTC, truncated to whole days below.
            long now = System.currentTimeMillis() / 1000L;
            int daysSince1970 = (int) (now / 60 / 60 / 24);

            int year = 1970;
            int daysLeft;
            for (;;) {
                daysLeft = (year % 4 == 0 ? 366 : 365);
                if (daysSince1970 < daysLeft) {
                    break;
                }
                daysSince1970 -= daysLeft;
                year++;
            }

            int month = 0;
            for (;;) {
                int monthLen = daysInMonth[month];
                if (month == 1 && year % 4 == 0) {
                    monthLen++;
                }
                if (daysSince1970 < monthLen) {
                    break;
                }
                daysSince1970 -= monthLen;
                month++;
            }

            // daysSince1970 now counts days into the month, so adding 1 gives the 1-based day.
            int day = daysSince1970 + 1;

            // For example, born 15 March 1980 with today 10 March 2024 gives 44; the months match
            // and 15 > 10, so the age becomes 43.
            int calcAge = year - birthYear;
            if (birthMonth > month || (birthMonth == month && birthDay > day)) {
                calcAge--;
            }

            age = (byte) calcAge;
        }
        return age;
    }

    // =====================================================================
    // === Zodiac sign index and name ===
    // =====================================================================

    private int findSign() {
        // Uses the zero-based day of the year in 1900, which dayOfYear treats as leap. For 1
        // March: 1 + 31 + 28 + 1 - 1 = 60, the first limit not below 60 is 80 at i = 2, so the
        // index is monthSigns[2] = 11.
        if (sign == -1) {
            byte d = dayOfMonth;
            byte m = monthOfYear;

            int daysFromYearStart = dayOfYear(d, m, 1900) - 1;

            // Days past the twelfth threshold keep the default 9.
            byte signIdx = 9;
            for (int i = 0; i < 12; i++) {
                if (daysFromYearStart <= monthLimits[i]) {
                    signIdx = monthSigns[i];
                    break;
                }
            }

            sign = signIdx;
        }
        return sign;
    }

    /**
     * Indexes App.zodiacLines by the cached sign, so that array needs an entry for every value
     * monthSigns holds.
     */
    public final String getSignName() {
        return App.zodiacLines[findSign()];
    }

    /**
     * Height of frame 5 of App.sprites, the frame drawSign draws first.
     */
    public static int getFrameHeight() {
        return App.sprites.frames[5].height;
    }

    // =====================================================================
    // === Name compatibility score ===
    // =====================================================================

    public final int getNameScore(Person other) {
        // Counts weighted letters of both upper-cased names: L, V, E and Y add 2, O adds 4 and U
        // adds 3. The total picks a band worth 5, or 10 to 110 in steps of 10, from which half the
        // combined name length is taken.
        if (nameScore == -1) {
            String n1 = name;
            String n2 = other.name;

            int score = 0;
            n1 = n1.toUpperCase();
            n2 = n2.toUpperCase();

            int len1 = n1.length();
            int len2 = n2.length();

            for (int i = 0; i < len1; i++) {
                char ch = n1.charAt(i);
                if (ch == 'L') score += 2;
                if (ch == 'O') score += 4;
                if (ch == 'V') score += 2;
                if (ch == 'E') score += 2;
                if (ch == 'Y') score += 2;
                if (ch == 'U') score += 3;
            }

            for (int i = 0; i < len2; i++) {
                char ch = n2.charAt(i);
                if (ch == 'L') score += 2;
                if (ch == 'O') score += 4;
                if (ch == 'V') score += 2;
                if (ch == 'E') score += 2;
                if (ch == 'Y') score += 2;
                if (ch == 'U') score += 3;
            }

            // For example, ANA and LEO: the letters give 2 + 2 + 4 = 8, the highest band passed is
            // "over 6", and delta is 3, so 30 - 3 = 27.
            int adjust = 0;
            int delta = (len1 + len2) >> 1;

            if (score > 0) adjust = 5 - delta;
            if (score > 2) adjust = 10 - delta;
            if (score > 4) adjust = 20 - delta;
            if (score > 6) adjust = 30 - delta;
            if (score > 8) adjust = 40 - delta;
            if (score > 10) adjust = 50 - delta;
            if (score > 12) adjust = 60 - delta;
            if (score > 14) adjust = 70 - delta;
            if (score > 16) adjust = 80 - delta;
            if (score > 18) adjust = 90 - delta;
            if (score > 20) adjust = 100 - delta;
            if (score > 22) adjust = 110 - delta;

            // Clamps so long names cannot go below 0 and the result never reaches 100.
            if (adjust < 0) adjust = 0;
            if (adjust > 99) adjust = 99;

            nameScore = adjust;
            nameScoreText = new StringBuffer()
                    .append(Integer.toString(nameScore))
                    .append("%")
                    .toString();
        }
        return nameScore;
    }

    // === Name score formatted text ===
    public final String getNameScoreText(Person other) {
        // Calls the getter first; the text is produced in the same step as the number.
        getNameScore(other);
        return nameScoreText;
    }

    // =====================================================================
    // === Zodiac compatibility score ===
    // =====================================================================

    public final int getZodiacScore(Person other) {
        // Order is chosen once from lineHeight: below 200, this record's sign picks the row and
        // the other's the column; otherwise the roles swap.
        if (zodiacScore == -1) {
            Person self = this;
            if (order == -1) {
                self.order = self.lineHeight < 200 ? 2 : 1;
            }

            Person first;
            Person second;
            if (self.order == 2) {
                first = this;
                second = other;
            } else {
                first = other;
                second = this;
            }

            int signA = first.findSign();
            int signB = second.findSign();

            zodiacScore = compatTable[signA][signB];
            zodiacText = new StringBuffer()
                    .append(Integer.toString(zodiacScore))
                    .append("%")
                    .toString();
        }
        return zodiacScore;
    }

    // === Zodiac score formatted text ===
    public final String getZodiacText(Person other) {
        // Triggers the calculation so zodiacText is filled before it is returned.
        getZodiacScore(other);
        return zodiacText;
    }

    // =====================================================================
    // === Birthday closeness score from three sine cycles ===
    // =====================================================================

    public final int getBirthScore(Person other) {
        // Takes the day distance between the two births from dayOfYear and averages its sines over
        // periods of 23, 28 and 33 days, giving -100..100. It then maps that average to 0..100.
        if (birthScore == -1) {
            byte d1 = dayOfMonth;
            byte m1 = monthOfYear;
            short y1 = year;

            byte m2 = other.monthOfYear;
            byte d2 = other.dayOfMonth;
            short y2 = other.year;

            int day1 = dayOfYear(d1, m1, y1);
            int day2 = dayOfYear(d2, m2, y2);
            // Absolute difference, so the order of the records does not matter and sin never sees
            // a negative angle.
            int delta = day2 - day1;
            if (delta < 0) {
                delta = -delta;
            }

            // For example, 7 days apart gives 109, 90 and 76 degrees, whose sines scale to 94, 100
            // and 97, averaging 97. Equal birthdays give 0 for all three, which maps to 50.
            birthScore = (scaledSine(delta, 23) + scaledSine(delta, 28) + scaledSine(delta, 33)) / 3;
            // The shift binds after the addition, so this is (birthScore + 100) >> 1; 97 becomes
            // 98.
            birthScore = birthScore + 100 >> 1;

            birthText = new StringBuffer()
                    .append(Integer.toString(birthScore))
                    .append("%")
                    .toString();
        }
        return birthScore;
    }

    // === Birth score formatted text ===
    public final String getBirthText(Person other) {
        getBirthScore(other);
        return birthText;
    }

    // =====================================================================
    // === Match score (percentage of matching data bytes) ===
    // Compares Person.data[0..12] byte-by-byte, then scales to percent. ===
    // =====================================================================

    public final int getMatchScore(Person other) {
        // Counts indices 12 down to 0 where both data arrays hold the same byte, then scales to a
        // percent with integer division; 7 matches give 700 / 13 = 53. Both records need data of
        // at least 13 bytes.
        if (matchScore == -1) {
            matchScore = 0;
            int i = 12;
            while (i >= 0) {
                if (data[i] == other.data[i]) {
                    matchScore++;
                }
                i--;
            }
            matchScore = matchScore * 100 / 13;

            matchText = new StringBuffer()
                    .append(Integer.toString(matchScore))
                    .append("%")
                    .toString();
        }
        return matchScore;
    }

    // === Match score formatted text ===
    public final String getMatchText(Person other) {
        getMatchScore(other);
        return matchText;
    }

    // =====================================================================
    // === UI draw helpers ===
    // =====================================================================

    public final void drawSign(Graphics g, int y) {
        // Draws frame 5 of App.sprites, then looks up the avatar frame whose id equals lineHeight
        // and draws the frame at the index after it.
        App.sprites.drawFrame(g, 5, 0, y, 0);

        int frame = App.avatarSprites.findFrame(lineHeight);
        if (frame != -1) {
            App.avatarSprites.drawFrame(g, frame + 1, 0, y, 0);
        }
    }

    public final void drawName(Graphics g, int y) {
        // Anchor 17 (0x11) centres the name horizontally on x 149 and moves it up by half a line
        // height from y 30.
        App.gameFont.drawString(g, name, 149, 30, 17);
    }

    /**
     * Centres the name at y + 4. Unless this record has lineHeight -1 or is App.getItem(0) itself,
     * it then draws a bar with this record's match score against item 0.
     */
    public final void drawResult(Graphics g, int y) {
        App.gameFont.drawString(g, name, 149, y + 4, 1);

        Person other = App.getItem(0);
        if (lineHeight != -1 && this != other) {
            App.drawProgressBar(g, 66, y + 4 + 52 - 23 - 3,
                    getMatchScore(other), 169, true, getMatchText(other));
        }
    }

    /**
     * Frame-record constructor used by load; load fills every frame field it reads.
     */
    private Person(char c) {
    }

    /**
     * Sprite frame fields.
     */
    private short width;
    private short height;
    /**
     * Subtracted from the draw position in drawFrame, so they shift the frame relative to the
     * given point.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Top-left of the frame's rectangle in its image: 0 for frames with their own PNG, read from
     * the file for frames that share another frame's image.
     */
    private short originX;
    private short originY;
    /**
     * One array per link slot, four shorts per entry as read from the file; null when no slot has
     * entries.
     */
    private short[][] anchors;
    private static int[] transforms = {0, 2, 1, 3, 6, 4, 7, 5, 3, 1, 2, 0, 5, 7, 4, 6};
    /**
     * Lookup table for the CRC-32 that ends each PNG chunk, filled by the static block below from
     * the reflected polynomial 0xEDB88320.
     */
    private static int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[i] = c;
        }
    }
    /**
     * Frame records of a loaded sprite set, each carrying its id in the year field; findFrame's
     * binary search relies on ascending ids.
     */
    private Person[] frames;

    public Person(short s) {
    }

    /**
     * Returns a running day count from a 1900 baseline rather than a position within one year: 365
     * per year, plus one per four years elapsed, plus the months before m, plus one after February
     * in years divisible by four. For example, 1 January 1980 gives 1 + 29200 + 20 = 29221.
     */
    private static int dayOfYear(int d, int m, int y) {
        int r = d + 365 * (y - 1900) + ((y - 1900) >> 2);
        for (int i = 0; i < m - 1; i++) {
            r += daysInMonth[i];
        }
        if (y % 4 == 0 && m > 2) {
            r++;
        }
        return r;
    }

    /**
     * Integer sine scaled by 65536 for whole degrees, mirroring the quarter table: 120° reads
     * entry 60, and 200° reads entry 20 negated. Expects v >= 0, as getBirthScore supplies.
     */
    private static int sin(int v) {
        int a = v % 360;
        if (a <= 90) {
            return sinTable[a];
        } else if (a <= 180) {
            return sinTable[180 - a];
        } else if (a <= 270) {
            return -sinTable[a - 180];
        } else {
            return -sinTable[360 - a];
        }
    }

    /**
     * Phase of v within a period of d days, in whole degrees, then the sine rescaled to -100..100;
     * v = 7 and d = 28 give 90° and 100.
     */
    private static int scaledSine(int v, int d) {
        return sin(v % d * 360 / d) * 100 >> 16;
    }

    /**
     * Big-endian, as PNG stores lengths, dimensions and CRCs.
     */
    private void writeInt(int o, int v) {
        data[o] = (byte) (v >>> 24);
        data[o + 1] = (byte) (v >>> 16);
        data[o + 2] = (byte) (v >>> 8);
        data[o + 3] = (byte) v;
    }

    // Writes a PNG chunk header, type and CRC around data already placed at the write position
    private void writeChunk(String type, int len) {
        // matchScore is the cursor: the length goes at cursor, the type at cursor+4, the payload
        // sits at cursor+8 and the CRC follows it, then the cursor moves past the chunk. For IHDR,
        // length 13 puts the CRC at cursor+21 and moves the cursor from 8 to 33.
        writeInt(matchScore, len);

        byte[] tb = type.getBytes();
        System.arraycopy(tb, 0, data, matchScore + 4, 4);

        int crcOff = matchScore + len + 8;
        int off = matchScore + 4;
        int l = len + 4;
        // The CRC covers the type and payload; it starts from all ones and is inverted at the end.
        int crc = -1;

        while (--l >= 0) {
            crc = crcTable[(crc ^ data[off++]) & 0xFF] ^ crc >>> 8;
        }

        writeInt(crcOff, crc ^ 0xFFFFFFFF);
        matchScore += len + 12;
    }

    /**
     * Assembles a palette-based PNG in data: signature, IHDR, PLTE, an optional tRNS, the pixel
     * data from din as the IDAT payload, then IEND. It decodes the image from the first matchScore
     * bytes.
     */
    private Image buildPng(int w, int h, byte[] palette, int trnsIndex, DataInputStream din, int dataLen) {
        boolean ownsBuffer = false;
        // Without a buffer, it allocates one and drops it afterwards; load supplies its own.
        if (data == null) {
            data = new byte[10240];
            matchScore = 0;
            ownsBuffer = true;
        }

        // Fixed eight-byte signature that starts every PNG stream.
        writeInt(0, 0x89504e47);
        writeInt(4, 0x0d0a1a0a);
        matchScore = 8;

        writeInt(matchScore + 8, w);
        writeInt(matchScore + 12, h);

        // IHDR fields after width and height: bit depth 8, colour type 3 (palette indices), and
        // zero compression, filter and interlace methods.
        data[matchScore + 16] = 8;
        data[matchScore + 17] = 3;
        data[matchScore + 18] = 0;
        data[matchScore + 19] = 0;
        data[matchScore + 20] = 0;

        writeChunk("IHDR", 13);

        // Palette bytes go straight into the PLTE payload, three per colour.
        System.arraycopy(palette, 0, data, matchScore + 8, palette.length);
        writeChunk("PLTE", palette.length);

        // tRNS gets alpha 255 for every entry below trnsIndex and 0 at trnsIndex, so only that
        // colour is transparent; under PNG rules, later entries stay opaque.
        if (trnsIndex != -1) {
            int i;
            for (i = 0; i < trnsIndex; i++) {
                data[matchScore + 8 + i] = -1;
            }
            data[matchScore + 8 + i] = 0;
            writeChunk("tRNS", trnsIndex + 1);
        }

        // The 24 spare bytes hold the IDAT length, type and CRC plus the 12-byte IEND; the prefix
        // already written is copied into the larger buffer.
        if (matchScore + dataLen + 24 > data.length) {
            byte[] tmpD = data;
            data = new byte[matchScore + dataLen + 24];
            System.arraycopy(tmpD, 0, data, 0, matchScore);
            System.gc();
        }

        try {
            // Reads the compressed pixel data straight into the IDAT payload slot.
            GameLoop.readFully(din, data, matchScore + 8, dataLen);
        } catch (IOException e) {
        }

        writeChunk("IDAT", dataLen);
        writeChunk("IEND", 0);

        Image img = Image.createImage(data, 0, matchScore);

        if (ownsBuffer) {
            data = null;
            System.gc();
        }

        return img;
    }

    /**
     * Reads a sprite-set resource: a header, the palettes, then one record per frame, building a
     * PNG for each frame that has its own pixels. Frames that point at another frame take that
     * frame's image afterwards, and the scratch buffer is dropped before this object is returned.
     */
    public final Person load(String resName) throws IOException {
        int frameFrom = -1;
        int frameTo = -1;
        byte[] palette = null;
        int transparent = -1;
        Person result = this;


        matchScore = 0;
        data = new byte[10240];

        InputStream fin = getClass().getResourceAsStream(resName);
        if (fin != null) {
            DataInputStream din = new DataInputStream(fin);
            // Header: its total size, palette count, frame count and link slot count. One more
            // byte is read when present, and any remainder is skipped so larger headers still
            // parse.
            byte headerSize = din.readByte();
            byte palCount = din.readByte();
            short frameCount = din.readShort();
            byte linkCount = din.readByte();
            int read = 4;

            if (headerSize > 4) {
                din.readByte();
                read++;
            }
            if (headerSize > read) {
                din.skipBytes(headerSize - read);
            }

            frames = new Person[frameCount];
            short[] frameYears = new short[frameCount];

            byte[][] palettes;
            short[] palTransparents;

            if (palette == null) {
                // Each palette is a byte holding the colour count minus one, three bytes per
                // colour, and a short transparent index where -1 means none.
                palettes = new byte[palCount][];
                palTransparents = new short[palCount];
                for (int p = 0; p < palCount; p++) {
                    palettes[p] = new byte[((din.readByte() & 255) + 1) * 3];
                    GameLoop.readFully(din, palettes[p], 0, palettes[p].length);
                    palTransparents[p] = din.readShort();
                }
            } else {
                for (int p = 0; p < palCount; p++) {
                    din.skipBytes(((din.readByte() & 255) + 1) * 3 + 2);
                }
                palettes = new byte[1][];
                palTransparents = new short[1];
                palettes[0] = palette;
                palTransparents[0] = (short) transparent;
            }

            int idx = 0;
            int i;
            // Per frame: id (kept in year), x and y offsets, the id of a frame to share an image
            // with or -1, and a palette index.
            for (i = 0; i < frameCount; i++) {
                Person frame = new Person('\0');
                frame.year = din.readShort();
                frame.offsetX = din.readShort();
                frame.offsetY = din.readShort();
                frameYears[idx] = din.readShort();

                byte ptype = din.readByte();
                if (palette != null) {
                    ptype = 0;
                }

                boolean keep = frameFrom == -1 || frame.year >= frameFrom && frame.year <= frameTo;

                // A reference of -1 means the frame has its own pixels: a size, then, if both
                // sides are non-zero, a length and that many bytes of compressed data; a zero size
                // leaves the image null.
                if (!(frameYears[idx] != -1)) {
                    frame.originY = frame.originX = 0;
                    frame.width = din.readShort();
                    frame.height = din.readShort();
                    if (frame.width != 0 && frame.height != 0) {
                        int dataLen = din.readInt();
                        if (keep) {
                            frame.image = buildPng(frame.width, frame.height, palettes[ptype], palTransparents[ptype], din, dataLen);
                        } else {
                            din.skipBytes(dataLen);
                        }
                    } else {
                        frame.image = null;
                    }
                } else {
                    // A sharing frame reads the rectangle it uses within the other frame's image.
                    frame.originX = din.readShort();
                    frame.originY = din.readShort();
                    frame.width = din.readShort();
                    frame.height = din.readShort();
                }

                if (keep) {
                    int j;
                    // Each link slot holds a count byte and four shorts per entry; slots with
                    // count 0 stay null in anchors.
                    for (j = 0; j < linkCount; j++) {
                        int links = din.readByte();
                        if (links > 0) {
                            if (frame.anchors == null) {
                                frame.anchors = new short[linkCount][];
                            }
                            short[] anchorData = new short[links << 2];

                            int pos = 0;
                            int remaining = links;
                            while (remaining > 0) {
                                anchorData[pos] = din.readShort();
                                anchorData[pos + 1] = din.readShort();
                                anchorData[pos + 2] = din.readShort();
                                anchorData[pos + 3] = din.readShort();
                                pos += 4;
                                --remaining;
                            }
                            frame.anchors[j] = anchorData;
                        }
                    }
                } else {
                    for (int j = 0; j < linkCount; j++) {
                        int links = din.readByte();
                        din.skipBytes(links << 3);
                    }
                }

                // Skips one trailing byte, then a length byte and that many bytes.
                din.readByte();
                int links = din.readByte();
                din.skipBytes(links);
                if (keep) {
                    frames[idx++] = frame;
                }
            }

            if (frameFrom != -1) {
                Person[] kept = new Person[idx];
                System.arraycopy(frames, 0, kept, 0, idx);
                frames = kept;
            }

            // Frames that reference another frame share its image
            for (i = frames.length - 1; i >= 0; i--) {
                if (frames[i] != null && frameYears[i] != -1) {
                    // Runs after every frame is read, so a frame can point at a later one; the
                    // frame's own origin and size then select its part of the shared image.
                    int ref = findFrame(frameYears[i]);
                    Person src = frames[ref];
                    frames[i].image = src.image;
                }
            }

            for (i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }

            din.close();
        }

        // Drops the scratch buffer once every PNG is built.
        data = null;

        System.gc();
        return result;
    }

    /**
     * Binary search over frames by the id held in year; returns the index, or -1 when absent. It
     * needs the ids in ascending order.
     */
    public final int findFrame(int year) {
        int lo = 0;
        int hi = frames.length - 1;

        while (lo <= hi) {
            int mid = lo + hi >> 1;
            if (frames[mid].year == year) {
                return mid;
            }
            if (year > frames[mid].year) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Ignores indexes outside frames. Draws the frame's rectangle from its image with transform 0,
     * meaning no rotation or mirroring, and places it so the point (offsetX, offsetY) of the frame
     * lands at (x, y).
     */
    public final void drawFrame(Graphics g, int idx, int x, int y, int type) {
        if (idx < 0 || idx >= frames.length) {
            return;
        }
        Person frame = frames[idx];
        int dx = x - frame.offsetX;
        int dy = y - frame.offsetY;
        g.drawRegion(frame.image, frame.originX, frame.originY, frame.width, frame.height, transforms[0], dx, dy, 0);
    }
}
