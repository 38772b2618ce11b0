/*
 * Wraps a POSCommand built from a POSInterfaceAPI and exposes receipt-printer operations as
 * methods that return 1000 on success or an error code: system setup, text style, images, one- and
 * two-dimensional barcodes, and standard- and page-mode layout. Most methods log entry and exit
 * through LogManager, pass their arguments to one POSCommand call, store the result in the shared
 * error_code field and return it. Several methods send a chain of commands while holding m_Lock
 * and return at the first status other than POS_SUCCESS. Barcode text is encoded as GB18030 and
 * checked against the stated byte count before the header command and the raw bytes are written.
 * Some methods check ranges first and return ERR_PARAM before anything is sent.
 */
package JALDAZA;

import POSAPI.POSInterfaceAPI;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JALDAZA_2 {
	/**
	 * Success status. The multi-step methods compare each command's result with this value and
	 * return early on any other value.
	 */
	public static final int POS_SUCCESS				=	1000;			//打印成功
	/**
	 * Returned when a write sends a different number of bytes than requested, or when image
	 * conversion yields null. textPrint also returns it for a null buffer or a negative length.
	 */
	public static final int ERR_PROCESSING 			=	1001;			//处理错误
	/**
	 * Returned by the range and length checks made in this class before any command is sent.
	 */
	public static final int ERR_PARAM 				=	1002;			//参数错误
	public static final int FIRSTPORT 				=	1;				//USB连接口
	public static final int SECONDPORT 				=	2;				//有线网口连接端口
	/**
	 * Passed as the timeout argument to every WriteBuffer call in this class.
	 */
	public static final int WRITETIMEOUT 			=	10000;			//写超时时间

	/**
	 * Holds the result of the most recent command on this instance. Most methods overwrite it and
	 * return it, so it always reflects the last call made through this object.
	 */
	private int	error_code 							=	0;				//错误码

	/**
	 * nMode is compared only with RECORD_LOG, so this value and any other value besides RECORD_LOG
	 * both leave recording untouched.
	 */
	public static final int NO_RECODE_LOG 			=	0;				//不记录通讯日志
	public static final int RECORD_LOG 				=	1;				//记录通讯日志
	private static final String LOG_TAG   			=	"SNBC_POS";		//SDK名称

	/**
	 * Level strings passed as the first argument to LogManager.writeLog. Debug marks entry and
	 * exit; error marks rejected barcode parameters.
	 */
	private static final String LOG_LEVEL_DEBUG 	=	"D";			//打印DEBUG调试级别
	private static final String LOG_LEVEL_ERROR 	=	"E";			//打印error错误级别

	/**
	 * Held across command sequences so that another locked sequence on this object cannot insert
	 * its commands between them. Methods that issue a single command do not take it.
	 */
	private Lock m_Lock                             =   new ReentrantLock();
	/**
	 * Every printer operation here goes through this field. Only the constructor taking a
	 * POSInterfaceAPI assigns it, so after the no-argument constructor it must be set before any
	 * printer call.
	 */
	public POSCommand pos_command;                                      //POS_command实例


//功能     ：构造函数,传入POSInterfaceAPI接口实例;
//参数     :POSInterfaceAPI:支持POSInterfaceAPI接口的类实例;
//返回     :无;
	public JALDAZA_2(){

	}

	/**
	 * Builds the POSCommand over the supplied interface; all later commands use that one channel.
	 */
	public JALDAZA_2(POSInterfaceAPI pos_interface){
		pos_command=new POSCommand(pos_interface);
	}
//功能     ：设置是否记录通讯数据
//参数     ：nMode-[IN] 0-不记录，1-记录，
//			nPort-[IN]端口;
//返回     :成功1000;
	public int recordCommunicationData(Context context,int nMode, String nPort){
		// Only RECORD_LOG starts recording. Nothing here turns recording off, and the method
		// returns success whatever nMode is.
		if( nMode == RECORD_LOG ){
			RecordData.init(context, nPort);
		}
		return POS_SUCCESS;
	}

	/**
	 * Starts LogManager's trace log for appName when nMode equals RECORD_LOG. It returns
	 * POS_SUCCESS in every case, so the result does not show whether logging started.
	 */
	public int LogTrace(Context context,int nMode, String appName){
		if( nMode == RECORD_LOG ){
			LogManager.init(context, appName);
		}

		return POS_SUCCESS;
	}

//命令     :系统设置指令;
//功能     ：系统复位;
//返回     :成功1000，失败错误码;
	public int systemReset() {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemReset"+" --enter");
		m_Lock.lock();
		// Both commands run under the lock. The second assignment overwrites error_code, so the
		// status returned is the one from _systemCloseQueryReturn.
		error_code=pos_command._systemReset();
		error_code=pos_command._systemCloseQueryReturn();
		m_Lock.unlock();

		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemReset"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :系统设置指令;
//功能     :选择打印模式;
//参数     :nPrintMode-[IN]选择打印模式,0-标准模式，1-页模式;
//返回     :成功1000，失败错误码;
	public int systemSelectPrintMode(int nPrintMode) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemSelectPrintMode"+" --enter,parameter:"+nPrintMode);
		error_code=pos_command._systemSelectPrintMode(nPrintMode);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemSelectPrintMode"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :系统设置指令;
//功能     :选择打印纸类型;
//参数     :nPaperType-[IN]选择打印纸类型,0-连续纸 2-卷纸沟槽识别 4-裁刀初始化(复位后，将在切纸位置);
//返回     :成功1000，失败错误码;
	public int systemSelectPaperType(int nPaperType) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemSelectPaperType"+" --enter,parameter:"+nPaperType);
		error_code=pos_command._systemSelectPaperType(nPaperType);

		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemSelectPaperType"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :系统设置指令;
//功能     :设置水平运动单位和垂直运动单位;
//参数     :X-[IN]横向步进值,1~255; Y-[IN]纵向步进值,1~255;
//返回     :成功1000，失败错误码;
	public int systemSetMotionUnit(int X, int Y) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemSetMotionUni"+" --enter,parameter:"+X+"--"+Y);
		error_code=pos_command._systemSetMotionUnit(X, Y);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemSetMotionUni"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :系统设置指令;
//功能     :查询打印机状态;
//参数     :nPrinterStatus-[OUT]打印机状态缓冲区; nBytesOfBuffer-[IN]缓冲区字节个数; nLengthReceived-[OUT]收到的有效长度;
//返回     :成功1000，失败错误码;
	public int systemQueryStatus(byte[] nPrinterStatus, int nBytesOfBuffer, int nLengthReceived) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemQueryStatus"+" --enter");
		error_code=pos_command._systemQueryStatus(nPrinterStatus, nBytesOfBuffer, nLengthReceived);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemQueryStatus"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :系统设置指令;
//功能     :打印纸走纸;
//参数     :times-[IN]纸张走纸行数,0~255;
//返回     :成功1000，失败错误码;
	public int systemFeedLine(int times) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemFeedLine"+" --enter,parameter:"+times);
		// The 0..255 range is checked before locking. A rejected value returns ERR_PARAM without
		// writing the exit log.
		if (!(times >= 0 && times <= 255)){
			return ERR_PARAM;
		}

		m_Lock.lock();
		// Sends one feed command per requested line; for example, times=3 issues _systemFeedLine
		// three times. Only the last call's status is kept. With times=0 no command is sent and
		// the method returns whatever error_code already held.
		for(int index=0;index<times;index++){
			error_code=pos_command._systemFeedLine();
		}
		m_Lock.unlock();

		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemFeedLine"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :系统设置指令;
//功能     :切纸指令;
//参数     :controlCutMode-[IN]选择切纸模式, 0-全切纸; 1-半切; controlExcessLine-[IN]选择切纸前是否走纸,值是切纸前走纸距离,0~255;
//返回     :成功1000，失败错误码;
	public int systemCutPaper(int controlCutMode, int controlExcessLine) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemCutPaper"+" --enter,parameter:"+controlCutMode+"--"+controlExcessLine);
		// No range check is made here; the cut mode and feed distance reach POSCommand as given.
		error_code=pos_command._systemCutPaper(controlCutMode, controlExcessLine);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemCutPaper"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :系统设置指令;
//功能     :下载文件指令;
//参数     :szImagePath-[IN]:存储图片路径; tree_chType-[IN]:下载位置选择,0-闪存; 1-用户缓冲区;
//返回     :成功1000，失败错误码;
	public int systemDownloadFile(String szImagePath, int tree_chType) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemDownloadFile"+" --enter");
		// The path and target choice go to POSCommand unchecked; its status is returned directly.
		error_code=pos_command._systemDownloadFile(szImagePath, tree_chType);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "systemDownloadFile"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :其他控制指令;
//功能     :钱箱打开指令;
//参数     :IsPinSelect-[IN]:选择脉冲,0-引脚2; 1~引脚5; High_Level_ms-[IN]:高电平时间,0~255*2ms; Low_Level_ms-[IN]:低电平时间,0~255*2ms;
//返回     :成功1000，失败错误码;
	public int cashdrawerOpen(int IsPinSelect, int High_Level_ms, int Low_Level_ms) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "cashdrawerOpen"+" --enter,parameter:"+IsPinSelect+"--"+High_Level_ms+"--"+Low_Level_ms);
		error_code=pos_command._cashdrawerOpen(IsPinSelect, High_Level_ms, Low_Level_ms);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "cashdrawerOpen"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :文本打印指令;
//功能     :选择字库和国际代码页;
//参数     :nCharSet-[IN]字符集; nInternational-[IN]国际代码页
//返回     :成功1000，失败错误码;
	public int textSelectCharSetAndCodePage(int nCharSet, int nInternational) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectCharSetAndCodePage"+" --enter,parameter:"+nCharSet+"--"+nInternational);
		m_Lock.lock();
		// The character set is sent first, and the code page is sent only if that succeeded. The
		// early return releases the lock but skips the exit log.
		error_code=pos_command._textSelectCharSet(nCharSet);
		if(error_code!=JALDAZA_2. POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}
		error_code=pos_command._textSelectCodePage(nInternational);
		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectCharSetAndCodePage"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :设置行高;
//参数     :Height-[IN]范围 0~255;
//返回     :成功1000，失败错误码;
	public int textSetLineHeight(int Height) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSetLineHeight"+" --enter,parameter:"+Height);
		error_code = pos_command._textSetLineHeight(Height);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSetLineHeight"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :设置字符间距;
//参数     :CharSpaceLeft-[IN]左侧间距; CharSpaceRight-[IN]右侧间距; CharSpaceSize-[IN]字符大小;
//返回     :成功1000，失败错误码;
	public int textSetCharacterSpace(int CharSpaceLeft, int CharSpaceRight, int CharSpaceSize) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSetCharacterSpace"+" --enter,parameter:"+CharSpaceLeft+"--"+CharSpaceRight+"--"+CharSpaceSize);
		error_code=pos_command._textSetCharacterSpace(CharSpaceLeft, CharSpaceRight, CharSpaceSize);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSetCharacterSpace"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :标准模式下设置对齐方式;
//参数     :Type-[IN]对齐方式，0-左对齐 1-居中对齐 2-右对齐
//返回     :成功1000，失败错误码;
	public int textStandardModeAlignment(int Type) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textStandardModeAlignment"+" --enter,parameter:"+Type);
		error_code=pos_command._textStandardModeAlignment(Type);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textStandardModeAlignment"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :选择打印颜色（双色打印机使用）;
//参数     :Color-[IN]打印颜色，0-黑色或者第一个颜色 1-红色或者第二个颜色
//返回     :成功1000，失败错误码;
	public int textSetColorPrint(int Color) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSetPrintColor"+" --enter,parameter:"+Color);
		error_code=pos_command._textSetColorPrint(Color);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSetPrintColor"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :打印数据缓冲区中的缓存数据
//参数     :pBuffer-[IN]文本数据缓冲区, nBytesOfBuffer-[IN]文本数据大小
//返回     :成功1000，失败错误码;
	public int textPrint(byte[] pBuffer, int nBytesOfBuffer) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textPrint"+" --enter");
		// A null buffer or a negative length returns ERR_PROCESSING, not ERR_PARAM. Either way
		// nothing is written.
		if( (pBuffer == null) || (nBytesOfBuffer < 0) )
		{
			return ERR_PROCESSING;
		}
		// The bytes go to the printer from offset 0 as they are. Success needs WriteBuffer to
		// report exactly nBytesOfBuffer bytes, so a short write counts as a failure.
		int len = pos_command.WriteBuffer(pBuffer, 0, nBytesOfBuffer, WRITETIMEOUT);
		if(len == nBytesOfBuffer )
		{
			error_code = POS_SUCCESS;
		}
		else
		{
			error_code = ERR_PROCESSING;
		}
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textPrint"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :选择flash字体放大倍数
//参数     :nWidthTimes-[IN]字宽放大比例，0~7,nHeightTimes-[IN]字高放大比例，0~7
//返回     :成功1000，失败错误码;
	public int textSelectFontMagnifyTimes(int nWidthTimes, int nHeightTimes) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFontMagnifyTimes"+" --enter,parameter:"+nWidthTimes+"--"+nHeightTimes);
		error_code=pos_command._textSelectFontMagnifyTimes(nWidthTimes, nHeightTimes);

		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFontMagnifyTimes"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :文本打印指令;
//功能     :标准模式下设置旋转角度;
//参数     :RotateAngle-[IN]旋转角度和方向，0-不旋转 1-顺时针旋转90 2-顺时针旋转180 3-顺时针旋转270
//返回     :成功1000，失败错误码;
	public int textStandardModeRotate(int RotateAngle) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textStandardModeRotate"+" --enter,parameter:"+RotateAngle);
		error_code=pos_command._textStandardModeRotate(RotateAngle);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textStandardModeRotate"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :标准模式下设置倒置;
//参数     :enable-[IN]0-取消倒置，1-设置倒置
//返回     :成功1000，失败错误码;
	public int textStandardModeUpsideDown(int enable) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textStandardModeUpsideDown"+" --enter,parameter:"+enable);
		error_code=pos_command._textStandardModeUpsideDown(enable);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textStandardModeUpsideDown"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :选择字体
//参数     :FontType-[IN]字体类型，0-FontA 1-FontB 2-FontC 3-FontSongA 4-FontSongB 5-FontSongC
//StyleBitArray-[IN]字体特征，高字节: Bit0 -- 删除线    Bit1 -- 倒置打印   Bit2 -- 黑白反显打印   Bit3 -- smooth
//				低字节: Bit3 -- Bold    Bit7 -- underline
//返回     :成功1000，失败错误码;
	public int textSelectFont(int FontType, int StyleBitArray) {
		// Both masks keep eight bits. The shift splits the style word into bits 8-15 (highByte)
		// and bits 0-7 (lowByte). Example: 0x0488 gives highByte 0x04 and lowByte 0x88.
		int highByteMask = 0x00FF;
		int lowByteMask = 0x00FF;
		int highByte = (StyleBitArray >> 8) & highByteMask;
		int lowByte = StyleBitArray & lowByteMask;

		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFont"+" --enter,parameter:"+FontType+"--"+StyleBitArray);
		// Up to six commands follow under one lock. The first failure unlocks, logs which step
		// failed and returns that code, while the settings already sent stay applied on the
		// printer.
		m_Lock.lock();
		error_code=pos_command._textSelectFontType(FontType);
		if( error_code != POS_SUCCESS)
		{
			LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFont"+" --out,_textSelectFontType::error_code="+error_code);
			m_Lock.unlock();
			return error_code;
		}

		// Bit 2 of highByte, which is bit 10 of StyleBitArray, selects reverse printing. With
		// 0x0488 this yields 1.
		error_code=pos_command._textStyleReverse((highByte >> 2) & 0x01);
		if( error_code != POS_SUCCESS)
		{
			LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFont"+" --out,_textStyleReverse::error_code="+error_code);
			m_Lock.unlock();
			return error_code;
		}

		// Bit 3 of highByte, which is bit 11 overall, selects smoothing. With 0x0488 this yields
		// 0.
		error_code=pos_command._textStyleSmooth((highByte >> 3) & 0x01);
		if( (error_code != POS_SUCCESS))
		{
			LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFont"+" --out,_textStyleSmooth::error_code="+error_code);
			m_Lock.unlock();
			return error_code;
		}

		// Bit 3 of lowByte selects bold. With lowByte 0x88 this yields 1.
		error_code=pos_command._textStyleBold((lowByte >> 3) & 0x01);
		if( (error_code != POS_SUCCESS))
		{
			LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFont"+" --out,_textStyleBold::error_code="+error_code);
			m_Lock.unlock();
			return error_code;
		}

		// Bit 1 of highByte, which is bit 9 overall, goes to the same upside-down command that
		// textStandardModeUpsideDown uses, so this call resets whatever that method set.
		error_code=pos_command._textStandardModeUpsideDown((highByte >> 1) & 0x01);
		if( (error_code != POS_SUCCESS))
		{
			LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFont"+" --out,_textStandardModeUpsideDown::error_code="+error_code);
			m_Lock.unlock();
			return error_code;
		}

		// The underline argument is chosen by precedence. Bit 7 of lowByte gives 1; otherwise bit
		// 0 of highByte, the bit the header labels strike-through, gives 2; otherwise 0 is sent.
		// If both bits are set, 1 wins. With 0x0488, lowByte 0x88 has bit 7 set, so 1 is sent
		// along with FontType.
		if (((lowByte & 0x80) == 0x80))
		{
			error_code = pos_command._textStyleUnderline(1, FontType);
		}
		else if (((highByte & 0x01) == 0x01))
		{
			error_code = pos_command._textStyleUnderline(2, FontType);
		}
		else
		{
			error_code = pos_command._textStyleUnderline(0, FontType);
		}

		// The returned status is the one from the underline command, since every earlier step has
		// already passed.
		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textSelectFont"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :选择或取消双色打印
//参数     :enable-[IN]0-取消双色打印 1-选择双色打印
//返回     :成功1000，失败错误码;
	public int textEnterOrQuitColorPrint(int enable) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textEnterOrQuitColorPrint"+" --enter,parameter:"+enable);

		error_code=pos_command._textEnterOrQuitColorPrint(enable);

		LogManager.writeLog(LOG_LEVEL_DEBUG, "textEnterOrQuitColorPrint"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :选择或取消用户定义的字符集
//参数     :enable-[IN]选择或取消用户定义的字符集
//返回     :成功1000，失败错误码;
	public int textUserDefinedCharacterEnable(int enable) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textUserDefinedCharacterEnable"+" --enter,parameter:"+enable);
		error_code=pos_command._textUserDefinedCharacterEnable(enable);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textUserDefinedCharacterEnable"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :自定义图片字符
//参数     :nCapicity-[IN]; bitmap_charcnt-[IN]位图字符数;
//			wCharWidth-[IN]字符宽; wCharHeight-[IN]字符高;
//			Pic[]-[IN]图形缓冲区
//返回     :成功1000，失败错误码;
	public int textUserDefinedCharacterDefine(int nCapicity, int bitmap_charcnt, int wCharWidth, int wCharHeight, Bitmap[] Pic) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textUserDefinedCharacterDefine"+" --enter,parameter:"+nCapicity+"--"+bitmap_charcnt+"--"+wCharWidth+"--"+wCharHeight);
		error_code=pos_command._textUserDefinedCharacterDefine(nCapicity, bitmap_charcnt, wCharWidth, wCharHeight, Pic);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textUserDefinedCharacterDefine"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :文本打印指令;
//功能     :取消自定义字符
//参数     :charCode-[IN]字符代码
//返回     :成功1000，失败错误码;
	public int textUserDefinedCharacterCancel(int charCode) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textUserDefinedCharacterCancel"+" --enter,parameter:"+charCode);
		error_code=pos_command._textUserDefinedCharacterCancel(charCode);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "textUserDefinedCharacterCancel"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :图像打印指令;
//功能     :标准模式位图打印
//参数     :pImage-[IN]位图;nMode-[IN]打印模式0-8位单密度,1-8位双密度,2-24位单密度,3-24位双密度; nOffset-[IN]打印偏离行数,0~255; nLineWidth-[IN]打印宽度,0或64~65535
//返回     :成功1000，失败错误码;
	public int imageStandardModePrint(Bitmap pImage, int nMode, int nOffset, int nLineWidth) {
		// Accepts 0 or 64..65535. For example, 32 fails the first test, 70000 fails the second,
		// and 0 passes. The check runs before the entry log, so rejected calls leave no log line.
		if (!(nLineWidth >= 64 || nLineWidth == 0) || !(nLineWidth <= 65535)) {
			return ERR_PARAM;
		}
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imagePrint"+" --enter,parameter:"+nMode+"--"+nOffset+"--"+nLineWidth);
		m_Lock.lock();
		// POSCommand converts the image for the given width. A null result aborts with
		// ERR_PROCESSING, and nothing is sent.
		Bitmap TempBmp = pos_command._imageInitWithUIImage(pImage, nLineWidth);
		if (TempBmp == null) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		error_code=pos_command._imageDownLoadAndPrint(TempBmp, nMode, nOffset);
		// The converted bitmap is recycled as soon as the download-and-print call returns, so it
		// cannot be used after this method.
		TempBmp.recycle();
		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imagePrint"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :图像打印指令;
//功能     :将位图下载到打印机RAM
//参数     :index-[IN]位图索引; pImage-[IN]位图; nLineWidth_=[IN]打印宽度
//返回     :成功1000，失败错误码;
	public int imageDownloadToPrinterRAM(int index, Bitmap pImage, int nLineWidth_) {
		// Unlike the standard-mode print, this method makes no width range check; nLineWidth_ goes
		// straight to the conversion.
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageDownloadToPrinterRAM"+" --enter,parameter:"+index+"--"+nLineWidth_);
		m_Lock.lock();
		Bitmap TempBmp = pos_command._imageInitWithUIImage(pImage, nLineWidth_);
		if (TempBmp == null) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}

		// The index chooses the RAM slot that imageRAMPrint later prints by the same index.
		error_code=pos_command._imageDownloadToPrinterRAM(TempBmp, index);
		TempBmp.recycle();
		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageDownloadToPrinterRAM"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :图像打印指令;
//功能     :RAM位图打印
//参数     :index-[IN]位图索引; nMode-[IN]打印模式0-8位单密度,1-8位双密度,2-24位单密度,3-24位双密度
//返回     :成功1000，失败错误码;
	public int imageRAMPrint(int index, int nMode) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageRAMPrint"+" --enter,parameter:"+index+"--"+nMode);
		error_code=pos_command._imageRAMPrint(index, nMode);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageRAMPrint"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :图像打印指令;
//功能     :将一或多个位图下载到打印机 FLASH 中。
//参数     :bitmap_charcnt-[IN]位图数量; pImage[]-[IN]位图数组; nLineWidth_=[IN]打印宽度
//返回     :成功1000，失败错误码;
	public int imageDownloadToPrinterFlash(int bitmap_charcnt, Bitmap[] pImage, int nLineWidth_) {
		// The array is sized from bitmap_charcnt, so pImage must hold at least that many bitmaps.
		Bitmap TempBmp[] = new Bitmap[bitmap_charcnt];

		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageDownloadToPrinterFlash"+" --enter,parameter:"+bitmap_charcnt+"--"+nLineWidth_);
		m_Lock.lock();
		// Converts each source in turn and recycles each source after a successful conversion, so
		// the caller's bitmaps are consumed. If conversion fails at i=2, the converted TempBmp[0]
		// and TempBmp[1] are recycled and ERR_PROCESSING is returned.
		for(int i=0;i<bitmap_charcnt;i++)
		{
			TempBmp[i] = pos_command._imageInitWithUIImage(pImage[i], nLineWidth_);
			if(TempBmp[i] == null){
				for(int j=0;j<i;j++){
					TempBmp[j].recycle();
				}
				m_Lock.unlock();
				return ERR_PROCESSING;
			}
			pImage[i].recycle();
		}

		// All converted bitmaps go to the printer in one download. They are then recycled whether
		// or not the download succeeded.
		error_code=pos_command._imageDownloadToPrinterFlash(bitmap_charcnt, TempBmp);

		for(int i=0;i<bitmap_charcnt;i++)
		{
			TempBmp[i].recycle();
		}

		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageDownloadToPrinterFlash"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :图像打印指令;
//功能     :flash 位图打印
//参数     :index-[IN]位图索引; nMode-[IN]打印模式0-8位单密度,1-8位双密度,2-24位单密度,3-24位双密度
//返回     :成功1000，失败错误码;
	public int imageFlashPrint(int index, int nMode) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageFlashPrint"+" --enter,parameter:"+index+"--"+nMode);

		error_code=pos_command._imageFlashPrint(index, nMode);

		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageFlashPrint"+" --out,error_code="+error_code);

		return error_code;
	}

//命令     :图像打印指令;
//功能     :创建位图
//参数     :pszImagePath-[IN]图片路径;nPrintWidth-[IN]打印宽度;nHalftoneProcessingMethod-[IN]灰度处理方法
//返回     :位图
	public Bitmap imageCreateRasterBitmap(String pszImagePath, int nPrintWidth, int nHalftoneProcessingMethod) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "createRasterBitmap"+" --enter,parameter:"+pszImagePath+"--"+nPrintWidth+"--"+nHalftoneProcessingMethod);
		// The bitmap from POSCommand is returned directly. Nothing here sets error_code, so the
		// exit log shows the value left by an earlier call.
		Bitmap bitmap = pos_command._createRasterBitmap(pszImagePath,nPrintWidth,nHalftoneProcessingMethod);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "createRasterBitmap"+" --out,error_code="+error_code);
		return bitmap;
	}

//命令     :图像打印指令;
//功能     :标准模式下光栅位图打印命令
//参数     :bitmap-[IN]位图,nLineWidth_=[IN]打印宽度,0或64~2040;
//返回     :成功1000，失败错误码;
	public int imageStandardModeRasterPrint(Bitmap bitmap, int nLineWidth_) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageStandardModeRasterPrint"+" --enter,parameter:"+nLineWidth_);
		// Accepts 0 or 64..2040. For example, 2048 or 10 return ERR_PARAM before the lock is
		// taken.
		if (!(nLineWidth_ >= 64 || nLineWidth_ == 0) || !(nLineWidth_ <= 2040)) {
			return ERR_PARAM;
		}
		m_Lock.lock();
		Bitmap TempBmp = pos_command._imageInitWithUIImage(bitmap, nLineWidth_);
		if(TempBmp==null){
			m_Lock.unlock();
			return ERR_PROCESSING;
		}

		error_code=pos_command._imageStandardModeRasterPrint(TempBmp);
		TempBmp.recycle();
		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "imageStandardModeRasterPrint"+" --out,error_code="+error_code);
		return error_code;
	}

//命令     :条码打印
//功能     :一维条码打印
//参数     :data-[IN]打印内容缓冲区,supportPDF417_=[IN]条码类型（65-73）,nLevel=[IN]窄元素宽度（2-6）;
//nHigth=[IN]条码高度（1-255）, hriFont=[IN]HRI字符打印字体（0-1）, nHriPosition=[IN]HRI字符打印位置（0-3）
//content_len=[IN]数据内容长度;
//返回     :成功1000，失败错误码;
//各条码类型的数据长度m：
//65：11≤m≤12
//66：11≤m≤12
//67：12≤m≤13
//68：7≤m≤8
//69：1≤m≤255
//70：1≤m≤255且m为偶数
//71：1≤m≤255
//72：1≤m≤255
//73：2≤m≤255
    public int barcodePrint1Dimension(String data,int content_len,int supportPDF417_,int nLevel, int nHigth, int hriFont, int nHriPosition) {
		byte[] buffer_temp = null;

		LogManager.writeLog(LOG_LEVEL_DEBUG, "_barcodePrint1Dimension---parameter error, nType:" + supportPDF417_
				+ " nWidthX:" + nLevel + " nHeight:" + nHigth + " nHriFontType:" + hriFont
				+ " nBytesOfBuffer:" + content_len);
		// Common ranges: type 65..73, element width 2..6, height 1..255, HRI font 0..1, HRI
		// position 0..3, and content_len at least 1. A failure is written to both logcat and
		// LogManager.
		if(!(supportPDF417_>=65&&supportPDF417_<=73)||!(nLevel>=2&&nLevel<=6)||!(nHigth>=1&&nHigth<=255)||
				!(hriFont>=0&&hriFont<=1)||!(nHriPosition>=0&&nHriPosition<=3)||!(content_len>=1))
		{
			Log.e("SNBC_POS", "_barcodePrint1Dimension---parameter error, nType:" + supportPDF417_
					+ " nWidthX:" + nLevel + " nHeight:" + nHigth + " nHriFontType:" + hriFont
					+ " nBytesOfBuffer:" + content_len);
			LogManager.writeLog(LOG_LEVEL_ERROR, "_barcodePrint1Dimension---parameter error, nType:" + supportPDF417_
					+ " nWidthX:" + nLevel + " nHeight:" + nHigth + " nHriFontType:" + hriFont
					+ " nBytesOfBuffer:" + content_len);
			return ERR_PARAM;
		}
		// Per-type length bounds follow the table in the header. For example, type 70 with
		// content_len 9 fails the even test, and type 73 needs at least 2 bytes. For types 69..72,
		// lengths above 255 are rejected.
		if(supportPDF417_==65)
		{
			if(!(content_len>=11&&content_len<=12))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==66)
		{
			if(!(content_len>=11&&content_len<=12))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==67)
		{
			if(!(content_len>=12&&content_len<=13))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==68)
		{
			if(!(content_len>=7&&content_len<=8))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==69)
		{
			if(!(content_len>=1&&content_len<=255))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==70)
		{
			if(!(content_len>=1&&content_len<=255&&(content_len%2==0)))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==71)
		{
			if(!(content_len>=1&&content_len<=255))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==72)
		{
			if(!(content_len>=1&&content_len<=255))
			{
				return ERR_PARAM;
			}
		}
		else if(supportPDF417_==73)
		{
			if(!(content_len>=2&&content_len<=255))
			{
				return ERR_PARAM;
			}
		}
		try {
			// content_len counts GB18030 bytes, not characters. A Chinese character encodes to two
			// bytes, so "AB中" is 4 bytes long.
			buffer_temp = data.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Fewer encoded bytes than content_len is rejected. Extra bytes are allowed; only the
		// first content_len are sent.
		if(buffer_temp.length < content_len)
		{
			return ERR_PARAM;
		}

		// Settings go out in a fixed order: module width, height, HRI font, HRI position, then the
		// barcode header carrying type and length. A failing step returns its own code.
		m_Lock.lock();
		int ret = pos_command._barcodeSetModuleWidth(nLevel);
		if (ret != POS_SUCCESS) {
			m_Lock.unlock();
			return ret;
		}

		ret = pos_command._barcodeSelectBarcodeHeight(nHigth);
		if (ret != POS_SUCCESS) {
			m_Lock.unlock();
			return ret;
		}

		ret = pos_command._barcodeSelectHriFontType(hriFont);
		if (ret != POS_SUCCESS){
			m_Lock.unlock();
			return ret;
		}

		ret = pos_command._barcodeSetHriFontPosition(nHriPosition);
		if (ret != POS_SUCCESS) {
			m_Lock.unlock();
			return ret;
		}

		ret = pos_command._barcodePrint1Dimension(supportPDF417_, content_len);
		if (ret != POS_SUCCESS) {
			m_Lock.unlock();
			return ret;
		}

		// The data must follow the header that announced content_len bytes. Holding the lock keeps
		// other locked sequences from writing in between.
		int bytes = pos_command.WriteBuffer(buffer_temp,0, content_len,WRITETIMEOUT);
		if(bytes != content_len )
		{
			error_code= ERR_PROCESSING;
		}
		else
		{
			error_code= POS_SUCCESS;
		}
		m_Lock.unlock();
		Log.d(LOG_TAG,"_barcodePrint1Dimension---out,error_code ="+error_code);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "_barcodePrint1Dimension---out,error_code ="+error_code);
		return  error_code;
	}

//命令     :二维码打印
//功能     :打印二维码
//参数     :pszInfo-[IN]:字节数据， nOrgX-[IN]起始位置（0-9999）， BasicElementWidth：基本元素宽度（1-10）， SymbolType=[IN]符号类型（1-2）
// iLanguageMode=[IN]语言模式（0 - 1）, bytesOfData=[IN]存储数据的大小，以字节为单位
//返回     :成功1000，失败错误码;
	public int barcodePrintQR(String pszInfo, int bytesOfData, int nOrgX, int elementWidth, int symbolType, int languageMode) {
		byte[] buffer_temp = null;

		Log.d(LOG_TAG,"barcodePrintQR---enter,parameter:pszInfo:"+pszInfo+";nOrgx:"+nOrgX+";BasicElementWidth:"+elementWidth+";SymbolType:"+symbolType+";iLanguageMode:"+languageMode+";nBytesOfBuffer:"+bytesOfData);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintQR---enter,parameter:pszInfo:"+pszInfo+";nOrgx:"+nOrgX+";BasicElementWidth:"+elementWidth+";SymbolType:"+symbolType+";iLanguageMode:"+languageMode+";nBytesOfBuffer:"+bytesOfData);

		// Parameters are checked one at a time, and the first bad one is logged and returns
		// ERR_PARAM.
		if(!((nOrgX >= 0) && (nOrgX <= 9999))) {
			Log.e(LOG_TAG,"barcodePrintQR---parameter error,nOrgx = "+nOrgX);
			LogManager.writeLog(LOG_LEVEL_ERROR, "barcodePrintQR---parameter error,nOrgx = "+nOrgX);
			return  ERR_PARAM;
		}
		if(!(elementWidth>= 1 && elementWidth <= 10)){
			Log.e(LOG_TAG,"barcodePrintQR---parameter error,BasicElementWidth ="+elementWidth);
			LogManager.writeLog(LOG_LEVEL_ERROR, "barcodePrintQR---parameter error,BasicElementWidth ="+elementWidth);
			return  ERR_PARAM;
		}
		if(!(symbolType >=1 && symbolType <=2)){
			Log.e(LOG_TAG,"barcodePrintQR---parameter error,iSymbolType = "+symbolType);
			LogManager.writeLog(LOG_LEVEL_ERROR, "barcodePrintQR---parameter error,iSymbolType = "+symbolType);
			return  ERR_PARAM;
		}
		if(!(languageMode >=0 && languageMode <=1)){
			Log.e(LOG_TAG,"barcodePrintQR---parameter error,iLanguageMode ="+languageMode);
			LogManager.writeLog(LOG_LEVEL_ERROR, "barcodePrintQR---parameter error,iLanguageMode ="+languageMode);
			return  ERR_PARAM;
		}
		// This checks the character count of pszInfo. bytesOfData is compared with the encoded
		// byte length further down.
		if((bytesOfData <1) || (pszInfo.length() <= 0 )){
			Log.e(LOG_TAG,"barcodePrintQR---parameter error,pszInfo = "+pszInfo);
			LogManager.writeLog(LOG_LEVEL_ERROR, "barcodePrintQR---parameter error,pszInfo = "+pszInfo);
			return  ERR_PARAM;
		}
		try {
			buffer_temp = pszInfo.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (buffer_temp.length < bytesOfData) {
			return ERR_PARAM;
		}

		m_Lock.lock();
		// The horizontal start is set to nOrgX before the symbol. A failure here is reported as
		// ERR_PROCESSING rather than the command's own code.
		if(pos_command._standardModeSetHorStartingPosition(0,nOrgX) != POS_SUCCESS) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}

		// The QR options are sent, then the shared two-dimensional header with a fixed type code
		// and the byte count.
		error_code = pos_command._barcodePrintQR( elementWidth, symbolType, languageMode);
		if(error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}
		error_code = pos_command._barcodePrint2Dimension(76, bytesOfData);
		if(error_code != POS_SUCCESS) {
			m_Lock.unlock();
			return error_code;
		}

		int bytes = pos_command.WriteBuffer(buffer_temp,0,bytesOfData,WRITETIMEOUT);
		if(bytes!= bytesOfData )
			error_code= ERR_PROCESSING;
		else
			error_code= POS_SUCCESS;

		m_Lock.unlock();
		Log.d(LOG_TAG,"barcodePrintQR---out,error_code = "+error_code);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintQR---out,error_code = "+error_code);
		return error_code;
	}

//命令     :二维码打印
//功能     :打印PDF417二维码
//参数     :pszBuffer-[IN]:字节数据，DataLength-[IN]数据的大小，以字节为单位,AppearanceToHeight-[IN]外观高度,
//	AppearanceToWidth-[IN]外观宽度,RowsNumber-[IN]行数,
//	ColumnsNumber-[IN]列数,Xsize-[IN]元素宽度,
//	LineHeight-[IN]行高,nCorrectGrade-[IN]纠错等级
//返回     :成功1000，失败错误码;
	public int barcodePrintPDF417(String pszBuffer,int DataLength,int AppearanceToHeight,int AppearanceToWidth,int RowsNumber,int ColumnsNumber,int Xsize,int LineHeight,int nCorrectGrade) {
		byte[] buffer_temp = null;

		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintPDF417---enter,parameter:pszBuffer:"+pszBuffer+";DataLength:"+DataLength+";AppearanceToHeight:"+AppearanceToHeight+";AppearanceToWidth:"+AppearanceToWidth+";RowsNumber:"+RowsNumber+";ColumnsNumber:"+ColumnsNumber+";Xsize:"+Xsize+";LineHeight:"+LineHeight+";nCorrectGrade:"+nCorrectGrade);
		// Only the data length is checked. The layout values and correction grade reach POSCommand
		// without range checks.
		if( (DataLength < 1) || (pszBuffer.length() <= 0) ) {
			return ERR_PARAM;
		}

		try {
			buffer_temp = pszBuffer.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (buffer_temp.length < DataLength) {
				return ERR_PARAM;
		}

		m_Lock.lock();
		// The correction grade precedes the symbol options. Its failure is reported as
		// ERR_PROCESSING.
		if(pos_command._barcodePrintPDF417CorrectionGrade( nCorrectGrade) != POS_SUCCESS) {
			m_Lock.unlock();
			return ERR_PROCESSING;
		}

		error_code = pos_command._barcodePrintPDF417(AppearanceToHeight,AppearanceToWidth,RowsNumber,ColumnsNumber,Xsize,LineHeight);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			return error_code;
		}

		// This is the same header helper the QR, MaxiCode and GS1 methods use, each with its own
		// fixed type code.
		error_code = pos_command._barcodePrint2Dimension(75, DataLength);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			return error_code;
		}

		int bytes = pos_command.WriteBuffer(buffer_temp, 0, DataLength,WRITETIMEOUT);
		if( bytes != DataLength ) {
			error_code = ERR_PROCESSING;
		} else	{
			error_code = POS_SUCCESS;
		}

		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintPDF417---out,error_code = "+error_code);
		return error_code;
	}

//命令     :二维码打印
//功能     :打印MaxiCode二维码
//参数     :pszBuffer-[IN]:字节数据，DataLength-[IN]数据的大小，以字节为单位
//返回     :成功1000，失败错误码;
	public int barcodePrintMaxicode(String pszBuffer,int DataLength) {
		byte[] buffer_temp = null;

		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintMaxicode---enter,parameter:pszBuffer:"+pszBuffer+";DataLength:"+DataLength);
		try {
			buffer_temp = pszBuffer.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// This is the only check here, so any DataLength up to the encoded length passes,
		// including 0.
		if (buffer_temp.length < DataLength) {
			return ERR_PARAM;
		}

		m_Lock.lock();
		error_code = pos_command._barcodePrint2Dimension(77, DataLength);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			return error_code;
		}

		int bytes = pos_command.WriteBuffer(buffer_temp, 0, DataLength,WRITETIMEOUT);
		if( bytes != DataLength ) {
			error_code = ERR_PROCESSING;
		} else	{
			error_code = POS_SUCCESS;
		}

		m_Lock.unlock();
		Log.d(LOG_TAG,"barcodePrintMaxicode---out,error_code = "+error_code);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintMaxicode---out,error_code = "+error_code);
		return error_code;
	}
//命令     :条码打印
//功能     :打印GS1DataBar条码
//参数     :pszBuffer-[IN]:字节数据，DataLength-[IN]数据的大小，以字节为单位, BarcodeType-[IN]条码类型, BasicElementWidth-[IN]基本元素宽度,
//	BarcodeHeight-[IN]条码高度,BasicElementHeight-[IN]基本元素高度
//	SeparatorHeight-[IN]分隔线高度,SegmentHeight-[IN]段高度
//	HRI-[IN]HRI字体和位置,AI-[IN]应用标识符
//返回     :成功1000，失败错误码;
	public int barcodePrintGS1DataBar(String pszBuffer,int DataLength,int BarcodeType,int BasicElementWidth,int BarcodeHeight,int BasicElementHeight,int SeparatorHeight,int SegmentHeight,int HRI,int AI) {
		byte[] buffer_temp = null;

		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintGS1DataBar---enter,parameter:pszBuffer:"+pszBuffer+";DataLength:"+DataLength+";BarcodeType:"+BarcodeType+";BasicElementWidth:"+BasicElementWidth+";BarcodeHeight:"+BarcodeHeight+";BasicElementHeight:"+BasicElementHeight+";SeparatorHeight:"+SeparatorHeight+";SegmentHeight:"+SegmentHeight+";HRI:"+HRI+";AI:"+AI);
		try {
			buffer_temp = pszBuffer.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// As with MaxiCode, only the upper bound on DataLength is checked. The GS1 options pass
		// through unchecked.
		if (buffer_temp.length < DataLength) {
			return ERR_PARAM;
		}

		m_Lock.lock();
		// All GS1 layout values go in one command before the header. A failure returns its code
		// with the lock released.
		error_code = pos_command._barcodePrintGS1DataBar1Dimension(BarcodeType,BasicElementWidth,BarcodeHeight,BasicElementHeight,SeparatorHeight,SegmentHeight,HRI,AI);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			return error_code;
		}

		error_code = pos_command._barcodePrint2Dimension(78, DataLength);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			return error_code;
		}

		int bytes = pos_command.WriteBuffer(buffer_temp, 0, DataLength,WRITETIMEOUT);
		if( bytes != DataLength ) {
			error_code = ERR_PROCESSING;
		} else	{
			error_code = POS_SUCCESS;
		}

		m_Lock.unlock();
		Log.d(LOG_TAG,"barcodePrintGS1DataBar---out,error_code = "+error_code);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "barcodePrintGS1DataBar---out,error_code = "+error_code);
		return error_code;
	}
//命令     :命令格式设置指令
//功能     :标准模式下设置打印区宽度
//参数     :nLeftMarging-[IN]左边距 0~65535, printAreaWidth-[IN]打印区宽度 0~65535
//返回     :成功1000，失败错误码;
	public int standardModeSetPrintAreaWidth(int nLeftMarging, int printAreaWidth) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "standardModeSetPrintAreaWidth---enter,parameter:"+nLeftMarging+"--"+printAreaWidth);
		// Both values are checked against 0..65535 before locking. For example, 70000 for either
		// one returns ERR_PARAM.
		if(!(nLeftMarging>=0&&nLeftMarging<=65535)||!(printAreaWidth>=0&&printAreaWidth<=65535))
		{
			return ERR_PARAM;
		}

		m_Lock.lock();
		// The left margin is set first. If it fails, the width is not sent.
		error_code = pos_command._standardModeSeLeftMargin(nLeftMarging);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			return error_code;
		}

		error_code = pos_command._standardModeSetPrintAreaWidth(printAreaWidth);

		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "standardModeSetPrintAreaWidth---out,error_code = "+error_code);
		return error_code;
	}

//命令     :命令格式设置指令
//功能     :页模式下设置打印区
//参数     :x-[IN]横向坐标 0~65535, y-[IN]纵向坐标 0~65535, dx-[IN]打印区横向长度 0~65535 dy-[IN]打印区纵向长度 0~65535
//Direction-[IN]打印方向:0-左往右打印,1-下往上打印,2-右往左打印,3-上往下打印
//返回     :成功1000，失败错误码;
	public int pageModeSetPrintArea(int x, int y, int dx, int dy, int Direction) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "pageModeSetPrintArea---enter,parameter:"+x+"--"+y+"--"+dx+"--"+dy+"--"+Direction);
		// Every coordinate must lie in 0..65535 and Direction in 0..3. Any violation returns
		// ERR_PARAM with nothing sent.
		if(!(x>=0&&x<=65535)||!(y>=0&&y<=65535)||!(dx>=0&&dx<=65535)||!(dy>=0&&dy<=65535)||!(Direction>=0&&Direction<=3) )
		{
			return ERR_PARAM;
		}

		m_Lock.lock();
		// The area is sent before the direction. Unlike most early exits here, this failure path
		// writes the exit log.
		error_code = pos_command._pageModeSetPrintArea(x,y,dx,dy);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			LogManager.writeLog(LOG_LEVEL_DEBUG, "pageModeSetPrintArea---out,error_code = "+error_code);
			return error_code;
		}

		error_code = pos_command._pageModeSetPrintDirection(Direction);

		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "pageModeSetPrintArea---out,error_code = "+error_code);
		return error_code;
	}

//命令     :命令格式设置指令
//功能     :标准模式下设置打印开始位置
//参数     :position-[IN]与每行左边界的距离
//返回     :成功1000，失败错误码;
	public int standardModeSetStartingPosition(int position) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "standardModeSetStartingPosition---enter,parameter:"+position);
		// This uses the same horizontal-position helper as barcodePrintQR and
		// pageModeSetStartingPosition, with first argument 0.
		error_code = pos_command._standardModeSetHorStartingPosition(0,position);
		LogManager.writeLog(LOG_LEVEL_DEBUG, "standardModeSetStartingPosition---out,error_code = "+error_code);

		return error_code;
	}

//命令     :命令格式设置指令
//功能     :页模式下设置打印区打印开始位置
//参数     :hpos-[IN]打印开始横向坐标，vpos-[IN]打印开始纵向坐标
//返回     :成功1000，失败错误码;
	public int pageModeSetStartingPosition(int hpos, int vpos) {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "pageModeSetStartingPosition---enter,parameter:"+hpos+"--"+vpos);
		m_Lock.lock();
		// The horizontal position uses the standard-mode helper, then the vertical position uses
		// the page-mode command. An early failure returns without the exit log.
		error_code = pos_command._standardModeSetHorStartingPosition(0,hpos);
		if( error_code != POS_SUCCESS ) {
			m_Lock.unlock();
			return error_code;
		}

		error_code = pos_command._pageModeSetVerStartingPosition(0,vpos);

		m_Lock.unlock();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "pageModeSetStartingPosition---out,error_code = "+error_code);
		return error_code;
	}

//命令     :页模式和纸卷走纸指令
//功能     :页模式打印
//返回     :成功1000，失败错误码;
	public int pageModePrint() {
		LogManager.writeLog(LOG_LEVEL_DEBUG, "pageModePrint---enter");
		// Single command with no lock; the status comes from POSCommand.
		error_code=pos_command._pageModePrint();
		LogManager.writeLog(LOG_LEVEL_DEBUG, "pageModePrint---out,error_code = "+error_code);
		return error_code;
	}

//命令     :页模式和纸卷走纸指令
//功能     :页模式打印结束后清除打印缓冲区数据
//返回     :成功1000，失败错误码;
	public int pageModeClearBuffer() {
		// Unlike the other methods, this one writes no log. It returns POSCommand's status
		// directly.
		error_code=pos_command._pageModeClearBuffer();
		return error_code;
	}
}
