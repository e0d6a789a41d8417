package app.unit;

import app.model.Product;

public final class Purchase {

    private Unit buyer;
    public Product product;
    public int amount;
    public int price;


    /**
     * Plain holder of one purchase: amount pieces of product at price each, with each field stored as given.
     */
    public Purchase(Unit buyer_new, Product product_new, int amount_new, int price_new) {
        buyer   = buyer_new;
        product = product_new;
        amount  = amount_new;
        price   = price_new;
    }
}
