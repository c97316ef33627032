/*
 * Rebuilds sixteen kinds of objects from a Parcel through one Parcelable.Creator class whose
 * integer tag picks the type. The tag is set once in the constructor, and createFromParcel and
 * newArray switch on it in the same way, so tag 0 gives ParcelImpl objects and ParcelImpl[]
 * arrays. Any tag outside 0 to 14 falls through to the staggered-grid saved state. Some cases hand
 * the Parcel to a constructor of the target type. The others read fields here, in a fixed order
 * that has to match the order in which they were written.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.id3.UrlLinkFrame;
import androidx.media3.extractor.metadata.mp4.MotionPhotoMetadata;
import androidx.media3.extractor.metadata.mp4.SlowMotionData;
import androidx.media3.extractor.metadata.mp4.SlowMotionData$Segment;
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;
import androidx.recyclerview.widget.LinearLayoutManager$SavedState;
import androidx.recyclerview.widget.StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem;
import androidx.recyclerview.widget.StaggeredGridLayoutManager$SavedState;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One instance serves one type, chosen by the tag passed to the constructor; ParcelImpl uses tag
 * 0.
 */
public final class ParcelImpl$1 implements Parcelable.Creator {
    public ParcelImpl$1(int i) {
        this.$r8$classId = i;
    }

    /**
     * Never changes after construction, so every call on an instance takes the same branch.
     */
    public final int $r8$classId;

    public final Object createFromParcel(Parcel source) {
        switch (this.$r8$classId) {
            case 0:
                return new ParcelImpl(source);
            case 1:
                // Only the id and the value array are required: a null for either makes
                // requireNonNull throw NullPointerException, while a null description is passed on
                // as is.
                String id = Objects.requireNonNull(source.readString());
                String description = source.readString();
                String[] values = Objects.requireNonNull(source.createStringArray());
                return new TextInformationFrame(id, description, ImmutableList.copyOf(values));
            case 2:
                return new UrlLinkFrame(source);
            case 3:
                return new MotionPhotoMetadata(source);
            case 4:
                // readList fills the given list in place, using the Segment class loader to
                // rebuild each entry.
                ArrayList segments = new ArrayList();
                source.readList(segments, SlowMotionData$Segment.class.getClassLoader());
                return new SlowMotionData(segments);
            case 5:
                // Fields are read as start, end, then divisor, but the constructor takes the
                // divisor first, so the reads must stay in this order even though the arguments
                // are reordered.
                long startTime = source.readLong();
                long endTime = source.readLong();
                int speedDivisor = source.readInt();
                return new SlowMotionData$Segment(speedDivisor, startTime, endTime);
            case 6:
                return new SmtaMetadataEntry(source);
            case 7:
                return new PrivateCommand(source);
            case 8:
                return new SpliceInsertCommand(source);
            case 9:
                // Reads nothing from the parcel, so the read position is left unchanged.
                return new SpliceNullCommand();
            case 10:
                return new SpliceScheduleCommand(source);
            case 11:
                // Java evaluates arguments left to right, so the first long read becomes the first
                // constructor argument.
                return new TimeSignalCommand(source.readLong(), source.readLong());
            case 12:
                return new VorbisComment(source);
            case 13:
                LinearLayoutManager$SavedState savedState = new LinearLayoutManager$SavedState();
                savedState.mAnchorPosition = source.readInt();
                savedState.mAnchorOffset = source.readInt();
                // Booleans travel as ints: only the value 1 gives true, and any other value gives
                // false.
                savedState.mAnchorLayoutFromEnd = source.readInt() == 1;
                return savedState;
            case 14:
                StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem item = new StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem();
                item.mPosition = source.readInt();
                item.mGapDir = source.readInt();
                item.mHasUnwantedGapAfter = source.readInt() == 1;
                // A count of 0 or less reads no array and leaves mGapPerSpan unassigned here. A
                // count of 3, for example, allocates int[3], which readIntArray then fills.
                int spanCount = source.readInt();
                if (spanCount > 0) {
                    int[] gapPerSpan = new int[spanCount];
                    item.mGapPerSpan = gapPerSpan;
                    source.readIntArray(gapPerSpan);
                }
                return item;
            default:
                // Reads in this order: two anchor positions, the span offsets as size then array,
                // the span lookup as size then array, three int-coded flags, and finally the
                // full-span item list.
                StaggeredGridLayoutManager$SavedState staggeredState = new StaggeredGridLayoutManager$SavedState();
                staggeredState.mAnchorPosition = source.readInt();
                staggeredState.mVisibleAnchorPosition = source.readInt();
                // The size is stored even when it is zero, but the array is created only for a
                // positive size.
                int spanOffsetsSize = source.readInt();
                staggeredState.mSpanOffsetsSize = spanOffsetsSize;
                if (spanOffsetsSize > 0) {
                    staggeredState.mSpanOffsets = new int[spanOffsetsSize];
                    source.readIntArray(staggeredState.mSpanOffsets);
                }
                int spanLookupSize = source.readInt();
                staggeredState.mSpanLookupSize = spanLookupSize;
                if (spanLookupSize > 0) {
                    staggeredState.mSpanLookup = new int[spanLookupSize];
                    source.readIntArray(staggeredState.mSpanLookup);
                }
                staggeredState.mReverseLayout = source.readInt() == 1;
                staggeredState.mAnchorLayoutFromEnd = source.readInt() == 1;
                staggeredState.mLastLayoutRTL = source.readInt() == 1;
                // The FullSpanItem class loader is what lets the list's entries be recreated from
                // their parcelled form.
                staggeredState.mFullSpanItems = source.readArrayList(StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem.class.getClassLoader());
                return staggeredState;
        }
    }

    /**
     * Returns an array of the same type that createFromParcel builds for this tag, with size slots
     * that all start as null.
     */
    public final Object[] newArray(int size) {
        switch (this.$r8$classId) {
            case 0:
                return new ParcelImpl[size];
            case 1:
                return new TextInformationFrame[size];
            case 2:
                return new UrlLinkFrame[size];
            case 3:
                return new MotionPhotoMetadata[size];
            case 4:
                return new SlowMotionData[size];
            case 5:
                return new SlowMotionData$Segment[size];
            case 6:
                return new SmtaMetadataEntry[size];
            case 7:
                return new PrivateCommand[size];
            case 8:
                return new SpliceInsertCommand[size];
            case 9:
                return new SpliceNullCommand[size];
            case 10:
                return new SpliceScheduleCommand[size];
            case 11:
                return new TimeSignalCommand[size];
            case 12:
                return new VorbisComment[size];
            case 13:
                return new LinearLayoutManager$SavedState[size];
            case 14:
                return new StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem[size];
            default:
                return new StaggeredGridLayoutManager$SavedState[size];
        }
    }
}
