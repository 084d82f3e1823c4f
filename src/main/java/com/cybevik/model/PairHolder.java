/*
 * Couples a Pair with a type string and has no behaviour of its own.
 */
package com.cybevik.model;

public class PairHolder {
    public Pair model;
    public String type;


}
