/*
 * Lazily created singleton B21PrintTask that changes how the page size is sent and how margins are
 * computed. Margins trim the same amount from both sides, using BitmapFileUtils.getTrimming.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PageSizeTaskV3 extends B21PrintTask  {
    public static PageSizeTaskV3 instance;

    public static B21PrintTask getInstance(){
        if(instance == null){

            synchronized (PageSizeTaskV3.class){
                if (instance == null) {
                    instance = new PageSizeTaskV3();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PageData data){
        // The height sent is capped at 384 dots: 500 is sent as 384, and 200 is sent unchanged.
        int len = Math.min(384,data.heightDots);
        if(DataSend.sendPageSize(data.widthDots,len,outputStream,inputStream,callback)!=0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] getMargins(int paperTypePix, int heightPixes, double widthMM, double hightMM){
        int[] margin;
        int cut = BitmapFileUtils.getTrimming(heightPixes,(int)widthMM,(int)hightMM,BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,getPrintWidth());
        // A positive cut goes into the second and fourth entries. The third entry is always the
        // media scale converted to dots, and a cut of zero or less leaves both sides at 0.
        if(cut > 0 ) {
            margin = new int[]{0,cut,mm2Pix(getMediaScale(paperTypePix)),cut};
        }else {
            margin = new int[]{0,0,mm2Pix(getMediaScale(paperTypePix)),0};
        }
        return margin;
    }
}
