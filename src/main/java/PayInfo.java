/**
 * The billing data that PayCodes builds from /dcn.bin.
 */
public final class PayInfo {
    public String feeNumber;
    public String feeContent;
    public int feeCount;
    public int feePrice;
    public String feeTip;
    public String freeNumber;
    public String freeContent;
}
