/*
 * Exchanges APDUs with a card found by WposBackend, through the BankCard it shares with the
 * monitor. transceive sends a command through sendApdu and resends it once if the card answers 6C
 * XX. When the answer is a bare status word, it fetches the data with GET RESPONSE commands, joins
 * the pieces with concat and takes Le from extractLe. connect and close do nothing, so the
 * connection is usable as soon as it is made.
 */
package com.cysatix.ravkavlibrary.backends.wpos;

import android.os.RemoteException;

import com.cysatix.ravkavlibrary.CardConnection;

import java.io.IOException;
import java.util.Arrays;

import wangpos.sdk4.libbasebinder.BankCard;

public class WposCardConnection implements CardConnection {
    private final boolean isContact;
    private final BankCard bankCard;

    WposCardConnection(boolean isContact, BankCard bankCard) {
        this.isContact = isContact;
        this.bankCard = bankCard;
    }

    @Override
    public boolean isContact() {
        return isContact;
    }

    private byte[] sendApdu(byte[] bytes) throws IOException {
        int apduThreshold = isContact() ? 256 : 512;
        byte[] response = new byte[264];
        int[] responseLength = new int[1];
        int ret;
        try {
            ret = bankCard.sendAPDU(apduThreshold, bytes, bytes.length, response, responseLength);
        } catch (RemoteException e) {
            throw new IOException("sendAPDU remote exception", e);
        }
        if (ret != 0) {
            throw new IOException("sendAPDU failed: ret="+ret);
        }
        // Only the reported number of bytes is returned, for example a 2-byte status word out of
        // the 264-byte buffer.
        return Arrays.copyOfRange(response, 0, responseLength[0]);
    }

    @Override
    public void connect() throws IOException {

    }

    @Override
    public void close() throws IOException {

    }

    /**
     * Returns the command's Le byte, or 0 when it has none. 00 B0 00 00 (4 bytes) gives 0, and 00
     * B0 00 00 10 gives 0x10. 00 A4 04 00 02 3F 00 1C is 8 bytes, more than Lc 2 + 5, so it gives
     * 0x1C, while the same command without 1C gives 0.
     */
    private static byte extractLe(byte[] bytes) {
        if (bytes.length <= 4) {
            return 0;
        } else if (bytes.length == 5) {
            return bytes[bytes.length-1];
        } else if (bytes.length > ((bytes[4] & 0xFF) + 5)) {
            // Command data followed by Le
            return bytes[bytes.length - 1];
        } else {
            return 0;
        }
    }

    /**
     * Copies a and appends the first bcount bytes of b, which lets callers drop the 2 status bytes
     * from each GET RESPONSE reply.
     */
    private static byte[] concat(byte[] a, byte[] b, int bcount) {
        byte[] result = Arrays.copyOf(a, a.length+bcount);
        System.arraycopy(b, 0, result, a.length, bcount);
        return result;
    }

    @Override
    public byte[] transceive(byte[] bytes) throws IOException {
        byte[] respBytes = sendApdu(bytes);
        // 6C XX means a wrong Le: the same command is sent once more with Le = XX.
        if (respBytes.length == 2 && respBytes[0] == 0x6C) {
            bytes = Arrays.copyOf(bytes, bytes.length);
            bytes[bytes.length - 1] = respBytes[1];
            respBytes = sendApdu(bytes);
        }
        // A reply longer than a status word is returned as it is, data plus status, with no GET
        // RESPONSE.
        if (respBytes.length > 2) {
            return respBytes;
        }
        byte getStatus1 = respBytes[respBytes.length-2];
        byte getStatus2 = respBytes[respBytes.length-1];
        byte[] payload = new byte[0];
        // A GET RESPONSE command, 00 C0 00 00 Le, with Le taken from the original command.
        byte[] getResponse = {0x00, (byte)0xC0, 0x00, 0x00, extractLe(bytes)};
        // Maximum of three tries
        for (int i = 0; i < 3; i++) {
            byte[] getResponseResp = sendApdu(getResponse);
            byte respStatus1 = getResponseResp[getResponseResp.length-2];
            byte respStatus2 = getResponseResp[getResponseResp.length-1];
            if (respStatus1 == (byte)0x90) {
                payload = concat(payload, getResponseResp, getResponseResp.length-2);
                if (getStatus1 == (byte)0x61) {
                    getStatus1 = respStatus1;
                    getStatus2 = respStatus2;
                }
                break;
            } else if (respStatus1 == (byte)0x61) {
                payload = concat(payload, getResponseResp, getResponseResp.length-2);
                getResponse[4] = respStatus2;
            } else if (respStatus1 == 0x6C) {
                getResponse[4] = respStatus2;
            } else {
                // Any other status stops without adding data, and the first status is returned
                // with whatever was gathered.
                break;
            }
        }
        // The returned status is the first response's, unless that was 61 XX and a GET RESPONSE
        // ended with 90 xx. For example, 61 10 followed by 16 bytes + 90 00 returns those
        // 16 bytes + 90 00.
        byte[] status = {getStatus1, getStatus2};
        return concat(payload, status, 2);
    }
}
