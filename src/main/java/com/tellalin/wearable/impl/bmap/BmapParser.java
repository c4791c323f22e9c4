package com.tellalin.wearable.impl.bmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Extracts BMAP messages from a Bluetooth packet buffer.
 */
class BmapParser {
    private static final int HEADER_LEN = 4;
    private static final int DATA_LENGTH_POS = 3;

    private final ByteBuffer mBuffer = ByteBuffer.allocate(4096);
    private final Queue<byte[]> mPackets = new LinkedList<>();

    /**
     * Returns a queue that holds all packets that are extracted from the buffer.
     * @return      Queue with packets.
     */
    Queue<byte[]> packetQueue() {
        return mPackets;
    }

    /**
     * Append BLE packet to the buffer and assembles packet.
     *
     * @param packet  BMAP packet.
     */
    void append(byte[] packet) {
        if (packet == null || packet.length < 1) {
            return;
        }

        // On overflow everything gathered so far is dropped together with this segment.
        if (mBuffer.remaining() < packet.length - 1) {
            ((Buffer) mBuffer).clear();
            return;
        }

        // The first byte of each segment is a segment header and is not part of the BMAP data.
        mBuffer.put(packet, 1, packet.length - 1);

        if (isLastSegment(packet)) {
            ((Buffer) mBuffer).limit(mBuffer.position());
            ((Buffer) mBuffer).rewind();

            while (mBuffer.remaining() >= HEADER_LEN) {
                // Peeks at the length byte without moving the position, so a partial message is
                // not consumed.
                final int len = mBuffer.get(mBuffer.position() + DATA_LENGTH_POS) & 0xFF;
                // A trailing incomplete message is discarded by the clear that follows.
                if (mBuffer.remaining() < HEADER_LEN + len) {
                    break;
                }
                final byte[] msg = new byte[HEADER_LEN + len];
                mBuffer.get(msg);
                mPackets.add(msg);
            }
            ((Buffer) mBuffer).clear();
        }
    }

    private boolean isLastSegment(final byte[] packet) {
        final byte header = packet[0];

        // A zero header marks an unsegmented packet.
        if (header == 0) {
            return true;
        }

        // The high nibble is compared with the low nibble; the segment is last when they match.
        final int n = (header >> 4) & 0xF;
        final int m = header & 0xF;

        return n == m;
    }
}
