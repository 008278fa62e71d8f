/*
 * Holds the command objects used to build printer instructions, grouped as numbered parts. The
 * nested builder takes an output sink first and then an instruction type. setInstructionType
 * creates one command builder for that type over the sink and stores the inner command objects it
 * makes. getParts hands the parts out only after both the sink and the type are set.
 */
package com.melbebex.www.jcprintersdk;

import com.ralvedex.sdk.barcode.enumeration.InstructionType;

/**
 * 类描述：指令分生成部件
 */
public class InstructionParts {
    /**
     * Each field starts null and stays null for an instruction type the switch does not handle.
     */
    public PrinterSettingsSink firstPart = null;
    public PrintProgressListener secondPart = null;
    public PageCallback thirdPart = null;
    public PrintMethodProvider sixthPart = null;

    /**
     * The empty body means no cleanup runs when the object is collected.
     */
    @Override
    public void finalize() {
    }

    public void setFirstPart(PrinterSettingsSink part) {
        firstPart = part;
    }

    public void setSecondPart(PrintProgressListener part) {
        secondPart = part;
    }

    public void setThirdPart(PageCallback part) {
        thirdPart = part;
    }

    // This part is not kept
    public void setFourthPart(PrinterMarker part) {
    }

    // This part is not kept
    public void setFifthPart(PrinterTaskMarker part) {
    }

    public void setSixthPart(PrintMethodProvider part) {
        sixthPart = part;
    }

    public PrinterSettingsSink getFirstPart() {
        return firstPart;
    }

    public PrintProgressListener getSecondPart() {
        return secondPart;
    }

    public PageCallback getThirdPart() {
        return thirdPart;
    }

    public PrintMethodProvider getSixthPart() {
        return sixthPart;
    }

    /**
     * Part Builder
     */
    public static class InstructionPartsBuilder {
        /**
         * Created in the constructor and filled in place by setInstructionType, so getParts
         * returns the same object each time.
         */
        public InstructionParts parts = null;
        public PrintDataSink source = null;
        public InstructionType instructionType = null;

        public InstructionPartsBuilder() {
            parts = new InstructionParts();
        }

        /**
         * Must be called before setInstructionType, because the sink is read when the command
         * builders are created there; a later call does not rebuild them.
         */
        public void setSource(PrintDataSink source) {
            this.source = source;
        }

        /**
         * Each call replaces all stored parts at once. A null type is stored and then throws
         * NullPointerException at the switch.
         */
        public void setInstructionType(InstructionType instructionType) {
            this.instructionType = instructionType;

            PrinterSettingsSink firstPart = null;
            PrintProgressListener secondPart = null;
            PageCallback thirdPart = null;
            PrinterMarker fourthPart = null;
            PrinterTaskMarker fifthPart = null;
            PrintMethodProvider sixthPart = null;
            switch (instructionType) {
                case BPLZ:
                    BplzPrinterCommands bplzPrinterCommands = BplzPrinterCommands.create(source);
                    // Each part is an inner-class instance of the same outer builder, so all of
                    // them work through the one sink given above.
                    firstPart = bplzPrinterCommands.new SettingsCommands();
                    secondPart = bplzPrinterCommands.new QuantityCommands();
                    thirdPart = bplzPrinterCommands.new LayoutCommands();
                    fourthPart = bplzPrinterCommands.new ReservedCommands();
                    fifthPart = bplzPrinterCommands.new ExtraCommands();
                    sixthPart = bplzPrinterCommands.new MethodCommands();
                    break;
                case BPLC:
                    BplCommandBuilder bplCommandBuilder = BplCommandBuilder.create(source);
                    firstPart = bplCommandBuilder.new PrinterSettingCommands();
                    secondPart = bplCommandBuilder.new FormPrintCommands();
                    thirdPart = bplCommandBuilder.new GraphicsCommands();
                    fourthPart = bplCommandBuilder.new ReservedCommands();
                    fifthPart = bplCommandBuilder.new ReservedCommandsAlt();
                    sixthPart = bplCommandBuilder.new PrintMethodQuery();
                    break;
                case BPLT:
                    BplCommandBuilder2 bplCommandBuilder2 = BplCommandBuilder2.create(source);
                    firstPart = bplCommandBuilder2.new SettingCommands();
                    secondPart = bplCommandBuilder2.new PrintCommands();
                    thirdPart = bplCommandBuilder2.new LabelSizeCommands();
                    fourthPart = bplCommandBuilder2.new SpecialCommandSet();
                    fifthPart = bplCommandBuilder2.new ExtensionCommandSet();
                    sixthPart = bplCommandBuilder2.new PrintMethodCommands();
                    break;
                case BPLE:
                    BplePrinter blePrinter = BplePrinter.create(source);
                    firstPart = blePrinter.new BpleMediaSettings();
                    secondPart = blePrinter.new BplePositionSetter();
                    thirdPart = blePrinter.new BpleGraphicsPrinter();
                    fourthPart = blePrinter.new BpleReservedFeatureA();
                    fifthPart = blePrinter.new BpleReservedFeatureB();
                    sixthPart = blePrinter.new BplePrintMethodQuery();
                    break;
                case BPLA:
                    PrintCommandBuilder printCommandBuilder = PrintCommandBuilder.forOutput(source);
                    firstPart = printCommandBuilder.new PrinterSettingsImpl();
                    secondPart = printCommandBuilder.new QuantityControlImpl();
                    thirdPart = printCommandBuilder.new BitmapPrinterImpl();
                    fourthPart = printCommandBuilder.new NoOpSpecialFeature();
                    fifthPart = printCommandBuilder.new NoOpPrintOption();
                    sixthPart = printCommandBuilder.new UnsupportedPrintMethodProvider();
                    break;
                // Any other type leaves every part null.
                default:
                    break;
            }
            // The setters run even for null parts, so they clear whatever an earlier call stored.
            parts.setFirstPart(firstPart);
            parts.setSecondPart(secondPart);
            parts.setThirdPart(thirdPart);
            parts.setFourthPart(fourthPart);
            parts.setFifthPart(fifthPart);
            parts.setSixthPart(sixthPart);
        }

        public InstructionParts getParts() {
            // Both checks throw IllegalArgumentException with no message, and a missing sink is
            // reported before a missing type.
            if (source == null) {
                throw new IllegalArgumentException();
            }
            if (instructionType == null) {
                throw new IllegalArgumentException();
            }
            return parts;
        }
    }
}
