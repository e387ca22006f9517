/*
 * Talks to a USB smart-card reader over the CCID bulk protocol on Android. connect picks the first
 * interface whose class is CSCID with subclass and protocol 0, claims it, reads that interface's
 * CCID class descriptor from the raw descriptors, and builds the connection. The constructor at
 * once starts a daemon monitor thread, which either reads slot-change and hardware-error messages
 * from the interrupt endpoint or, when there is none, polls GetSlotStatus once a second, and
 * reports to a volatile InterruptListener. Each command method is synchronized: it writes one
 * message with a 10-byte header to bulk-out, reads one packet from bulk-in, and checks the
 * sequence number and command status. Because of that lock, the monitor's status queries and
 * callers' commands never interleave on the bulk endpoints. close interrupts the monitor and
 * closes the USB connection.
 */
package com.cysatix.ravkavlibrary.backends.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class CcidConnection {
    /**
     * Log tag shared by both monitor loops and their error reports.
     */
    private static final String TAG = "CcidConnection";

    // If a USB request is not completed within this time, it will be cancelled.
    private static final int TIMEOUT = 3000; // ms

    /**
     * All three checks must pass: interface class CSCID, subclass 0 and protocol 0. Any other
     * combination returns false.
     */
    private static boolean isCcidInterface(UsbInterface ui) {
        if (ui.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID)
            return false;
        if (ui.getInterfaceSubclass() != 0)
            return false;
        return ui.getInterfaceProtocol() == 0;
    }

    /**
     * Returns the first endpoint on the interface that matches both the transfer type and the
     * direction, skipping null slots. Returns null when none matches, and callers test for that.
     */
    private static UsbEndpoint findEndpoint(UsbInterface ui, int type, int dir) {
        for (int i = 0; i < ui.getEndpointCount(); i++) {
            UsbEndpoint endpoint = ui.getEndpoint(i);
            if (endpoint == null)
                continue;
            if (endpoint.getType() != type)
                continue;
            if (endpoint.getDirection() != dir)
                continue;
            return endpoint;
        }
        return null;

    }

    /**
     * Stricter than isCcidInterface: besides the CCID class checks, it also requires a bulk-out, a
     * bulk-in and an interrupt-in endpoint.
     */
    private static boolean isSupportedInterface(UsbInterface ui) {
        if (!isCcidInterface(ui))
            return false;
        if (findEndpoint(ui, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT) == null)
            return false;
        if (findEndpoint(ui, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN) == null)
            return false;
        return findEndpoint(ui, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN) != null;
    }

    /**
     * Returns the first interface that passes isCcidInterface, paired with its index in the
     * device's interface list, or null if none does. The index is later matched against
     * bInterfaceNumber in the raw descriptors. Endpoints are not checked here, so the interrupt-in
     * endpoint found later may be missing, which is the case the constructor handles with polling.
     */
    public static Pair<UsbInterface, Integer> findSupportedInterface(UsbDevice usbDevice) {
        for (var i = 0; i < usbDevice.getInterfaceCount(); i++) {
            var usbInterface = usbDevice.getInterface(i);
            if (isCcidInterface(usbInterface))
                return new Pair<>(usbInterface, i);
        }
        return null;
    }

    // interruptInEndpoint is allowed to be null
    private CcidConnection(@NonNull UsbDeviceConnection connection,
                           @NonNull  UsbEndpoint outEndpoint,
                           @NonNull  UsbEndpoint inEndpoint,
                           UsbEndpoint interruptInEndpoint,
                           @NonNull CcidDescriptor ccidDescriptor) {
        // All fields are assigned before monitorThread.start(), so the monitor thread sees them
        // set. Thread.start orders the earlier writes before the new thread runs.
        this.connection = connection;
        this.outEndpoint = outEndpoint;
        this.inEndpoint = inEndpoint;
        this.interruptInEndpoint = interruptInEndpoint;
        this.ccidDescriptor = ccidDescriptor;

        // interruptLoop and pollingLoop are instance field initializers, which Java runs before
        // this constructor body, so both Runnables already exist here. The choice depends only on
        // whether an interrupt-in endpoint was found.
        monitorThread = new Thread(interruptInEndpoint != null ? interruptLoop : pollingLoop);
        // As a daemon, the monitor does not keep the process alive if close is never called.
        monitorThread.setDaemon(true);
        monitorThread.setName("CCID monitor");
        monitorThread.start();
    }

    /**
     * Walks the raw descriptor bytes as a chain of records, each starting with a length byte and a
     * type byte. When it finds the interface descriptor for the chosen CCID interface, it returns
     * the record that directly follows it as the CCID class descriptor.
     */
    private static CcidDescriptor getCcidDescriptor(UsbDevice usbDevice, UsbDeviceConnection connection, int interfaceIndex) throws CcidUnsupportedException {
        byte[] raw = connection.getRawDescriptors();
        int o = 0;
        // Stops once fewer than two bytes are left, because the length and type bytes could not
        // both be read.
        while (o + 1 < raw.length) {
            int len = raw[o + 0] & 0xFF;
            int type = raw[o + 1];
            // A length below 2 would leave o unchanged or move it backwards and loop forever. A
            // record running past the end of the array cannot be read. Either case ends the walk
            // and leads to the exception below.
            if (len < 2 || o + len > raw.length)
                break;
            // Interface descriptor
            if (type == 4 && len >= 7) {
                // The standard interface descriptor keeps bInterfaceNumber at offset 2,
                // bInterfaceClass at 5 and bInterfaceSubClass at 6. All three are signed bytes,
                // which is fine for the small values compared here.
                byte intf = raw[o + 2];
                byte intfClass = raw[o + 5];
                byte intfSubClass = raw[o + 6];
                if (intfClass == CLASS_CCID && intfSubClass == 0 && intf == interfaceIndex) {
                    // At least one byte must follow the interface descriptor, because that byte is
                    // the class descriptor's own length.
                    if (o + len >= raw.length)
                        break;
                    // Example: a 9-byte interface descriptor at o=18 followed by a 54-byte class
                    // descriptor gives ccidLen = raw[27] = 54, and the copy is raw[27..81).
                    int ccidLen = raw[o + len] & 0xFF;
                    if (o + len + ccidLen > raw.length)
                        break;
                    // The copy keeps the class descriptor's own length and type bytes, so the
                    // CcidDescriptor offsets count from its first byte.
                    return new CcidDescriptor(Arrays.copyOfRange(raw, o + len, o + len + ccidLen));
                }
            }
            o += len;
        }
        // Reached when no matching interface descriptor is found or when the walk stopped on
        // malformed data.
        throw new CcidUnsupportedException(usbDevice);
    }

    /**
     * Order matters: find the interface and its endpoints, claim it with force=true (which asks
     * Android to detach any kernel driver), read the CCID descriptor, then construct, which starts
     * the monitor thread.
     */
    static CcidConnection connect(UsbDevice usbDevice, UsbDeviceConnection connection) throws
            CcidUnsupportedException, CcidBusyException {
        Pair<UsbInterface, Integer> usbInterfacePair = findSupportedInterface(usbDevice);
        if (usbInterfacePair == null)
            throw new CcidUnsupportedException(usbDevice);

        var usbInterface = usbInterfacePair.first;
        var interfaceId = usbInterfacePair.second;
        var outEndpoint = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT);
        var inEndpoint = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);
        var interruptInEndpoint = findEndpoint(usbInterface, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
        // A claim refused by the system is reported as busy rather than unsupported.
        if (!connection.claimInterface(usbInterface, true))
            throw new CcidBusyException(usbDevice, usbInterface);

        var desc = getCcidDescriptor(usbDevice, connection, interfaceId);

        return new CcidConnection(connection, outEndpoint, inEndpoint, interruptInEndpoint, desc);
    }

    /**
     * The polling loop exits on the interrupt flag at its next check or sleep. The interrupt loop
     * checks the flag before queueing and after each requestWait returns.
     */
    void close() {
        monitorThread.interrupt();

        connection.close();
    }

    /**
     * Both callbacks run on the monitor thread, not on the caller's thread.
     */
    interface InterruptListener {
        void onHardwareError(int error_code);

        void onNotifySlotChange(boolean present, boolean changed);
    }

    /**
     * Runs either interruptLoop or pollingLoop for the lifetime of the connection.
     */
    private final Thread monitorThread;

    // The interrupt loop will listen for card present/absent events
    private final Runnable interruptLoop = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Entered CCID interrupt loop");

            // Sized to one interrupt packet. A NotifySlotChange for slot 0 needs only its type
            // byte and one state byte. ByteBuffer.allocate provides the backing array that
            // buf.array() reads below.
            var buf = ByteBuffer.allocate(interruptInEndpoint.getMaxPacketSize());

            // Get initial state
            if (interruptListener != null) {
                try {
                    var slotStatus = doGetSlotStatus();
                    interruptListener.onNotifySlotChange(slotStatus, true);
                } catch (CcidException e) {
                    Log.e(TAG, "getSlotStatus", e);
                }
            }

            // One UsbRequest is reused for every read until the loop exits, and it is closed after
            // the loop.
            var req = new UsbRequest();
            if (!req.initialize(connection, interruptInEndpoint)) {
                Log.e(TAG, "Failed to open USB request in CCID interrupt loop");
                return;
            }

            while (true) {
                // Checked before queueing so a close that arrives between reads stops the loop
                // without another blocking wait.
                if (Thread.currentThread().isInterrupted()) {
                    Log.e(TAG, "CCID interrupt loop thread was interrupted");
                    break;
                }

                // Resets the position to 0, so after completion the position reflects only the
                // bytes of this transfer. The check for position 0 below depends on this.
                buf.clear();

                if (!req.queue(buf, buf.capacity())) {
                    Log.e(TAG, "Queueing USB request failed in CCID interrupt loop");
                    break;
                }

                // requestWait returns whichever queued request on this connection finished first,
                // so the result is compared with req below.
                var myReq = connection.requestWait();

                // Checked again after the wait because the interrupt may have arrived while the
                // thread was blocked.
                if (Thread.currentThread().isInterrupted()) {
                    Log.e(TAG, "CCID interrupt loop thread was interrupted");
                    break;
                }

                if (myReq == null) {
                    Log.e(TAG, "Failed to wait for USB request in CCID interrupt loop");
                    break;
                }

                if (myReq != req) {
                    Log.e(TAG, "Got different request than waited for in CCID interrupt loop; discarding");
                    continue;
                }

                // A completed request that moved the position by zero carried no bytes, so there
                // is no message type to read, and the loop gives up.
                if (buf.position() == 0) {
                    Log.e(TAG, "Buffer position is 0 in CCID interrupt loop");
                    break;
                }

                // Copied once so the null check and the calls use the same listener, even if
                // setInterruptListener runs at the same time.
                var listener = interruptListener;

                // Byte 0 of every interrupt message is bMessageType. Data left in the buffer from
                // an earlier packet is not cleared, but only the bytes each message type needs are
                // read.
                var messageType = buf.get(0);
                switch (messageType) {
                    case MESSAGE_RDR_to_PC_NotifySlotChange:
                        // Only the state of slot SLOT (0) is read from the notification, so
                        // changes on other slots are ignored.
                        var notify = new RDR_to_PC_NotifySlotChange(buf.array());
                        var present = notify.isPresent(SLOT);
                        var changed = notify.isChanged(SLOT);
                        if (listener != null)
                            listener.onNotifySlotChange(present, changed);
                        break;
                    case MESSAGE_RDR_to_PC_HardwareError:
                        var hw = new RDR_to_PC_HardwareError(buf.array());
                        if (listener != null)
                            listener.onHardwareError(hw.bHardwareErrorCode());
                        break;
                    default:
                        Log.i(TAG, "Unknown message in CCID interrupt loop; ignoring: bMessageType=" + messageType);
                        break;
                }
            }

            req.close();

            Log.i(TAG, "Exited CCID interrupt loop");
        }
    };

    private final Runnable pollingLoop = new Runnable() {
        @Override
        public void run() {
            // Used when there is no interrupt endpoint. It queries the slot every
            // POLLING_PERIOD_MS and reports on every pass, with changed set by comparing to the
            // previous pass.
            Log.i(TAG, "Entered CCID polling loop");

            // Starts as "absent". If the first query fails, the first report counts any card that
            // is present as a change.
            boolean slotStatus = false;

            // Get initial state
            try {
                // The initial state is only recorded, not reported. The first report comes from
                // the first loop pass.
                slotStatus = doGetSlotStatus();
            } catch (CcidException e) {
                Log.e(TAG, "getSlotStatus", e);
            }

            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    Log.e(TAG, "CCID polling loop thread was interrupted");
                    break;
                }

                boolean newSlotStatus;

                try {
                    newSlotStatus = doGetSlotStatus();
                } catch (CcidException e) {
                    Log.e(TAG, "getSlotStatus", e);
                    // Any CCID failure, including a USB error or a sequence mismatch, is reported
                    // as "no card".
                    newSlotStatus = false;
                }

                var listener = interruptListener;
                if (listener != null)
                    listener.onNotifySlotChange(newSlotStatus, newSlotStatus != slotStatus);

                slotStatus = newSlotStatus;

                try {
                    Thread.sleep(POLLING_PERIOD_MS);
                } catch (InterruptedException ignore) {
                    // Restores the flag that InterruptedException clears, so the check at the top
                    // of the loop sees it and breaks. If the interrupt came during a status query,
                    // the flag is already set, sleep throws at once, and the same path follows.
                    Thread.currentThread().interrupt();
                }
            }

            Log.i(TAG, "Exited CCID polling loop");
        }
    };

    /**
     * Written from any thread through setInterruptListener and read by the monitor thread.
     * volatile makes the latest write visible. null means events are dropped.
     */
    private volatile InterruptListener interruptListener;

    void setInterruptListener(InterruptListener interruptListener) {
        this.interruptListener = interruptListener;
    }

    private final UsbEndpoint outEndpoint;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint interruptInEndpoint;
    private final UsbDeviceConnection connection;
    private final CcidDescriptor ccidDescriptor;
    /**
     * Counts up without bound. Only its low byte goes on the wire. It is changed only inside the
     * synchronized command methods, through the PC_to_RDR_* builders.
     */
    private int seq;

    /**
     * The byte cast wraps the counter. Example: seq=255 yields (byte)-1, which the builders return
     * as 255, and the next call, with seq=256, yields 0.
     */
    private byte seq() {
        return (byte) seq++;
    }

    /**
     * Builds a new array of a1 followed by a2. Used to append the APDU after the XfrBlock header.
     */
    private static byte[] concat(byte[] a1, @SuppressWarnings("SameParameterValue") byte[] a2) {
        var r = Arrays.copyOf(a1, a1.length + a2.length);
        System.arraycopy(a2, 0, r, a1.length, a2.length);
        return r;
    }

    private static final byte MESSAGE_PC_to_RDR_IccPowerOn = 0x62;
    private static final byte MESSAGE_PC_to_RDR_IccPowerOff = 0x63;
    private static final byte MESSAGE_PC_to_RDR_GetSlotStatus = 0x65;
    private static final byte MESSAGE_PC_to_RDR_XfrBlock = 0x6F;
    private static final byte MESSAGE_PC_to_RDR_SetParameters = 0x61;

    private static final byte MESSAGE_RDR_to_PC_HardwareError = 0x51;
    private static final byte MESSAGE_RDR_to_PC_NotifySlotChange = 0x50;

    /**
     * Every command addresses slot 0, and the interrupt loop reads only slot 0's bits.
     */
    private static final byte SLOT = 0;

    /**
     * Every PC_to_RDR_* builder writes the 10-byte CCID header: message type, dwLength as 4
     * little-endian bytes, slot, sequence, then 3 message-specific bytes. It sends the header in
     * one bulk transfer and returns the sequence as 0..255 so it can be compared with the unsigned
     * bSeq of the reply.
     */
    private int PC_to_RDR_IccPowerOn() throws CcidUsbException {
        var seq = seq();
        var bMessageType = MESSAGE_PC_to_RDR_IccPowerOn;
        var dwLength = 0;
        var bSlot = SLOT;
        var bSeq = seq;
        byte bPowerSelect = POWER_SELECT_AUTOMATIC;
        byte[] buf = {
                bMessageType,
                (byte) (dwLength & 0xFF),
                (byte) ((dwLength >> 8) & 0xFF),
                (byte) ((dwLength >> 16) & 0xFF),
                (byte) ((dwLength >> 24) & 0xFF),
                bSlot,
                bSeq,
                bPowerSelect,
                0,
                0,
        };
        var ret = connection.bulkTransfer(outEndpoint, buf, buf.length, TIMEOUT);
        // bulkTransfer returns a negative value on failure, and that value is kept in the
        // exception. A short positive write is not treated as an error.
        if (ret < 0)
            throw new CcidUsbException(ret);
        return seq & 0xFF;
    }

    private int PC_to_RDR_IccPowerOff() throws CcidUsbException {
        var seq = seq();
        var bMessageType = MESSAGE_PC_to_RDR_IccPowerOff;
        var dwLength = 0;
        var bSlot = SLOT;
        var bSeq = seq;
        byte[] buf = {
                bMessageType,
                (byte) (dwLength & 0xFF),
                (byte) ((dwLength >> 8) & 0xFF),
                (byte) ((dwLength >> 16) & 0xFF),
                (byte) ((dwLength >> 24) & 0xFF),
                bSlot,
                bSeq,
                0,
                0,
                0,
        };
        var ret = connection.bulkTransfer(outEndpoint, buf, buf.length, TIMEOUT);
        if (ret < 0)
            throw new CcidUsbException(ret);
        return seq & 0xFF;
    }

    /**
     * Sends five T=0 protocol bytes after the header (bProtocolNum=0), so dwLength is 5 and the
     * message is 15 bytes.
     */
    private int PC_to_RDR_SetParameters_T0(byte bmFindexDindex, byte bmTCCKST0, byte bGuardTimeT0, byte bWaitingIntegerT0, byte bClockStop) throws CcidUsbException {
        var seq = seq();
        var bMessageType = MESSAGE_PC_to_RDR_SetParameters;
        var dwLength = 5;
        var bSlot = SLOT;
        var bSeq = seq;
        byte bProtocolNum = 0;
        byte[] buf = {
                bMessageType,
                (byte) (dwLength & 0xFF),
                (byte) ((dwLength >> 8) & 0xFF),
                (byte) ((dwLength >> 16) & 0xFF),
                (byte) ((dwLength >> 24) & 0xFF),
                bSlot,
                bSeq,
                bProtocolNum,
                0,
                0,
                bmFindexDindex,
                bmTCCKST0,
                bGuardTimeT0,
                bWaitingIntegerT0,
                bClockStop,
        };
        var ret = connection.bulkTransfer(outEndpoint, buf, buf.length, TIMEOUT);
        if (ret < 0)
            throw new CcidUsbException(ret);
        return seq & 0xFF;
    }

    private int PC_to_RDR_GetSlotStatus() throws CcidUsbException {
        var seq = seq();
        var bMessageType = MESSAGE_PC_to_RDR_GetSlotStatus;
        var dwLength = 0;
        var bSlot = SLOT;
        var bSeq = seq;
        byte[] buf = {
                bMessageType,
                (byte) (dwLength & 0xFF),
                (byte) ((dwLength >> 8) & 0xFF),
                (byte) ((dwLength >> 16) & 0xFF),
                (byte) ((dwLength >> 24) & 0xFF),
                bSlot,
                bSeq,
                0,
                0,
                0,
        };
        var ret = connection.bulkTransfer(outEndpoint, buf, buf.length, TIMEOUT);
        if (ret < 0)
            throw new CcidUsbException(ret);
        return seq & 0xFF;
    }

    private int PC_to_RDR_XfrBlock(byte[] data) throws CcidUsbException {
        var seq = seq();
        var bMessageType = MESSAGE_PC_to_RDR_XfrBlock;
        // Example: a 5-byte APDU gives dwLength bytes 05 00 00 00 and a 15-byte message. bBWI and
        // wLevelParameter are always 0.
        var dwLength = data.length;
        var bSlot = SLOT;
        var bSeq = seq;
        byte bBWI = 0;
        short wLevelParameter = 0;
        byte[] buf = concat(new byte[]{
                bMessageType,
                (byte) (dwLength & 0xFF),
                (byte) ((dwLength >> 8) & 0xFF),
                (byte) ((dwLength >> 16) & 0xFF),
                (byte) ((dwLength >> 24) & 0xFF),
                bSlot,
                bSeq,
                bBWI,
                (byte) (wLevelParameter & 0xFF),
                (byte) ((wLevelParameter >> 8) & 0xFF),
        }, data);
        var ret = connection.bulkTransfer(outEndpoint, buf, buf.length, TIMEOUT);
        if (ret < 0)
            throw new CcidUsbException(ret);
        return seq & 0xFF;
    }

    /**
     * Reads a single bulk-in packet into a buffer of the endpoint's max packet size. The reply is
     * parsed from that buffer whatever count bulkTransfer returned, so bytes past the count stay
     * zero.
     */
    private RDR_to_PC_DataBlock RDR_to_PC_DataBlock() throws CcidUsbException {
        var buf = new byte[inEndpoint.getMaxPacketSize()];

        var ret = connection.bulkTransfer(inEndpoint, buf, buf.length, TIMEOUT);

        if (ret < 0)
            throw new CcidUsbException(ret);

        return new RDR_to_PC_DataBlock(buf);
    }

    private RDR_to_PC_Parameters RDR_to_PC_Parameters() throws CcidUsbException {
        var buf = new byte[inEndpoint.getMaxPacketSize()];

        var ret = connection.bulkTransfer(inEndpoint, buf, buf.length, TIMEOUT);

        if (ret < 0)
            throw new CcidUsbException(ret);

        return new RDR_to_PC_Parameters(buf);
    }

    private RDR_to_PC_SlotStatus RDR_to_PC_SlotStatus() throws CcidUsbException {
        var buf = new byte[inEndpoint.getMaxPacketSize()];

        var ret = connection.bulkTransfer(inEndpoint, buf, buf.length, TIMEOUT);

        if (ret < 0)
            throw new CcidUsbException(ret);

        return new RDR_to_PC_SlotStatus(buf);
    }

    /**
     * True when bit 0x80 of dwFeatures is clear, meaning the reader does not negotiate parameters
     * itself and setParameters must be sent after power-on.
     */
    boolean needsSetParameters() {
        return (ccidDescriptor.dwFeatures() & FEATURE_AUTOMATIC_PARAMETER_NEGOTIATION_BY_CCID) == 0;
    }

    /**
     * Each command method sends and then receives inside one lock, so a reply always follows its
     * own request. A sequence mismatch is checked before the command status, because a reply to a
     * different request says nothing about this one.
     */
    synchronized byte[] iccPowerOn() throws CcidException {
        int expectedSeq = PC_to_RDR_IccPowerOn();
        RDR_to_PC_DataBlock response = RDR_to_PC_DataBlock();
        if (response.bSeq() != expectedSeq)
            throw new CcidUnexpectedResponseException(expectedSeq, response.bSeq());
        if (response.bmCommandStatus() != COMMAND_STATUS_SUCCESS)
            throw new CcidErrorException(response.bmCommandStatus(), response.bError(), response.bmIccStatus());
        // Returns the ATR bytes from the data block, limited by dwLength and the packet size.
        return response.abData();
    }

    /**
     * Returns the whole slot-status reply so callers can inspect the ICC status after power-off.
     */
    synchronized RDR_to_PC_SlotStatus iccPowerOff() throws CcidException {
        int expectedSeq = PC_to_RDR_IccPowerOff();
        RDR_to_PC_SlotStatus response = RDR_to_PC_SlotStatus();
        if (response.bSeq() != expectedSeq) {
            throw new CcidUnexpectedResponseException(expectedSeq, response.bSeq());
        }
        if (response.bmCommandStatus() != COMMAND_STATUS_SUCCESS)
            throw new CcidErrorException(response.bmCommandStatus(), response.bError(), response.bmIccStatus());
        return response;
    }

    synchronized RDR_to_PC_Parameters setParameters(byte bmFindexDindex, byte bmTCCKST0, byte bGuardTimeT0, byte bWaitingIntegerT0, byte bClockStop) throws CcidException {
        int expectedSeq = PC_to_RDR_SetParameters_T0(bmFindexDindex, bmTCCKST0, bGuardTimeT0, bWaitingIntegerT0, bClockStop);
        RDR_to_PC_Parameters response = RDR_to_PC_Parameters();
        if (response.bSeq() != expectedSeq)
            throw new CcidUnexpectedResponseException(expectedSeq, response.bSeq());
        if (response.bmCommandStatus() != COMMAND_STATUS_SUCCESS)
            throw new CcidErrorException(response.bmCommandStatus(), response.bError(), response.bmIccStatus());
        return response;
    }

    synchronized RDR_to_PC_SlotStatus getSlotStatus() throws CcidException {
        int expectedSeq = PC_to_RDR_GetSlotStatus();
        RDR_to_PC_SlotStatus response = RDR_to_PC_SlotStatus();
        if (response.bSeq() != expectedSeq)
            throw new CcidUnexpectedResponseException(expectedSeq, response.bSeq());
        if (response.bmCommandStatus() != COMMAND_STATUS_SUCCESS)
            throw new CcidErrorException(response.bmCommandStatus(), response.bError(), response.bmIccStatus());
        return response;
    }

    /**
     * Sends a raw APDU and returns the card's response bytes. A response longer than one packet
     * minus the 10-byte header is cut to what fits.
     */
    synchronized byte[] xfrBlock(byte[] data) throws CcidException {
        int expectedSeq = PC_to_RDR_XfrBlock(data);
        RDR_to_PC_DataBlock response = RDR_to_PC_DataBlock();
        if (response.bSeq() != expectedSeq)
            throw new CcidUnexpectedResponseException(expectedSeq, response.bSeq());
        if (response.bmCommandStatus() != COMMAND_STATUS_SUCCESS)
            throw new CcidErrorException(response.bmCommandStatus(), response.bError(), response.bmIccStatus());
        return response.abData();
    }

    /**
     * Present means ICC status 0 (active) or 1 (inactive); status 2 counts as absent. Only the
     * ICC-mute error maps to false. Other error codes and USB or sequence failures are thrown.
     */
    private boolean doGetSlotStatus() throws CcidException {
        try {
            int status = getSlotStatus().bmIccStatus();
            return status == ICC_STATUS_PRESENT_ACTIVATED || status == ICC_STATUS_PRESENT_NOT_ACTIVATED;
        } catch (CcidErrorException e) {
            // A mute card is reported as card-not-present
            if (e.isCardNotPresentError())
                return false;
            throw e;
        }
    }

    /**
     * Extends IOException so all CCID failures can be caught as I/O errors.
     */
    static class CcidException extends IOException {
        CcidException(@NonNull String message) {
            super(message);
        }
    }

    static class CcidUnsupportedException extends CcidException {
        private final UsbDevice device;

        CcidUnsupportedException(@NonNull UsbDevice device) {
            super("Unsupported USB device: " + device);
            this.device = device;
        }
    }

    @SuppressWarnings("unused")
    private static class CcidDescriptor {
        private final ByteBuffer buffer;

        public CcidDescriptor(byte[] bytes) {
            // Wraps the array without copying it. Only absolute get calls are used, so the buffer
            // position never matters.
            buffer = ByteBuffer.wrap(bytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        public byte bLength() {
            return buffer.get(0);
        }

        public byte bDescriptorType() {
            return buffer.get(1);
        }

        public short bcdCCID() {
            return buffer.getShort(2);
        }

        public byte bMaxSlotIndex() {
            return buffer.get(4);
        }

        public byte bVoltageSupport() {
            return buffer.get(5);
        }

        public int dwProtocols() {
            return buffer.getInt(6);
        }

        public int dwDefaultClock() {
            return buffer.getInt(10);
        }

        public int dwMaximumClock() {
            return buffer.getInt(14);
        }

        public byte bNumClockSupported() {
            return buffer.get(18);
        }

        public int dwDataRate() {
            return buffer.getInt(19);
        }

        public int dwMaxDataRate() {
            return buffer.getInt(23);
        }

        public byte bNumDataRatesSupported() {
            return buffer.get(27);
        }

        public int dwMaxIFSD() {
            return buffer.getInt(28);
        }

        public int dwSynchProtocols() {
            return buffer.getInt(32);
        }

        public int dwMechanical() {
            return buffer.getInt(36);
        }

        /**
         * Read by needsSetParameters, which tests bit 0x80 of this field.
         */
        public int dwFeatures() {
            return buffer.getInt(40);
        }

        public int dwMaxCCIDMessageLength() {
            return buffer.getInt(44);
        }

        public byte bClassGetResponse() {
            return buffer.get(48);
        }

        public byte bClassEnvelope() {
            return buffer.get(49);
        }

        public short wLcdLayout() {
            return buffer.getShort(50);
        }

        public byte bPINSupport() {
            return buffer.get(52);
        }

        public byte bMaxCCIDBusySlots() {
            return buffer.get(53);
        }
    }

    static class CcidBusyException extends CcidException {
        private final UsbDevice device;
        private final UsbInterface usbInterface;

        CcidBusyException(@NonNull UsbDevice device, @NonNull UsbInterface usbInterface) {
            super("Could not claim interface " + usbInterface.getId() + ": " + device);
            this.device = device;
            this.usbInterface = usbInterface;
        }
    }

    static class CcidUsbException extends CcidException {
        private final int ret;

        CcidUsbException(int ret) {
            super("ret=" + ret);
            this.ret = ret;
        }
    }

    static class CcidUnexpectedResponseException extends CcidException {
        final int expectedSeq;
        final int receivedSeq;

        CcidUnexpectedResponseException(int expectedSeq, int receivedSeq) {
            super("expectedSeq=" + expectedSeq + " receivedSeq=" + receivedSeq);
            this.expectedSeq = expectedSeq;
            this.receivedSeq = receivedSeq;
        }
    }

    @SuppressWarnings("unused")
    static class CcidErrorException extends CcidException {
        private final int bmCommandStatus;
        private final int bError;
        private final int bmICCStatus;

        CcidErrorException(int bmCommandStatus, int bError, int bmICCStatus) {
            super("bmCommandStatus=" + bmCommandStatus + " bError=0x" + Integer.toHexString(bError) + " bmICCStatus=0x" + Integer.toHexString(bmICCStatus));
            this.bmCommandStatus = bmCommandStatus;
            this.bError = bError;
            this.bmICCStatus = bmICCStatus;
        }

        /**
         * Only ERROR_ICC_MUTE (0xFE) counts as "card not present". doGetSlotStatus turns that into
         * false instead of an error.
         */
        boolean isCardNotPresentError() {
            switch (bError) {
                case ERROR_ICC_MUTE:
                    return true;
                default:
                    return false;
            }
        }
    }

    /*
    Bits 7-6: bmCommandStatus
    00     Processed without error
    01     Failed (error code provided by the error register, bError)
    10     Time extension is requested
    11     RFU
    Bits 5-4: RFU.
     */
    static class RDR_to_PC_SlotStatus {
        RDR_to_PC_SlotStatus(byte[] buf) {
            this.buf = buf;
        }

        @SuppressWarnings("unused")
        int bSlot() {
            return buf[5] & 0xFF;
        }

        int bSeq() {
            return buf[6] & 0xFF;
        }

        int bStatus() {
            return buf[7] & 0xFF;
        }

        /**
         * Bits 0-1 of bStatus. Example: bStatus 0x41 gives ICC status 1 and command status 1
         * (failed).
         */
        int bmIccStatus() {
            return bStatus() & 0x3;
        }

        /**
         * Bits 6-7 of bStatus, as described in the comment above the class. Compared with
         * COMMAND_STATUS_SUCCESS (0).
         */
        int bmCommandStatus() {
            return (bStatus() >> 6) & 0x3;
        }

        int bError() {
            return buf[8] & 0xFF;
        }

        @SuppressWarnings("unused")
        int bClockStatus() {
            return buf[9] & 0xFF;
        }

        private final byte[] buf;
    }

    /**
     * Same header layout as the slot-status reply. Byte 9 holds the protocol number instead of the
     * clock status.
     */
    static class RDR_to_PC_Parameters {
        RDR_to_PC_Parameters(byte[] buf) {
            this.buf = buf;
        }

        @SuppressWarnings("unused")
        int bSlot() {
            return buf[5] & 0xFF;
        }

        int bSeq() {
            return buf[6] & 0xFF;
        }

        int bStatus() {
            return buf[7] & 0xFF;
        }

        int bmIccStatus() {
            return bStatus() & 0x3;
        }

        int bmCommandStatus() {
            return (bStatus() >> 6) & 0x3;
        }

        int bError() {
            return buf[8] & 0xFF;
        }

        @SuppressWarnings("unused")
        int bProtocolNum() {
            return buf[9] & 0xFF;
        }

        private final byte[] buf;
    }

    private static class RDR_to_PC_DataBlock {
        RDR_to_PC_DataBlock(byte[] buf) {
            this.buf = buf;
        }

        @SuppressWarnings("unused")
        int bSlot() {
            return buf[5] & 0xFF;
        }

        int bSeq() {
            return buf[6] & 0xFF;
        }

        int bStatus() {
            return buf[7] & 0xFF;
        }

        int bmIccStatus() {
            return bStatus() & 0x3;
        }

        int bmCommandStatus() {
            return (bStatus() >> 6) & 0x3;
        }

        int bError() {
            return buf[8] & 0xFF;
        }

        @SuppressWarnings("unused")
        int bChainParameter() {
            return buf[9] & 0xFF;
        }

        /**
         * dwLength is rebuilt from bytes 1..4 as an unsigned little-endian value, in a long so the
         * top bit cannot make it negative. It is then clamped to the bytes after the 10-byte
         * header. Example: with a 64-byte packet and dwLength 2, bytes 10..12 are returned. A
         * claimed length of 300 is cut to 54.
         */
        byte[] abData() {
            long l = 0;
            l |= (long) (buf[1] & 0xFF);
            l |= (long) (buf[2] & 0xFF) << 8;
            l |= (long) (buf[3] & 0xFF) << 16;
            l |= (long) (buf[4] & 0xFF) << 24;
            var headerSize = 10;
            int len = (int) Math.min(l, Math.max(0, buf.length - headerSize));
            return Arrays.copyOfRange(buf, headerSize, headerSize + len);
        }

        private final byte[] buf;
    }

    @SuppressWarnings("unused")
    private static class RDR_to_PC_HardwareError {
        RDR_to_PC_HardwareError(byte[] buf) {
            this.buf = buf;
        }

        @SuppressWarnings("unused")
        int bSlot() {
            return buf[1] & 0xFF;
        }

        @SuppressWarnings("unused")
        int bSeq() {
            return buf[2] & 0xFF;
        }

        int bHardwareErrorCode() {
            return buf[3] & 0xFF;
        }

        private final byte[] buf;
    }

    private static class RDR_to_PC_NotifySlotChange {
        /**
         * bmSlotICCState packs 2 bits per slot, four slots per byte from byte 1. Bit 0 is present
         * and bit 1 is changed. Example: slot 5 reads buf[2] shifted right by 2; slot 0 reads the
         * low two bits of buf[1].
         */
        boolean isPresent(byte slot) {
            var field = (byte) ((buf[1 + slot / 4] >> ((slot % 4) * 2)) & 0x3);
            return (field & (1 << 0)) != 0;
        }

        boolean isChanged(byte slot) {
            var field = (byte) ((buf[1 + slot / 4] >> ((slot % 4) * 2)) & 0x3);
            return (field & (1 << 1)) != 0;
        }

        RDR_to_PC_NotifySlotChange(byte[] buf) {
            this.buf = buf;
        }

        @SuppressWarnings("UnusedDeclaration")
        private final byte[] buf;
    }

    /**
     * Interval between polling-loop status queries.
     */
    private static final int POLLING_PERIOD_MS = 1000;

    private static final int FEATURE_AUTOMATIC_PARAMETER_NEGOTIATION_BY_CCID = 0x80;

    /**
     * Compared with a signed interface-class byte, which is safe because 11 fits in a byte.
     */
    private static final int CLASS_CCID = 11;

    /**
     * Values of the two-bit bmCommandStatus field.
     */
    private static final int COMMAND_STATUS_SUCCESS = 0;
    private static final int COMMAND_STATUS_FAILED = 1;
    private static final int COMMAND_STATUS_TIME_EXTENSION_REQUEST = 2;

    private static final int POWER_SELECT_AUTOMATIC = 0x00;

    private static final int ERROR_PROCEDURE_BYTE_CONFLICT = 0xF4;
    private static final int ERROR_DEACTIVATED_PROTOCOL = 0xF3;
    private static final int ERROR_CMD_SLOT_BUSY = 0xE0;
    /**
     * Values of the two-bit bmIccStatus field. doGetSlotStatus treats the first two as "card
     * present".
     */
    private static final int ICC_STATUS_PRESENT_ACTIVATED = 0x00;
    private static final int ICC_STATUS_PRESENT_NOT_ACTIVATED = 0x01;
    private static final int ICC_STATUS_VIRTUALLY_NOT_PRESENT = 0x02;
    private static final int POWER_SELECT_5_0_VOLTS = 0x01;

    private static final int ERROR_BAD_ATR_TCK = 0xF7;

    private static final int ERROR_BAD_ATR_TS = 0xF8;

    private static final int ERROR_BUSY_WITH_AUTO_SEQUENCE = 0xF2;

    private static final int ERROR_CMD_ABORTED = 0xFF;

    private static final int ERROR_HW_ERROR = 0xFB;

    private static final int ERROR_ICC_CLASS_NOT_SUPPORTED = 0xF5;

    /**
     * The only error code that isCardNotPresentError accepts.
     */
    private static final int ERROR_ICC_MUTE = 0xFE;

    private static final int ERROR_ICC_PROTOCOL_NOT_SUPPORTED = 0xF6;

    private static final int ERROR_PIN_CANCELLED = 0xEF;

    private static final int ERROR_PIN_TIMEOUT = 0xF0;

    private static final int ERROR_XFR_OVERRUN = 0xFC;

    private static final int ERROR_XFR_PARITY_ERROR = 0xFD;

    private static final int HARDWARE_ERROR_CODE_OVERCURRENT = 0x01;

    private static final int POWER_SELECT_1_8_VOLTS = 0x03;

    private static final int CLOCK_STATUS_STOPPED_IN_STATE_H = 0x02;

    private static final int CLOCK_STATUS_STOPPED_IN_STATE_L = 0x01;

    private static final int POWER_SELECT_3_0_VOLTS = 0x02;

    private static final int CLOCK_STATUS_RUNNING = 0x00;

    private static final int CLOCK_STATUS_STOPPED_IN_UNKNOWN_STATE = 0x03;

}
