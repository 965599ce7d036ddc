/*
 * Stand-in for the analytics SDK's control types, which no registry serves. Only names the kinds
 * of control that the app reports events for.
 */
package com.taobao.statistic;

public enum CT {
    List, Button
}
