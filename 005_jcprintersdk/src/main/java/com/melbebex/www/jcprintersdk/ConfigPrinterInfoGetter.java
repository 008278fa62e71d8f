/*
 * Answers printer queries for one connected model by combining two sources: capability flag
 * strings in the ConfigBean handed to setConfig, and command round trips over the given output and
 * input streams through DataSend, whose replies DataCheck validates and decodes. Many getters read
 * the config first to decide whether the feature exists. They return a fixed status or a default
 * result object without touching the streams, and only otherwise send the command. Replies that
 * are busy, not supported or fail the header check map to -2, -3 and -1, as numbers or as their
 * text. setConfig has to be called before the config-driven getters give model-specific answers,
 * and most methods ignore the callback argument.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.CurrentTimeFormatResult;
import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.HalfCutResult;
import com.melbebex.www.jcprintersdk.bean.HalfCutSupportResult;
import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateHistoryResult;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualityResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualitySupportResult;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterLogResult;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.TemplateInfoResult;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.bean.WifiResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.AutoPrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigPrinterInfoGetter implements AutoPrinterInfoGetter {

    /**
     * Capability flags for the current model, read character by character, where '1' at a position
     * means that feature or channel is present; null means unconfigured, and each getter then
     * falls back to its own default.
     */
    public ConfigBean config;

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    @Override
    public int getPrinterDensity(OutputStream output, InputStream input, Callback callback) {
        // The reply is decoded inside DataSend and returned as is, while the shutdown-time,
        // language and electricity getters pass their reply through DataCheck.checkPrinterInfo.
        return DataSend.printerDensityGetterInstructionSend(output, input, PrintCommands.cmdDensityQuery,8);
    }
    @Override
    public int getPrinterSpeed(OutputStream output, InputStream input, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(output, input, PrintCommands.cmdTypeB,8);
    }
    @Override
    public int getLabelType(OutputStream output, InputStream input,Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(output, input, PrintCommands.cmdTypeC,8);
    }
    @Override
    public int getPrintMode(OutputStream output, InputStream input,Callback callback) {
        // The default of 1 is kept when config or printerModel is missing or neither of the first
        // two positions is '1'. For example "01" gives 2, and "11" gives 1 because position 0 is
        // tested first.
        int printerMode = 1;
        if (config != null && !TextUtils.isEmpty(config.printerModel)){
            if (config.printerModel.charAt(0) == '1'){
                printerMode = 1;
            } else if (config.printerModel.charAt(1) == '1'){
                printerMode = 2;
            }
        }
        return printerMode;
    }

    @Override
    public int getAutoShutDownTime(OutputStream output, InputStream input,Callback callback) {
        // The raw reply goes to DataCheck.checkPrinterInfo together with a selector that differs
        // for each of these queries.
        return DataCheck.checkPrinterInfo(6,
                DataSend.printerAutoShutDownTimeGetterInstructionSend(output, input, PrintCommands.cmdTypeG,8));
    }
    @Override
    public int getPrinterLanguage(OutputStream output, InputStream input, Callback callback) {
        return DataCheck.checkPrinterInfo(5,
                DataSend.printerLanguageGetterInstructionSend(output, input, PrintCommands.cmdTypeF,8));
    }
    @Override
    public String getPrinterSoftWareVersion(OutputStream output, InputStream input, Callback callback) {

        byte[] resultData = DataSend.printerSoftWareVersionGetterInstructionSend(output, input, PrintCommands.cmdTypeI, 9);
        // Not-supported is tested before busy, and then the header check runs. The statuses come
        // back as the strings "-3", "-2" and "-1", so callers must tell them apart from real
        // version text.
        if (DataCheck.isContainDataNotSupport(resultData)) {
            return "-3";
        }
        if (DataCheck.isContainDataBusy(resultData)) {
            return "-2";
        }
        byte[] checkedData = DataCheck.parseContainHeadData(resultData, PrintCommands.cmdTypeI);
        if (checkedData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(checkedData,false);
    }

    @Override
    public int getPrinterElectricity(OutputStream output, InputStream input, Callback callback) {
        // Clears the shared EnabledFlag singleton before the electricity query is sent.
        EnabledFlag.getInstance().setEnabled(false);
        return DataCheck.checkPrinterInfo(9,
                DataSend.printerElectricityGetterInstructionSend(output, input, PrintCommands.cmdTypeJ,8));
    }

    @Override
    public String getPrinterSn(OutputStream output, InputStream input, Callback callback) {
        GetResultBean resultBean = DataSend.printerSnGetterInstructionSend(output, input, PrintCommands.cmdSnQuery);
        // A non-zero send state is returned as its decimal text, so a state of -2 reaches the
        // caller as "-2" and the reply is never parsed.
        if (resultBean.state != 0) {
            return String.valueOf(resultBean.state);
        }
        byte[] checkedData = DataCheck.parseContainHeadData(resultBean.data, PrintCommands.cmdSnQuery);
        if (checkedData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSnStr(checkedData);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream output,InputStream input, Callback callback) {

        byte[] resultData = DataSend.printerHardWareVersionGetterInstructionSend(output, input, PrintCommands.cmdTypeL,9);
        if (DataCheck.isContainDataNotSupport(resultData)) {
            return "-3";
        }
        if (DataCheck.isContainDataBusy(resultData)) {
            return "-2";
        }
        byte[] checkedData = DataCheck.parseContainHeadData(resultData, PrintCommands.cmdTypeL);
        if (checkedData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(checkedData,false);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream output, InputStream input, Callback callback, String validate) {
        // The list has two entries when config is missing, when both flags are '0' or when both
        // are '1', and one entry for "10" or "01". Position 0 is label paper and position 1 is
        // ribbon, as the inline comment says.
        List<HashMap<String, Object>> rfidParams = new ArrayList<>();
        if (config == null || TextUtils.isEmpty(config.rfidSupport)){
            // Without config the defaults are built with true, matching the unconfigured branch of
            // getPrinterRfidParameter; when both flags are '0', false is passed instead.
            rfidParams.add(RfidDataUtil.getDefaultRfidParam(true));
            rfidParams.add(RfidDataUtil.getDefaultRfidParam(true));
            return rfidParams;
        }
        if (config.rfidSupport.charAt(0) == '0' && config.rfidSupport.charAt(1) == '0'){//标签纸与碳带纸不支持RFID
            rfidParams.add(RfidDataUtil.getDefaultRfidParam(false));
            rfidParams.add(RfidDataUtil.getDefaultRfidParam(false));
            return rfidParams;
        }
        if (config.rfidSupport.charAt(0) == '1' && config.rfidSupport.charAt(1) == '1') {
            // When both channels are flagged, the first entry comes from the single-parameter
            // query, which checks the config again, and the second from a separate second RFID
            // command decoded by checkPrinterRfidParameter2.
            rfidParams.add(getPrinterRfidParameter(output, input, callback, validate));
            GetResultBean resultBean2 = DataSend.printerRFID2InfoGetterInstructionSend(output, input);
            rfidParams.add(DataCheck.checkPrinterRfidParameter2(resultBean2.data));
        } else {
            rfidParams.add(getPrinterRfidParameter(output, input, callback, validate));
        }
        return rfidParams;
    }

    /**
     * 获取打印机RFID参数
     *
     * @param output   输出流
     * @param input    输入流
     * @param callback 回调
     * @param validate 验证参数
     * @return RFID参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream output, InputStream input, Callback callback, String validate) {

        if (config == null || TextUtils.isEmpty(config.rfidSupport)){
            return RfidDataUtil.getDefaultRfidParam(true);
        }
        if (config.rfidSupport.charAt(0) == '0' && config.rfidSupport.charAt(1) == '0'){//标签纸与碳带纸不支持RFID
            return RfidDataUtil.getDefaultRfidParam(false);
        }
        // Reached only when at least one of the first two flag positions is not '0'; the reply
        // data goes straight to DataCheck.checkPrinterRfidParameter.
        GetResultBean resultBean = DataSend.printerRFIDInfoGetterInstructionSend(output, input);
        return DataCheck.checkPrinterRfidParameter(resultBean.data);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream output, InputStream input, Callback callback) {
        ArrayList metresList = new ArrayList<>();
        // The map always carries exactly two keys, a status code and a metres list, and the list
        // is empty unless a non-empty reply was parsed.
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] responseBytes = DataSend.printerPrintingHistorySend(output, input);

        // Here busy (-2) is tested before not-supported (-3), the reverse of the version getters,
        // and an empty reply gives -1.
        if (DataCheck.isContainDataBusy(responseBytes)) {
            map.put("rfidHistoryMetresStatusCode", -2);
            map.put("rfidHistoryMetres", metresList);
            return map;
        }
        if (DataCheck.isContainDataNotSupport(responseBytes)) {
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres", metresList);
            return map;
        }
        if (responseBytes.length > 0) {
            metresList = DataCheck.printingHistoryData(responseBytes, callback, false);
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", metresList);
        return map;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream output, InputStream input, Callback callback) {
        // EnabledFlag is cleared only for the duration of the exchange and set back to true before
        // the reply is parsed.
        EnabledFlag.getInstance().setEnabled(false);
        GetResultBean resultBean = DataSend.getPrinterRfidSuccessTimes(output, input);
        EnabledFlag.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(resultBean.data);
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Position 0 of superRfid alone decides whether RFID writing is reported as supported.
        if (config == null || TextUtils.isEmpty(config.superRfid)){
            return false;
        }
        return config.superRfid.charAt(0) == '1';
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        if (config == null || TextUtils.isEmpty(config.rfidSupport)){
            return false;
        }
        // Either paper channel being flagged enables history; isSupportGetPrinterSuccessRfid
        // applies the identical test.
        return config.rfidSupport.charAt(0) == '1' || config.rfidSupport.charAt(1) == '1';
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        if (config == null || TextUtils.isEmpty(config.rfidSupport)){
            return false;
        }
        return config.rfidSupport.charAt(0) == '1' || config.rfidSupport.charAt(1) == '1';
    }

    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream output, InputStream input, Callback callback) {

        // Not-supported returns the no-argument result, busy returns -2 and a failed header check
        // returns -1.
        byte[] resultData = DataSend.getPrinterBluetoothAddress(output, input, PrintCommands.cmdTypeM, 13);
        if (DataCheck.isContainDataNotSupport(resultData)) {
            return new BluetoothAddressResult();
        }
        if (DataCheck.isContainDataBusy(resultData)) {
            return new BluetoothAddressResult(-2);
        }
        byte[] checkedData = DataCheck.parseContainHeadData(resultData, PrintCommands.cmdTypeM);
        if (checkedData == null) {
            return new BluetoothAddressResult(-1);
        }
        String address = DataCheck.checkPrinterMacAddress(checkedData);
        // An empty decoded address also yields code -1, and the address is replaced by "" so this
        // branch never passes null into the result.
        int code = TextUtils.isEmpty(address) ? -1 : 0;
        address = TextUtils.isEmpty(address) ? "" : address;
        return new BluetoothAddressResult(code, address);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream output, InputStream input, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        GetResultBean resultBean = DataSend.getPrinterInformation(output,input);
        // A failed send stores its state in the support field of an otherwise default PrinterInfo
        // instead of parsing anything.
        if (resultBean.state != 0){
            printerInfo.setIsSupportGetPrinterInfo(resultBean.state);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(resultBean.data, false);
    }

    @Override
    public boolean isSupportSetMaterial() {
        // Setting the material is reported as unsupported for every model served by this getter,
        // whatever the config says.
        return false;
    }

    @Override
    public int getAreaCode(OutputStream output, InputStream input, Callback callback) {
        byte[] resultData =
                DataSend.printerAreaGetterInstructionSend(output, input, PrintCommands.cmdTypeO,9);
        // Unlike the version getters, no busy or not-supported check is made; the reply is
        // header-checked and decoded in one step.
        byte[] checkedData = DataCheck.parseContainHeadData(resultData, PrintCommands.cmdTypeO);
        return DataCheck.checkAreaCode(checkedData);
    }

    @Override
    public int getVolumeLevel(OutputStream output, InputStream input, Callback callback) {
        // Fixed at -3, the code used in this class for an unsupported feature; no command is sent.
        return -3;
    }

    /**
     * 获取机器音量大小
     *
     * @param output 输出流
     * @param input  输入流
     * @return 机器音量大小
     */
    @Override
    public int getDeviceVoice(OutputStream output, InputStream input) {
        // Position 0 of voiceSupport gates both volume getters. A missing flag gives -1, '0' gives
        // -3, and otherwise a non-zero send state is returned unchanged.
        if (config == null || TextUtils.isEmpty(config.voiceSupport)){
            return -1;
        }
        if (config.voiceSupport.charAt(0) == '0'){//不支持
            return -3;
        }

        GetResultBean resultBean = DataSend.getDeviceVoiceSend(output, input);
        if (resultBean.state != 0){
            return resultBean.state;
        }
        // The header check uses the GET_DEVICE_VOICE constant from PrinterCommands, not the
        // PrintCommands table used above.
        byte[] checkedData = DataCheck.parseContainHeadData(resultBean.data, PrinterCommands.GET_DEVICE_VOICE);

        if (checkedData == null) {
            return -1;
        }
        return DataCheck.checkVoice(checkedData);
    }

    /**
     * 获取机器蓝牙音量大小
     *
     * @param output 输出流
     * @param input  输入流
     * @return 机器蓝牙音量大小
     */
    @Override
    public int getBluetoothVoice(OutputStream output, InputStream input) {
        if (config == null || TextUtils.isEmpty(config.voiceSupport)){
            return -1;
        }
        if (config.voiceSupport.charAt(0) == '0'){//不支持
            return -3;
        }

        GetResultBean resultBean = DataSend.getBluetoothVoiceSend(output, input);
        if (resultBean.state != 0){
            return resultBean.state;
        }
        // Same flow as the device volume, but the reply is checked against GET_BLUETOOTH_VOICE.
        byte[] checkedData = DataCheck.parseContainHeadData(resultBean.data, PrinterCommands.GET_BLUETOOTH_VOICE);

        if (checkedData == null) {
            return -1;
        }
        return DataCheck.checkVoice(checkedData);
    }

    /**
     * 获取机器WIFI配置信息
     *
     * @param output 输出流
     * @param input  输入流
     * @return wifiResult 配置信息
     */
    @Override
    public WifiResult getWifiConfig(OutputStream output, InputStream input) {
        if (config == null || TextUtils.isEmpty(config.styleSupport)){
            return new WifiResult(-1);
        }
        // WiFi support is read from position 2 of styleSupport.
        if (config.styleSupport.charAt(2) == '0'){//不支持
            return new WifiResult(-3);
        }
        WifiResult wifiResult = new WifiResult();
        GetResultBean resultBean = DataSend.getConfigurationWifi(output, input);
        // Any non-zero send state collapses to -1, so busy and unsupported are not told apart
        // here.
        if (resultBean.state != 0){
            wifiResult.code = -1;
            return wifiResult;
        }
        // The byte at index + 3 gives the name length, and the name starts at index + 4. For
        // example, with index 0 and a length byte of 5, bytes 4 to 8 form the name. Java bytes are
        // signed, so a length byte of 128 or more reads as negative and, like 0 or 1, gives -1.
        int wifiLength = resultBean.data[resultBean.index + 3];
        if (wifiLength <= 1){
            wifiResult.code = -1;
            return wifiResult;
        }

        wifiResult.code = 0;
        // The name bytes are decoded with the platform's default charset.
        wifiResult.wifiName = new String(resultBean.data,
                resultBean.index + 4, wifiLength);

        return wifiResult;
    }
    /**
     * 测试页打印
     */
    @Override
    public int getTestPage(OutputStream output, InputStream input) {
        //判空
        if (config == null){
            return -1;
        }
        // testPageMaxTime counts seconds, since it is multiplied by 1000 against a millisecond
        // clock, and 0 marks the test page as unsupported.
        if (config.testPageMaxTime == 0){
            return -3;
        }
        //在最长等待时间内轮询，直到得到确定的状态
        long start = System.currentTimeMillis();
        int state = 0;
        // Polls with no pause between calls. A state of -2, 0 or 1 ends the loop at once, while
        // any other state is retried until the window closes, and then the last state received is
        // returned. With testPageMaxTime 5 the loop runs for up to 5000 ms.
        while (System.currentTimeMillis() - start < config.testPageMaxTime * 1000){
            state = DataSend.getTestPage(output,input);
            if (state == -2
                    || state == 0
                    || state == 1){
                break;
            }
        }
        return state;
    }

    /**
     * 获取日志
     */
    @Override
    public PrinterLogResult getPrinterLog(OutputStream output, InputStream input) {
        // The log and anti-counterfeit key queries are sent without any config check.
        return DataSend.getPrinterLog(output,input);
    }

    /**
     * 获取防伪密钥
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream output, InputStream input) {
        return DataSend.printerGetAntiFake(output,input);
    }

    /**
     * 获取打印机当前绝对时间
     */
    @Override
    public PrinterTimeBean getPrinterTime(OutputStream output, InputStream input) {
        // The query is sent only when position 0 of currentTime is '1' or any character other than
        // '0'; otherwise a default PrinterTimeBean is returned.
        if (config == null || TextUtils.isEmpty(config.currentTime)
                || config.currentTime.charAt(0) == '0'){
            return new PrinterTimeBean();
        }
        return DataSend.getPrinterTime(output,input);
    }

    @Override
    public KeyFunctionBean getKeyFunction(OutputStream output, InputStream input) {
        // Key functions are queried only when the config lists at least one key bean.
        if (config == null || config.keyBeans == null || config.keyBeans.size() == 0){
            return new KeyFunctionBean();
        }
        return DataSend.getKeyFunction(output, input);
    }

    @Override
    public PrintQualityResult getPrintQuality(OutputStream output, InputStream input) {
        PrintQualityResult result = new PrintQualityResult();
        // The quality is queried unless both speedQuality positions are '0'; otherwise the result
        // keeps its default code.
        if (config == null || TextUtils.isEmpty(config.speedQuality)
                || (config.speedQuality.charAt(0) == '0'
                && config.speedQuality.charAt(1) == '0')){
            return result;
        }
        result.code = 0;
        result.model = DataSend.getPrintQuality(output, input);
        return result;
    }

    @Override
    public PrintQualitySupportResult getPrintQualitySupport(OutputStream output, InputStream input) {
        PrintQualitySupportResult result = new PrintQualitySupportResult();
        if (config == null || TextUtils.isEmpty(config.speedQuality)){
            return result;
        }
        result.code = 0;
        // The mode is built as a bitmask, with 1 for the high flag and 2 for the fast flag: "10"
        // gives 1, "01" gives 2, "11" gives 3, and "00" leaves mode at its default while code is
        // still 0.
        int highFlag = Integer.parseInt(config.speedQuality.charAt(0) + "");
        int fastFlag = Integer.parseInt(config.speedQuality.charAt(1) + "");
        if (highFlag == 1) {
            result.mode = 1;
        }
        if (fastFlag == 1) {
            result.mode |= 2;
        }
        return result;
    }

    @Override
    public HalfCutResult getHalfCut(OutputStream output, InputStream input) {
        // Position 1 of slicer gates half-cut. getHalfSupport applies the same test and also
        // requires slicerHigh.
        if (config == null || TextUtils.isEmpty(config.slicer)
                || config.slicer.charAt(1) == '0'){
            return new HalfCutResult();
        }
        return DataSend.getHalfCut(output, input);
    }

    @Override
    public TubeInfoResult getTubeTypeAndWidth(OutputStream output, InputStream input) {
        if (config == null || TextUtils.isEmpty(config.supportTube)
                || config.supportTube.charAt(0) == '0'){
            return new TubeInfoResult();
        }
        return DataSend.getTubeTypeAndWidth(output, input);
    }

    @Override
    public HalfCutSupportResult getHalfSupport(OutputStream output, InputStream input) {
        HalfCutSupportResult result = new HalfCutSupportResult();
        if (config == null || config.slicerHigh == null
                || TextUtils.isEmpty(config.slicer)
                || config.slicer.charAt(1) == '0') {
            return result;
        }
        result.code = 0;
        // slicerHigh holds the maximum at index 0 and the minimum at index 1, taken from config
        // with no device query.
        result.max = config.slicerHigh[0];
        result.min = config.slicerHigh[1];
        return result;
    }

    @Override
    public PaperInfoResult getPaperInfo(OutputStream output, InputStream input) {
        // A cutHeight of 0 means no gap height is queried and a default result is returned.
        if (config == null || config.cutHeight == 0){
            return new PaperInfoResult();
        }
        return DataSend.getPrinterChinkHeight(output, input);
    }

    @Override
    public CurrentTimeFormatResult getCurrentTimeFormat(OutputStream output, InputStream input) {

        // The time-format and template queries are sent without any config check.
        return DataSend.getCurrentTimeFormat(output, input);
    }

    @Override
    public TemplateInfoResult getTemplateInfo(OutputStream output, InputStream input) {
        return DataSend.getTemplateInfo(output, input);
    }

    /**
     * 获取本地模板历史
     */
    @Override
    public LocalTemplateHistoryResult getTemplateHistory(OutputStream output, InputStream input) {
        return DataSend.getTemplateHistory(output, input);
    }
}
