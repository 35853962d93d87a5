/*
 * Drives the online page's file-transfer protocol in both directions by feeding device frames and
 * checking the bytes the fragment writes back. A send starts in offerSend, which sets the
 * fragment's data and header and calls sendFile(true). The device's 0x3B 0x41 replies then ask for
 * chunks, ask for a resend, deny, report no SD card or cancel. A receive starts in offerFile,
 * which feeds a file-info frame, accepts the confirmation dialog and expects 0x3B 0x06 0x08. Each
 * 204-byte chunk from receivedChunk is then answered with 0x3B 0x40 followed by 0 or 1, and every
 * frame uses the checksum built here.
 */
package com.zenterex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A text file sent to the OR-20 and a file received from it. */
public class FileTransferTest extends AppTestBase {

    /**
     * Gives length bytes that cycle through 'a' to 'z', so any chunk can be told apart from a
     * shifted copy: in content(150), byte 100 is 'w' because 100 % 26 = 22.
     */
    private static byte[] content(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        return data;
    }

    /** The byte that makes bytes 1 .. end-1 and itself add up to zero, as the OR-20 checks. */
    private static byte checksum(byte[] packet, int end) {
        // Byte 0, the 0x3B frame start, and byte end are left out. The int sum adds signed bytes,
        // and only its low 8 bits survive the cast. For example, 0x09 and 0x61 sum to 106, and
        // (byte) -106 is 0x96.
        int sum = 0;
        for (int i = 1; i < end; i++) {
            sum += packet[i];
        }
        return (byte) -sum;
    }

    /**
     * Starts behind the licence check, at sendFile(true) with the file data and header that a .txt
     * file gives, and reads the header that goes out.
     */
    private void offerSend(byte[] data) throws Exception {
        // The fields are set directly, so no file has to be picked; the chunks checked below are
        // cut from FileData.
        online.FileData = data;
        byte[] name = "notes.txt".getBytes(StandardCharsets.UTF_16LE);
        // The header is 0x3B, 0x04, the name's byte count at 2, the data length's low byte at 6
        // and the UTF-16LE name from 7, with bytes 3 to 5 left zero. For "notes.txt", 18 name
        // bytes give a 25-byte array.
        online.FileInfoData = new byte[name.length + 7];
        online.FileInfoData[0] = 0x3B;
        online.FileInfoData[1] = 0x04;
        online.FileInfoData[2] = (byte) name.length;
        online.FileInfoData[6] = (byte) data.length;
        System.arraycopy(name, 0, online.FileInfoData, 7, name.length);
        online.sendFile(true);
        // sendFile(true) must write the header unchanged, so the next FileInfoData.length bytes
        // sent must equal it.
        assertArrayEquals(online.FileInfoData, sent(online.FileInfoData.length));
    }

    @Test
    public void sendFileGoesOutInCheckedChunksAndResendsOnNack() throws Exception {
        byte[] data = content(150);
        startLinked();
        offerSend(data);

        // This reply starts the transfer. The first chunk is always 104 bytes: 0x3B, 0x09, 100
        // data bytes, a checksum over bytes 1 to 101, and 0x0D.
        feed(0x3B, 0x41, 0x06, 0x08);
        byte[] first = sent(104);
        assertEquals(0x3B, first[0]);
        assertEquals(0x09, first[1]);
        assertArrayEquals(Arrays.copyOfRange(data, 0, 100), Arrays.copyOfRange(first, 2, 102));
        assertEquals(checksum(first, 102), first[102]);
        assertEquals(0x0D, first[103]);

        // A 0x09 reply with 0x01 must make the same 104 bytes go out again unchanged.
        feed(0x3B, 0x41, 0x09, 0x01);
        assertArrayEquals(first, sent(104));

        // A 0x09 reply with 0x00 moves on. The last 50 bytes still go in a 104-byte frame whose
        // checksum sits at 102; the zero padding adds nothing to the sum. File_Sent is checked
        // with no further reply, so it must appear once the last chunk is out.
        feed(0x3B, 0x41, 0x09, 0x00);
        byte[] second = sent(104);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 150), Arrays.copyOfRange(second, 2, 52));
        assertEquals(checksum(second, 102), second[102]);
        assertEquals(activity.getString(R.string.File_Sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceDenialNoSdCardAndCancelStopTheSend() throws Exception {
        startLinked();
        offerSend(content(10));
        // 0x06 0x07 makes the fragment drop FileData and show the UserDeny dialog; waitFor polls
        // until FileData is null before the dialog is read.
        feed(0x3B, 0x41, 0x06, 0x07);
        waitFor(() -> online.FileData == null);
        assertEquals(activity.getString(R.string.UserDeny),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Each case offers a fresh send because the previous one ended by clearing FileData.
        offerSend(content(10));
        feed(0x3B, 0x41, 0x06, 0x01);
        waitFor(() -> online.FileData == null);
        assertEquals("No SD card into OR-20 device.", ShadowToast.getTextOfLatestToast());

        offerSend(content(10));
        // A 0x11 0x01 frame cancels after the header, and the progress bar is released as well.
        feed(0x3B, 0x41, 0x11, 0x01);
        waitFor(() -> "User cancelled file transfer".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(online.progressbar);
    }

    /**
     * Builds a device frame that is always 204 bytes: 0x3B 0x40, data from 2 and 0x0D at 203. For
     * a 50-byte last chunk the checksum sits at 52 over bytes 1 to 51, and bytes 53 to 202 stay
     * zero.
     */
    private byte[] receivedChunk(byte[] data, int from, int length, boolean last) {
        byte[] chunk = new byte[204];
        chunk[0] = 0x3B;
        chunk[1] = 0x40;
        System.arraycopy(data, from, chunk, 2, length);
        // A full chunk has its checksum at 202; the last one right after its data.
        int at = last ? 2 + length : 202;
        chunk[at] = checksum(chunk, at);
        chunk[203] = 0x0D;
        return chunk;
    }

    /**
     * The info frame is 0x3B 0x41 0x04, the name's byte count, two zero bytes, the length as a
     * big-endian 16-bit value at 6 and 7, then the UTF-16LE name. A length of 250 gives 0x00 0xFA.
     */
    private void offerFile(String name, int length) throws Exception {
        startLinked();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_16LE);
        byte[] info = new byte[8 + nameBytes.length];
        byte[] head = {0x3B, 0x41, 0x04, (byte) nameBytes.length, 0, 0, (byte) (length >> 8), (byte) length};
        System.arraycopy(head, 0, info, 0, 8);
        System.arraycopy(nameBytes, 0, info, 8, nameBytes.length);
        feed(info);
        // ReceivedFileInfo is static on OnlineModeFragment; waiting for it makes sure the frame
        // was parsed before the dialog is looked up.
        waitFor(() -> OnlineModeFragment.ReceivedFileInfo != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ConfirmationMessage), shadowOf(dialog).getMessage());
        // Accepting the dialog must make the app answer 0x3B 0x06 0x08.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new byte[] {0x3B, 0x06, 0x08}, sent(3));
    }

    @Test
    public void receivedFileIsCheckedAcknowledgedAndWrittenWhole() throws Exception {
        // Because story.txt already exists, the received data must go to story_1.txt and leave the
        // one-byte file alone.
        File existing = new File(Environment.getExternalStorageDirectory(), "story.txt");
        Files.write(existing.toPath(), new byte[] {1});
        byte[] data = content(250);
        offerFile("story.txt", data.length);

        // Each good chunk is answered 0x3B 0x40 0x00. The 200 + 50 bytes fill the 250-byte file
        // exactly, and after the second answer the whole file must be on disk.
        feed(receivedChunk(data, 0, 200, false));
        assertArrayEquals(new byte[] {0x3B, 0x40, 0x00}, sent(3));
        feed(receivedChunk(data, 200, 50, true));
        assertArrayEquals(new byte[] {0x3B, 0x40, 0x00}, sent(3));

        File received = new File(Environment.getExternalStorageDirectory(), "story_1.txt");
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        assertEquals(activity.getString(R.string.File_Rec), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivedChunkWithBadChecksumIsAnsweredWithNack() throws Exception {
        byte[] data = content(250);
        offerFile("bad.txt", data.length);

        byte[] chunk = receivedChunk(data, 0, 200, false);
        // Raising the checksum by one makes bytes 1 to 202 sum to 1 instead of 0.
        chunk[202]++;
        feed(chunk);
        assertArrayEquals(new byte[] {0x3B, 0x40, 0x01}, sent(3));
        // The bad chunk is not stored: the static buffer index stays at 0, so a resent chunk would
        // start at the beginning.
        assertEquals(0, OnlineModeFragment.ReceivedFileBufferIndex);
    }
}
