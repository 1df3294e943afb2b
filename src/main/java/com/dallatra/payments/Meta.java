/*
 * An immutable key and value pair, both set once in the constructor.
 */
package com.dallatra.payments;

/**
 * A key and value sent along with a payment.
 */
public class Meta {

    public final String key;
    public final String value;

    public Meta(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
