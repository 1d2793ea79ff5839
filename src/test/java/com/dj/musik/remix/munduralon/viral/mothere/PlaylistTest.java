/*
 * Tests the list model with Robolectric: moving through a list under each repeat and shuffle mode,
 * looking up items by index, item or URL, comparing lists at three levels of strictness, parceling
 * an item, and checking resource arrays for a built-in list. The helper list() builds a list from
 * bare file names, and walk() records where repeated advance() calls land. Each test builds its
 * own lists, so no state is shared between tests.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The list rules: moving through a list, finding items, comparing lists, the built-in check.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
            types[i] = files[i].startsWith("http") ? "url" : "asset";
        return new Playlist.PlaylistBuilder(id, "List").addTracks(files, files, files, types).build();
    }

    /**
     * After each advance() the current index is recorded, or -9 when advance() returns false, so a
     * stop shows up in the array at the step where it happened.
     */
    private static int[] walk(Playlist p, Playlist.AdvanceReason reason, int steps) {
        int[] seen = new int[steps];
        for (int i = 0; i < steps; i++)
            seen[i] = p.advance(reason) ? p.getCurrentIndex() : -9;
        return seen;
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = list("a", "1.wav", "2.wav", "3.wav");
        // OFF: starts at the first, stops (false) after the last and stays there
        assertArrayEquals(new int[]{0, 1, 2, -9}, walk(p, Playlist.AdvanceReason.TRACK_COMPLETED, 4));
        // The failed fourth advance leaves the index on the last track rather than clearing it.
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // With repeat off, previous() on the first track still returns true but does not wrap.
        p.setCurrentIndex(0);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK: a completed track plays again, Next moves on and wraps
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The index is 0 here from the step above, so both completed tracks replay index 0.
        assertArrayEquals(new int[]{0, 0}, walk(p, Playlist.AdvanceReason.TRACK_COMPLETED, 2));
        // A manual advance ignores the one-track repeat and goes 0 to 1 to 2, then wraps back to
        // 0.
        assertArrayEquals(new int[]{1, 2, 0}, walk(p, Playlist.AdvanceReason.MANUAL, 3));

        // ALL_TRACKS: wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starting on the last track, a completed track wraps to 0 and then goes on to 1.
        p.setCurrentIndex(2);
        assertArrayEquals(new int[]{0, 1}, walk(p, Playlist.AdvanceReason.TRACK_COMPLETED, 2));
        p.setCurrentIndex(0);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // A list with no files: both directions return false.
        Playlist empty = list("e");
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
        Playlist p = list("s", "1.wav", "2.wav", "3.wav", "4.wav", "5.wav");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle() because the test expects the shuffled order to
        // begin at the current track.
        p.setCurrentIndex(3);
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(p.getCurrentIndex());
        // Four manual advances after the start track, each expected to succeed, and a set of size
        // 5 afterwards proves that no track came up twice.
        for (int i = 0; i < 4; i++) {
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(5, seen.size());
        // At the end of the shuffled order, a completed track with no repeat set stops.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the order wraps to its start, which is the track that was current when
        // shuffling, index 3.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void lookups() {
        Playlist p = list("l", "1.wav", "http://localhost/2.mp3");
        assertTrue(p.isValidIndex(1));
        assertFalse(p.isValidIndex(2));
        assertFalse(p.isValidIndex(-1));
        assertNull(p.getItem(2));
        // A new list has no current track, and an out-of-range setCurrentIndex(5) leaves it at -1.
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());

        // The URL and title both equal the name the list was built from, so indexOf finds it at 1.
        AudioItem url = new AudioItem("http://localhost/2.mp3", "http://localhost/2.mp3", "", AudioItem.Source.URL);
        assertEquals(1, p.indexOf(url));
        // Changing the title makes indexOf fail, while indexOfUrl, which matches on the URL alone,
        // still finds index 1.
        url.title = "Other";
        assertEquals(-1, p.indexOf(url));
        assertEquals(1, p.indexOfUrl(url.url));
        assertEquals(-1, p.indexOfUrl("3.wav"));
        // Only the URL-typed item reports a URL; the asset item does not.
        assertTrue(p.getItem(1).isDownloadable());
        assertTrue(p.getItem(1).hasUrl());
        assertFalse(p.getItem(0).hasUrl());
        // Two nulls count as the same item.
        assertTrue(AudioItem.isSameItem(null, null));
        assertFalse(AudioItem.isSameItem(p.getItem(0), AudioItem.empty()));
    }

    @Test
    public void sameAsMatchesAndIsIdenticalTo() {
        Playlist a = list("x", "1.wav", "2.wav");
        Playlist b = list("x", "1.wav", "2.wav");
        Playlist fewer = list("x", "1.wav");
        Playlist other = list("y", "1.wav", "2.wav");

        // sameAs needs only the same list id, so a list with fewer tracks passes, a different id
        // fails, and null fails.
        assertTrue(a.sameAs(fewer));
        assertFalse(a.sameAs(other));
        assertFalse(a.sameAs(null));
        // matches needs the same id and the same tracks, so the shorter list fails.
        assertTrue(a.matches(b));
        assertFalse(a.matches(fewer));
        assertFalse(a.matches(other));
        assertTrue(a.isIdenticalTo(b));
        // A different current index still matches but is no longer identical.
        b.setCurrentIndex(1);
        assertTrue(a.matches(b));
        assertFalse(a.isIdenticalTo(b));
        // With the indexes equal again, one changed artist is enough to break isIdenticalTo.
        a.setCurrentIndex(1);
        b.getItem(0).artist = "Someone";
        assertFalse(a.isIdenticalTo(b));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost/live", "Live", "A stream", AudioItem.Source.LIVE);
        item.artist = "Artist";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel must be rewound to position 0 before reading, or the read starts past the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.source.isLive());
        assertEquals("A stream", copy.description);
        assertEquals("Artist", copy.artist);
        // A field that was never set comes back as null.
        assertNull(copy.album);
        assertEquals("2020", copy.year);
    }

    @Test
    public void builtInNeedsMatchingArraysOfKnownTypes() {
        Context c = RuntimeEnvironment.getApplication();
        // Type and file arrays of equal length using known type words.
        assertTrue(Playlist.isBuiltIn(c, R.array.Audio617798_track_types, R.array.Audio617798_track_files));
        // different lengths, unknown type words, a missing array
        assertFalse(Playlist.isBuiltIn(c, R.array.Audio617798_track_types, R.array.Gallery225031_photo_files));
        assertFalse(Playlist.isBuiltIn(c, R.array.Gallery225031_photo_index_files, R.array.Gallery225031_photo_files));
        // Resource id 0 stands for an absent array.
        assertFalse(Playlist.isBuiltIn(c, 0, R.array.Audio617798_track_files));
    }
}
