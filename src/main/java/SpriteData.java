/*
 * Reads sprite animation tables from a DataInputStream in a single pass inside the constructor.
 * The stream holds a short header and then the per-frame fields for all frames, each field stored
 * as one run of shorts. If any sequences exist, their sizes, anchors, frame counts and flags
 * follow, and then, for each sequence, its frame list, flags and offsets as runs of bytes. Sprite
 * reads the public arrays directly, indexing the per-frame arrays by frame number and the
 * per-sequence arrays by sequence number. The reading order must match the stream layout exactly,
 * because no field carries a tag.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData
{
    /**
     * Per-frame arrays, each frameCount long: the source position and cell size in the image, the
     * pivot, and the logical box size with its anchor.
     */
    public short[] srcX;
    public short[] srcY;
    public short[] cellWidth;
    public short[] cellHeight;
    public short[] pivotX;
    public short[] pivotY;
    public short[] boxWidth;
    public short[] boxHeight;
    public short[] anchorX;
    public short[] anchorY;
    /**
     * The box size and anchor of each sequence, which Sprite uses in place of the frame's while a
     * sequence is active.
     */
    public short[] seqWidth;
    public short[] seqHeight;
    public short[] seqAnchorX;
    public short[] seqAnchorY;
    /**
     * Indexed by sequence, then by position within it: the frame number shown, the mirror flags
     * (Sprite reads bit 2 as horizontal and bit 1 as vertical) and an extra position offset.
     */
    public byte[][] seqFrames;
    /**
     * Counts are read as signed bytes, so a stored value above 127 becomes negative and array
     * allocation throws NegativeArraySizeException.
     */
    public byte frameCount;
    public byte sequenceCount;
    public byte[][] frameFlags;
    public byte[] seqFrameCount;
    /**
     * The low six bits hold the frame rate in frames per second, and bit 64 turns on looping, as
     * used by Sprite.update().
     */
    public byte[] seqFlags;
    public byte[][] frameOffsetX;
    public byte[][] frameOffsetY;

    public SpriteData( final DataInputStream in ) throws IOException
    {
        // Three header bytes are read and discarded.
        in.readByte();
        in.readByte();
        in.readByte();

        // A flag byte of zero turns on the swapBytes pass below for the short fields.
        final boolean swapBytes = in.readByte() == 0;
        frameCount = in.readByte();
        sequenceCount = in.readByte();

        srcX = new short[frameCount];
        srcY = new short[frameCount];
        cellWidth = new short[frameCount];
        cellHeight = new short[frameCount];
        pivotX = new short[frameCount];
        pivotY = new short[frameCount];
        boxWidth = new short[frameCount];
        boxHeight = new short[frameCount];
        anchorX = new short[frameCount];
        anchorY = new short[frameCount];

        int i;
        // Each field is stored as a run over all frames, so these loops must stay separate and
        // keep this order.
        for( i = 0; i < frameCount; i++ )
        {
            srcX[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            srcY[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            cellWidth[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            cellHeight[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            pivotX[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            pivotY[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            boxWidth[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            boxHeight[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            anchorX[i] = in.readShort();
        }

        for( i = 0; i < frameCount; i++ )
        {
            anchorY[i] = in.readShort();
        }

        // readShort always reads big-endian; when the flag asked for it, each short is passed
        // through TC2MIDlet.swapBytes afterwards.
        if( swapBytes )
        {
            for( i = 0; i < frameCount; i++ )
            {
                srcX[i] = TC2MIDlet.swapBytes( srcX[i] );
                srcY[i] = TC2MIDlet.swapBytes( srcY[i] );
                cellWidth[i] = TC2MIDlet.swapBytes( cellWidth[i] );
                cellHeight[i] = TC2MIDlet.swapBytes( cellHeight[i] );
                pivotX[i] = TC2MIDlet.swapBytes( pivotX[i] );
                pivotY[i] = TC2MIDlet.swapBytes( pivotY[i] );
                boxWidth[i] = TC2MIDlet.swapBytes( boxWidth[i] );
                boxHeight[i] = TC2MIDlet.swapBytes( boxHeight[i] );
                anchorX[i] = TC2MIDlet.swapBytes( anchorX[i] );
                anchorY[i] = TC2MIDlet.swapBytes( anchorY[i] );
            }
        }

        // With no sequences these arrays stay null, so a Sprite built on this data must keep
        // sequence -1.
        if( sequenceCount > 0 )
        {
            seqWidth = new short[sequenceCount];
            seqHeight = new short[sequenceCount];
            seqAnchorX = new short[sequenceCount];
            seqAnchorY = new short[sequenceCount];
            seqFrameCount = new byte[sequenceCount];
            seqFlags = new byte[sequenceCount];

            for( i = 0; i < sequenceCount; i++ )
            {
                seqWidth[i] = in.readShort();
            }

            for( i = 0; i < sequenceCount; i++ )
            {
                seqHeight[i] = in.readShort();
            }

            for( i = 0; i < sequenceCount; i++ )
            {
                seqAnchorX[i] = in.readShort();
            }

            for( i = 0; i < sequenceCount; i++ )
            {
                seqAnchorY[i] = in.readShort();
            }

            for( i = 0; i < sequenceCount; i++ )
            {
                seqFrameCount[i] = in.readByte();
            }

            for( i = 0; i < sequenceCount; i++ )
            {
                seqFlags[i] = in.readByte();
            }

            // Byte fields need no conversion; only the four short arrays are passed through
            // swapBytes.
            if( swapBytes )
            {
                for( i = 0; i < sequenceCount; i++ )
                {
                    seqWidth[i] = TC2MIDlet.swapBytes( seqWidth[i] );
                    seqHeight[i] = TC2MIDlet.swapBytes( seqHeight[i] );
                    seqAnchorX[i] = TC2MIDlet.swapBytes( seqAnchorX[i] );
                    seqAnchorY[i] = TC2MIDlet.swapBytes( seqAnchorY[i] );
                }
            }

            seqFrames = new byte[sequenceCount][];
            frameFlags = new byte[sequenceCount][];
            frameOffsetX = new byte[sequenceCount][];
            frameOffsetY = new byte[sequenceCount][];

            for( i = 0; i < sequenceCount; i++ )
            {
                // Each sequence stores its four byte runs back to back before the next sequence
                // begins.
                final byte count = seqFrameCount[i];
                seqFrames[i] = new byte[count];
                frameFlags[i] = new byte[count];
                frameOffsetX[i] = new byte[count];
                frameOffsetY[i] = new byte[count];

                int j;
                for( j = 0; j < count; j++ )
                {
                    seqFrames[i][j] = in.readByte();
                }

                for( j = 0; j < count; j++ )
                {
                    frameFlags[i][j] = in.readByte();
                }

                for( j = 0; j < count; j++ )
                {
                    frameOffsetX[i][j] = in.readByte();
                }

                for( j = 0; j < count; j++ )
                {
                    frameOffsetY[i][j] = in.readByte();
                }
            }
        }
    }
}
