package indi.shinado.piping.bill;

/** A product of the store with its price. */
public class SkuItem {

    public final String sku;
    public final String price;

    public SkuItem(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }
}
