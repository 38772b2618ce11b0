/*
 * Stand-in for the IDTech UniMag SDK's uniMagReaderMsg: the listener a uniMagReader reports its
 * events to (implemented by UniMagListener and SwiperService).
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    /** text says which wait ran out (see uniMagReader for the two texts). */
    void onReceiveMsgTimeout(String text);

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgProcessingCardData();

    /** flags bit 0x04 set marks a read with errors; data is the card's track text. */
    void onReceiveMsgCardData(byte flags, byte[] data);

    boolean getUserGrant(int type, String text);

    void onReceiveMsgFailureInfo(int index, String text);

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgAutoConfigProgress(int percent, double result, String profile);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters parameters);

    void onReceiveMsgCommandResult(int command, byte[] result);

    @Deprecated
    void onReceiveMsgSDCardDFailed(String text);
}
