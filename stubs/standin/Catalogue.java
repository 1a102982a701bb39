// Part of the stand-in site and services server (SiteServer): the generated catalogue of the video
// site (items, search, playlists, related items) and of the track, lyrics and suggestion services.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every 11-character id names an item whose fields follow from the id alone; the catalogue is the
 * list of the first {@link #SIZE} generated ids, which search, playlists and related items draw from.
 */
final class Catalogue {

    static final int SIZE = 1500;
    /** Stream items per page of a search or playlist. */
    static final int PAGE = 20;
    /** The marker the app puts on items it must not download (strings.xml OftenKwsUcan). */
    static final String LIVE_MARKER = "[LIVE]";
    /** Ids the app names in strings.xml: the self-test video and the probe's reference video. */
    static final String[] FIXED = {"chkVideo001", SiteServer.REFERENCE_ID};
    private static final Pattern ID = Pattern.compile("[\\w-]{11}");
    private static final Pattern ID_IN_TEXT = Pattern.compile("(?:[?&]v=|/v/|/embed/|/shorts/)([\\w-]{11})");
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static final String[] FIRST = {"Nova", "Echo", "Luna", "Atlas", "Iris", "Jasper", "Willow", "Orion", "Hazel",
            "Felix", "Ruby", "Milo", "Stella", "Theo", "Ivy", "Silas", "Aurora", "Leo", "Cleo", "Finn"};
    private static final String[] LAST = {"Rivers", "Vale", "Stone", "Hart", "Bloom", "Wilde", "Gray", "Fox", "Lane",
            "Knight", "Moss", "Frost", "Reed", "Banks", "Shore", "Cross"};
    private static final String[] BANDS = {"The Paper Lanterns", "The Night Owls", "The Copper Kites", "The Velvet Tides",
            "The Morning Ravens", "The Glass Houses"};
    private static final String[] ADJECTIVES = {"Silver", "Golden", "Electric", "Quiet", "Wild", "Broken", "Endless",
            "Midnight", "Crystal", "Neon", "Falling", "Hidden", "Burning", "Frozen", "Lonely", "Summer", "Velvet",
            "Distant", "Happy", "Sleepy", "Funny", "Gentle", "Cosmic", "Little"};
    private static final String[] NOUNS = {"Morning", "Heart", "Storm", "River", "Echoes", "Lights", "Dreams", "Ocean",
            "Rain", "Sky", "Bells", "Chimes", "Alarm", "Whistle", "Melody", "Waves", "Garden", "Train", "Birds", "Fire",
            "Road", "Moon", "Signal", "Tones"};
    private static final String[] SUFFIXES = {"", "", "", "", "", " (Live)", " (Acoustic)", " (Remix)", " Ringtone"};
    private static final String[] ALBUMS = {"Sessions", "Stories", "Seasons", "Letters", "Skylines", "Diaries"};
    private static final String[] LYRIC_WORDS = {"tonight", "again", "the light", "my heart", "the road", "slowly",
            "forever", "the sound", "your name", "the city", "we run", "hold on", "so far", "come home", "the rain"};

    /** One generated video. */
    static final class Item {
        final String id, song, artist, album, title;
        final int duration;
        final long views;
        final boolean live;

        Item(String id) {
            this.id = id;
            Random r = new Random(seed(id));
            artist = r.nextInt(12) == 0 ? BANDS[r.nextInt(BANDS.length)]
                    : FIRST[r.nextInt(FIRST.length)] + " " + LAST[r.nextInt(LAST.length)];
            song = ADJECTIVES[r.nextInt(ADJECTIVES.length)] + " " + NOUNS[r.nextInt(NOUNS.length)];
            album = NOUNS[Math.abs(artist.hashCode()) % NOUNS.length] + " " + ALBUMS[Math.abs(artist.hashCode() / 7) % ALBUMS.length];
            live = r.nextInt(25) == 0;
            String suffix = live ? " " + LIVE_MARKER : SUFFIXES[r.nextInt(SUFFIXES.length)];
            // about half the titles name the artist, the way uploads often do
            title = (r.nextBoolean() ? artist + " - " : "") + song + suffix;
            duration = live ? 0 : 45 + r.nextInt(300);
            views = (long) Math.pow(10, 2 + r.nextDouble() * 7);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        /** Length of the media files made for this item (a live item gets one minute). */
        int mediaSeconds() {
            return duration > 0 ? duration : 60;
        }

        String text() {
            return (title + " " + artist).toLowerCase(Locale.ENGLISH);
        }

        /** Other catalogue items, always the same ones for this item. */
        List<Item> related(int count) {
            List<Item> out = new ArrayList<>();
            Random r = new Random(seed(id) ^ 0x5DEECE66DL);
            while (out.size() < count) {
                Item other = ITEMS.get(r.nextInt(ITEMS.size()));
                if (!other.id.equals(id) && !out.contains(other)) out.add(other);
            }
            return out;
        }

        /** Lines of the song's lyrics, made from its title and a few stock phrases. */
        List<String> lyrics() {
            Random r = new Random(seed(id) * 31);
            List<String> lines = new ArrayList<>();
            String[] words = song.toLowerCase(Locale.ENGLISH).split(" ");
            for (int verse = 0; verse < 3; verse++) {
                for (int i = 0; i < 4; i++) {
                    String a = LYRIC_WORDS[r.nextInt(LYRIC_WORDS.length)], b = LYRIC_WORDS[r.nextInt(LYRIC_WORDS.length)];
                    lines.add(i == 3 ? capital(words[0]) + " " + words[1] + ", " + a : capital(a) + " " + words[r.nextInt(words.length)] + " " + b);
                }
                lines.add("");
            }
            return lines;
        }
    }

    static final List<Item> ITEMS;

    static {
        List<Item> items = new ArrayList<>();
        for (String id : FIXED) items.add(new Item(id));
        for (int i = items.size(); i < SIZE; i++) items.add(new Item(idOf(i)));
        ITEMS = Collections.unmodifiableList(items);
    }

    private Catalogue() {}

    static boolean isId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** The id of a watch-page URL (or of any text holding one), or null. */
    static String idIn(String text) {
        Matcher m = ID_IN_TEXT.matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : null;
    }

    /** The i-th catalogue id: 11 characters of [A-Za-z0-9_-] mixed from i. */
    static String idOf(int i) {
        long x = mix(i + 0x9E3779B97F4A7C15L);
        char[] out = new char[11];
        for (int k = 0; k < 11; k++) {
            out[k] = ID_CHARS.charAt((int) (x & 63));
            x = k == 9 ? mix(x) : x >>> 6;
        }
        return new String(out);
    }

    static long seed(String text) {
        long h = 1125899906842597L;
        for (int i = 0; i < text.length(); i++) h = 31 * h + text.charAt(i);
        return mix(h);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Lower-case words of a text, split on everything but letters and digits. */
    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /**
     * Results of a search: an item named by a pasted link first, then items holding every word, then
     * items holding some of them (most first), then items picked by the query, 3 pages in all.
     */
    static List<Item> search(String query) {
        Set<Item> out = new LinkedHashSet<>();
        String linked = idIn(query);
        if (linked != null) out.add(new Item(linked));
        final List<String> words = words(query);
        if (!words.isEmpty()) {
            List<Item> hits = new ArrayList<>();
            for (Item item : ITEMS) if (matches(item, words) > 0) hits.add(item);
            Collections.sort(hits, new Comparator<Item>() {
                @Override
                public int compare(Item a, Item b) {
                    int byWords = matches(b, words) - matches(a, words);
                    return byWords != 0 ? byWords : Long.compare(b.views, a.views);
                }
            });
            out.addAll(hits);
        } else {
            List<Item> popular = new ArrayList<>(ITEMS);
            Collections.sort(popular, new Comparator<Item>() {
                @Override
                public int compare(Item a, Item b) {
                    return Long.compare(b.views, a.views);
                }
            });
            out.addAll(popular);
        }
        Random r = new Random(seed(query));
        while (out.size() < 3 * PAGE) out.add(ITEMS.get(r.nextInt(ITEMS.size())));
        return new ArrayList<>(out).subList(0, 3 * PAGE);
    }

    private static int matches(Item item, List<String> words) {
        String text = item.text();
        int n = 0;
        for (String w : words) if (text.contains(w)) n++;
        return n;
    }

    /** The items of a playlist: 50 picked by its id. */
    static List<Item> playlist(String listId) {
        Set<Item> out = new LinkedHashSet<>();
        Random r = new Random(seed("list:" + listId));
        while (out.size() < 50) out.add(ITEMS.get(r.nextInt(ITEMS.size())));
        return new ArrayList<>(out);
    }

    /** Distinct songs (by song, artist) whose title and artist hold every word of the term. */
    static List<Item> tracks(String term) {
        List<String> words = words(term);
        List<Item> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (words.isEmpty()) return out;
        for (Item item : ITEMS) {
            if (!item.live && matches(item, words) == words.size() && seen.add(item.song + "/" + item.artist)) out.add(item);
            if (out.size() == 10) break;
        }
        return out;
    }

    /** Songs for a lyrics query: every word of the song name must be in it, and some of the artist's. */
    static List<Item> lyricsSearch(String query) {
        List<String> words = words(query);
        List<Item> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Item item : ITEMS) {
            if (item.live || !words.containsAll(words(item.song))) continue;
            boolean artist = false;
            for (String w : words(item.artist)) artist |= words.contains(w);
            if ((artist || words.size() == words(item.song).size()) && seen.add(item.song + "/" + item.artist)) out.add(item);
            if (out.size() == 5) break;
        }
        return out;
    }

    /** Up to 10 lower-case titles and artist names that begin with the query, then ones that hold it. */
    static List<String> suggestions(String query) {
        String q = query.toLowerCase(Locale.ENGLISH).trim();
        Set<String> starts = new LinkedHashSet<>(), holds = new LinkedHashSet<>();
        if (q.isEmpty()) return new ArrayList<>();
        for (Item item : ITEMS) {
            for (String s : Arrays.asList(item.song.toLowerCase(Locale.ENGLISH), item.artist.toLowerCase(Locale.ENGLISH),
                    (item.artist + " " + item.song).toLowerCase(Locale.ENGLISH))) {
                if (s.startsWith(q)) starts.add(s);
                else if (s.contains(q)) holds.add(s);
            }
        }
        List<String> out = new ArrayList<>(starts);
        out.addAll(holds);
        return out.subList(0, Math.min(10, out.size()));
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
