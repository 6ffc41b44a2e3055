/*
 * An immutable record of one purchase: product id, price, order id and token. Two result codes sit
 * beside it for callers to compare against.
 */
package indi.shinado.piping.bill;

/** One purchase as the store reports it. */
public class PurchaseItem {

    public static final int CODE_SUCCEED = 0;
    public static final int ERROR_CODE_INVALID_ID = -202;

    public final String skuId;
    public final String price;
    public final String orderId;
    public final String token;

    public PurchaseItem(String skuId, String price, String orderId, String token) {
        this.skuId = skuId;
        this.price = price;
        this.orderId = orderId;
        this.token = token;
    }
}
