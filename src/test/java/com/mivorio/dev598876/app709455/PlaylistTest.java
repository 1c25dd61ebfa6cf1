/*
 * Checks Playlist and AudioItem on the three-track list built from the Audio227899 resource
 * arrays: navigation at both ends under each repeat mode, shuffle order, playlist comparisons and
 * parceling an item. build() runs a PlaylistExpander synchronously with only the repeat mode
 * varying, so each test starts from a fresh list whose position is before its first track.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The three tracks of Audio227899's arrays: an asset, a remote file and a live stream. */
    private Playlist build(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio227899_track_files, R.array.Audio227899_track_titles,
                R.array.Audio227899_track_descriptions, R.array.Audio227899_track_types);
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist off = build(Playlist.RepeatMode.OFF);
        // A new list starts before track 0, so the first next returns track 0, and previous from
        // there is null with repeat off.
        assertEquals("Morning Tone", off.next(Playlist.AdvanceSource.MANUAL).title);
        assertNull(off.previous());
        off.setCurrentIndex(2);
        // At the last track with repeat off, automatic and manual next both return null and leave
        // the index at 2.
        assertNull(off.next(Playlist.AdvanceSource.AUTO));
        assertNull(off.next(Playlist.AdvanceSource.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertEquals("Sample Song", off.previous().title);

        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from index 2 gives 0, and previous from 0 gives 2.
        assertEquals(0, all.indexOf(all.next(Playlist.AdvanceSource.AUTO)));
        assertEquals(2, all.indexOf(all.previous()));

        // ONE_TRACK repeats the track at its end; the user's next and previous still move, and wrap.
        Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // At index 2, automatic next stays on 2, manual next wraps to 0, and previous from 0 wraps
        // back to 2.
        assertEquals(2, one.indexOf(one.next(Playlist.AdvanceSource.AUTO)));
        assertEquals(0, one.indexOf(one.next(Playlist.AdvanceSource.MANUAL)));
        assertEquals(2, one.indexOf(one.previous()));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        // Repeated because the order is random; a single round could miss an order that repeats a
        // track.
        for (int round = 0; round < 20; round++) {
            Playlist playlist = build(Playlist.RepeatMode.OFF);
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.setCurrentIndex(1);
            // Playback starts from the current track at index 1 and must reach every track exactly
            // once before next returns null; the loop fails on any repeat.
            playlist.shuffle();
            Set<AudioItem> seen = new HashSet<AudioItem>();
            for (AudioItem item = playlist.getCurrentItem(); item != null; item = playlist.next(Playlist.AdvanceSource.MANUAL)) {
                assertTrue(seen.add(item));
            }
            assertEquals(3, seen.size());
            // get() still reads the original order, so shuffling changes only the play order.
            assertEquals("Sample Song", playlist.get(1).title);
        }
    }

    @Test
    public void aRebuiltCopyIsTheSameSourceButAnotherScreensListIsNot() {
        Playlist first = build(Playlist.RepeatMode.OFF);
        Playlist copy = build(Playlist.RepeatMode.OFF);
        // Two builds from the same arrays are distinct objects yet equal by source, by list and by
        // isEqualTo.
        assertTrue(first != copy && first.isSameSource(copy) && first.isSameList(copy) && first.isEqualTo(copy));
        copy.setCurrentIndex(1);
        // Only isEqualTo notices the different current index, while indexOf still matches items
        // across the copies.
        assertFalse(first.isEqualTo(copy));
        assertEquals(1, first.indexOf(copy.getCurrentItem()));
        // A playlist built under another id and name is a different source.
        assertFalse(first.isSameSource(new Playlist.PlaylistExpander("Audio227901", "Audio227901").build()));
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem live = build(Playlist.RepeatMode.OFF).get(2);
        live.artist = "DJ";
        Parcel parcel = Parcel.obtain();
        // Writing and rewinding to position 0 makes the read go through the item's parcel creator
        // and give a fresh object.
        parcel.writeParcelable(live, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(live, back) && back.type.isLiveStream() && !AudioItem.areSame(back, AudioItem.empty()));
        // Fields survive the parcel: the description, the artist set before writing, and a null
        // year stays null.
        assertEquals("Live music, all day long|DJ|null", back.description + "|" + back.artist + "|" + back.year);
    }
}
