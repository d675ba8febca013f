// DataBuilder: the data build step. Turns the readable sources in src/data into the game's binary
// resources: the /h index, the bank files /a /i /l /t /d, the tunes /m<N> and /gmg.
// The layouts and the source syntax are those of FORMATS.md.
// Usage: java src/build/DataBuilder.java <srcDataDir> <outDir>

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Turns numbered text sources into the game's binary resources. collect runs one builder per
 * resource kind over the <id>.txt files of each subdirectory. main then groups the results by id
 * into little-endian bank files and an index, writes each tune as MIDI and writes gmg.txt with
 * CRLF line ends. Builders parse with tokens, num and check and keep the static lineNo current
 * while read sets file, so the first failed check ends the build with an error that names the
 * source position.
 */
public class DataBuilder
{
    /**
     * The first resource id of each bank, parallel to LETTERS. A bank holds the ids from its first
     * id up to, but not including, the next bank's first id, and the last bank runs up to 0xFFFF.
     */
    static final int[] FIRST_ID = {0, 20, 80, 128, 296};
    /**
     * One letter per bank: it names the bank's output file and is the third byte of that bank's
     * record in /h.
     */
    static final String LETTERS = "ailtd";
    /**
     * The order of this list is the order of the offsets and blocks in every text resource; en, at
     * index 0, sets the string count that every other language must match.
     */
    static final List<String> LANGUAGES = List.of("en", "fr", "de", "it", "es");
    static final String GROUND_CHARS = "#.pw<>";
    /**
     * Indexed like GROUND_CHARS; '<' and '>' give the same value here, and level() stores their
     * direction in the cell instead.
     */
    static final int[] GROUND_VALUES = {5 << 2 | 2, 5 << 2, 3 << 2, 4 << 2, 1 << 2, 1 << 2};  // terrain<<2 | solid
    /**
     * A character's index here is its tile number: '.' is 0, '1'..'9' are 1..9 and 'a'..'z' are
     * 10..35.
     */
    static final String TILE_CHARS = ".123456789abcdefghijklmnopqrstuvwxyz";

    // the source file and line being read, for the error messages
    static Path file;
    static int lineNo;

    interface Builder
    {
        /**
         * Turns the lines of one source file into the bytes of one resource; bad input ends in an
         * IllegalArgumentException from check.
         */
        byte[] build(List<String> lines) throws IOException;
    }

    // a byte buffer with little-endian writers (be32 for PNG and MIDI)
    static class Out extends ByteArrayOutputStream
    {
        /**
         * write keeps only the low 8 bits, so a negative value that num accepted comes out in
         * two's complement, for example -1 as 0xFF.
         */
        void u8(long v)
        {
            write((int) v);
        }

        void u16(long v)
        {
            u8(v);
            u8(v >> 8);
        }

        /**
         * Low half first: 0x12345678 is written as 78 56 34 12.
         */
        void u32(long v)
        {
            u16(v);
            u16(v >> 16);
        }

        /**
         * High byte first: 0x12345678 is written as 12 34 56 78.
         */
        void be32(long v)
        {
            u8(v >> 24);
            u8(v >> 16);
            u8(v >> 8);
            u8(v);
        }

        void bytes(byte[] b)
        {
            write(b, 0, b.length);
        }
    }

    /**
     * args[0] is the source data directory and args[1] the output directory, created if missing.
     * All resources gather in one TreeMap keyed by id, so each bank can be cut out as an id range.
     */
    public static void main(String[] args) throws IOException
    {
        Path src = Paths.get(args[0]);
        Path out = Files.createDirectories(Paths.get(args[1]));
        TreeMap<Integer, byte[]> res = new TreeMap<>();
        // No range here takes id 19: collect admits it only from the tables directory, and by
        // FIRST_ID it falls in bank a, after the anims.
        collect(res, src.resolve("anims"), 0, 18, DataBuilder::anim);
        collect(res, src.resolve("images"), 20, 79, DataBuilder::image);
        collect(res, src.resolve("levels"), 80, 127, DataBuilder::level);
        collect(res, src.resolve("texts"), 128, 295, DataBuilder::texts);
        collect(res, src.resolve("tables"), 296, 309, DataBuilder::table);

        // one bank file per letter, ids firstId..highest present; the /h records cover every bank
        List<byte[]> records = new ArrayList<>();
        for (int b = 0; b < FIRST_ID.length; b++)
        {
            int first = FIRST_ID[b];
            // The record is the bank's first id as a little-endian u16 followed by its letter. It
            // is added before the empty-bank test, so /h lists all five banks even when a bank
            // file is not written.
            records.add(new byte[] {(byte) first, (byte) (first >> 8), (byte) LETTERS.charAt(b)});
            SortedMap<Integer, byte[]> bank = res.subMap(first, b + 1 < FIRST_ID.length ? FIRST_ID[b + 1] : 0xFFFF);
            if (bank.isEmpty())
                continue;
            List<byte[]> entries = new ArrayList<>();
            // Ids missing inside the range become empty entries, so entry n is always id first +
            // n: anims 0, 1 and 5 give six entries, and entries 2..4 have length 0.
            for (int id = first; id <= bank.lastKey(); id++)
                entries.add(bank.getOrDefault(id, new byte[0]));
            Files.write(out.resolve(LETTERS.substring(b, b + 1)), bank(entries));
        }
        // A record with id 0xFFFF and letter '-' ends the list.
        records.add(new byte[] {(byte) 0xFF, (byte) 0xFF, '-'});
        // The index uses the same bank layout: six 3-byte entries after a header of 4 + 4 * 7
        // bytes.
        Files.write(out.resolve("h"), bank(records));

        Map<Integer, Path> tunes = sources(src.resolve("music"));
        for (Map.Entry<Integer, Path> e : tunes.entrySet())
            Files.write(out.resolve("m" + e.getKey()), music(read(e.getValue())));

        Path gmg = src.resolve("gmg.txt");
        if (Files.exists(gmg))
        {
            List<String> lines = new ArrayList<>(read(gmg));
            // Dropping trailing empty lines means the output ends without a CRLF; getBytes writes
            // characters outside ISO-8859-1 as '?'.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty())
                lines.remove(lines.size() - 1);
            Files.write(out.resolve("gmg"), String.join("\r\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        }
        System.out.println("DataBuilder: " + res.size() + " resources, " + tunes.size() + " tunes -> " + out);
    }

    // builds every <id>.txt of a directory; tables/19.txt is the level-info table (bank a)
    static void collect(Map<Integer, byte[]> res, Path dir, int lo, int hi, Builder builder) throws IOException
    {
        // The sources come in ascending id order, and read sets file before the check and the
        // build, so every error names this file; lineNo is still 0 for the range check.
        for (Map.Entry<Integer, Path> e : sources(dir).entrySet())
        {
            int id = e.getKey();
            List<String> lines = read(e.getValue());
            check(id >= lo && id <= hi || id == 19 && dir.endsWith("tables"), "resource id " + id + " is outside " + lo + ".." + hi);
            res.put(id, builder.build(lines));
        }
    }

    /**
     * Maps each file named digits plus .txt to its id; other names are skipped, and a missing
     * directory gives an empty map, so that kind builds nothing. 7.txt and 007.txt share id 7, and
     * the later one in the listing wins; a number beyond int range makes parseInt throw.
     */
    static Map<Integer, Path> sources(Path dir) throws IOException
    {
        Map<Integer, Path> map = new TreeMap<>();
        if (!Files.isDirectory(dir))
            return map;
        try (var list = Files.list(dir))
        {
            for (Path p : (Iterable<Path>) list::iterator)
            {
                String name = p.getFileName().toString();
                if (name.matches("\\d+\\.txt"))
                    map.put(Integer.parseInt(name.substring(0, name.length() - 4)), p);
            }
        }
        return map;
    }

    static List<String> read(Path p) throws IOException
    {
        file = p;
        lineNo = 0;
        return Files.readAllLines(p, StandardCharsets.UTF_8);
    }

    static void check(boolean ok, String message)
    {
        // Nothing in this class catches the exception, so the first failed check ends the build;
        // the message reads file:line: message, or file: message when lineNo is 0.
        if (!ok)
            throw new IllegalArgumentException(file + (lineNo > 0 ? ":" + lineNo : "") + ": " + message);
    }

    // bank file: u32 N, N+1 absolute u32 offsets, then the entries
    static byte[] bank(List<byte[]> entries)
    {
        Out o = new Out();
        o.u32(entries.size());
        // The first offset lies just past the header of 4 + 4 * (N + 1) bytes, and each later
        // offset adds one entry's length, so the last offset equals the file size. Entries of 3
        // and 5 bytes give offsets 16, 19 and 24 and a 24-byte file.
        int pos = 4 + 4 * (entries.size() + 1);
        o.u32(pos);
        for (byte[] e : entries)
            o.u32(pos += e.length);
        for (byte[] e : entries)
            o.bytes(e);
        return o.toByteArray();
    }

    // the whitespace-separated tokens of a line, without its # comment
    static String[] tokens(String line)
    {
        // Everything from the first '#' is dropped, so no token can hold '#'; ground rows use that
        // character, which is why level() reads them raw.
        String s = line.replaceFirst("#.*", "").trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    static void args(String[] t, int count)
    {
        // t[0] is the command itself, so count values mean count + 1 tokens.
        check(t.length == count + 1, "'" + t[0] + "' takes " + count + " values");
    }

    // a decimal or 0x hex number, optionally negative, within min..max
    static long num(String s, long min, long max)
    {
        // At most 8 hex or 10 decimal digits, so Long.parseLong cannot overflow before the range
        // check. The sign is applied after parsing: -0x10 gives -16.
        check(s.matches("-?(0[xX][0-9a-fA-F]{1,8}|\\d{1,10})"), "bad number '" + s + "'");
        boolean neg = s.startsWith("-");
        String d = neg ? s.substring(1) : s;
        long v = d.matches("0[xX].*") ? Long.parseLong(d.substring(2), 16) : Long.parseLong(d);
        v = neg ? -v : v;
        check(v >= min && v <= max, "value " + s + " is outside " + min + ".." + max);
        return v;
    }

    // tables: type bytes | shorts | ints | bits, then the values; bits are value:width, MSB first
    static byte[] table(List<String> lines)
    {
        Out o = new Out();
        String type = null;
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            lineNo = i + 1;
            for (String t : tokens(lines.get(i)))
            {
                if (type == null)
                {
                    type = t;
                    check(List.of("bytes", "shorts", "ints", "bits").contains(t), "unknown table type '" + t + "'");
                }
                else if (type.equals("bytes"))
                    o.u8(num(t, -128, 255));
                else if (type.equals("shorts"))
                    o.u16(num(t, -32768, 65535));
                else if (type.equals("ints"))
                    o.u32(num(t, Integer.MIN_VALUE, 0xFFFFFFFFL));
                else
                {
                    String[] p = t.split(":");
                    check(p.length == 2, "expected value:width, got '" + t + "'");
                    int width = (int) num(p[1], 1, 32);
                    // A field of width w takes -(2^(w-1)) .. 2^w - 1; a negative value keeps only
                    // its low w bits, so -1:4 gives 1111.
                    long v = num(p[0], -(1L << (width - 1)), (1L << width) - 1);
                    for (int b = width - 1; b >= 0; b--)
                    {
                        // bits is never cleared: only its low 8 bits are written, so older bits
                        // shifted above them do no harm. For example, 5:3 then 1:1 gives the bits
                        // 1011.
                        bits = bits << 1 | (int) (v >> b & 1);
                        if (++bitCount % 8 == 0)
                            o.u8(bits);
                    }
                }
            }
        }
        check(type != null, "no table type");
        // A last partial byte is shifted to the top and padded with zero bits: the four bits 1011
        // become 0xB0.
        if (bitCount % 8 != 0)
            o.u8(bits << (8 - bitCount % 8));
        return o.toByteArray();
    }

    // texts: sections [en] [fr] [de] [it] [es], one string per line; entry = 5 offsets, then 5 blocks
    static byte[] texts(List<String> lines)
    {
        List<List<String>> strings = new ArrayList<>(Arrays.asList(null, null, null, null, null));
        int[] sectionLine = new int[LANGUAGES.size()];
        List<String> current = null;
        for (int i = 0; i < lines.size(); i++)
        {
            lineNo = i + 1;
            String s = lines.get(i).stripTrailing();
            int lang = s.matches("\\[\\w+\\]") ? LANGUAGES.indexOf(s.substring(1, s.length() - 1)) : -1;
            // A known header opens a new list and makes it current. Inside a section, blank lines
            // are skipped, '#' lines are kept as strings and "-" is the only way to write an empty
            // string; a bracketed unknown word is kept as text. Outside a section, only blank and
            // '#' lines pass.
            if (lang >= 0)
            {
                check(strings.get(lang) == null, "section " + s + " given twice");
                strings.set(lang, current = new ArrayList<>());
                // Kept so that later count errors point at the section's header line; a missing
                // section leaves 0, which prints only the file.
                sectionLine[lang] = lineNo;
            }
            else if (current != null && !s.isEmpty())
                current.add(s.equals("-") ? "" : unescape(s));
            else
                check(current != null || s.isEmpty() || s.startsWith("#"), "text outside of a [language] section");
        }
        Out o = new Out();
        Out blocks = new Out();
        // Layout: a u8 language count, one u32 offset per language counted from the start of the
        // resource, then the blocks. Each block is a u16 string count, a u16 length per string,
        // then the string bytes.
        o.u8(LANGUAGES.size());
        for (int l = 0; l < LANGUAGES.size(); l++)
        {
            List<String> list = strings.get(l);
            lineNo = sectionLine[l];
            check(list != null, "section [" + LANGUAGES.get(l) + "] is missing");
            check(list.size() == strings.get(0).size(),
                "[" + LANGUAGES.get(l) + "] has " + list.size() + " strings, [en] has " + strings.get(0).size());
            // The offset is the 21-byte header plus the blocks written so far: if [en] holds "Hi"
            // and "Yo", it starts at 21 and takes 2 + 4 + 4 bytes, so [fr] starts at 31.
            o.u32(1 + 4 * LANGUAGES.size() + blocks.size());
            blocks.u16(list.size());
            for (String s : list)
                blocks.u16(s.length());
            for (String s : list)
                blocks.bytes(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        o.bytes(blocks.toByteArray());
        return o.toByteArray();
    }

    // \\uXXXX escapes; every character must be ISO-8859-1
    static String unescape(String s)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Only a backslash and u followed by exactly four hex digits form an escape, and that
            // escape turns into one character; anything else keeps the backslash as a literal
            // character. Math.min keeps the substring inside the string near its end.
            if (s.startsWith("\\u", i) && s.substring(i + 2, Math.min(i + 6, s.length())).matches("[0-9a-fA-F]{4}"))
            {
                c = (char) Integer.parseInt(s.substring(i + 2, i + 6), 16);
                i += 5;
            }
            check(c <= 0xFF, "character '" + c + "' is not ISO-8859-1");
            b.append(c);
        }
        return b.toString();
    }

    // images: 8-bit indexed PNG: IHDR, PLTE (16 colours), tRNS (index 0 transparent), IDAT, IEND
    static byte[] image(List<String> lines) throws IOException
    {
        int w = 0;
        int h = 0;
        byte[] pixels = null;
        byte[] palette = null;
        for (int i = 0; i < lines.size(); i++)
        {
            lineNo = i + 1;
            String[] t = tokens(lines.get(i));
            if (t.length == 0)
                continue;
            // Before a 'size' only 'size' and 'palette' pass, since the drawing commands need the
            // pixel array; the palette may come before or after the size.
            check(pixels != null || t[0].equals("size") || t[0].equals("palette"), "'size' must come first");
            switch (t[0])
            {
                case "size" ->
                {
                    args(t, 2);
                    w = (int) num(t[1], 1, 4096);
                    h = (int) num(t[2], 1, 4096);
                    pixels = new byte[w * h];
                }
                case "palette" ->
                {
                    args(t, 16);
                    palette = new byte[48];
                    for (int c = 0; c < 16; c++)
                    {
                        check(t[c + 1].matches("[0-9a-fA-F]{6}"), "bad colour '" + t[c + 1] + "'");
                        for (int k = 0; k < 3; k++)
                            palette[3 * c + k] = (byte) Integer.parseInt(t[c + 1].substring(2 * k, 2 * k + 2), 16);
                    }
                }
                case "fill" ->
                {
                    args(t, 1);
                    Arrays.fill(pixels, (byte) num(t[1], 0, 15));
                }
                case "rect", "frame" ->
                {
                    args(t, 5);
                    int x0 = (int) num(t[1], 0, w - 1);
                    int y0 = (int) num(t[2], 0, h - 1);
                    // The width and height must keep the rectangle inside the image, and x1 and y1
                    // are inclusive: on a 10-wide image, x 8 with width 2 gives x1 = 9, while
                    // width 3 fails.
                    int x1 = x0 + (int) num(t[3], 1, w - x0) - 1;
                    int y1 = y0 + (int) num(t[4], 1, h - y0) - 1;
                    byte index = (byte) num(t[5], 0, 15);
                    for (int y = y0; y <= y1; y++)
                        for (int x = x0; x <= x1; x++)
                            if (t[0].equals("rect") || x == x0 || x == x1 || y == y0 || y == y1)
                                pixels[y * w + x] = index;
                }
                default -> check(false, "unknown command '" + t[0] + "'");
            }
        }
        lineNo = 0;
        check(pixels != null && palette != null, "'size' and 'palette' are required");
        Out idat = new Out();
        // Each row is a filter byte of 0 followed by its w indices; closing the deflater in the
        // try finishes the zlib stream before idat is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat))
        {
            for (int y = 0; y < h; y++)
            {
                z.write(0);  // filter type None
                z.write(pixels, y * w, w);
            }
        }
        Out ihdr = new Out();
        ihdr.be32(w);
        ihdr.be32(h);
        ihdr.bytes(new byte[] {8, 3, 0, 0, 0});
        Out png = new Out();
        png.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "PLTE", palette);
        // A one-entry tRNS gives palette index 0 an alpha of 0; indices without an entry stay
        // opaque.
        chunk(png, "tRNS", new byte[] {0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * Writes one PNG chunk: the big-endian data length, the type, the data, then the CRC-32 of
     * type and data.
     */
    static void chunk(Out png, String type, byte[] data)
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.be32(data.length);
        png.bytes(type.getBytes(StandardCharsets.US_ASCII));
        png.bytes(data);
        png.be32(crc.getValue());
    }

    // anims: u16 imageId, u16 seqCount, seqCount x u16 offset (0 = none), sequences of 28-byte frames
    static byte[] anim(List<String> lines)
    {
        int imageId = -1;
        TreeMap<Integer, Out> seqs = new TreeMap<>();
        Out seq = null;
        List<String> boxNames = List.of("body", "sight", "attack", "attach", "point");
        int[] boxStart = {0, 4, 8, 12, 14};
        // Each box line sets its bytes here; they are copied into every later frame of the
        // sequence and cleared at each 'seq', so a box set once carries on until it is changed.
        byte[] boxes = new byte[16];  // body, sight, attack (4 each), attach, point (2 each)
        for (int i = 0; i < lines.size(); i++)
        {
            lineNo = i + 1;
            String[] t = tokens(lines.get(i));
            if (t.length == 0)
                continue;
            int box = boxNames.indexOf(t[0]);
            check(seq != null || t[0].equals("image") || t[0].equals("seq"), "'" + t[0] + "' before the first 'seq'");
            if (t[0].equals("image"))
            {
                args(t, 1);
                imageId = (int) num(t[1], 0, 65535);
            }
            else if (t[0].equals("seq"))
            {
                check(t.length == 2 || t.length == 3 && t[2].equals("loop"), "expected: seq <id> [loop]");
                // Ids stop at 65534 so that seqCount, the highest id plus 1, still fits a u16.
                int id = (int) num(t[1], 0, 65534);
                check(!seqs.containsKey(id), "sequence " + id + " given twice");
                seqs.put(id, seq = new Out());
                seq.u8(0);  // frameCount, set at the end
                seq.u8(t.length == 3 ? 1 : 0);
                Arrays.fill(boxes, (byte) 0);
            }
            else if (box >= 0)
            {
                args(t, box < 3 ? 4 : 2);
                for (int k = 1; k < t.length; k++)
                    boxes[boxStart[box] + k - 1] = (byte) num(t[k], -128, 127);
            }
            else if (t[0].equals("frame"))
            {
                // Frame bytes: srcX and srcY as u16, then w, h, dx, dy, duration and flags as u8,
                // the 16 box bytes and 2 padding bytes. Entity therefore reads width at +4,
                // duration at +8, flags at +9 and boxes from +10.
                check(t.length >= 8 && t.length <= 10, "expected: frame <srcX> <srcY> <w> <h> <dx> <dy> <duration> [trigger] [solid]");
                int flags = 0;
                for (int k = 8; k < t.length; k++)
                {
                    // trigger is bit 1 and solid is bit 2; an unknown word or a repeated flag
                    // fails.
                    int bit = t[k].equals("trigger") ? 1 : t[k].equals("solid") ? 2 : 0;
                    check(bit != 0 && (flags & bit) == 0, "bad frame flag '" + t[k] + "'");
                    flags |= bit;
                }
                seq.u16(num(t[1], 0, 65535));
                seq.u16(num(t[2], 0, 65535));
                seq.u8(num(t[3], 0, 255));
                seq.u8(num(t[4], 0, 255));
                seq.u8(num(t[5], -128, 127));
                seq.u8(num(t[6], -128, 127));
                seq.u8(num(t[7], 1, 255));
                seq.u8(flags);
                seq.bytes(boxes);
                seq.u16(0);  // the last 2 of the 28 bytes: padding
                // The header takes 2 bytes and each frame 28, so the 256th frame fails this check
                // and the count fits the u8 at byte 0.
                check(seq.size() <= 2 + 255 * 28, "more than 255 frames in a sequence");
            }
            else
                check(false, "unknown command '" + t[0] + "'");
        }
        lineNo = 0;
        check(imageId >= 0, "'image' is missing");
        int seqCount = seqs.isEmpty() ? 0 : seqs.lastKey() + 1;
        Out o = new Out();
        Out data = new Out();
        o.u16(imageId);
        o.u16(seqCount);
        for (int id = 0; id < seqCount; id++)
        {
            Out s = seqs.get(id);
            // Offsets count from the start of the resource, and ids may have gaps. With sequences
            // 0 and 2, the table ends at 4 + 2 * 3 = 10, sequence 0 sits at 10, id 1 gets 0, and
            // sequence 2 starts after sequence 0's bytes.
            int offset = s == null ? 0 : 4 + 2 * seqCount + data.size();
            check(offset <= 65535, "anim data too large for u16 offsets");
            o.u16(offset);
            if (s == null)
                continue;
            byte[] b = s.toByteArray();
            // The frame count is taken from the byte size and patched into the copy: 2 + 3 * 28
            // bytes give 3.
            b[0] = (byte) ((b.length - 2) / 28);
            data.bytes(b);
        }
        o.bytes(data.toByteArray());
        return o.toByteArray();
    }

    // levels: music, event, 1 or 2 layers of u16 cells (the play layer's ground bytes after its cells), objects
    static byte[] level(List<String> lines)
    {
        int music = -1;
        int event = -1;
        List<int[]> layers = new ArrayList<>();      // tilesetImageId, tileSize
        List<List<int[]>> rows = new ArrayList<>();  // per layer, its rows of cells
        List<String> ground = null;
        Out objects = new Out();
        int objectCount = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            lineNo = i + 1;
            // While ground rows are due, each line is taken raw, before tokens() could strip '#';
            // a blank or comment line here fails the length check.
            if (ground != null && ground.size() < rows.get(0).size())
            {
                // ground rows: exactly as many as the play layer has, 1 char per cell
                String g = lines.get(i).trim();
                int cols = rows.get(0).get(0).length;
                check(g.length() == cols && g.matches("[#.pw<>]*"), "ground row must be " + cols + " chars of # . p w < >");
                ground.add(g);
                continue;
            }
            String[] t = tokens(lines.get(i));
            if (t.length == 0)
                continue;
            switch (t[0])
            {
                case "music", "event" ->
                {
                    // music <n> and event <n>, alone or both on one line
                    for (int k = 0; k < t.length; k += 2)
                    {
                        check(k + 1 < t.length && t[k].matches("music|event"), "expected: music <n> event <n>");
                        int v = (int) num(t[k + 1], -1, 32767);
                        // Music takes any value in range. An event is stored as its id minus 128,
                        // so event 130 gives 2, and -1 stays -1.
                        check(v == -1 || v >= 128 || t[k].equals("music"), "event must be -1 or an event id >= 128");
                        if (t[k].equals("music"))
                            music = v;
                        else
                            event = v == -1 ? -1 : v - 128;
                    }
                }
                case "layer" ->
                {
                    args(t, 2);
                    check(layers.size() < 2, "a level has 1 or 2 layers");
                    layers.add(new int[] {(int) num(t[1], 0, 65535), (int) num(t[2], 1, 255)});
                    rows.add(new ArrayList<>());
                }
                case "ground" ->
                {
                    args(t, 0);
                    check(ground == null && !layers.isEmpty() && !rows.get(0).isEmpty(), "'ground' comes once, after the play layer's rows");
                    ground = new ArrayList<>();
                }
                case "object" ->
                {
                    args(t, 5);
                    // Each object is five u16 values, 10 bytes; the first may be written signed or
                    // unsigned, the other four only signed.
                    objects.u16(num(t[1], -32768, 65535));
                    for (int k = 2; k <= 5; k++)
                        objects.u16(num(t[k], -32768, 32767));
                    objectCount++;
                }
                default ->
                {
                    // A lone token is a row of the last declared layer. Once 'ground' has been
                    // seen, rows are accepted only if a second layer exists, so they go to that
                    // layer.
                    check(!layers.isEmpty() && t.length == 1 && (ground == null || layers.size() == 2), "unknown command or misplaced row");
                    rows.get(rows.size() - 1).add(cellRow(t[0], rows.get(rows.size() - 1)));
                }
            }
        }
        // Checked while lineNo still holds the last line, so a short ground block points at the
        // end of the file.
        check(ground == null || ground.size() == rows.get(0).size(), "ground has fewer rows than the play layer");
        lineNo = 0;
        check(ground != null, "a level needs a play layer and its 'ground'");
        Out o = new Out();
        // Output: u16 music, u16 event (-1 as 0xFFFF) and a u8 layer count, then for each layer u8
        // columns, u8 rows, u8 tile size, the u16 tileset image id and the cells.
        o.u16(music);
        o.u16(event);
        o.u8(layers.size());
        for (int l = 0; l < layers.size(); l++)
        {
            List<int[]> cells = rows.get(l);
            check(!cells.isEmpty() && cells.size() <= 255, "layer " + l + " needs 1..255 rows");
            o.u8(cells.get(0).length);
            o.u8(cells.size());
            o.u8(layers.get(l)[1]);
            o.u16(layers.get(l)[0]);
            for (int r = 0; r < cells.size(); r++)
            {
                for (int c = 0; c < cells.get(r).length; c++)
                {
                    int cell = cells.get(r)[c];
                    char g = l == 0 ? ground.get(r).charAt(c) : ' ';
                    if (g == '<' || g == '>')
                        cell = cell & 0xFF | (g == '<' ? 2 << 8 : 0);  // the ledge direction
                    o.u16(cell);
                }
            }
            // Layer 0 is followed by one ground byte per cell, in the same row order; for layer 1
            // the loop condition fails at once.
            for (int r = 0; l == 0 && r < cells.size(); r++)
                for (char c : ground.get(r).toCharArray())
                    o.u8(GROUND_VALUES[GROUND_CHARS.indexOf(c)]);  // the play layer's ground follows its cells
        }
        o.u16(objectCount);
        o.bytes(objects.toByteArray());
        return o.toByteArray();
    }

    // one layer row, 2 chars per cell: tile char, then orient digit 0..3
    static int[] cellRow(String row, List<int[]> previous)
    {
        int cols = row.length() / 2;
        check(row.length() % 2 == 0 && cols <= 255 && (previous.isEmpty() || cols == previous.get(0).length), "layer row has a bad length");
        int[] cells = new int[cols];
        for (int c = 0; c < cols; c++)
        {
            int tile = TILE_CHARS.indexOf(row.charAt(2 * c));
            int orient = "0123".indexOf(row.charAt(2 * c + 1));
            check(tile >= 0 && orient >= 0, "bad cell '" + row.substring(2 * c, 2 * c + 2) + "'");
            // The orient goes in the high byte: cell a1 gives 0x10A, and .0 gives 0.
            cells[c] = orient << 8 | tile;
        }
        return cells;
    }

    // music: MIDI format 0, one track, 96 ticks a quarter; tempo <bpm>, then note:eighths or r:eighths
    static byte[] music(List<String> lines)
    {
        Out track = new Out();
        int bpm = 0;
        int delay = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            lineNo = i + 1;
            String[] t = tokens(lines.get(i));
            for (int k = 0; k < t.length; k++)
            {
                if (bpm == 0)
                {
                    check(t[k].equals("tempo") && k + 1 < t.length, "expected: tempo <bpm>");
                    bpm = (int) num(t[++k], 4, 1000);
                    // Microseconds per quarter note for the tempo event: 120 bpm gives 500000,
                    // which is 0x07A120.
                    int usPerQuarter = 60000000 / bpm;
                    // Delta 0 and a set-tempo meta event, then delta 0 and a program change to 0
                    // on channel 0.
                    track.bytes(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (usPerQuarter >> 16), (byte) (usPerQuarter >> 8),
                        (byte) usPerQuarter, 0, (byte) 0xC0, 0});
                    continue;
                }
                String[] p = t[k].split(":");
                check(p.length == 2, "expected note:length, got '" + t[k] + "'");
                // At 96 ticks a quarter note, an eighth is 48 ticks, so 60:2 lasts 96 ticks; rests
                // only add to the delay before the next note-on or the end of track.
                int ticks = (int) num(p[1], 1, 1024) * 48;
                if (p[0].equals("r"))
                {
                    delay += ticks;
                    continue;
                }
                int note = (int) num(p[0], 0, 127);
                varLen(track, delay);
                // A note-on with velocity 100 on channel 0, then the note-off after its length, so
                // notes never overlap.
                track.bytes(new byte[] {(byte) 0x90, (byte) note, 100});
                varLen(track, ticks);
                track.bytes(new byte[] {(byte) 0x80, (byte) note, 0});
                delay = 0;
            }
        }
        lineNo = 0;
        check(bpm != 0, "'tempo' is missing");
        varLen(track, delay);
        track.bytes(new byte[] {(byte) 0xFF, 0x2F, 0});
        Out o = new Out();
        o.bytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        o.be32(track.size());
        o.bytes(track.toByteArray());
        return o.toByteArray();
    }

    // MIDI variable-length quantity
    static void varLen(Out o, int v)
    {
        // Writes 7-bit groups high first, with 0x80 set on all but the last, for values below
        // 2^28: 200 becomes 0x81 0x48.
        for (int shift = 21; shift > 0; shift -= 7)
            if (v >= 1 << shift)
                o.u8(0x80 | v >> shift & 0x7F);
        o.u8(v & 0x7F);
    }
}
