/*
 * An immutable pair of a sub-account id and its ratio, kept as the given strings with no checks.
 */
package com.dallatra.payments.responses;

/**
 * A vendor's sub-account reference and its share of a payment.
 */
public class SubAccount {

    public final String id;
    public final String ratio;

    public SubAccount(String id, String ratio) {
        this.id = id;
        this.ratio = ratio;
    }
}
