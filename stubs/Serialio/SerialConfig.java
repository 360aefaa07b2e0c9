/*
 * Stand-in for the configuration class of the commercial SerialPort library (package Serialio),
 * which cannot be had here. It keeps the values the updater sets; SerialPortLocal reads the name.
 */
package Serialio;

public class SerialConfig {

    private final String portName;
    private int bitRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int txLen;
    private int rxLen;

    public SerialConfig(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setTxLen(int txLen) {
        this.txLen = txLen;
    }

    public void setRxLen(int rxLen) {
        this.rxLen = rxLen;
    }

    public int getTxLen() {
        return txLen;
    }

    public int getRxLen() {
        return rxLen;
    }

    public String getSettingsString() {
        return portName + " bitRate=" + bitRate + " dataBits=" + dataBits + " stopBits=" + stopBits
            + " parity=" + parity + " txLen=" + txLen + " rxLen=" + rxLen;
    }
}
