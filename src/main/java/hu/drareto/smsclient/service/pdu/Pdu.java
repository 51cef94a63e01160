package hu.drareto.smsclient.service.pdu;

/**
 * Raw bytes travelling through the protocol layers. The tag carries the PDU of the layer above.
 */
public class Pdu {

    private final byte[] bytes;
    private Object tag;

    public Pdu(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
