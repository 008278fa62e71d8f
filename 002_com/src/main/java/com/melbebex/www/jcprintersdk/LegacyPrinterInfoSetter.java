package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Parameter Settings
 * 打印机写参数接口
 */
public class LegacyPrinterInfoSetter extends PrinterInfoSetterImpl {
    public  LegacyPrinterInfoSetter(int version){
        super(version);
    }
    @Override
    public int setLabelType(int labelType, String s, OutputStream os, InputStream is, Callback callback) {
        // Before hardware version 2, a label type is accepted only if it is 1, 2, 3 or 5; anything
        // else returns -3 without sending. From version 2 on, every value is passed through
        // unchecked.
        if (version < 2) {
            if (labelType == 4){
                return -3;
            }
            //纸张类型只接受 1-5
            if(labelType > 5){
                return -3;
            }else if (labelType < 1){
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType,os,is,callback,false);
    }

    /**
     * Set print positioning calibration
     * @param offSet                Calibration value
     * @param callback              Callback
     * @return                      0: successful, other codes: failed
     * 设置打印定位校准
     * @param offSet                校准量
     * @param callback              回调函数
     * @return                      0: 成功 其他code:失败
     */
    @Override
    public int setPositioningCalibration(int offSet, OutputStream os, InputStream is, Callback callback) {
        // The offset is sent as given, with no range check.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(offSet,os,is,callback,false);
    }


}
