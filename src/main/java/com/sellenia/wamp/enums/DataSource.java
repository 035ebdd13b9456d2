/*
 * Three origins a piece of data can come from: memory, database or network.
 */
package com.sellenia.wamp.enums;

public enum DataSource {
    MEMORY,
    DATABASE,
    NETWORK;
}
