/*
 * Builds printer command byte sequences and sends them through a POSInterfaceAPI, returning
 * POS_SUCCESS or one of the ERR_ codes. Most public methods follow one pattern: range-check the
 * arguments and return ERR_PARAM (sometimes ERR_PROCESSING), fill a small byte array, pass it to
 * WriteBuffer, and compare the returned count with the array length, mapping a short count to that
 * method's own error code. WriteBuffer and ReadBuffer are synchronized on the instance, log the
 * bytes through RecordData and forward to the interface. The ReentrantLock m_Lock is held across
 * multi-step work such as file download, image packing and image download, so two threads running
 * those sequences do not interleave their writes. Image methods pack a Bitmap into one bit per
 * dot, setting a bit where _getGreyLevel gives less than 127.
 */
package JALDAZA;

import POSAPI.POSInterfaceAPI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class POSCommand {
    public static final int FIRSTPORT = 1;
    public static final int SECONDPORT = 2;
    /**
     * Success code returned by the command methods; the ERR_ codes below continue upward from it,
     * from 1001 to 1052.
     */
    public static final int POS_SUCCESS = 1000;
    /**
     * Level strings passed as the first argument to LogManager.writeLog and RecordData.writeLog.
     */
    private static final String ERROR_LEVEL = "E";
    private static final String DEBUG_LEVEL = "D";
    /**
     * Tag for the android.util.Log calls, which a few methods make alongside LogManager.
     */
    private static final String LOG_TAG = "SNBC_POS";
    /**
     * Values for the nLogLevel argument of recordCommunicationData and LogTrace; only RECORD_LOG
     * triggers any initialisation.
     */
    public static final int NO_RECODE_LOG = 0;
    public static final int RECORD_LOG = 1;

    /**
     * Transport through which every byte reaches the printer; WriteBuffer and the two ReadBuffer
     * overloads are its only callers in this class.
     */
    private POSInterfaceAPI self_intface = null;

    /**
     * Reentrant lock held around multi-step work: file download, bitmap packing, image download
     * and print, custom glyph definition and text rendering. Reentrancy matters because methods
     * holding it call others that lock it again, such as _imageDownloadToPrinterRAM calling
     * _imageFormatConvertForDownload, or _textUserDefinedCharacterDefine calling
     * _imageFormatConvertToUserDefinedData.
     */
    private Lock m_Lock = new ReentrantLock();

    /**
     * Generic failure; also returned for out-of-range arguments by
     * _standardModeSetHorStartingPosition and by _barcodePrintQR for SymbolType and LanguageMode,
     * and when the first write of _imageDownloadToPrinterFlash falls short.
     */
    public static final int ERR_PROCESSING = 1001;
    /**
     * Returned when an argument fails its range check; in the command methods this happens before
     * any byte is sent.
     */
    public static final int ERR_PARAM = 1002;
    /**
     * From here on, one code per command method, returned when WriteBuffer reports fewer bytes
     * than that command holds.
     */
    public static final int ERR_SYSTEM_SELECT_PRINT_MODE = 1003;
    public static final int ERR_SYSTEM_SELECT_PAPER_TYPE = 1004;
    public static final int ERR_SYSTEM_SET_MOTION_UNIT = 1005;
    public static final int ERR_SYSTEM_QUERY_STATUS = 1006;
    public static final int ERR_SYSTEM_FEED_LINE = 1007;
    public static final int ERR_SYSTEM_CUT_PAPER = 1008;
    public static final int ERR_CASH_DRAWER_OPEN = 1009;
    public static final int ERR_TEXT_SELECT_CHAR_SET = 1010;
    public static final int ERR_TEXT_SELECT_CODE_PAGE = 1011;
    public static final int ERR_TEXT_SET_LINE_HEIGHT = 1012;
    public static final int ERR_TEXT_SET_CHARACTER_SPACE = 1013;
    public static final int ERR_TEXT_STANDARD_MODE_ALIGNMENT = 1014;
    public static final int ERR_TEXT_SELECT_FONT_TYPE = 1015;
    public static final int ERR_TEXT_SET_FONT_STYLE_REVERSE = 1016;
    public static final int ERR_TEXT_SET_FONT_STYLE_SMOOTH = 1017;
    public static final int ERR_TEXT_SET_FONT_STYLE_BOLD = 1018;
    public static final int ERR_TEXT_SET_FONT_STYLE_UNDERLINE = 1019;
    public static final int ERR_TEXT_STANDARD_MODE_UPSIDEDOWN = 1020;
    public static final int ERR_TEXT_SELECT_MAGNIFY_TIMES = 1021;
    public static final int ERR_TEXT_STANDARD_MODE_ROTATE = 1022;
    public static final int ERR_TEXT_ENTER_QUIT_COLOR_PRINT = 1023;
    public static final int ERR_TEXT_SET_COLOR_PRINT = 1024;
    public static final int ERR_TEXT_FONT_USER_DEFINED_ENABLE = 1025;
    public static final int ERR_TEXT_FONT_USER_DEFINED = 1026;
    public static final int ERR_TEXT_FONT_USER_DEFINED_CANCEL = 1027;
    public static final int ERR_IMAGE_DOWNLOAD_AND_PRINT = 1028;
    public static final int ERR_IMAGE_DOWNLOAD_RAM = 1029;
    public static final int ERR_IMAGE_RAM_PRINT = 1030;
    public static final int ERR_IMAGE_DOWNLOAD_FLASH = 1031;
    public static final int ERR_IMAGE_FLASH_PRINT = 1032;
    public static final int ERR_IMAGE_STANDARD_MODE_RASTER_PRINT = 1033;
    public static final int ERR_STANDARD_MODE_SET_PRINTAREA_WIDTH = 1034;
    public static final int ERR_STANDARD_MODE_SET_LEFT_MARGIN = 1035;
    public static final int ERR_STANDARD_MODE_SET_HORIZONTAL_STARTING_POSITION = 1036;
    public static final int ERR_PAGE_MODE_SET_VERTICAL_STARTING_POSITION = 1037;
    public static final int ERR_PAGE_MODE_SET_PRINT_AREA = 1038;
    public static final int ERR_PAGE_MODE_SET_PRINT_DIRECTION = 1039;
    public static final int ERR_PAGE_MODE_PRINT = 1040;
    public static final int ERR_PAGE_MODE_CLEAR_BUFFER = 1041;
    public static final int ERR_BARCODE_PRINT_1D = 1042;
    public static final int ERR_BARCODE_PRINT_2D = 1043;
    public static final int ERR_BARCODE_SELECT_MODULE_WIDTH = 1044;
    public static final int ERR_BARCODE_SELECT_BARCODE_HEIGHT = 1045;
    public static final int ERR_BARCODE_SELECT_HRI_FONT_TYPE = 1046;
    public static final int ERR_BARCODE_SELECT_HRI_FONT_POSITION = 1047;
    public static final int ERR_BARCODE_QR_SET_PARAM = 1048;
    public static final int ERR_BARCODE_PDF417_SELECT_CORRECTION_GRADE = 1049;
    public static final int ERR_BARCODE_PDF417_SET_SIZE = 1050;
    public static final int ERR_BARCODE_GS1DATABAR_SET_PARAM = 1051;
    /**
     * Returned by _systemDownloadFile when reading the file or writing a chunk falls short or
     * throws.
     */
    public static final int ERR_COMMUNICATE = 1052;

    /**
     * Passed as WriteBuffer's fourth argument by almost every command method, and as the fourth
     * argument of the four-argument ReadBuffer in _systemQueryStatus; what it means is up to
     * POSInterfaceAPI.
     */
    public final static int WRITETIMEOUT = 10000;

    /**
     * The interface is stored as given; every later read and write is delegated to it.
     */
    public POSCommand(POSInterfaceAPI intfac ) {
        self_intface = intfac;
    }

    /**
     * Logs a copy of the bytes about to be sent, then forwards all four arguments unchanged to the
     * interface and returns its count. A null array, a length of 0 or less, or a negative index
     * returns 0 without writing. Callers compare the result with the expected length, so that 0
     * surfaces as the caller's error code. Synchronized on this object so single writes from
     * different threads do not overlap.
     */
    public synchronized int WriteBuffer(byte[] lpBytes, int nIndex, int lpBytesLen, int nByteToWrite) {
        if (lpBytes == null || lpBytesLen <= 0 || nIndex < 0)
            return 0;
        // The copy holds exactly lpBytesLen bytes starting at nIndex, so the log shows only what
        // is being sent rather than the whole array; nIndex + lpBytesLen past the end of lpBytes
        // makes System.arraycopy throw IndexOutOfBoundsException.
        byte[] Tmpbt = new byte[lpBytesLen];
        Arrays.fill(Tmpbt, (byte)0x00);
        System.arraycopy(lpBytes, nIndex, Tmpbt, 0, lpBytesLen);
        // Logged before the write, so a failed write still leaves its bytes in the record.
        RecordData.writeLog(DEBUG_LEVEL, Tmpbt);
        return self_intface.WriteBuffer(lpBytes,nIndex, lpBytesLen, nByteToWrite);
    }

    /**
     * Reads through the interface and returns its count unchanged. Afterwards the whole array, not
     * just the bytes read, is logged. Rejects a null array, a non-positive length or a negative
     * index with 0 before reading.
     */
    public synchronized int ReadBuffer(byte[] lpBytes, int nIndex, int lpBytesLen, int nByteToRead) {
        int ret = 0;
        if (lpBytes == null || lpBytesLen <= 0 || nIndex < 0)
            return 0;
        ret = self_intface.ReadBuffer(lpBytes,nIndex, lpBytesLen, nByteToRead);
        RecordData.writeLog(DEBUG_LEVEL, lpBytes);
        return ret;
    }
    /**
     * Timed variant: returns the interface's count only when it equals nReadBuffSize, and 0 for
     * any other count, so a nonzero result always means a reply of exactly the requested size.
     */
    public synchronized int ReadBuffer(byte[] lpBytes, int nIndex, int nReadBuffSize, int nByteToRead,int TIMEOUT) {
        RecordData.writeLog(DEBUG_LEVEL, lpBytes);
        if (lpBytes == null || nReadBuffSize <= 0 || nIndex < 0)
            return 0;
        int ret = self_intface.ReadBuffer(lpBytes, nIndex, nReadBuffSize, nByteToRead, TIMEOUT);
        if (ret != nReadBuffSize)
            return  0;
        else
            return ret;
    }

    /**
     * Starts recording of raw communication data under currentDirectory when nLogLevel is
     * RECORD_LOG; any other value does nothing. Returns 1000, the value of POS_SUCCESS, either
     * way, so the result says nothing about whether recording started.
     */
    public int recordCommunicationData(Context context, int nLogLevel, String currentDirectory) {
        if (nLogLevel == RECORD_LOG ) {
            RecordData.init(context, currentDirectory);
        }
        return 1000;
    }
    /**
     * Same shape as recordCommunicationData but initialises LogManager, the sink for the enter and
     * exit traces that the command methods write.
     */
    public int LogTrace(Context context, int nLogLevel, String currentDirectory) {
        if (nLogLevel == RECORD_LOG ) {
            LogManager.init(context, currentDirectory);
        }
        return 1000;
    }
    /**
     * System Class
     */
    public int _systemReset() {
        // Sends the two bytes 0x1b 0x40; there are no arguments to check.
        // _imageStandardModeRasterPrint begins its own sequence with the same pair. A short write
        // gives the generic ERR_PROCESSING rather than a command-specific code.
        byte[] cmd = new byte[2];

        cmd[0] = 0x1b;
        cmd[1] = 0x40;

        LogManager.writeLog(DEBUG_LEVEL,"_systemReset --enter.");

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);

       LogManager.writeLog(DEBUG_LEVEL,"_systemReset --out,nReturn=" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_PROCESSING;
        }

        return POS_SUCCESS;
    }

    /**
     * Mode 0 sends cmd and mode 1 sends lpBuffer. Both arrays are two bytes long, so comparing the
     * count with cmd.length holds for either branch.
     */
    public int _systemSelectPrintMode(int Mode) {
        byte[] cmd = {0x1b, 0x53};
        byte[] lpBuffer = {0x1b, 0x4c};

        LogManager.writeLog(DEBUG_LEVEL,"_systemSelectPrintMode --enter,parameter:" + Mode);

        // Only 0 and 1 pass; anything else returns before a byte is written.
        if ((Mode < 0) || (Mode > 0x01)) {
            LogManager.writeLog(ERROR_LEVEL,"_systemSelectPrintMode --parameter error,parameter:Mode=" + Mode);
            return ERR_PARAM;
        }

        int nReturn = 0;
        if (Mode == 0) {
            nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        } else {
            nReturn = WriteBuffer(lpBuffer, 0, lpBuffer.length, WRITETIMEOUT);
        }

        LogManager.writeLog(DEBUG_LEVEL,"_systemSelectPrintMode --out,nReturn=" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_SYSTEM_SELECT_PRINT_MODE;
        }

        return POS_SUCCESS;
    }

    /**
     * Sends four bytes whose last byte depends on PaperType: 0 writes 0 and 1 writes 0x99. For 2
     * neither branch assigns it, so it keeps the array's initial 0.
     */
    public int _systemSelectPaperType(int PaperType) {
        byte[] cmd = new byte[4];
        cmd[0] = 0x1b;
        cmd[1] = 0x63;
        cmd[2] = 0x30;

        LogManager.writeLog(DEBUG_LEVEL,"_systemSelectPaperType --enter,parameter:" + PaperType);

        if ((PaperType < 0) || (PaperType > 0x02)) {
            LogManager.writeLog(ERROR_LEVEL,"_systemSelectPaperType --parameter error,parameter:PaperType=" + PaperType);
            return ERR_PARAM;
        }

        if (PaperType == 0) {
            cmd[3] = (byte) PaperType;
        } else if (PaperType == 1) {
            cmd[3] = (byte) 0x99;
        }

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_systemSelectPaperType --out,nReturn=" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_SYSTEM_SELECT_PAPER_TYPE;
        }

        return POS_SUCCESS;
    }

    /**
     * Both units are single bytes, so each must be 0..255; they follow the two-byte prefix in
     * argument order, horizontal first.
     */
    public int _systemSetMotionUnit(int HorizontalUnit, int VerticalUnit) {
        byte[] cmd = new byte[4];
        cmd[0] = 0x1d;
        cmd[1] = 0x50;

        LogManager.writeLog(DEBUG_LEVEL,"_systemSetMotionUnit --enter,parameter:" + HorizontalUnit + "--" + VerticalUnit);

        if ((HorizontalUnit < 0) || (HorizontalUnit > 0xff) || (VerticalUnit < 0) || (VerticalUnit > 0xff)) {
            LogManager.writeLog(ERROR_LEVEL,"_systemSetMotionUnit --parameter error,parameter:HorizontalUnit=" + HorizontalUnit
                    + "VerticalUnit=" + VerticalUnit);
            return ERR_PARAM;
        }

        cmd[2] = (byte) HorizontalUnit;
        cmd[3] = (byte) VerticalUnit;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_systemSetMotionUnit --out,nReturn=" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_SYSTEM_SET_MOTION_UNIT;
        }

        return POS_SUCCESS;
    }

    /**
     * Sends 0x1d 0x61 followed by 0, the array's default third byte. _systemQueryStatus sends the
     * same prefix with 0x0f before reading and calls this afterwards on its cmd1 paths.
     */
    public int _systemCloseQueryReturn() {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x61;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);

        if (nReturn != cmd.length) {
            return ERR_SYSTEM_QUERY_STATUS;
        }

        return POS_SUCCESS;
    }

    /**
     * Queries status and fills Buffer with the reply. nFlag 1 or 4 sends cmd1 once and reads
     * BufferLen bytes; 2 sends cmd1 twice, discarding the first reply; 3 sends cmd2. Paths 2 and 3
     * read Buffer.length bytes. Each path succeeds only when the count read equals BufferLen.
     * Flags 1, 2 and 4 end by calling _systemCloseQueryReturn once a read has been attempted,
     * whether it succeeded or not; flag 3 never does.
     */
    public int _systemQueryStatus(byte[] Buffer, int BufferLen, int nFlag) {
        byte[] cmd1 = new byte[3];
        cmd1[0] = 0x1d;
        cmd1[1] = 0x61;
        cmd1[2] = 0x0f;

        byte[] cmd2 = new byte[]{0x1b, 0x76};

        LogManager.writeLog(DEBUG_LEVEL,"_systemQueryStatus --enter,parameter:" + Buffer);

        // A null Buffer or an nFlag outside 1..4 is rejected before any write.
        if (Buffer == null || (nFlag < 0x01) || (nFlag > 0x04)) {
            return ERR_PARAM;
        }

        if ((nFlag == 0x01) || (nFlag == 0x04)) {
            if (WriteBuffer(cmd1, 0, cmd1.length, WRITETIMEOUT) != cmd1.length) {
                return ERR_SYSTEM_QUERY_STATUS;
            }

            // This is the four-argument ReadBuffer, so WRITETIMEOUT arrives there as nByteToRead
            // and the result is the interface's raw count.
            int nRet = ReadBuffer(Buffer, 0, BufferLen, WRITETIMEOUT);
            LogManager.writeLog(DEBUG_LEVEL,"_systemQueryStatus --out,nReturn=" + nRet);
            if (nRet != BufferLen) {
                // Sent on failure too, so the printer gets the close command whichever way the
                // read went.
                _systemCloseQueryReturn();
                return ERR_SYSTEM_QUERY_STATUS;
            }

            _systemCloseQueryReturn();
            return POS_SUCCESS;
        }

        // Writes on this path pass 1000 instead of WRITETIMEOUT as the fourth argument. Unlike
        // flag 1, a failed write here still sends the close command.
        if (nFlag == 0x02) {
            if (WriteBuffer(cmd1, 0, cmd1.length, 1000) != cmd1.length) {
                _systemCloseQueryReturn();
                return ERR_SYSTEM_QUERY_STATUS;
            }

            // the first reply is read and discarded; the query is sent a second time
            ReadBuffer(Buffer, 0, Buffer.length, 10000);
            if (WriteBuffer(cmd1, 0, cmd1.length, 1000) != cmd1.length) {
                _systemCloseQueryReturn();
                return ERR_SYSTEM_QUERY_STATUS;
            }

            // Reads Buffer.length bytes but compares with BufferLen, so success needs the read
            // count to equal BufferLen.
            int nRet = ReadBuffer(Buffer, 0, Buffer.length, WRITETIMEOUT);
            LogManager.writeLog(DEBUG_LEVEL,"_systemQueryStatus --out,nReturn=" + nRet);
            if (nRet != BufferLen) {
                _systemCloseQueryReturn();
                return ERR_SYSTEM_QUERY_STATUS;
            }

            _systemCloseQueryReturn();
            return POS_SUCCESS;
        }

        // Uses the two-byte cmd2 query and never sends the close command, unlike the cmd1 paths.
        if (nFlag == 0x03) {
            if (WriteBuffer(cmd2, 0, cmd2.length, 1000) != cmd2.length) {
                return ERR_SYSTEM_QUERY_STATUS;
            }

            int nRet = ReadBuffer(Buffer, 0, Buffer.length, WRITETIMEOUT);

            LogManager.writeLog(DEBUG_LEVEL,"_systemQueryStatus --out,nReturn=" + nRet);
            if (nRet != BufferLen) {
                return ERR_SYSTEM_QUERY_STATUS;
            }
            return POS_SUCCESS;
        }

        return ERR_PARAM;
    }

    /**
     * One-byte command with nothing to validate; a count other than 1 gives ERR_SYSTEM_FEED_LINE.
     */
    public int _systemFeedLine() {
        byte[] cmd = new byte[1];
        cmd[0] = 0x0a;


        LogManager.writeLog(DEBUG_LEVEL,"_systemFeedLine---enter");

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_systemFeedLine---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_SYSTEM_FEED_LINE;
        }

        return POS_SUCCESS;
    }

    /**
     * CutMode 0 or 1 sends the three-byte cmd with the mode in its last byte. 66 sends the
     * four-byte lpBuffer with 0x42 (66 in hex) and FeedDistance. FeedDistance must be 0..255 even
     * for modes 0 and 1, where it is not sent.
     */
    public int _systemCutPaper(int CutMode, int FeedDistance) {
        byte[] cmd = {0x1d, 0x56, 0x0};
        byte[] lpBuffer = {0x1d, 0x56, 0x0, 0x0};

        LogManager.writeLog(DEBUG_LEVEL,"_systemCutPaper---enter,parameter:" + CutMode + "--" + FeedDistance);

        if (((CutMode != 0) && (CutMode != 1) && (CutMode != 66)) || (FeedDistance < 0) || (FeedDistance > 255)) {
            LogManager.writeLog(ERROR_LEVEL,"_systemCutPaper---parameter error,CutMode = " + CutMode + "FeedDistance = " + FeedDistance);
            return ERR_PARAM;
        }

        int nReturn = POS_SUCCESS;
        if ((CutMode == 0) || (CutMode == 1)) {
            cmd[2] = (byte) CutMode;
            nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        } else if (CutMode == 66) {
            lpBuffer[2] = 0x42;
            lpBuffer[3] = (byte) FeedDistance;
            nReturn = WriteBuffer(lpBuffer, 0, lpBuffer.length, WRITETIMEOUT);

        }

        LogManager.writeLog(DEBUG_LEVEL,"_systemCutPaper---out,nReturn =" + nReturn);

        // The expected count follows the branch taken: 4 for mode 66, otherwise 3.
        if (nReturn != ((CutMode == 66) ? lpBuffer.length : cmd.length)) {
            return ERR_SYSTEM_CUT_PAPER;
        }

        return POS_SUCCESS;
    }

    /**
     * Streams a file's bytes to the printer under m_Lock. Returns ERR_PARAM when the file cannot
     * be opened or sized, and ERR_COMMUNICATE when a read or write falls short or throws. nPort is
     * passed through as WriteBuffer's fourth argument. Each exit after the lock releases it,
     * through closeFileAndUnlock or directly when the open fails.
     */
    public int _systemDownloadFile(String FileName, int nPort) {

        Log.d(LOG_TAG,"_systemDownloadFile---enter,parameter:" + FileName);
        LogManager.writeLog(DEBUG_LEVEL,"_systemDownloadFile---enter,parameter:" + FileName);
        m_Lock.lock();
        FileInputStream f;
        try {
            f = new FileInputStream(FileName);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            m_Lock.unlock();
            return ERR_PARAM;
        }
        int available = 0;
        try {
            // available() sizes the transfer; the branch below uses this value to choose between
            // one write and 1 MB chunks.
            available = f.available();
            Log.d(LOG_TAG,"_systemDownloadFile---into,file_size =" + available);
        } catch (IOException e1) {
            e1.printStackTrace();
            closeFileAndUnlock(f);
            return ERR_PARAM;
        }
        if (available > 1024 * 1024) {
            // large files are sent in 1 MB chunks followed by the remainder
            int nread = 0;
            byte temp[] = new byte[1024 * 1024];
            Arrays.fill(temp, (byte) 0x00);
            int multsize = 1024 * 1024;
            // Example: 2,621,440 bytes gives times = 2 full chunks of 1,048,576 bytes and
            // remseconds = 524,288 for the last write.
            int times = (int) available / multsize;
            int remseconds = (int) available % multsize;
            for (int i = 0; i < times; i++) {
                try {
                    nread = f.read(temp, 0, temp.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    closeFileAndUnlock(f);
                    return ERR_COMMUNICATE;
                }
                // Each chunk must be read in full; a short read aborts the transfer even though
                // earlier chunks were already written.
                if (nread != temp.length) {
                    closeFileAndUnlock(f);
                    return ERR_COMMUNICATE;
                }
                // Chunks are written one by one under the lock, so memory use stays at one 1 MB
                // buffer however large the file is.
                if (WriteBuffer(temp, 0, temp.length, nPort) != temp.length) {
                    closeFileAndUnlock(f);
                    return ERR_COMMUNICATE;
                }
            }
            if (remseconds != 0) {
                try {
                    // Reuses the 1 MB buffer, reading only remseconds bytes into its start and
                    // writing just those.
                    nread = f.read(temp, 0, remseconds);
                } catch (IOException e) {
                    e.printStackTrace();
                    closeFileAndUnlock(f);
                    return ERR_COMMUNICATE;
                }
                if (nread != remseconds) {
                    closeFileAndUnlock(f);
                    return ERR_COMMUNICATE;
                }

                if (WriteBuffer(temp, 0, nread, nPort) != nread) {
                    closeFileAndUnlock(f);
                    return ERR_COMMUNICATE;
                }
            }
        } else {
            // Files of 1 MB or less are read in one call into an array sized by available() again.
            // An empty file gives a zero-length array; WriteBuffer then returns 0, which matches
            // the length and counts as success.
            byte temp[];
            try {
                temp = new byte[f.available()];
                f.read(temp);
            } catch (IOException e) {
                e.printStackTrace();
                closeFileAndUnlock(f);
                return ERR_COMMUNICATE;
            }
            if (WriteBuffer(temp, 0, temp.length, nPort) != temp.length) {
                closeFileAndUnlock(f);
                return ERR_COMMUNICATE;
            }
        }

        // The success path closes the stream and releases m_Lock before logging the size.
        closeFileAndUnlock(f);
        Log.d(LOG_TAG,"_systemDownloadFile---out,write_size =" + available);
        return POS_SUCCESS;
    }

    /**
     * CashDrawer Class
     */
    public int _cashdrawerOpen(int nID, int PulseOnTimes, int PulseOffTimes) {
        // Five-byte command: nID (0 or 1), then the two pulse times, each a single byte 0..255.
        byte[] cmd = new byte[5];
        cmd[0] = 0x1b;
        cmd[1] = 0x70;

        LogManager.writeLog(DEBUG_LEVEL,"_cashdrawerOpen---enter,parameter:" + nID + "--" + PulseOnTimes + "--" + PulseOnTimes);

        if ((nID != 0) && (nID != 1)) {
            LogManager.writeLog(ERROR_LEVEL,"_cashdrawerOpen---parameter error,nID =" + nID);
            return ERR_PARAM;
        }

        // Each pulse time is checked separately; either out of range returns ERR_PARAM before
        // anything is sent.
        if ((PulseOnTimes < 0) || (PulseOnTimes > 0xff) || (PulseOffTimes < 0) || (PulseOffTimes > 0xff)) {
            LogManager.writeLog(ERROR_LEVEL,"_cashdrawerOpen---parameter error,PulseOnTimes =" + PulseOnTimes
                    + "PulseOffTimes =" + PulseOffTimes);
            return ERR_PARAM;
        }

        cmd[2] = (byte) nID;
        cmd[3] = (byte) PulseOnTimes;
        cmd[4] = (byte) PulseOffTimes;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_cashdrawerOpen---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_CASH_DRAWER_OPEN;
        }
        return POS_SUCCESS;
    }

    /**
     * text print Class
     */
    public int _textSelectCharSet(int CharSet) {
        // CharSet must be 0..0x0d; it becomes the third byte.
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x52;

        LogManager.writeLog(DEBUG_LEVEL,"_textSelectCharSet --enter,parameter:" + CharSet);

        // Range failures on this and a few other text methods are also written to android Log.e,
        // not only LogManager.
        if ((CharSet < 0) || (CharSet > 0x0d)) {
            Log.e(LOG_TAG,"_textSelectCharSet --parameter error,parameter:CharSet=" + CharSet);
            LogManager.writeLog(ERROR_LEVEL,"_textSelectCharSet --parameter error,parameter:CharSet=" + CharSet);
            return ERR_PARAM;
        }

        cmd[2] = (byte) CharSet;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        ;

        LogManager.writeLog(DEBUG_LEVEL,"_textSelectCharSet --out,nReturn=" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SELECT_CHAR_SET;
        }

        return POS_SUCCESS;
    }

    /**
     * Any single byte 0..255 is accepted as the code page and sent as the third byte.
     */
    public int _textSelectCodePage(int CodePage) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x74;

        LogManager.writeLog(DEBUG_LEVEL,"_textSelectCodePage --enter,parameter:" + CodePage);

        if ((CodePage < 0) || (CodePage > 0xff)) {
            Log.e(LOG_TAG,"_textSelectCodePage --parameter error,parameter:CodePage=" + CodePage);
            LogManager.writeLog(ERROR_LEVEL,"_textSelectCodePage --parameter error,parameter:CodePage=" + CodePage);
            return ERR_PARAM;
        }

        cmd[2] = (byte) CodePage;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);

        LogManager.writeLog(DEBUG_LEVEL,"_textSelectCodePage --out,nReturn=" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SELECT_CODE_PAGE;
        }

        return POS_SUCCESS;
    }

    /**
     * Height 0 sends the two-byte cmd1 instead of a three-byte command carrying 0; 1..255 go in
     * the third byte of cmd. Each branch checks the count against its own array length.
     */
    public int _textSetLineHeight(int Height) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x33;
        byte[] cmd1 = {0x1b, 0x32};

        LogManager.writeLog(DEBUG_LEVEL,"_textSetLineHeight --enter,parameter:" + Height);

        if ((Height < 0) || (Height > 0xff)) {
            Log.e(LOG_TAG,"_textSetLineHeight --parameter error,parameter:Height=" + Height);
            LogManager.writeLog(ERROR_LEVEL,"_textSetLineHeight --parameter error,parameter:Height=" + Height);
            return ERR_PARAM;
        }

        if (Height == 0) {
            int nReturn = WriteBuffer(cmd1, 0, cmd1.length, WRITETIMEOUT);

            LogManager.writeLog(DEBUG_LEVEL,"_textSetLineHeight --out,nReturn=" + nReturn);


            if (nReturn != cmd1.length) {
                return ERR_TEXT_SET_LINE_HEIGHT;
            }
        } else {
            cmd[2] = (byte) Height;

            int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
            ;

            LogManager.writeLog(DEBUG_LEVEL,"_textSetLineHeight --out,nReturn=" + nReturn);

            if (nReturn != cmd.length) {
                return ERR_TEXT_SET_LINE_HEIGHT;
            }
        }
        return POS_SUCCESS;
    }

    /**
     * nFlag picks the command. 1 sends the three-byte cmd with only RightSpace, so LeftSpace is
     * checked but not sent. 0 sends the four-byte cmd2 with LeftSpace then RightSpace. Both spaces
     * must be 0..255 either way. A failed write returns before the exit log line.
     */
    public int _textSetCharacterSpace(int LeftSpace, int RightSpace, int nFlag) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x20;

        byte[] cmd2 = new byte[4];
        cmd2[0] = 0x1c;
        cmd2[1] = 0x53;

        LogManager.writeLog(DEBUG_LEVEL,"_textSetCharacterSpace --enter,parameter:" + LeftSpace + "--" + RightSpace + "--" + nFlag);

        if ((LeftSpace < 0) || (LeftSpace > 0xff) || (RightSpace < 0)
                || (RightSpace > 0xff) || (nFlag < 0) || (nFlag > 0x01)) {
            LogManager.writeLog(ERROR_LEVEL,"_textSetCharacterSpace --enter,parameter:" + LeftSpace + "--" + RightSpace + "--" + nFlag);
            return ERR_PARAM;
        }

        int nReturn = POS_SUCCESS;
        if (nFlag == 1) {
            cmd[2] = (byte) RightSpace;
            nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
            if (nReturn != cmd.length) {
                return ERR_TEXT_SET_CHARACTER_SPACE;
            }
        } else if (nFlag == 0) {
            cmd2[2] = (byte) LeftSpace;
            cmd2[3] = (byte) RightSpace;
            nReturn = WriteBuffer(cmd2, 0, cmd2.length, WRITETIMEOUT);
            if (nReturn != cmd2.length) {
                return ERR_TEXT_SET_CHARACTER_SPACE;
            }
        }

        LogManager.writeLog(DEBUG_LEVEL,"_textSetCharacterSpace---out,nReturn =" + nReturn);

        return POS_SUCCESS;
    }

    /**
     * FontType 0..3 goes as the third byte.
     */
    public int _textSelectFontType(int FontType) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x4d;

        LogManager.writeLog(DEBUG_LEVEL,"_textSelectFontType---enter,parameter:" + FontType);

        if ((FontType < 0) || (FontType > 0x03)) {
            LogManager.writeLog(ERROR_LEVEL,"_textSelectFontType---parameter error,FontType =" + FontType);
            return ERR_PARAM;
        }

        cmd[2] = (byte) FontType;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textSelectFontType---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SELECT_FONT_TYPE;
        }

        return POS_SUCCESS;
    }

    /**
     * Reverse, smooth and bold share one shape: a two-byte prefix plus a flag that must be 0 or 1;
     * any other value is ERR_PARAM.
     */
    public int _textStyleReverse(int Reverse) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x42;

        LogManager.writeLog(DEBUG_LEVEL,"_textStyleReverse---enter,parameter:" + Reverse);

        if ((Reverse != 0) && (Reverse != 1)) {
            LogManager.writeLog(ERROR_LEVEL,"_textStyleReverse---parameter error,Reverse = " + Reverse);
            return ERR_PARAM;
        }

        cmd[2] = (byte) Reverse;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textStyleReverse---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SET_FONT_STYLE_REVERSE;
        }

        return POS_SUCCESS;
    }

    /**
     * Same 0 or 1 flag shape with its own prefix and error code.
     */
    public int _textStyleSmooth(int Smooth) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x62;

        LogManager.writeLog(DEBUG_LEVEL,"_textStyleSmooth---enter,parameter:" + Smooth);

        if ((Smooth != 0) && (Smooth != 1)) {
            LogManager.writeLog(ERROR_LEVEL,"_textStyleSmooth---parameter error,Smooth =" + Smooth);
            return ERR_PARAM;
        }

        cmd[2] = (byte) Smooth;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textStyleSmooth---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SET_FONT_STYLE_SMOOTH;
        }

        return POS_SUCCESS;
    }

    /**
     * Same 0 or 1 flag shape with its own prefix and error code.
     */
    public int _textStyleBold(int Bold) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x45;

        LogManager.writeLog(DEBUG_LEVEL,"_textStyleBold---enter,parameter:" + Bold);

        if ((Bold != 0) && (Bold != 1)) {
            LogManager.writeLog(ERROR_LEVEL,"_textStyleBold---parameter error,Bold = " + Bold);
            return ERR_PARAM;
        }

        cmd[2] = (byte) Bold;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textStyleBold---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SET_FONT_STYLE_BOLD;
        }

        return POS_SUCCESS;
    }

    /**
     * font_type 3 selects the 0x1c-prefixed cmd2, and 0..2 select the 0x1b-prefixed cmd; Underline
     * 0..2 is the third byte of whichever is sent. Both arrays are three bytes, so checking
     * against cmd.length covers both branches.
     */
    public int _textStyleUnderline(int Underline, int font_type) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x2d;

        byte[] cmd2 = new byte[3];
        cmd2[0] = 0x1c;
        cmd2[1] = 0x2d;

        LogManager.writeLog(DEBUG_LEVEL,"_textStyleUnderline---enter,parameter:" + Underline + "--" + font_type);

        if ((Underline != 0) && (Underline != 1) && (Underline != 2)) {
            Log.e(LOG_TAG,"_textStyleUnderline---parameter error,Underline = " + Underline);
            LogManager.writeLog(ERROR_LEVEL,"_textStyleUnderline---parameter error,Underline = " + Underline);
            return ERR_PARAM;
        }

        if ((font_type < 0) || (font_type > 0x03)) {
            Log.e(LOG_TAG,"_textStyleUnderline---parameter error,font_type = " + font_type);
            LogManager.writeLog(ERROR_LEVEL,"_textStyleUnderline---parameter error,font_type = " + font_type);
            return ERR_PARAM;
        }

        int nReturn = POS_SUCCESS;
        if (font_type == 0x03) {
            cmd2[2] = (byte) Underline;
            nReturn = WriteBuffer(cmd2, 0, cmd2.length, WRITETIMEOUT);
        } else {
            cmd[2] = (byte) Underline;
            nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        }

        LogManager.writeLog(DEBUG_LEVEL,"_textStyleUnderline---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SET_FONT_STYLE_UNDERLINE;
        }

        return POS_SUCCESS;
    }

    /**
     * Flag 0 or 1 in the third byte. _textStandardModeRotate sends this same two-byte prefix
     * within its six-byte sequences, so a rotate call also sets this value.
     */
    public int _textStandardModeUpsideDown(int UpsideDown) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x7b;

        LogManager.writeLog(DEBUG_LEVEL,"_textStandardModeUpsideDown---enter,parameter:" + UpsideDown);

        if ((UpsideDown != 0) && (UpsideDown != 1)) {
            Log.e(LOG_TAG,"_textStandardModeUpsideDown---parameter error,UpsideDown =" + UpsideDown);
            LogManager.writeLog(ERROR_LEVEL,"_textStandardModeUpsideDown---parameter error,UpsideDown =" + UpsideDown);
            return ERR_PARAM;
        }

        cmd[2] = (byte) UpsideDown;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        ;

        LogManager.writeLog(DEBUG_LEVEL,"_textStandardModeUpsideDown---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_STANDARD_MODE_UPSIDEDOWN;
        }

        return POS_SUCCESS;
    }

    /**
     * Alignment 0, 1 or 2 as the third byte.
     */
    public int _textStandardModeAlignment(int Alignment) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x61;

        LogManager.writeLog(DEBUG_LEVEL,"_textStandardModeAlignment---enter,parameter:" + Alignment);

        if ((Alignment != 0) && (Alignment != 1) && (Alignment != 2)) {
            LogManager.writeLog(ERROR_LEVEL,"_textStandardModeAlignment---parameter error,Alignment =" + Alignment);
            return ERR_PARAM;
        }

        cmd[2] = (byte) Alignment;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        ;

        LogManager.writeLog(DEBUG_LEVEL,"_textStandardModeAlignment---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_STANDARD_MODE_ALIGNMENT;
        }

        return POS_SUCCESS;
    }

    /**
     * Both factors must be 1..6, and one byte carries both.
     */
    public int _textSelectFontMagnifyTimes(int HorizontalTimes,
                                           int VerticalTimes) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x21;

        LogManager.writeLog(DEBUG_LEVEL,"_textSelectFontMagnifyTimes---enter,parameter:" + VerticalTimes + "--" + HorizontalTimes);

        if ((VerticalTimes < 0x01) || (VerticalTimes > 0x06)
                || (HorizontalTimes < 0x01) || (HorizontalTimes > 0x06)) {
            LogManager.writeLog(ERROR_LEVEL,"_textSelectFontMagnifyTimes---parameter error,VerticalTimes = "
                    + VerticalTimes + "HorizontalTimes = " + HorizontalTimes);
            return ERR_PARAM;
        }

        // The horizontal factor minus 1 fills the high nibble and the vertical factor minus 1 the
        // low nibble. Example: horizontal 2 and vertical 3 give 0x12; the 1..6 range keeps each
        // nibble within 0..5.
        cmd[2] = (byte) (0x00 | ((HorizontalTimes - 1) << 4) | ((VerticalTimes - 1) << 0));

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textSelectFontMagnifyTimes---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SELECT_MAGNIFY_TIMES;
        }

        return POS_SUCCESS;
    }

    /**
     * Each of the four sequences is two three-byte commands sent in one six-byte write: one with
     * prefix 0x1b 0x56 and one with 0x1b 0x7b. Rotate's low bit becomes the 0x56 command's value
     * and its high bit the 0x7b command's value, so Rotate 2 sends 0 and 1 and Rotate 3 sends 1
     * and 1. The order also changes: for 0 and 1 the 0x7b command goes first, for 2 and 3 it goes
     * last.
     */
    public int _textStandardModeRotate(int Rotate) {
        byte[] cmd = null;
        byte[] cmd1 = new byte[]{0x1b, 0x7b, 0x00, 0x1b, 0x56, 0x00};
        byte[] cmd2 = new byte[]{0x1b, 0x7b, 0x00, 0x1b, 0x56, 0x01};
        byte[] cmd3 = new byte[]{0x1b, 0x56, 0x00, 0x1b, 0x7b, 0x01};
        byte[] cmd4 = new byte[]{0x1b, 0x56, 0x01, 0x1b, 0x7b, 0x01};

        LogManager.writeLog(DEBUG_LEVEL,"_textStandardModeRotate---enter,parameter:" + Rotate);

        if ((Rotate != 0) && (Rotate != 0x01) && (Rotate != 0x02) && (Rotate != 0x03)) {
            LogManager.writeLog(ERROR_LEVEL,"_textStandardModeRotate---parameter error,Rotate = " + Rotate);
            return ERR_PARAM;
        }

        if (Rotate == 0) {
            cmd = cmd1;
        } else if (Rotate == 0x01) {
            cmd = cmd2;
        } else if (Rotate == 0x02) {
            cmd = cmd3;
        } else if (Rotate == 0x03) {
            cmd = cmd4;
        }

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textStandardModeRotate---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_STANDARD_MODE_ROTATE;
        }

        return POS_SUCCESS;
    }

    /**
     * Color 0 or 1 as the third byte. The int parameter named Color hides the
     * android.graphics.Color class within this method, so that class cannot be reached by its
     * simple name here.
     */
    public int _textSetColorPrint(int Color) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x43;

        LogManager.writeLog(DEBUG_LEVEL,"_textSetPrintColor---enter,parameter:" + Color);

        if (Color < 0 || Color > 0x01) {
            LogManager.writeLog(ERROR_LEVEL,"_textSetPrintColor---parameter error,Color = " + Color);
            return ERR_PARAM;
        }

        cmd[2] = (byte) Color;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textSetPrintColor---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_SET_COLOR_PRINT;
        }

        return POS_SUCCESS;
    }

    /**
     * ColorPrint 0 or 1 as the third byte.
     */
    public int _textEnterOrQuitColorPrint(int ColorPrint) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x72;

        LogManager.writeLog(DEBUG_LEVEL,"_textEnterOrQuitColorPrint---enter,parameter:" + ColorPrint);

        if (ColorPrint < 0 || ColorPrint > 0x01) {
            LogManager.writeLog(ERROR_LEVEL,"_textEnterOrQuitColorPrint---parameter error,ColorPrint = " + ColorPrint);
            return ERR_PARAM;
        }

        cmd[2] = (byte) ColorPrint;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textEnterOrQuitColorPrint---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_ENTER_QUIT_COLOR_PRINT;
        }

        return POS_SUCCESS;
    }

    /**
     * Flag 0 or 1 as the third byte of the three-byte command.
     */
    public int _textUserDefinedCharacterEnable(int ColorPrint) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1B;
        cmd[1] = 0x25;

        LogManager.writeLog(DEBUG_LEVEL,"_textUserDefinedCharacterEnable---enter,parameter:" + ColorPrint);

        if (ColorPrint < 0 || ColorPrint > 0x01) {
            LogManager.writeLog(ERROR_LEVEL,"_textUserDefinedCharacterEnable---parameter error,ColorPrint = " + ColorPrint);
            return ERR_PARAM;
        }

        cmd[2] = (byte) ColorPrint;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textUserDefinedCharacterEnable---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_TEXT_FONT_USER_DEFINED_ENABLE;
        }

        return POS_SUCCESS;
    }

    /**
     * Packs a bitmap into column-major one-bit data: each pixel column takes test = ceil(height /
     * 8) bytes, top pixel in the highest bit. Dark dots set their bit with |=, so lpUserData must
     * be zeroed and hold at least test * width bytes. Example: height 24 gives test 3; a dark
     * pixel at column 2, row 10 sets bit 10 & 7 = 2 from the top of byte 3 * 2 + (10 >> 3) = 7.
     * Returns POS_SUCCESS.
     */
    public int _imageFormatConvertToUserDefinedData(Bitmap Image,
                                                    byte[] lpUserData)

    {
        // One mask per row within a byte, indexed by row & 7; the first row of each group of eight
        // takes the highest bit.
        byte[] lett_data = {-128, 64, 32, 16, 8, 4, 2, 1};
        byte temp;
        int sun;

        // Takes m_Lock itself; _textUserDefinedCharacterDefine already holds it when calling,
        // which the reentrant lock allows.
        m_Lock.lock();

        int width = Image.getWidth();
        int hight = Image.getHeight();
        // bytes per pixel column (height rounded up to whole bytes)
        int test = (hight + 7) >> 3;


        for (int i = 0; i < width; i++) {
            for (int j = 0; j < hight; j++) {
                sun = _getGreyLevel(Image.getPixel(i, j), 1);
                // Grey level under 127 counts as a printed dot; 127 and above leaves the bit
                // clear.
                if (sun < 127) {
                    temp = lett_data[(j & 0x07)];
                    lpUserData[test * i + (j >> 3)] |= temp;
                }
            }
        }

        m_Lock.unlock();
        return POS_SUCCESS;
    }


    /**
     * Defines custom glyphs for codes nStartChar..nEndChar, each 0x20..0x7f with start not after
     * end. Sends cmd's first five bytes as a header, then for each code the byte nCharnum followed
     * by that glyph's column data from the matching lpImage entry, all under m_Lock. lpImage needs
     * at least nEndChar - nStartChar + 1 entries; example: 0x41..0x43 uses lpImage[0..2].
     */
    public int _textUserDefinedCharacterDefine(int nFontA, int nCharnum,
                                               int nStartChar, int nEndChar, Bitmap[] lpImage) {
        byte[] cmd = new byte[6];
        cmd[0] = 0x1b;
        cmd[1] = 0x26;

        LogManager.writeLog(DEBUG_LEVEL,"_textUserDefinedCharacterDefine---enter,parameter:" + nFontA
                + "--" + nCharnum + "--" + nStartChar + "--" + nEndChar);

        if ((nFontA < 0x01) || (nFontA > 0x03) || (nCharnum < 0x01)
                || (nCharnum > 0x30) || (nStartChar < 0x20)
                || (nStartChar > 0x7f) || (nEndChar < 0x20)
                || (nEndChar > 0x7f) || (nStartChar > nEndChar)) {
            // A range failure returns before the lock is taken and without a log line.
            return ERR_PARAM;
        }

        m_Lock.lock();
        cmd[2] = (byte) nFontA;
        cmd[3] = (byte) nStartChar;
        cmd[4] = (byte) nEndChar;
        cmd[5] = (byte) nCharnum;

        // Only cmd[0..4] go here; cmd[5] is sent on its own before every glyph.
        int nReturn = WriteBuffer(cmd, 0, cmd.length - 1, WRITETIMEOUT);


        if (nReturn != (cmd.length - 1)) {
            m_Lock.unlock();
            return ERR_TEXT_FONT_USER_DEFINED;
        }
        // Count of glyphs, which is also how many lpImage entries are read.
        int byte_num = nEndChar - nStartChar + 1;

        for (int i = 0; i < byte_num; i++) {

            // Bytes per glyph are ceil(height / 8) times width. The height is rounded up to a
            // multiple of 8 and divided by 8 again when sizing the array. Example: a 12 x 24 image
            // gives 3 * 12 = 36 bytes.
            int image_height = lpImage[i].getHeight();
            image_height += 7;
            image_height = image_height >> 3;
            image_height = image_height << 3;
            byte[] lpData = new byte[(image_height >> 3) * lpImage[i]
                    .getWidth()];
            Arrays.fill(lpData, (byte) 0x00);

            // One byte from offset cmd.length - 1, the nCharnum value.
            nReturn = WriteBuffer(cmd, cmd.length - 1, 1, WRITETIMEOUT);
            if (nReturn != 1) {
                m_Lock.unlock();
                return ERR_TEXT_FONT_USER_DEFINED;
            }

            // Conversion ORs bits into lpData, which is why the array is zero-filled just above.
            nReturn = _imageFormatConvertToUserDefinedData(lpImage[i], lpData);
            if (nReturn != POS_SUCCESS) {
                m_Lock.unlock();
                return nReturn;
            }

            // Each glyph's data goes in one write straight after its nCharnum byte; any shortfall
            // aborts with the lock released.
            nReturn = WriteBuffer(lpData, 0, lpData.length, WRITETIMEOUT);
            if (nReturn != lpData.length) {
                m_Lock.unlock();
                return ERR_TEXT_FONT_USER_DEFINED;
            }

        }
        LogManager.writeLog(DEBUG_LEVEL,"_textUserDefinedCharacterDefine---out,nReturn = " + POS_SUCCESS);
        m_Lock.unlock();
        return POS_SUCCESS;

    }

    /**
     * nChar must be 0x20..0x7f, the same code range the define method accepts.
     */
    public int _textUserDefinedCharacterCancel(int nChar) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x3f;

        LogManager.writeLog(DEBUG_LEVEL,"_textUserDefinedCharacterCancel---enter,parameter:" + nChar);

        if (nChar < 0x20 || nChar > 0x7f) {
            LogManager.writeLog(ERROR_LEVEL,"_textUserDefinedCharacterCancel---parameter error,CharCode = " + nChar);
            return ERR_PARAM;
        }

        cmd[2] = (byte) nChar;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_textUserDefinedCharacterCancel---out,nReturn = " + nReturn);

        // The literal 3 equals cmd.length.
        if (nReturn != 3) {
            return ERR_TEXT_FONT_USER_DEFINED_CANCEL;
        }

        return POS_SUCCESS;
    }


    /**
     * Width 0..65535 goes as two bytes, low then high. Example: 576 = 2 * 256 + 64 sends 0x40 then
     * 0x02.
     */
    public int _standardModeSetPrintAreaWidth(int Width) {
        byte[] cmd = new byte[4];
        int Decade;
        cmd[0] = 0x1d;
        cmd[1] = 0x57;


        LogManager.writeLog(DEBUG_LEVEL,"_standardModeSetPrintAreaWidth---enter,parameter:" + Width);

        if ((Width < 0) || (Width > 65535)) {
            LogManager.writeLog(ERROR_LEVEL,"_standardModeSetPrintAreaWidth---parameter error,Width = " + Width);
            return ERR_PARAM;
        }

        Decade = Width / 256;
        cmd[2] = (byte) (Width % 256);
        cmd[3] = (byte) Decade;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_standardModeSetPrintAreaWidth---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_STANDARD_MODE_SET_PRINTAREA_WIDTH;
        }

        return POS_SUCCESS;
    }

    /**
     * Same low-then-high split as the print area width, with its own prefix.
     */
    public int _standardModeSeLeftMargin(int LeftMargin) {
        byte[] cmd = new byte[4];
        cmd[0] = 0x1d;
        cmd[1] = 0x4c;

        LogManager.writeLog(DEBUG_LEVEL,"_standardModeSeLeftMargin---enter,parameter:" + LeftMargin);

        if ((LeftMargin < 0) || (LeftMargin > 65535)) {
            LogManager.writeLog(ERROR_LEVEL,"_standardModeSeLeftMargin---parameter error,LeftMargin = " + LeftMargin);
            return ERR_PARAM;
        }

        cmd[2] = (byte) (LeftMargin % 256);
        cmd[3] = (byte) (LeftMargin / 256);

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_standardModeSeLeftMargin---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_STANDARD_MODE_SET_LEFT_MARGIN;
        }

        return POS_SUCCESS;
    }

    /**
     * Distance is split into low and high bytes after the 0x1b prefix; mode 0 selects 0x24 as the
     * second byte and any other mode selects 0x5c. Example: 300 sends 44 then 1. An out-of-range
     * Distance returns ERR_PROCESSING rather than ERR_PARAM, which is the code _imagePrinterRAM
     * tests for.
     */
    public int _standardModeSetHorStartingPosition(int mode, int Distance) {

        LogManager.writeLog(DEBUG_LEVEL,"_standardModeSetHorStartingPosition---enter,parameter:" + mode + "--" + Distance);

        if ((Distance < 0) || (Distance > 65535)) {
            LogManager.writeLog(ERROR_LEVEL,"_standardModeSetHorStartingPosition---parameter error,Distance =" + Distance);
            return ERR_PROCESSING;
        }

        int nH = Distance / 256;
        int nL = Distance % 256;

        byte[] cmd = new byte[4];
        Arrays.fill(cmd, (byte) 0x00);
        cmd[0] = 0x1b;
        cmd[1] = 0x00;
        cmd[2] = (byte) nL;
        cmd[3] = (byte) nH;

        if (mode == 0) {
            cmd[1] = 0x24;
        } else {
            cmd[1] = 0x5c;
        }

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);

        LogManager.writeLog(DEBUG_LEVEL,"_standardModeSetHorStartingPosition---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_STANDARD_MODE_SET_HORIZONTAL_STARTING_POSITION;
        }

        return POS_SUCCESS;
    }

    /**
     * Same layout as the horizontal version with a 0x1d prefix, but mode must be 0 or 1 and range
     * failures return ERR_PARAM.
     */
    public int _pageModeSetVerStartingPosition(int mode, int nDistance) {
        LogManager.writeLog(DEBUG_LEVEL,"_pageModeSetVerStartingPosition---enter,parameter:" + mode + "--" + nDistance);

        if ((nDistance < 0) || (nDistance > 65535) || (mode < 0) || (mode > 1)) {
            LogManager.writeLog(ERROR_LEVEL,"_pageModeSetVerStartingPosition---parameter error,nDistance =" + nDistance);
            return ERR_PARAM;
        }

        int nH = nDistance / 256;
        int nL = nDistance % 256;

        byte[] cmd = new byte[4];
        Arrays.fill(cmd, (byte) 0x00);
        cmd[0] = 0x1d;
        cmd[1] = 0x00;
        cmd[2] = (byte) nL;
        cmd[3] = (byte) nH;

        if (mode == 0) {
            cmd[1] = 0x24;
        } else {
            cmd[1] = 0x5c;
        }


        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_pageModeSetVerStartingPosition---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_PAGE_MODE_SET_VERTICAL_STARTING_POSITION;
        }

        return POS_SUCCESS;
    }

    /**
     * Ten-byte command: prefix, then origin x, origin y, width and height, each 0..65535 as a low
     * byte followed by a high byte. Example: width 576 is written as 0x40, 0x02.
     */
    public int _pageModeSetPrintArea(int nOrgx, int nOrgy, int nWidth,
                                     int nHeight) {
        byte[] cmd = new byte[10];

        LogManager.writeLog(DEBUG_LEVEL,"_pageModeSetPrintArea---enter,parameter:" + "nOrgx" + nOrgx
                + "nOrgy" + nOrgy + "nWidth" + nWidth + "nHeight" + nHeight);

        if ((nOrgx < 0) || (nOrgx > 65535) || (nOrgy < 0) || (nOrgy > 65535)
                || (nWidth < 0) || (nWidth > 65535) || (nHeight < 0)
                || (nHeight > 65535)) {
            LogManager.writeLog(ERROR_LEVEL,"_pageModeSetPrintArea---enter,parameter:" + "nOrgx" + nOrgx
                    + "nOrgy" + nOrgy + "nWidth" + nWidth + "nHeight" + nHeight);
            return ERR_PARAM;
        }

        Arrays.fill(cmd, (byte) 0x00);

        int Decade_x = nOrgx / 256;
        int x = nOrgx % 256;
        int Decade_y = nOrgy / 256;
        int y = nOrgy % 256;
        int Decade_w = nWidth / 256;
        int w = nWidth % 256;
        int Decade_h = nHeight / 256;
        int h = nHeight % 256;

        cmd[0] = 0x1b;
        cmd[1] = 0x57;
        cmd[2] = (byte) x;
        cmd[3] = (byte) Decade_x;
        cmd[4] = (byte) y;
        cmd[5] = (byte) Decade_y;
        cmd[6] = (byte) w;
        cmd[7] = (byte) Decade_w;
        cmd[8] = (byte) h;
        cmd[9] = (byte) Decade_h;


        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_pageModeSetPrintArea---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_PAGE_MODE_SET_PRINT_AREA;
        }

        return POS_SUCCESS;
    }

    /**
     * Direction 0..3 as the third byte.
     */
    public int _pageModeSetPrintDirection(int Direction) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x54;

        LogManager.writeLog(DEBUG_LEVEL,"_pageModeSetPrintDirection---enter,parameter:" + Direction);

        if ((Direction < 0) || (Direction > 0x03)) {
            LogManager.writeLog(ERROR_LEVEL,"_pageModeSetPrintDirection---parameter error,Direction = " + Direction);
            return ERR_PARAM;
        }

        cmd[2] = (byte) Direction;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_pageModeSetPrintDirection---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_PAGE_MODE_SET_PRINT_DIRECTION;
        }

        return POS_SUCCESS;
    }

    /**
     * Two-byte command with no arguments.
     */
    public int _pageModePrint() {
        byte[] cmd = new byte[2];
        cmd[0] = 0x1b;
        cmd[1] = 0x0c;

        LogManager.writeLog(DEBUG_LEVEL,"_pageModePrint---enter");

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_pageModePrint---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_PAGE_MODE_PRINT;
        }

        return POS_SUCCESS;
    }

    /**
     * One-byte command with no arguments; the zero fill is overwritten at once by the single byte.
     */
    public int _pageModeClearBuffer() {
        LogManager.writeLog(DEBUG_LEVEL,"_pageModeClearBuffer---enter");
        byte[] cmd = new byte[1];
        Arrays.fill(cmd, (byte) 0x00);
        cmd[0] = (byte) 0x18;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_pageModeClearBuffer---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_PAGE_MODE_CLEAR_BUFFER;
        }

        return POS_SUCCESS;
    }

    /**
     * ModuleWidth must be 2..6, a narrower range than the other single-byte barcode settings.
     */
    public int _barcodeSetModuleWidth(int ModuleWidth) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x77;

        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSetModuleWidth---enter,parameter:" + ModuleWidth);

        if ((ModuleWidth < 2)
                || (ModuleWidth > 6)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodeSetModuleWidth---parameter error,ModuleWidth = " + ModuleWidth);
            return ERR_PARAM;
        }

        cmd[2] = (byte) ModuleWidth;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSetModuleWidth---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_SELECT_MODULE_WIDTH;
        }

        return POS_SUCCESS;
    }

    /**
     * Any height 0..255 as the third byte.
     */
    public int _barcodeSelectBarcodeHeight(int BarcodeHeight) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x68;

        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSelectBarcodeHeight---enter,parameter:" + BarcodeHeight);

        if ((BarcodeHeight < 0) || (BarcodeHeight > 0xff)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodeSelectBarcodeHeight---parameter error,BarcodeHeight =" + BarcodeHeight);
            return ERR_PARAM;
        }

        cmd[2] = (byte) BarcodeHeight;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSelectBarcodeHeight---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_SELECT_BARCODE_HEIGHT;
        }

        return POS_SUCCESS;
    }

    /**
     * 0 or 1 as the third byte.
     */
    public int _barcodeSelectHriFontType(int HriFontType) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x66;

        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSelectHriFontType---enter,parameter:" + HriFontType);

        if ((HriFontType != 0) && (HriFontType != 1)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodeSelectHriFontType---parameter error,HriFontType = " + HriFontType);
            return ERR_PARAM;
        }

        cmd[2] = (byte) HriFontType;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSelectHriFontType---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_SELECT_HRI_FONT_TYPE;
        }

        return POS_SUCCESS;
    }

    /**
     * Position 0..3 as the third byte.
     */
    public int _barcodeSetHriFontPosition(int Position) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x48;

        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSetHriFontPosition---enter,parameter:" + Position);

        if ((Position < 0) || (Position > 0x03)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodeSetHriFontPosition---parameter error,Position =" + Position);
            return ERR_PARAM;
        }

        cmd[2] = (byte) Position;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodeSetHriFontPosition---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_SELECT_HRI_FONT_POSITION;
        }

        return POS_SUCCESS;
    }

    /**
     * Accepts BasicElementWidth 1..10, SymbolType 1..2 and LanguageMode 0..1. The width returns
     * ERR_PARAM on failure, while the other two return ERR_PROCESSING.
     */
    public int _barcodePrintQR(int BasicElementWidth,
                               int SymbolType, int LanguageMode) {
        byte[] cmd = new byte[6];
        Arrays.fill(cmd, (byte) 0x00);

        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintQR---enter,parameter:" + BasicElementWidth + "--"
                + SymbolType + "--" + LanguageMode);

        if ((BasicElementWidth < 1) || (BasicElementWidth > 10)) {
            LogManager.writeLog(ERROR_LEVEL,"POSSBarcodeQR---parameter error,BasicElementWidth =" + BasicElementWidth);
            return ERR_PARAM;
        }

        if ((SymbolType < 0x01) || (SymbolType > 0x02)) {
            LogManager.writeLog(ERROR_LEVEL,"POSSBarcodeQR---parameter error,SymbolType = " + SymbolType);
            return ERR_PROCESSING;
        }

        if ((LanguageMode < 0x00) || (LanguageMode > 0x01)) {
            LogManager.writeLog(ERROR_LEVEL,"POSSBarcodeQR---parameter error,LanguageMode =" + LanguageMode);
            return ERR_PROCESSING;
        }


        // After the prefix and a fixed 0 byte, the order is width, LanguageMode, SymbolType, not
        // the order of the arguments.
        cmd[0] = 0x1d;
        cmd[1] = 0x6f;
        cmd[2] = 0x00;
        cmd[3] = (byte) BasicElementWidth;
        cmd[4] = (byte) LanguageMode;
        cmd[5] = (byte) SymbolType;


        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintQR---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_QR_SET_PARAM;
        }

        return POS_SUCCESS;
    }

    /**
     * CorrectionGrade 0..8 as the third byte.
     */
    public int _barcodePrintPDF417CorrectionGrade(int CorrectionGrade) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x71;

        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintPDF417CorrectionGrade---enter,parameter:" + CorrectionGrade);

        if ((CorrectionGrade < 0) || (CorrectionGrade > 0x08)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodePrintPDF417CorrectionGrade---parameter error,CorrectionGrade ="
                    + CorrectionGrade);
            return ERR_PARAM;
        }

        cmd[2] = (byte) CorrectionGrade;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);

        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintPDF417CorrectionGrade---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_PDF417_SELECT_CORRECTION_GRADE;
        }

        return POS_SUCCESS;
    }

    /**
     * Writes all six sizes after the prefix in argument order, one byte each. Ranges: height
     * 1..10, width 1..100, rows 3..90, columns 1..30, Xsize 1..7, line height 2..25.
     */
    public int _barcodePrintPDF417(int AppearanceToHeight,
                                   int AppearanceToWidth, int RowsNumber, int ColumnsNumber,
                                   int Xsize, int LineHeight) {
        byte[] cmd = new byte[8];
        Arrays.fill(cmd, (byte) 0x00);

        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintPDF417---enter,parameter:;AppearanceToHeight:"
                + AppearanceToHeight + ";AppearanceToWidth:"
                + AppearanceToWidth + "RowsNumber:" + RowsNumber
                + ";ColumnsNumber:" + ColumnsNumber + ";Xsize:" + Xsize
                + ";LineHeight:" + LineHeight);

        if ((RowsNumber < 0x03) || (RowsNumber > 0x5a)
                || (ColumnsNumber < 0x01) || (ColumnsNumber > 0x1e)
                || (AppearanceToHeight < 1) || (AppearanceToHeight > 10)
                || (AppearanceToWidth < 1) || (AppearanceToWidth > 100)
                || (Xsize < 1) || (Xsize > 0x07) || (LineHeight < 0x02)
                || (LineHeight > 0x19)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodePrintPDF417---error,parameter:;AppearanceToHeight:"
                    + AppearanceToHeight + ";AppearanceToWidth:"
                    + AppearanceToWidth + "RowsNumber:" + RowsNumber
                    + ";ColumnsNumber:" + ColumnsNumber + ";Xsize:" + Xsize
                    + ";LineHeight:" + LineHeight);
            return ERR_PARAM;
        }

        cmd[0] = 0x1d;
        cmd[1] = 0x70;
        cmd[2] = (byte) AppearanceToHeight;
        cmd[3] = (byte) AppearanceToWidth;
        cmd[4] = (byte) RowsNumber;
        cmd[5] = (byte) ColumnsNumber;
        cmd[6] = (byte) Xsize;
        cmd[7] = (byte) LineHeight;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintPDF417---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_PDF417_SET_SIZE;
        }

        return POS_SUCCESS;
    }

    /**
     * Sends only the four-byte header: BarcodeType, which must be 0x41..0x49, then DataLength as a
     * single byte. DataLength has no upper bound here, so values above 255 keep only their low
     * byte: 300 is sent as 44. This method writes none of the barcode's data bytes.
     */
    public int _barcodePrint1Dimension(int BarcodeType,
                                       int DataLength) {
        byte[] cmd = new byte[4];
        cmd[0] = 0x1d;
        cmd[1] = 0x6b;

        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintDimension---enter,parameter:" + BarcodeType + "--"
                + DataLength);

        if ((BarcodeType < 0x41) || (BarcodeType > 0x49) || (DataLength < 0)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodePrintDimension---parameter error,BarcodeType ="
                    + BarcodeType + ",DataLength=" + DataLength);
            return ERR_PARAM;
        }

        cmd[2] = (byte) BarcodeType;
        cmd[3] = (byte) DataLength;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintDimension---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_PRINT_1D;
        }

        return POS_SUCCESS;
    }

    /**
     * Same header as the 1D method, with BarcodeType limited to 0x4b..0x4e and its own error code.
     */
    public int _barcodePrint2Dimension(int BarcodeType,
                                       int DataLength) {
        byte[] cmd = new byte[4];
        cmd[0] = 0x1d;
        cmd[1] = 0x6b;

        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintDimension---enter,parameter:" + BarcodeType + "--"
                + DataLength);

        if ((BarcodeType < 0x4b) || (BarcodeType > 0x4e) || (DataLength < 0)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodePrintDimension---parameter error,BarcodeType ="
                    + BarcodeType + ",DataLength=" + DataLength);
            return ERR_PARAM;
        }

        cmd[2] = (byte) BarcodeType;
        cmd[3] = (byte) DataLength;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintDimension---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_PRINT_2D;
        }

        return POS_SUCCESS;
    }

    /**
     * Ten-byte command; every parameter is range-checked and sent as one byte.
     */
    public int _barcodePrintGS1DataBar1Dimension(int type,
                                                 int SeparatorHeight, int AppearanceType, int FullASCIIFlag,
                                                 int BarcodeStaurationType, int Reserved1, int Reserved2,
                                                 int ColumnNum) {
        byte[] cmd = new byte[10];
        Arrays.fill(cmd, (byte) 0x00);

        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintGS1DataBar1Dimension---enter,parameter:" + type + "--" + SeparatorHeight + AppearanceType + "--" + FullASCIIFlag + "--" + BarcodeStaurationType + "--" + Reserved1 + "--" + Reserved2 + "--" + ColumnNum);

        if ((type < 1) || (type > 7) || (SeparatorHeight < 1) || (SeparatorHeight > 6)
                || (AppearanceType < 2) || (AppearanceType > 250) || (FullASCIIFlag < 1) || (FullASCIIFlag > 10)
                || (BarcodeStaurationType < 1) || (BarcodeStaurationType > 10) || (Reserved1 < 2) || (Reserved1 > 20)
                || (Reserved2 < 1) || (Reserved2 > 4) || (ColumnNum < 0) || (ColumnNum > 1)) {
            LogManager.writeLog(ERROR_LEVEL,"_barcodePrintGS1DataBar1Dimension---error,parameter:" + type + "--" + SeparatorHeight + AppearanceType + "--" + FullASCIIFlag + "--" + BarcodeStaurationType + "--" + Reserved1 + "--" + Reserved2 + "--" + ColumnNum);
            return ERR_PARAM;
        }

        // the command byte order differs from the parameter order
        cmd[0] = 0x1d;
        cmd[1] = 0x73;
        cmd[2] = (byte) type;
        cmd[3] = (byte) SeparatorHeight;
        cmd[4] = (byte) AppearanceType;
        cmd[5] = (byte) Reserved1;
        cmd[6] = (byte) BarcodeStaurationType;
        cmd[7] = (byte) FullASCIIFlag;
        cmd[8] = (byte) Reserved2;
        cmd[9] = (byte) ColumnNum;


        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_barcodePrintGS1DataBar1Dimension---out,nReturn = " + nReturn);

        if (nReturn != cmd.length) {
            return ERR_BARCODE_GS1DATABAR_SET_PARAM;
        }

        return POS_SUCCESS;
    }

    /**
     * Averages red, green and blue, scales by Rate, truncates to int and caps at 255. Example:
     * (200, 100, 30) averages to 110, which the converters treat as a dot since it is under 127.
     * Every caller here passes Rate 1. Alpha is ignored, so a transparent pixel whose colour bits
     * are black reads as dark.
     */
    public int _getGreyLevel(int color_rgb, float Rate) {
        float temp = 0f;
        int gray_level;
        temp = (float) Color.red(color_rgb);
        temp += Color.green(color_rgb);
        temp += Color.blue(color_rgb);
        temp /= 3;
        temp *= Rate;
        gray_level = (int) temp;
        return ((gray_level > 0xff) ? 0xff : gray_level);
    }

    /**
     * Keeps the aspect ratio with integer arithmetic, newHeight = newWidth * height / width,
     * truncated. Example: 400 x 300 scaled to width 200 gives 150.
     */
    public Bitmap _scaleImage(Bitmap image, int newWidth) {
        int width = image.getWidth();
        int height = image.getHeight();
        int newHeight;
        newHeight = (newWidth * height / width);
        Bitmap resized = Bitmap
                .createScaledBitmap(image, newWidth, newHeight, false);
        return resized;
    }

    /**
     * Returns a same-size copy when the image already fits PrintAreaWidth or PrintAreaWidth is 0.
     * Otherwise returns a copy scaled to PrintAreaWidth, with proportional height computed in
     * double and truncated. Example: 800 x 600 with width 576 gives 576 x 432.
     */
    public Bitmap _imageInitWithUIImage(Bitmap Image, int PrintAreaWidth) {
        m_Lock.lock();

        Bitmap mImage = null;
        int image_height = Image.getHeight();
        int image_width = Image.getWidth();
        LogManager.writeLog(DEBUG_LEVEL,"_imageInitWithUIImage---enter,parameter:PrintAreaWidth="
                + PrintAreaWidth + "--image.getWidth()=" + Image.getWidth());
        if ((image_width <= PrintAreaWidth) || (PrintAreaWidth == 0)) {
            m_Lock.unlock();
            LogManager.writeLog(DEBUG_LEVEL,"_imageInitWithUIImage---out,image");
            mImage = Bitmap.createScaledBitmap(Image, image_width, image_height, false);
        } else {
            mImage = Bitmap.createScaledBitmap(Image, PrintAreaWidth,
                    (int) ((double) image_height * (double) PrintAreaWidth / (double) image_width), false);
            LogManager.writeLog(DEBUG_LEVEL,"_imageInitWithUIImage---out,scale_image");
            m_Lock.unlock();
        }
        return mImage;
    }

    /**
     * Same column-major packing as _imageFormatConvertToUserDefinedData but visits rows bottom to
     * top. The bit a pixel sets depends only on its row and column, so the visiting order does not
     * change the result. A null image returns ERR_PARAM before locking. lpgrahbuffer must be
     * zeroed and hold at least ceil(height / 8) * width bytes.
     */
    public int _imageFormatConvertForDownload(Bitmap Image, byte[] lpgrahbuffer) {
        byte[] lett_data = {-128, 64, 32, 16, 8, 4, 2, 1};
        byte temp;
        int sun;

        LogManager.writeLog(DEBUG_LEVEL,"_imageFormatConvertForDownload---enter");

        if (Image == null) {
            return ERR_PARAM;
        }

        m_Lock.lock();

        int hight = Image.getHeight();
        int width = Image.getWidth();

        // bytes per pixel column (height rounded up to whole bytes)
        int column_bytes = (hight + 7) >> 3;
        for (int k = hight - 1; k >= 0; k--) {
            temp = lett_data[(k & 0x07)];
            for (int i = 0; i < width; i++) {
                sun = _getGreyLevel(Image.getPixel(i, k), 1);
                if (sun < 127) {
                    lpgrahbuffer[column_bytes * i + (k >> 3)] |= temp;
                }
            }
        }

        m_Lock.unlock();

        LogManager.writeLog(DEBUG_LEVEL,"_imageFormatConvertForDownload---out");

        return POS_SUCCESS;
    }

    /**
     * Downloads one image into slot nID (0..7) under m_Lock: packs it, sends 0x1d 0x23 nID, then a
     * header with width in bytes and height in bytes, then the packed data. Height must be below
     * 0x07f8 so that ceil(height / 8) stays within one header byte: 2039 rounds to 255.
     */
    public int _imageDownloadToPrinterRAM(Bitmap Image, int nID) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1d;
        cmd[1] = 0x23;

        byte[] cmd2 = new byte[4];
        cmd2[0] = 0x1d;
        cmd2[1] = 0x2a;

        LogManager.writeLog(DEBUG_LEVEL,"_imageDownloadToPrinterRAM---enter,parameter:nID=" + nID);

        if ((nID < 0) || (nID > 0x07)) {
            LogManager.writeLog(ERROR_LEVEL,"_imageDownloadToPrinterRAM --error,parameter,nID=" + nID);
            return ERR_PARAM;
        }
        m_Lock.lock();

        int image_height = Image.getHeight();
        int image_width = Image.getWidth();

        if ((image_height >= 0x07f8)) {
            LogManager.writeLog(ERROR_LEVEL,"_imageDownloadToPrinterRAM --error,parameter,image_height=" + image_height);
            m_Lock.unlock();
            return ERR_PARAM;
        }

        // width rounded up to a multiple of 32 pixels
        image_width += 31;
        // Example: 100 dots become 131, then 16, 4, 16 and 128 through the four shifts.
        image_width >>= 3;
        image_width >>= 2;
        image_width <<= 2;
        image_width <<= 3;

        // Height becomes a byte count: 50 dots give 7.
        image_height += 7;
        image_height >>= 3;

        // The buffer uses the padded width, so the columns past the real width stay zero; packing
        // fills only the first ceil(height / 8) * real width bytes.
        byte[] lpgrahbuffer = new byte[image_width * image_height];
        Arrays.fill(lpgrahbuffer, (byte) 0x00);

        int nReturn = _imageFormatConvertForDownload(Image, lpgrahbuffer);
        if (nReturn != POS_SUCCESS) {
            m_Lock.unlock();
            return ERR_IMAGE_DOWNLOAD_RAM;
        }

        // Slot selection goes out only after packing succeeds, so a packing failure sends nothing.
        cmd[2] = (byte) nID;
        nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        if (nReturn != cmd.length) {
            m_Lock.unlock();
            return ERR_IMAGE_DOWNLOAD_RAM;
        }

        // The padded width converted to bytes for the header: 128 dots give 16. The & 0xff below
        // keeps only the low byte.
        image_width += 7;
        image_width >>= 3;

        cmd2[2] = (byte) (image_width & 0xff);
        cmd2[3] = (byte) (image_height & 0xff);

        nReturn = WriteBuffer(cmd2, 0, cmd2.length, WRITETIMEOUT);
        if (nReturn != cmd2.length) {
            m_Lock.unlock();
            return ERR_IMAGE_DOWNLOAD_RAM;
        }
        nReturn = WriteBuffer(lpgrahbuffer, 0, lpgrahbuffer.length,
                WRITETIMEOUT);

        LogManager.writeLog(DEBUG_LEVEL,"_imageDownloadToPrinterRAM---out, nReturn=" + nReturn);

        // On a short write the remaining bytes are sent from the reported offset, but the method
        // still returns ERR_IMAGE_DOWNLOAD_RAM.
        if (nReturn != lpgrahbuffer.length) {
            nReturn = WriteBuffer(lpgrahbuffer, nReturn,
                    lpgrahbuffer.length - nReturn, WRITETIMEOUT);
            m_Lock.unlock();
            return ERR_IMAGE_DOWNLOAD_RAM;
        }

        m_Lock.unlock();
        return POS_SUCCESS;
    }

    /**
     * Combines two three-byte commands in one write: 0x1d 0x23 nID, the same slot selection
     * _imageDownloadToPrinterRAM sends, then 0x1d 0x2f nMode.
     */
    public int _imageRAMPrint(int nID, int nMode) {
        byte[] cmd = new byte[6];

        cmd[0] = 0x1d;
        cmd[1] = 0x23;

        cmd[3] = 0x1d;
        cmd[4] = 0x2f;

        LogManager.writeLog(DEBUG_LEVEL,"_imageRAMPrint---enter,parameter" + nID + "--" + nMode);

        if ((nID < 0) || (nID > 0x07) || (nMode < 0) || (nMode > 0x03)) {
            LogManager.writeLog(ERROR_LEVEL,"_imageRAMPrint---parameter error,ImageID =" + nID + ",Mode=" + nMode);
            return ERR_PARAM;
        }

        cmd[2] = (byte) nID;
        cmd[5] = (byte) nMode;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);

        LogManager.writeLog(DEBUG_LEVEL,"_imageRAMPrint---out, nReturn=" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_IMAGE_RAM_PRINT;
        }

        return POS_SUCCESS;
    }

    /**
     * Positions and then prints a RAM image under m_Lock: sets the horizontal start to nOrgx with
     * mode 0, then calls _imageRAMPrint and returns its code.
     */
    public int _imagePrinterRAM(int nID, int nOrgx, int nMode) {
        LogManager.writeLog(DEBUG_LEVEL,"_imagePrinterRAM---enter,parameter" + nID + "--" + nOrgx + "--"
                + nMode);

        if ((nID < 0) || (nID > 0x07) || (nOrgx < 0) || (nOrgx > 65535)
                || (nMode < 0) || (nMode > 0x3)) {
            LogManager.writeLog(ERROR_LEVEL,"_imagePrinterRAM---parameter error,nID =" + nID + ",nOrgx=" + nOrgx
                    + ",nMode" + nMode);
            return ERR_PARAM;
        }
        m_Lock.lock();

        int nReturn = _standardModeSetHorStartingPosition(0, nOrgx);
        // Only ERR_PROCESSING from the positioning call stops here; any other result goes on to
        // the print.
        if (nReturn == ERR_PROCESSING) {
            m_Lock.unlock();
            return nReturn;
        }

        nReturn = _imageRAMPrint(nID, nMode);

        m_Lock.unlock();

        LogManager.writeLog(DEBUG_LEVEL,"_imagePrinterRAM---out, nReturn=" + nReturn);

        return nReturn;
    }

    /**
     * Sends the image count once, then for each of the first image_num entries a four-byte header
     * (width in bytes, then height in bytes, each low byte then high) followed by its packed data.
     * images must hold at least image_num bitmaps; image_num 0 sends only the count. A short count
     * write returns ERR_PROCESSING, a height of 0x07f8 or more ERR_PARAM, and header or data
     * failures ERR_IMAGE_DOWNLOAD_FLASH, with earlier images already sent.
     */
    public int _imageDownloadToPrinterFlash(int image_num, Bitmap[] images) {
        byte[] cmd = new byte[3];
        cmd[0] = 0x1c;
        cmd[1] = 0x71;

        byte[] cmd2 = new byte[4];

        LogManager.writeLog(DEBUG_LEVEL,"_imageDownloadToPrinterFlash---enter,parameter,image_num="
                + image_num);

        if ((image_num < 0) || (image_num > 0xff)) {
            return ERR_PARAM;
        }
        m_Lock.lock();

        cmd[2] = (byte) image_num;
        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        if (nReturn != cmd.length) {
            m_Lock.unlock();
            return ERR_PROCESSING;
        }

        for (int it = 0; it < image_num; it++) {
            int image_height = images[it].getHeight();
            int image_width = images[it].getWidth();

            // Checked per image, after the count and any earlier images were already written.
            if (image_height >= 0x07f8) {
                LogManager.writeLog(ERROR_LEVEL,"_imageDownloadToPrinterFlash --error,parameter,image_height=" + image_height);
                m_Lock.unlock();
                return ERR_PARAM;
            }

            // width rounded up to a multiple of 32 pixels
            image_width += 31;

            image_width >>= 3;
            image_width >>= 2;
            image_width <<= 2;
            image_width <<= 3;

            image_height += 7;
            image_height >>= 3;

            byte[] lpgrahbuffer = new byte[image_width * image_height];
            Arrays.fill(lpgrahbuffer, (byte) 0x00);

            // A packing failure returns its own code here, unlike the RAM download, which maps it
            // to ERR_IMAGE_DOWNLOAD_RAM.
            nReturn = _imageFormatConvertForDownload(images[it], lpgrahbuffer);
            if (nReturn != POS_SUCCESS) {
                m_Lock.unlock();
                return nReturn;
            }

            // Width in bytes, a multiple of 4 since the padded width is a multiple of 32.
            image_width += 7;
            image_width >>= 3;

            // Example: a padded width of 128 dots gives 16 bytes, sent as 0x10, 0x00.
            cmd2[0] = (byte) (image_width & 0xff);
            cmd2[1] = (byte) (image_width >> 8 & 0xff);
            cmd2[2] = (byte) (image_height & 0xff);
            cmd2[3] = (byte) (image_height >> 8 & 0xff);
            nReturn = WriteBuffer(cmd2, 0, cmd2.length, WRITETIMEOUT);
            if (nReturn != cmd2.length) {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_FLASH;
            }

            nReturn = WriteBuffer(lpgrahbuffer, 0, lpgrahbuffer.length, WRITETIMEOUT);
            if (nReturn != lpgrahbuffer.length) {
                WriteBuffer(lpgrahbuffer, nReturn, lpgrahbuffer.length - nReturn, WRITETIMEOUT);
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_FLASH;
            }
        }
        m_Lock.unlock();

        LogManager.writeLog(DEBUG_LEVEL,"_imagePrinterRAM---out");

        return POS_SUCCESS;
    }

    /**
     * nID 0..255 is range-checked; nMode is sent as its low byte without a range check.
     */
    public int _imageFlashPrint(int nID, int nMode) {
        byte[] cmd = new byte[4];
        cmd[0] = 0x1c;
        cmd[1] = 0x70;

        LogManager.writeLog(DEBUG_LEVEL,"_imageFlashPrint --enter,parameter:" + nID + "--" + nMode);

        if ((nID < 0) || (nID > 0xff)) {
            LogManager.writeLog(ERROR_LEVEL,"_imageFlashPrint --parameter error,parameter:nID= " + nID);
            return ERR_PARAM;
        }

        cmd[2] = (byte) nID;
        cmd[3] = (byte) nMode;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);


        LogManager.writeLog(DEBUG_LEVEL,"_imagePrinterRAM---out,nReturn =" + nReturn);

        if (nReturn != cmd.length) {
            return ERR_IMAGE_FLASH_PRINT;
        }

        return POS_SUCCESS;
    }

    /**
     * Prints image directly in horizontal bands of nlines dots. nMode must be 0 or 1 (8-dot bands)
     * or 32 or 33 (24-dot bands). Any other value returns ERR_PARAM before anything is sent. Line
     * spacing is first set with the same bytes _textSetLineHeight sends for 8 or 24. At the end it is set again with the bytes
     * _textSetLineHeight sends for 0.
     */
    public int _imageDownLoadAndPrint(Bitmap image, int nMode,
                                      int StartHorPos) {
        byte[] lett_data = {-128, 64, 32, 16, 8, 4, 2, 1};
        byte temp;
        int sun;


        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x33;
        int nlines = 0;

        byte[] cmd2 = new byte[2];
        cmd2[0] = 0x1b;
        cmd2[1] = 0x32;

        byte[] cmd3 = new byte[5];
        cmd3[0] = 0x1b;
        cmd3[1] = 0x2a;

        LogManager.writeLog(DEBUG_LEVEL,"_imageDownLoadAndPrint---enter,parameter,SingleDoubleFlag=" + nMode
                + ",StartHorPos" + StartHorPos);

        // The lock is taken before nMode is checked, so the invalid-mode branch below must release
        // it before returning.
        m_Lock.lock();

        int image_height = image.getHeight();
        int image_width = image.getWidth();

        // nMode also picks the band height: 0 and 1 use 8 rows per band, 32 and 33 use 24; the
        // mode value itself becomes cmd3[2].
        if (nMode == 0) {
            cmd3[2] = 0x00;
            cmd[2] = (byte) 8;
            nlines = 8;
        } else if (nMode == 1) {
            cmd3[2] = 0x01;
            cmd[2] = (byte) 8;
            nlines = 8;
        } else if (nMode == 32) {
            cmd3[2] = 0x20;
            cmd[2] = (byte) 24;
            nlines = 24;
        } else if (nMode == 33) {
            cmd3[2] = 0x21;
            cmd[2] = (byte) 24;
            nlines = 24;
        } else {
            m_Lock.unlock();
            return ERR_PARAM;
        }

        // width in dots, rounded up to a multiple of 32
        image_width += 31;
        // Example: 100 dots become 131, then 4 after the right shift by 5, then 128 after the two
        // left shifts.
        image_width >>= 5;
        image_width <<= 2;
        image_width <<= 3;

        // Height rounded up to whole bands: 50 rows with 24-row bands become 72, so the loop runs
        // for i = 0, 24 and 48.
        image_height += (nlines - 1);
        image_height /= nlines;
        image_height *= nlines;

        // The padded width in dots goes low byte then high byte: 128 sends 0x80, 0x00.
        cmd3[3] = (byte) (image_width & 0xff);
        cmd3[4] = (byte) (image_width >> 8);

        // One band: nlines / 8 bytes for every padded column; 128 columns of a 24-row band need
        // 384 bytes.
        byte[] lpgrahbuffer = new byte[(image_width * nlines) >> 3];
        Arrays.fill(lpgrahbuffer, (byte) 0x00);

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);
        if (nReturn != cmd.length) {
            m_Lock.unlock();
            return ERR_IMAGE_DOWNLOAD_AND_PRINT;
        }

        for (int i = 0; i < image_height; i += nlines) {
            // Each band resets the horizontal start to StartHorPos before its bit-image command,
            // so every band begins at the same column.
            nReturn = _standardModeSetHorStartingPosition(0, StartHorPos);
            if (nReturn != POS_SUCCESS) {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_AND_PRINT;
            }

            nReturn = WriteBuffer(cmd3, 0, cmd3.length, WRITETIMEOUT);
            if (nReturn != cmd3.length) {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_AND_PRINT;
            }

            int stand_for_2 = 0;

            // Cleared per band because the pixel loop only ORs bits in; the previous band's bits
            // and the line-feed byte written into index 0 would otherwise remain.
            Arrays.fill(lpgrahbuffer, (byte) 0x00);

            // The last band may be partial: with height 50 and 24-row bands, the band at 48 uses
            // 50 % 24 - 1 = 1 as its highest row index, reading rows 48 and 49 only, so getPixel
            // stays inside the image. When the height divides evenly, this else branch is never
            // reached.
            if ((i + nlines) <= image.getHeight()) {
                stand_for_2 = nlines - 1;
            } else {
                stand_for_2 = ((image.getHeight() % nlines) - 1);
            }

            // Only real columns are visited; padded columns keep their zero bytes.
            for (int j = 0; j < image.getWidth(); j++) {
                for (int iHei = stand_for_2; iHei >= 0; iHei--) {
                    sun = _getGreyLevel(image.getPixel(j, (i + iHei)), 1);
                    if (sun < 127) {
                        temp = lett_data[(iHei & 0x07)];
                        // Column j owns nlines / 8 bytes; row iHei sets bit iHei & 7 from the top
                        // in byte iHei >> 3 of that column.
                        lpgrahbuffer[(nlines >> 3) * j + (iHei >> 3)] |= temp;
                    }
                }
            }

            nReturn = WriteBuffer(lpgrahbuffer, 0, lpgrahbuffer.length,
                    WRITETIMEOUT);
            if (nReturn != lpgrahbuffer.length) {
                m_Lock.unlock();
                return ERR_IMAGE_DOWNLOAD_AND_PRINT;
            }

            // line feed after each band
            lpgrahbuffer[0] = 0x0a;
            // Sends just that one byte; the fill at the top of the loop clears it before the next
            // band is packed.
            WriteBuffer(lpgrahbuffer, 0, 1, WRITETIMEOUT);
        }

        WriteBuffer(cmd2, 0, cmd2.length, WRITETIMEOUT);

        m_Lock.unlock();

        LogManager.writeLog(DEBUG_LEVEL,"_imageDownLoadAndPrint---out");

        return POS_SUCCESS;
    }

    /**
     * Prints a bitmap row by row under m_Lock. It sends a five-byte prefix, whose first two bytes
     * match _systemReset's, then one buffer holding, per pixel row, the bytes 0x16 and the row's
     * byte count, the packed row, and the trailer 0x15 0x01. Last comes 0x1d 0x44 0x00. Within
     * each row byte the leftmost pixel takes the highest bit.
     */
    public int _imageStandardModeRasterPrint(Bitmap lpImage) {

        byte[] cmd = new byte[]{0x1b, 0x40, 0x1d, 0x44, 0x01};
        byte[] cmd2 = new byte[2];
        cmd2[0] = 0x16;

        byte[] lett_data = {-128, 64, 32, 16, 8, 4, 2, 1};
        byte[] cmd3 = new byte[2];
        cmd3[0] = 0x15;
        cmd3[1] = 0x01;

        byte[] cmd4 = new byte[3];
        cmd4[0] = 0x1d;
        cmd4[1] = 0x44;

        LogManager.writeLog(DEBUG_LEVEL,"_imageStandardModeRasterPrint---enter");

        m_Lock.lock();
        // x holds the height in rows and y the width in pixels, later turned into bytes per row.
        int x = lpImage.getHeight();
        int y = lpImage.getWidth();
        if ((x > 0x07f8) && (y > 0x07f8)) {
            m_Lock.unlock();
            return ERR_PARAM;
        }
        // xRemainder is how many pixels the last byte of a row covers when the width is not a
        // multiple of 8; y then becomes bytes per row. Example: width 100 gives xRemainder 4 and y
        // 13.
        int xRemainder = y & 0x07;
        y += 7;
        y = y >> 3;

        cmd2[1] = (byte) y;

        // each row: 2-byte header, y data bytes, 2-byte trailer
        int sum_of_image = (y + 2 + 2) * x;
        int k = 0;
        int temp = 0;
        int l = 0;

        int nReturn = WriteBuffer(cmd, 0, cmd.length, WRITETIMEOUT);

        if (nReturn != cmd.length) {
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
        }

        byte[] Buffer = new byte[y];

        byte[] lpBuffer = new byte[sum_of_image];

        Arrays.fill(Buffer, (byte) 0x00);

        int j = 0;
        for (int i = 0; i < x; i++) {
            System.arraycopy(cmd2, 0, lpBuffer, j, cmd2.length);
            j += cmd2.length;

            // Row buffer is cleared for each row since packing only ORs bits in.
            Arrays.fill(Buffer, (byte) 0x00);

            for (int col = 0; col < (y); col++) {
                // The last byte samples only xRemainder pixels so getPixel stays within the width;
                // its remaining low bits stay zero.
                if (col == (y - 1) && xRemainder != 0) {
                    l = xRemainder;
                } else {
                    l = 8;
                }

                for (int h = 0; h < l; h++) {
                    k = _getGreyLevel(lpImage.getPixel(col * 8 + h, i), 1);

                    if (k < 127) {
                        temp = lett_data[h];
                        Buffer[col] |= temp;
                    }
                }
            }

            System.arraycopy(Buffer, 0, lpBuffer, j, Buffer.length);
            j += Buffer.length;

            System.arraycopy(cmd3, 0, lpBuffer, j, cmd3.length);
            j += cmd3.length;

        }

        nReturn = WriteBuffer(lpBuffer, 0, lpBuffer.length, WRITETIMEOUT);
        // A short write sends the rest from the reported offset and then the closing cmd4, but
        // still returns the error code.
        if (nReturn != (lpBuffer.length)) {
            nReturn = WriteBuffer(lpBuffer, nReturn, lpBuffer.length - nReturn, WRITETIMEOUT);
            nReturn = WriteBuffer(cmd4, 0, cmd4.length, WRITETIMEOUT);

            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
        }

        // cmd4[2] is never assigned, so the closing command is 0x1d 0x44 0x00, matching the
        // prefix's last three bytes with the final value cleared.
        nReturn = WriteBuffer(cmd4, 0, cmd4.length, WRITETIMEOUT);
        if (nReturn != (cmd4.length)) {
            m_Lock.unlock();
            return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
        }
        m_Lock.unlock();

        LogManager.writeLog(DEBUG_LEVEL,"_imageStandardModeRasterPrint---out");

        return POS_SUCCESS;
    }

    /**
     * Renders str as black text on a white RGB_565 bitmap 576 pixels wide. Font_Style must be 1..5
     * and Font_Size 1..200, otherwise null is returned before locking. The size is doubled before
     * use, so 12 becomes a text size of 24. StaticLayout wraps lines at 576 pixels, and the
     * bitmap's height is the layout's height.
     */
    public Bitmap _createRasterBitmap(String str, int Font_Size, int Font_Style) {

        if ((Font_Style < 0x01) || (Font_Style > 0x05) || (Font_Size < 1) || (Font_Size > 200)) {
            return null;
        }

        Font_Size = Font_Size * 2;

        m_Lock.lock();

        int MAX_BUF_WIDTH = 576;

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);

        textPaint.setAntiAlias(true);

        Typeface tf = null;

        // If creating the serif typeface throws, the default family is used with the same style.
        try {
            tf = Typeface.create(Typeface.SERIF, Font_Style);
        } catch (Exception e) {
            tf = Typeface.create(Typeface.DEFAULT, Font_Style);
        }
        textPaint.setTypeface(tf);
        textPaint.setTextSize(Font_Size);
        textPaint.setLinearText(true);

        TextPaint tp = new TextPaint(textPaint);
        tp.setLinearText(true);
        StaticLayout layout = new StaticLayout(str, tp, MAX_BUF_WIDTH, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        int Height = layout.getHeight();

        // layout.getWidth() is the 576 passed to the layout, so every bitmap has that width
        // whatever the text length.
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), Height,
                Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, 0);

        // Drawing happens on the white-filled canvas, so unpainted areas read as white, not dark,
        // when later packed by the image converters.
        layout.draw(canvas);
        m_Lock.unlock();
        return bitmap;
    }

    /**
     * Closes the download stream, printing any close error, then releases m_Lock even when close
     * fails; _systemDownloadFile relies on this for each return after the file is opened.
     */
    private void closeFileAndUnlock(FileInputStream f) {
        try {
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_Lock.unlock();
    }

    /**
     * Formats each byte as two lowercase hex digits preceded by a space; example: bytes 0x1b and
     * 0x40 give " 1b 40". An empty array gives an empty string.
     */
    public String byte2hex(byte[] buffer) {
        String h = "";

        for (int i = 0; i < buffer.length; i++) {
            // & 0xFF maps negative bytes to 0..255 before formatting, so 0x99 prints as 99 rather
            // than a sign-extended value.
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            h = h + " " + temp;
        }
        return h;
    }

    /**
     * Decodes the bytes as UTF-8 and returns the backing array of the resulting CharBuffer, which
     * can be longer than the decoded text. Malformed input is replaced rather than thrown, as
     * Charset.decode does.
     */
    private char[] getChars(byte[] bytes) {
        Charset cs = Charset.forName("UTF-8");
        ByteBuffer bb = ByteBuffer.allocate(bytes.length);
        bb.put(bytes);
        ((Buffer) bb).flip();
        return cs.decode(bb).array();
    }
}
